/*
 * Robolectric tests for InstallManager. The app's own package is given the system uid, results
 * reach a list through the listener, and work is queued by writing PendingEntry objects straight
 * into pendingPackages. The shell tests set Build.VERSION.SDK_INT by reflection and read back the
 * pm arguments recorded in the file named by PM_LOG. Other tests cover an empty path, an install
 * already in flight, a file that cannot be read and a non-system app.
 */
package app.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InstallManagerTest {

    Context context;
    InstallManager manager;
    final List<String> results = new ArrayList<>();
    /**
     * The path comes from the PM_LOG environment variable, so construction fails if it is unset.
     */
    final File pmLog = new File(System.getenv("PM_LOG"));
    File apk;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The system uid is set before the manager is constructed in the next step.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.uid = Process.SYSTEM_UID;
        manager = new InstallManager(context);
        manager.listener = (pkg, result) -> results.add(pkg + " result=" + result);
        // Removing the file stops a pm call from an earlier test leaking into this one.
        pmLog.delete();
    }

    void queue(String pkg, String path) {
        PendingEntry entry = new PendingEntry();
        entry.filePath = path;
        manager.pendingPackages.put(pkg, entry);
    }

    /** Installs one APK whose path holds a single quote through the shell; returns what pm got. */
    String shellInstall(int sdk) throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        // The temp-file prefix holds a single quote, so the expected pm line checks that the path
        // arrives whole.
        apk = File.createTempFile("it's", ".apk");
        Files.write(apk.toPath(), new byte[]{1});
        queue("com.example.one", apk.getPath());
        manager.installNext();
        awaitIdle();

        assertEquals(List.of("com.example.one result=0"), results);
        assertFalse(apk.exists());
        assertFalse(manager.installing);
        return Files.readString(pmLog.toPath());
    }

    void awaitIdle() throws InterruptedException {
        // Polls at most 200 times, 25 ms apart (about five seconds), until nothing is installing
        // or queued. On timeout it returns quietly, and the assertions that follow fail instead.
        for (int i = 0; i < 200 && (manager.installing || !manager.pendingPackages.isEmpty()); i++) {
            Thread.sleep(25);
        }
    }

    @Test
    public void shellInstallBelowApi26RunsPm() throws Exception {
        String call = shellInstall(25);
        assertEquals("install -r -i com.uv.droid.internal.update " + apk.getPath() + "\n", call);
    }

    @Test
    public void shellInstallOnApi24NamesUserZero() throws Exception {
        // At SDK 24 the expected pm line gains "--user 0", unlike the SDK 25 case.
        String call = shellInstall(24);
        assertEquals("install -r -i com.uv.droid.internal.update --user 0 " + apk.getPath() + "\n",
                call);
    }

    @Test
    public void nothingStartsWithoutAPathOrWhileAnInstallIsInFlight() {
        // The first call runs on an empty queue. The second runs on an entry whose path is empty,
        // and neither may start an install.
        manager.installNext();
        queue("com.example.one", "");
        manager.installNext();
        assertFalse(manager.installing);
        assertEquals("", manager.currentPackage);

        queue("com.example.one", "/data/local/tmp/one.apk");
        // Forcing installing to true stands for an install already in flight, so a valid queued
        // entry must still not start a package installer session.
        manager.installing = true;
        manager.installNext();
        assertEquals("", manager.currentPackage);
        assertTrue(results.isEmpty());
        assertTrue(context.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void aSessionThatCannotBeWrittenReportsFailureAndFreesTheQueue() throws Exception {
        // A file that does not exist yields result 1, and the queue and installing flag are both
        // cleared.
        queue("com.example.one", new File("missing.apk").getAbsolutePath());
        manager.installNext();
        awaitIdle();

        assertEquals(List.of("com.example.one result=1"), results);
        assertFalse(manager.installing);
        assertTrue(manager.pendingPackages.isEmpty());
    }

    @Test
    public void aNonSystemAppReturnsAndKeepsTheQueue() throws Exception {
        manager.systemApp = false;
        queue("com.example.one", "/data/local/tmp/one.apk");
        // A daemon thread joined for five seconds lets a hang fail the test without keeping the
        // JVM alive.
        Thread call = new Thread(manager::installNext);
        call.setDaemon(true);
        call.start();
        call.join(5000);

        assertFalse(call.isAlive());
        // The entry stays queued when the app is not a system app.
        assertEquals(1, manager.pendingPackages.size());
    }
}
