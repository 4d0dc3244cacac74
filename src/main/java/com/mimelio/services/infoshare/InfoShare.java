/*
 * Exchanges short text messages and per-package info between apps that register a broadcast
 * receiver for one shared action. Outgoing data goes through Broadcast or Send as explicit
 * broadcasts whose extras carry the sender package, the receiver to answer, a message type and a
 * string array. On the receiving side OnReceive appends MESSAGE payloads to a log file, answers
 * INFOGET with this app's own info and stores INFOSET pairs under the sender's package. Two static
 * caches, the Info objects per package and the message list, are filled on first use, and older
 * file layouts are imported once at that moment.
 */
package com.mimelio.services.infoshare;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InfoShare {

    private static final String SharingAction = "com.mimelio.services.infoshare";
    private static final String SharingActivity = SharingAction + ".InfoShareReceiver";
    /**
     * FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach apps that were never launched or were
     * force-stopped, which otherwise receive no broadcasts.
     */
    private static final int SharingFlags = Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_INCLUDE_STOPPED_PACKAGES | Intent.FLAG_FROM_BACKGROUND;

    private static final String EXTRA_SENDER_PACKAGE = SharingAction + ".SENDER_PACKAGE";
    private static final String EXTRA_SENDER_ACTIVITY = SharingAction + ".SENDER_ACTIVITY";
    private static final String EXTRA_MESSAGE_TYPE = SharingAction + ".MESSAGE_TYPE";
    private static final String EXTRA_MESSAGE_DATA = SharingAction + ".MESSAGE_DATA";

    private static final String MessagesPath = "mimelio.infoshare/messages";
    private static final String TimestampFormat = "yyyy-MM-dd HH:mm:ss";

    /**
     * Both stay null until first use; GetInfo and LoadMessages create them and run the old-data
     * import then, so access must go through those methods.
     */
    private static Map<String, Info> infos;
    private static List<String> messages;

    /**
     * Every intent is logged before any check; a missing type ends handling and an unknown type is
     * ignored.
     */
    static void OnReceive (Context context, Intent intent) {

        String senderPackage = intent.getStringExtra(EXTRA_SENDER_PACKAGE);
        String senderActivity = intent.getStringExtra(EXTRA_SENDER_ACTIVITY);
        String messageType = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        String[] messageData = intent.getStringArrayExtra(EXTRA_MESSAGE_DATA);

        Log.d("INFOSHARE", messageType + " from " + senderPackage + "/" + senderActivity);
        if (messageData != null) {
            for (String line : messageData) Log.d("INFOSHARE", line);
        }

        if (messageType == null) return;
        switch (messageType) {
            case "MESSAGE": {
                AddMessages(context, senderPackage, messageData);
                break;
            }
            case "INFOGET": {
                // myInfo is never null here, because the first GetInfo registers this app's own
                // Info; the reply, an INFOSET with all own categories, goes only when the sender
                // named both its package and its receiver.
                Info myInfo = GetInfo(context, null, false);
                if (myInfo != null && senderPackage != null && senderActivity != null) Send(context, senderPackage, senderActivity, "INFOSET", myInfo.GetAll(context));
                break;
            }
            case "INFOSET": {
                // The sender's package names the folder the pairs go into, so each app's message
                // fills only that app's entry.
                SetInfo(context, senderPackage, messageData);
                break;
            }
        }
    }

    /**
     * Queries every receiver for the shared action, then drops this app's own receivers and, when
     * a package list is given, every package not in it. A null list means all other apps, while a
     * list holding only null or empty names allows none.
     */
    private static List<ResolveInfo> FilterReceivers(Context context, String[] packages) {
        Intent relayIntent = new Intent();
        relayIntent.addFlags(SharingFlags);
        relayIntent.setAction(SharingAction);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(relayIntent,0);
        if (receivers == null) return null;
        String myPackage = context.getApplicationInfo().packageName;
        Set<String> allowedPackages = null;
        if (packages != null) {
            allowedPackages = new HashSet<String>();
            for (String packageName : packages) {
                if (packageName != null && !packageName.isEmpty()) allowedPackages.add(packageName);
            }
        }
        // Walking backwards keeps the remaining indexes valid while entries are removed.
        for (int i = receivers.size() - 1; i >= 0; i--) {
            String packageName = receivers.get(i).activityInfo.applicationInfo.packageName;
            // && binds tighter than ||, so this app's package is always excluded and the
            // allow-list applies only when one was given.
            if (packageName.equals(myPackage) || allowedPackages != null && !allowedPackages.contains(packageName)) {
                receivers.remove(i);
            }
        }
        return receivers;
    }

    /**
     * The explicit component delivers the intent to the one named receiver only, and the extras
     * name InfoShareReceiver as where replies should go.
     */
    private static void Send(Context context, String targetPackage, String targetActivity, String messageType, String[] messageData) {
        String senderPackage = context.getApplicationInfo().packageName;
        Intent relayIntent = new Intent();
        relayIntent.addFlags (SharingFlags);
        relayIntent.setAction (SharingAction);
        relayIntent.putExtra(EXTRA_SENDER_PACKAGE, senderPackage);
        relayIntent.putExtra(EXTRA_SENDER_ACTIVITY, SharingActivity);
        relayIntent.putExtra(EXTRA_MESSAGE_TYPE, messageType);
        relayIntent.putExtra(EXTRA_MESSAGE_DATA, messageData);
        relayIntent.setComponent(new ComponentName(targetPackage, targetActivity));
        context.sendBroadcast(relayIntent);
    }

    /**
     * Sends one explicit copy per matching receiver rather than a single implicit broadcast, e.g.
     * targets {"a"} send only to receivers in package a.
     */
    public static void Broadcast (Context context, String[] targetPackages, String messageType, String[] messageData) {
        List<ResolveInfo> receivers = FilterReceivers(context, targetPackages);
        if (receivers == null) return;
        for (ResolveInfo receiver : receivers) {
            String targetPackage = receiver.activityInfo.applicationInfo.packageName;
            String targetActivity = receiver.activityInfo.name;
            Send(context, targetPackage, targetActivity, messageType, messageData);
        }
    }

    public static String GetApplicationId (Context context) {
        return context.getApplicationInfo().packageName;
    }

    /**
     * Lists the package of each receiver other than this app's; a package with two matching
     * receivers appears twice.
     */
    public static String[] FindRecipients(Context context) {
        List<ResolveInfo> receivers = FilterReceivers(context, null);
        int count = receivers != null ? receivers.size() : 0;
        String[] result = new String [count];
        for (int i = 0; i < count; i++) {
            ResolveInfo receiver = receivers.get(i);
            result[i] = receiver.activityInfo.applicationInfo.packageName;
        }
        return result;
    }

    public static String[] GetMessages(Context context) {
        LoadMessages (context);
        return messages.toArray(new String[messages.size()]);
    }

    /**
     * Clamps the range to the list, e.g. index 3 and count 5 on 6 messages become count 3 and
     * remove positions 3 to 5; a negative index starts at 0 and an index past the end removes
     * nothing. The file is then rewritten from the list.
     */
    public static void RemoveMessages(Context context, int index, int count) {
        if (count <= 0) return;
        LoadMessages (context);
        if (index < 0) index = 0;
        if (index + count > messages.size()) count = messages.size() - index;
        if (count <= 0) return;
        while (count > 0) {
            messages.remove(index);
            count--;
        }
        // Join puts a newline after every entry, the same layout AddMessages appends, so the file
        // stays one message per line.
        FileHelper.Write(context, MessagesPath, Join("\n", messages), false);
    }

    private static void LoadMessages(Context context) {
        if (messages != null) return;
        String data = FileHelper.Read(context, MessagesPath, "");
        messages = new ArrayList<String>();
        // Splitting on runs of newlines drops blank lines and the trailing newline, so each
        // element is one stored message.
        if (!data.isEmpty()) messages.addAll(Arrays.asList(data.split("\\n+")));
        // Old messages are imported only when the cache is first built.
        ImportOldMessages (context);
    }

    /**
     * Each line of each entry becomes its own tab-separated record of timestamp, sender and text,
     * e.g. "a\nb" from package p gives "T\tp\ta" and "T\tp\tb" with T the shared timestamp.
     */
    private static void AddMessages(Context context, String senderPackage, String[] data) {
        if (data == null) return;
        if (senderPackage == null) senderPackage = "";
        DateFormat dateFormat = new SimpleDateFormat(TimestampFormat);
        Date date = new Date();
        String timestamp = dateFormat.format(date);
        StringBuilder buffer = new StringBuilder();
        for (String dataEntry : data) {
            if (dataEntry == null) continue;
            // Limit -1 keeps trailing empty pieces, so an entry ending in a newline adds an
            // empty-text record.
            String[] entryLines = dataEntry.split("\\n",-1);
            for (String entryLine : entryLines) {
                String line = timestamp + "\t" + senderPackage + "\t" + entryLine;
                // The list is extended only when already loaded; otherwise the next LoadMessages
                // reads these lines from the file.
                if (messages != null) messages.add(line);
                buffer.append(line);
                buffer.append("\n");
            }
        }
        FileHelper.Write(context, MessagesPath, buffer.toString(), true);
    }

    /**
     * A null or empty package means this app; returns the cached Info, or creates one when create
     * is set or the package's folder exists, else null.
     */
    private static Info GetInfo(Context context, String packageName, boolean create) {
        if (packageName == null || packageName.isEmpty()) packageName = context.getApplicationInfo().packageName;
        if (infos == null) {
            infos = new HashMap<>();
            // ImportOldInfos always registers this app's own Info, so the own entry exists
            // afterwards even without a folder on disk.
            ImportOldInfos(context);
        }
        Info result = infos.get(packageName);
        if (result == null && (create || Info.IsCached(context, packageName))) {
            result = new Info(packageName);
            infos.put (packageName, result);
        }
        return result;
    }

    public static String[] GetInfoCategories(Context context, String packageName) {
        Info info = GetInfo(context, packageName, false);
        return info == null ? null : info.GetCategories(context);
    }

    public static String GetInfo(Context context, String packageName, String category) {
        Info info = GetInfo(context, packageName, false);
        return info == null ? null : info.Get(context, category);
    }

    /**
     * Writes and broadcasts an INFOSET pair to every other receiver only when the value changed,
     * so repeating an equal value sends nothing; null data deletes the category and is sent as a
     * null value.
     */
    public static void SetInfo (Context context, String category, String data) {
        Info ownInfo = GetInfo(context, null, true);
        String oldData = ownInfo.Get(context, category);
        if (data == null ? oldData != null : !data.equals(oldData)) {
            ownInfo.Set(context, category, data);
            Broadcast(context, null, "INFOSET", new String[]{category, data});
        }
    }

    /**
     * Pairs claiming this app's own package are dropped, so own info changes only through the
     * public SetInfo; an odd trailing element is ignored, e.g. length 5 gives max 4.
     */
    private static void SetInfo (Context context, String packageName, String[] data) {
        if (data == null || !IsName(packageName)) return;
        Info info = GetInfo(context, packageName, true);
        if (info.packageName.equals(context.getApplicationInfo().packageName)) return;
        int max = data.length / 2 * 2;
        for (int i = 0; i < max; i += 2) {
            // A null value in a pair deletes that category, and a pair whose name fails IsName is
            // skipped.
            if (IsName(data[i])) info.Set(context, data[i], data[i+1]);
        }
    }

    // A package or category name that another app sends names one folder or file, no path out of its folder.
    private static boolean IsName(String name) {
        return name != null && !name.equals(".") && !name.equals("..") && !name.contains("/");
    }

    /**
     * This app's own package is removed so only other apps' cached info is listed.
     */
    public static String[] GetCachedInfoNames(Context context) {
        List<String> names = Info.GetCachedNames(context);
        if (names == null) return new String[0];
        names.remove(context.getApplicationInfo().packageName);
        return names.toArray(new String[names.size()]);
    }

    public static void RemoveCachedInfos(Context context, String[] packageNameList) {
        // A null list means every cached package except this app's own.
        if (packageNameList == null) packageNameList = GetCachedInfoNames(context);
        for (String packageName : packageNameList) {
            // The cached object is dropped too, so a later GetInfo doesn't return data for a
            // deleted folder.
            if (infos != null) infos.remove (packageName);
            Info.Delete(context, packageName);
        }
    }

    // ********************************************************* Обработчики старых данных **********************************************

    private static void ImportOldMessages(Context context) {
        // Old entries were separated by ;;; and are stored with empty timestamp and sender fields;
        // looping backwards while inserting at 0 keeps their order ahead of newer messages.
        String data = FileHelper.Read(context, "DEFAULTMESSAGES", null);
        if (data == null) return;
        String[] dataEntry = data.split(";;;");
        for (int i = dataEntry.length - 1; i>=0; i--) {
            if (!dataEntry[i].isEmpty()) messages.add(0, "\t\t" + dataEntry[i]);
        }
        // The merged list is written back and the old file deleted, so this import runs at most
        // once per old file.
        FileHelper.Write(context, MessagesPath, Join("\n", messages), false);
        FileHelper.Delete(context, "DEFAULTMESSAGES");
    }

    private static void ImportOldInfos(Context context) {
        String packageName = context.getApplicationInfo().packageName;
        Info ownInfo = infos.get(packageName);
        if (ownInfo == null) {
            ownInfo = new Info(packageName);
            infos.put(packageName, ownInfo);
        }
        String data = FileHelper.Read(context,"IAPSHARE", null);
        if (data != null) {
            // The old value split on spaces is merged with the current own value split on
            // newlines, blanks and duplicates dropped, and stored newline-separated.
            ownInfo.Set(context, "IAPSHARE", Merge("\n", data, " ", ownInfo.Get(context, "IAPSHARE"), "\n"));
            FileHelper.Delete(context,"IAPSHARE");
        }

        // Переносим и удаляем старые файлы вида INFOSHARExxx
        File parent = context.getFilesDir();
        if (!parent.isDirectory()) return;
        File[] files = parent.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (!file.isFile()) continue;
            String category = file.getName();
            if (!category.startsWith("INFOSHARE")) continue;
            // Removes the 9-character INFOSHARE prefix, e.g. INFOSHAREscore gives category score;
            // a file named exactly INFOSHARE is skipped.
            category = category.substring(9);
            if (category.isEmpty()) continue;
            data = FileHelper.Read(context, file.getName(), null);
            if (data == null) continue;
            // Old values are split on =d=, current ones on newlines.
            ownInfo.Set(context, category, Merge("\n",data,"=d=",ownInfo.Get(context, category),"\n"));
            FileHelper.Delete(context, file.getName());
        }
    }

    /**
     * Both separators are regular expressions passed to split; keeps the first occurrence of each
     * non-empty piece in order and joins with target, e.g. ("a b", " ", "b\nc", "\n") with target
     * \n gives a\nb\nc\n.
     */
    private static String Merge(String target, String str1, String str1separators, String str2, String str2separators) {
        List<String> list = new ArrayList<String>();
        if (str1 != null) {
            for (String line : str1.split(str1separators)) {
                if (!line.isEmpty() && !list.contains(line)) list.add(line);
            }
        }
        if (str2 != null) {
            for (String line : str2.split(str2separators)) {
                if (!line.isEmpty() && !list.contains(line)) list.add(line);
            }
        }
        return Join(target, list);
    }

    /**
     * The separator follows every item, including the last; an empty collection gives an empty
     * string.
     */
    private static String Join(String separator, Iterable<String> collection) {
        StringBuilder joinedText = new StringBuilder();
        for (String line : collection) {
            joinedText.append(line);
            joinedText.append(separator);
        }
        return joinedText.toString();
    }

}
