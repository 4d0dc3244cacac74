/*
 * Plays the part of the Unity game, which can't be had here: calls the plug-ins as Unity would, under
 * Robolectric (the Android host), and prints what they answer. It asserts nothing and is left out of the
 * test run; the README's example command runs it.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.mimelio.services.infoshare.InfoShare;
import com.synozo.installreferrer.InstallReferrerListener;
import com.synozo.installreferrer.InstallReferrerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import playstore.PlayStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    /**
     * Runs the information-sharing calls first, then the install referrer lookup, and only prints
     * the answers, so a wrong answer shows up in the output, not as a failure.
     */
    @Test
    public void run() {
        // Every call below gets this same Robolectric application as its context, so what SetInfo
        // stores is what the later reads see.
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("GetApplicationId: " + InfoShare.GetApplicationId(app));
        InfoShare.SetInfo(app, "player", "Alice");
        InfoShare.SetInfo(app, "level", "7");
        // A null package reads this app's own information. The tests accept null and "" alike for
        // that.
        System.out.println("GetInfoCategories: " + Arrays.toString(InfoShare.GetInfoCategories(app, null)));
        System.out.println("GetInfo player: " + InfoShare.GetInfo(app, null, "player"));
        System.out.println("GetInfo level: " + InfoShare.GetInfo(app, null, "level"));
        // No peer receiver is registered in this run, so the tests lead to expect an empty array
        // here, not null.
        System.out.println("FindRecipients: " + Arrays.toString(InfoShare.FindRecipients(app)));
        System.out.println("GetMessages: " + Arrays.toString(InfoShare.GetMessages(app)));

        // This must come before ConnectToService. Without it, the listener test shows the lookup
        // fails with "not supported".
        PlayStoreStandIn.install(app, "utm_source=example&utm_medium=banner", 1700000000L, 1700000060L);
        new InstallReferrerListener().ConnectToService(app);
        shadowOf(Looper.getMainLooper()).idle(); // the connection is posted to the main thread
        // After a successful lookup, IsDone is true and the link and the two times are exactly
        // those passed to install above.
        System.out.println("InstallReferrerService.IsDone: " + InstallReferrerService.IsDone);
        System.out.println("InstallReferrerService.ReferrerLink: " + InstallReferrerService.ReferrerLink);
        System.out.println("InstallReferrerService.ReferrerClickTime: " + InstallReferrerService.ReferrerClickTime);
        System.out.println("InstallReferrerService.ReferrerInstallTime: " + InstallReferrerService.ReferrerInstallTime);
        System.out.println("InstallReferrerService.FailReason: " + InstallReferrerService.FailReason);
    }
}
