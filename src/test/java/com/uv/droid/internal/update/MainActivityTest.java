/*
 * Robolectric tests for MainActivity. The HeldSession shadow records each session commit's
 * IntentSender instead of finishing it, so the test plays the system's part. It sends a status
 * intent through that sender, then idles the main looper so the result is delivered. Outcomes are
 * checked through log lines under MainActivity.TAG and InstallManager.TAG, the state of the
 * manager and the deletion of the APK files.
 */
package com.uv.droid.internal.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.os.Process;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageInstaller;

import app.installer.InstallManager;
import app.installer.PackageSessionInstaller;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.HeldSession.class)
public class MainActivityTest {

    /** Keeps each commit's IntentSender so that the test sends the status the system would. */
    @Implements(PackageInstaller.Session.class)
    public static class HeldSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * The list is static, so it is shared across tests and cleared in setUp.
         */
        static final List<IntentSender> commits = new ArrayList<>();

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            commits.add(statusReceiver);
        }
    }

    Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        HeldSession.commits.clear();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.uid = Process.SYSTEM_UID;
    }

    static List<String> messages(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) out.add(item.msg);
        return out;
    }

    @Test
    public void backButtonLogsAndFinishes() {
        // setup() drives the activity through create, start and resume; with no extras nothing is
        // queued.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.installManager.pendingPackages.isEmpty());

        activity.findViewById(R.id.back).performClick();

        assertTrue(activity.isFinishing());
        // Exactly one line, "onBackAction", is logged under the activity's tag.
        assertEquals(List.of("onBackAction"), messages(MainActivity.TAG));
    }

    @Test
    public void packagesOfTheIntentInstallOneAfterTheOther() throws Exception {
        File one = File.createTempFile("one", ".apk");
        File two = File.createTempFile("two", ".apk");
        Files.write(one.toPath(), new byte[]{1, 2, 3});
        Files.write(two.toPath(), new byte[]{4, 5});
        Intent intent = new Intent(context, MainActivity.class)
                .putExtra("com.example.one", one.getPath())
                .putExtra("com.example.two", two.getPath());

        // Both extras become queue entries, and the first install begins during onCreate.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        InstallManager manager = activity.installManager;

        CountDownLatch seen = null;
        // Bundle key order is not fixed, so the status is chosen from currentPackage. For example,
        // com.example.one gets STATUS_SUCCESS (0) and the other package gets
        // STATUS_FAILURE_INVALID (4).
        for (int i = 0; i < 2; i++) {
            seen = awaitNewLatch(seen);
            // One new commit must have been made for each pass of the loop.
            assertEquals(i + 1, HeldSession.commits.size());
            int status = manager.currentPackage.equals("com.example.one")
                    ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE_INVALID;
            HeldSession.commits.get(i).sendIntent(context, 0,
                    new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null);
            // Idling the main looper delivers the status broadcast, which lets the next install
            // start.
            shadowOf(Looper.getMainLooper()).idle();
        }

        List<String> log = messages(MainActivity.TAG);
        assertEquals(2, log.size());
        assertTrue(log.contains("com.example.one result=0"));
        // Result 4 is the STATUS_FAILURE_INVALID value that was sent.
        assertTrue(log.contains("com.example.two result=4"));
        assertFalse(one.exists());
        assertFalse(two.exists());
        assertTrue(manager.pendingPackages.isEmpty());
        assertFalse(manager.installing);
        // Nothing was logged under InstallManager's tag during the whole run.
        assertTrue(messages(InstallManager.TAG).isEmpty());
    }

    /**
     * Polls PackageSessionInstaller.instance.latch up to 200 times, 25 ms apart. It returns the
     * first non-null latch that differs from the one already handled, so the same commit is never
     * counted twice, and it throws if none appears in about five seconds.
     */
    static CountDownLatch awaitNewLatch(CountDownLatch old) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            CountDownLatch latch = PackageSessionInstaller.instance.latch;
            if (latch != null && latch != old) return latch;
            Thread.sleep(25);
        }
        throw new AssertionError("no session was committed");
    }
}
