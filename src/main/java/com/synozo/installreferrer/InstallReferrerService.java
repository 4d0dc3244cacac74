/*
 * Static fields that hold the install referrer lookup's outcome, read once the connection has
 * finished.
 */
package com.synozo.installreferrer;

public class InstallReferrerService {

    public static String FailReason;
    public static String ReferrerLink;
    public static long ReferrerClickTime;
    public static long ReferrerInstallTime;
    public static boolean IsDone;
}
