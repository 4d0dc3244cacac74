/*
 * Tests the install referrer listener by installing PlayStoreStandIn, or leaving it out, and then
 * checking the static fields of InstallReferrerService. knownValues resets those fields before
 * each test, because they are static and would otherwise carry over from an earlier test.
 */
package com.synozo.installreferrer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import playstore.PlayStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerListenerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void knownValues() {
        InstallReferrerService.FailReason = null;
        InstallReferrerService.ReferrerLink = null;
        InstallReferrerService.ReferrerClickTime = 0;
        InstallReferrerService.ReferrerInstallTime = 0;
        InstallReferrerService.IsDone = false;
    }

    /**
     * ConnectToService posts its work to the main thread, so the looper must idle before the
     * fields hold the outcome.
     */
    private void connect() {
        new InstallReferrerListener().ConnectToService(app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheReferrerFromThePlayStore() {
        PlayStoreStandIn.install(app, "utm_source=test", 1700000000L, 1700000100L);
        connect();
        assertTrue(InstallReferrerService.IsDone);
        assertEquals("utm_source=test", InstallReferrerService.ReferrerLink);
        assertEquals(1700000000L, InstallReferrerService.ReferrerClickTime);
        assertEquals(1700000100L, InstallReferrerService.ReferrerInstallTime);
    }

    @Test
    public void withoutPlayStoreItIsNotSupported() {
        connect();
        assertFalse(InstallReferrerService.IsDone);
        assertEquals("not supported", InstallReferrerService.FailReason);
    }

    @Test
    public void refusedBindingIsUnavailable() {
        PlayStoreStandIn.install(app, "utm_source=test", 1L, 2L);
        shadowOf(app).declareActionUnbindable(PlayStoreStandIn.BIND_ACTION);
        connect();
        assertFalse(InstallReferrerService.IsDone);
        assertEquals("unavailable", InstallReferrerService.FailReason);
    }
}
