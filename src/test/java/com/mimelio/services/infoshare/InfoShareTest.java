/*
 * Robolectric tests that play both this app and its peers. addPeer registers a peer's receiver
 * with the package manager, receive delivers a peer's broadcast to this app's own receiver, and
 * sentTo picks out the broadcasts that the app sent to one package. Persistence is checked by
 * calling newProcess mid-test, which drops InfoShare's static caches, so the next read must come
 * from the files. The tests rely on newProcess running before each test, because static fields
 * outlive a single test.
 */
package com.mimelio.services.infoshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InfoShareTest {

    /**
     * Every extra key starts with this action string, and the tests expect broadcasts to peers to
     * carry it as their action.
     */
    private static final String ACTION = "com.mimelio.services.infoshare";
    private static final String RECEIVER = ACTION + ".InfoShareReceiver";
    private static final String SENDER_PACKAGE = ACTION + ".SENDER_PACKAGE";
    private static final String SENDER_ACTIVITY = ACTION + ".SENDER_ACTIVITY";
    private static final String TYPE = ACTION + ".MESSAGE_TYPE";
    private static final String DATA = ACTION + ".MESSAGE_DATA";
    /**
     * Matches a four-digit year followed by month, day, hours, minutes and seconds of two digits
     * each. The tests expect this stamp at the start of each stored message line.
     */
    private static final String TIMESTAMP = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";

    private final Application app = RuntimeEnvironment.getApplication();
    private final String own = app.getPackageName();

    /** InfoShare keeps what it has read in static fields: forget them, as a new process would. */
    @Before
    public void newProcess() throws Exception {
        // The names must match InfoShare's private static fields. If one is renamed,
        // getDeclaredField throws and every test fails in setup.
        for (String name : new String[]{"infos", "messages"}) {
            Field field = InfoShare.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Registers a receiver named like this app's own receiver in the given package. The intent
     * filter is what lets an ACTION intent resolve to that receiver.
     */
    private void addPeer(String packageName) {
        ActivityInfo receiver = new ActivityInfo();
        receiver.packageName = packageName;
        receiver.name = RECEIVER;
        receiver.applicationInfo = new ApplicationInfo();
        receiver.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).addOrUpdateReceiver(receiver);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(new ComponentName(packageName, RECEIVER), new IntentFilter(ACTION));
    }

    /** A broadcast from a peer, as Android hands it to this app's receiver. */
    private void receive(String sender, String type, String... data) {
        // The intent is addressed explicitly to this app's own receiver, so it arrives as if a
        // peer had sent it.
        Intent intent = new Intent(ACTION).setComponent(new ComponentName(own, RECEIVER));
        // data is varargs. receive(p, "INFOGET") sends an empty array, and receive(p, "INFOSET",
        // "a", null) sends {"a", null}.
        intent.putExtra(SENDER_PACKAGE, sender).putExtra(SENDER_ACTIVITY, RECEIVER).putExtra(TYPE, type).putExtra(DATA, data);
        app.sendBroadcast(intent);
        // The broadcast is delivered on the main looper. Idling runs it before the caller asserts
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric records the intents that receive() sends too, and those target this app's own
     * package. sentTo(own) is therefore only meaningful in tests that never call receive. Every
     * recorded intent must carry a component, or getComponent() is null here.
     */
    private List<Intent> sentTo(String packageName) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getComponent().getPackageName().equals(packageName)) result.add(intent);
        }
        return result;
    }

    /**
     * Sorts in place. It is used where the test doesn't rely on the order InfoShare returns.
     */
    private static String[] sorted(String[] values) {
        Arrays.sort(values);
        return values;
    }

    @Test
    public void publishedInfoIsStoredAndSentToPeers() throws Exception {
        addPeer("com.peer");
        InfoShare.SetInfo(app, "level", "7");

        assertEquals("7", InfoShare.GetInfo(app, null, "level"));
        assertArrayEquals(new String[]{"level"}, InfoShare.GetInfoCategories(app, ""));
        assertTrue(new File(app.getFilesDir(), "mimelio.infoshare/" + own + "/level").isFile());
        List<Intent> sent = sentTo("com.peer");
        assertEquals(1, sent.size());
        assertEquals(RECEIVER, sent.get(0).getComponent().getClassName());
        assertEquals(ACTION, sent.get(0).getAction());
        assertEquals(own, sent.get(0).getStringExtra(SENDER_PACKAGE));
        assertEquals("INFOSET", sent.get(0).getStringExtra(TYPE));
        assertArrayEquals(new String[]{"level", "7"}, sent.get(0).getStringArrayExtra(DATA));
        assertTrue(sentTo(own).isEmpty());

        newProcess();
        assertEquals("7", InfoShare.GetInfo(app, own, "level"));
    }

    @Test
    public void unchangedInfoSendsNothingAndNullRemovesIt() {
        addPeer("com.peer");
        InfoShare.SetInfo(app, "level", "7");
        InfoShare.SetInfo(app, "level", "7");
        assertEquals(1, sentTo("com.peer").size());

        InfoShare.SetInfo(app, "level", null);
        assertNull(InfoShare.GetInfo(app, null, "level"));
        assertEquals(0, InfoShare.GetInfoCategories(app, null).length);
        assertArrayEquals(new String[]{"level", null}, sentTo("com.peer").get(1).getStringArrayExtra(DATA));
    }

    @Test
    public void unknownPackageHasNoInfo() {
        assertNull(InfoShare.GetInfo(app, "com.unknown", "level"));
        assertNull(InfoShare.GetInfoCategories(app, "com.unknown"));
    }

    @Test
    public void emptyInfoReadsBackInANewProcess() throws Exception {
        InfoShare.SetInfo(app, "c", "");
        newProcess();
        assertEquals("", InfoShare.GetInfo(app, null, "c"));
    }

    @Test
    public void receivedInfoIsCachedAndNullDeletesACategory() {
        receive("com.peer", "INFOSET", "a", "1", "b", "2");
        assertEquals("1", InfoShare.GetInfo(app, "com.peer", "a"));
        assertArrayEquals(new String[]{"a", "b"}, sorted(InfoShare.GetInfoCategories(app, "com.peer")));

        receive("com.peer", "INFOSET", "a", null);
        assertNull(InfoShare.GetInfo(app, "com.peer", "a"));
        assertArrayEquals(new String[]{"b"}, InfoShare.GetInfoCategories(app, "com.peer"));
    }

    @Test
    public void namesFromPeersStayInTheirFolder() throws Exception {
        InfoShare.SetInfo(app, "level", "7");
        receive("..", "INFOSET", "x", "1");
        receive("com.peer", "INFOSET", "../" + own + "/level", "forged", "../../y", "2");
        newProcess();
        assertEquals("7", InfoShare.GetInfo(app, null, "level"));
        assertFalse(new File(app.getFilesDir(), "x").exists());
        assertFalse(new File(app.getFilesDir().getParentFile(), "y").exists());
    }

    @Test
    public void infoRequestIsAnsweredWithOwnInfo() {
        InfoShare.SetInfo(app, "level", "7");
        receive("com.peer", "INFOGET");
        List<Intent> answers = sentTo("com.peer");
        assertEquals(1, answers.size());
        assertEquals(RECEIVER, answers.get(0).getComponent().getClassName());
        assertEquals("INFOSET", answers.get(0).getStringExtra(TYPE));
        assertArrayEquals(new String[]{"level", "7"}, answers.get(0).getStringArrayExtra(DATA));
    }

    @Test
    public void receivedMessageLinesAreKeptWithTimestampAndSender() throws Exception {
        receive("com.peer", "MESSAGE", "hello\nworld");
        String[] messages = InfoShare.GetMessages(app);
        assertEquals(2, messages.length);
        assertTrue(messages[0].matches(TIMESTAMP + "\tcom\\.peer\thello"));
        assertTrue(messages[1].matches(TIMESTAMP + "\tcom\\.peer\tworld"));

        newProcess();
        assertArrayEquals(messages, InfoShare.GetMessages(app));
    }

    @Test
    public void broadcastWithoutTypeIsIgnored() {
        receive("com.peer", null, "a", "1");
        assertEquals(0, InfoShare.GetCachedInfoNames(app).length);
        assertEquals(0, InfoShare.GetMessages(app).length);
    }

    @Test
    public void broadcastReachesListedPeersOnly() {
        addPeer("com.a");
        addPeer("com.b");
        InfoShare.Broadcast(app, new String[]{"com.b"}, "MESSAGE", new String[]{"hi"});
        assertTrue(sentTo("com.a").isEmpty());
        assertEquals("MESSAGE", sentTo("com.b").get(0).getStringExtra(TYPE));

        InfoShare.Broadcast(app, null, "MESSAGE", new String[]{"hi"});
        assertEquals(1, sentTo("com.a").size());
        assertEquals(2, sentTo("com.b").size());
        assertTrue(sentTo(own).isEmpty());
    }

    @Test
    public void recipientsAreThePeersNotTheAppItself() {
        assertEquals(0, InfoShare.FindRecipients(app).length);
        addPeer("com.peer");
        assertArrayEquals(new String[]{"com.peer"}, InfoShare.FindRecipients(app));
        assertEquals(own, InfoShare.GetApplicationId(app));
    }

    @Test
    public void removeMessagesClampsTheRange() throws Exception {
        receive("com.peer", "MESSAGE", "1\n2\n3\n4");
        InfoShare.RemoveMessages(app, -3, 1);
        InfoShare.RemoveMessages(app, 1, 0);
        InfoShare.RemoveMessages(app, 1, 10);
        String[] messages = InfoShare.GetMessages(app);
        assertEquals(1, messages.length);
        assertTrue(messages[0].endsWith("\t2"));

        newProcess();
        assertArrayEquals(messages, InfoShare.GetMessages(app));
    }

    @Test
    public void noMessagesGiveAnEmptyArray() throws Exception {
        assertEquals(0, InfoShare.GetMessages(app).length);
        receive("com.peer", "MESSAGE", "x");
        InfoShare.RemoveMessages(app, 0, 1);
        assertEquals(0, InfoShare.GetMessages(app).length);

        newProcess();
        assertEquals(0, InfoShare.GetMessages(app).length);
    }

    @Test
    public void cachedInfosLeaveOutOwnAndCanBeRemoved() {
        InfoShare.SetInfo(app, "level", "7");
        for (String peer : new String[]{"com.a", "com.b", "com.c"}) receive(peer, "INFOSET", "k", "v");
        assertArrayEquals(new String[]{"com.a", "com.b", "com.c"}, sorted(InfoShare.GetCachedInfoNames(app)));

        InfoShare.RemoveCachedInfos(app, new String[]{"com.a"});
        assertArrayEquals(new String[]{"com.b", "com.c"}, sorted(InfoShare.GetCachedInfoNames(app)));
        assertNull(InfoShare.GetInfo(app, "com.a", "k"));

        InfoShare.RemoveCachedInfos(app, null);
        assertEquals(0, InfoShare.GetCachedInfoNames(app).length);
        assertEquals("7", InfoShare.GetInfo(app, null, "level"));
    }

    @Test
    public void oldFilesAreMovedAndDeleted() {
        FileHelper.Write(app, "DEFAULTMESSAGES", "one;;;two;;;", false);
        FileHelper.Write(app, "IAPSHARE", "sku1 sku2 sku1", false);
        FileHelper.Write(app, "mimelio.infoshare/" + own + "/IAPSHARE", "sku0\n", false);
        FileHelper.Write(app, "INFOSHAREprefs", "a=d=b", false);

        assertArrayEquals(new String[]{"\t\tone", "\t\ttwo"}, InfoShare.GetMessages(app));
        assertEquals("sku1\nsku2\nsku0\n", InfoShare.GetInfo(app, null, "IAPSHARE"));
        assertEquals("a\nb\n", InfoShare.GetInfo(app, null, "prefs"));
        for (String old : new String[]{"DEFAULTMESSAGES", "IAPSHARE", "INFOSHAREprefs"}) {
            assertFalse(new File(app.getFilesDir(), old).exists());
        }
    }
}
