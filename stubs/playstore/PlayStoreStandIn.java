/*
 * Stand-in for the Play Store, a host that can't be had here: it registers package com.android.vending
 * and its install referrer service with Robolectric's package manager, and binds a service that answers
 * the installreferrer client with the referrer that its caller gives. Used by the tests and the example.
 */
package playstore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.robolectric.shadows.ShadowPackageManager;

public class PlayStoreStandIn {

    private static final String PACKAGE = "com.android.vending";
    private static final String SERVICE = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";
    public static final String BIND_ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
    private static final int VERSION_CODE = 80837300; // the oldest Play Store that the client accepts

    public static void install(Application app, final String link, final long clickTime, final long installTime) {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PACKAGE;
        packageInfo.versionCode = VERSION_CODE;
        packageManager.installPackage(packageInfo);

        ServiceInfo serviceInfo = new ServiceInfo();
        serviceInfo.packageName = PACKAGE;
        serviceInfo.name = SERVICE;
        packageManager.addOrUpdateService(serviceInfo);
        ComponentName service = new ComponentName(PACKAGE, SERVICE);
        packageManager.addIntentFilterForService(service, new IntentFilter(BIND_ACTION));

        shadowOf(app).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle answer = new Bundle();
                answer.putString("install_referrer", link);
                answer.putLong("referrer_click_timestamp_seconds", clickTime);
                answer.putLong("install_begin_timestamp_seconds", installTime);
                return answer;
            }
        });
    }
}
