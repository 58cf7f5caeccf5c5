/*
 * Installs one APK through a PackageInstaller session and hands the outcome back by broadcast. The
 * constructor registers a receiver for the commit action, limited to senders holding a named
 * permission, and publishes itself as instance. installPackage streams the file into a new session
 * and commits it with a PendingIntent for that action. The receiver stores the status, sets
 * committed and forwards the status to listener. The waiter runnable polls committed to release
 * latch, which lets InstallTask block until the broadcast lands.
 */
package app.installer;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

/**
 * 安装核心类
 */
public class PackageSessionInstaller {
    /**
     * Set by the most recent constructor call; InstallTask reports a failure while it is null.
     */
    public static PackageSessionInstaller instance;

    public Context context;
    /**
     * Set true by the receiver; InstallTask resets it to false before starting waiter.
     */
    public boolean committed;
    /**
     * Reset to STATUS_FAILURE by InstallTask before each install and overwritten by the receiver.
     */
    public int status;
    /**
     * Held by InstallTask for a whole install so one task at a time uses these fields.
     */
    public Object lock;
    /**
     * A fresh one-count latch per install, counted down by waiter.
     */
    public CountDownLatch latch;
    /**
     * InstallManager sets itself here and receives ("", status) for each broadcast.
     */
    public InstallListener listener;

    public PackageSessionInstaller(Context context) {
        lock = new Object();
        this.context = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.uv.droid.ACTION_INSTALL_COMMIT");
        // Only broadcasts from senders holding the given permission reach the receiver; with no
        // Handler given, onReceive runs on the main thread.
        this.context.registerReceiver(receiver, filter,
                "com.uv.droid.permission.INSTALL_PACKAGES", null);
        instance = this;
    }

    public final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context c, Intent intent) {
            // The status defaults to STATUS_FAILURE when the extra is missing.
            final int status = intent.getIntExtra(
                    PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);
            PackageSessionInstaller.this.status = status;
            committed = true;
            if (listener != null) {
                // The broadcast carries no package name, so "" is passed; InstallManager uses its
                // currentPackage instead.
                listener.onResult("", status);
            }
        }
    };

    /**
     * Polls committed every 100 ms, counts latch down once it is true, then ends.
     */
    public Runnable waiter = new Runnable() {

        public void run() {
            // Wait for the final commit result.
            while (true) {
                if (committed) {
                    latch.countDown();
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * filePathName is the APK; appPackageName, if non-empty, becomes the session's app package
     * name. Returns true once the session is committed; the install outcome arrives later by
     * broadcast.
     */
    public final boolean installPackage(Context context, String filePathName,
            String appPackageName) {
        // The session API needs API 21; older releases get false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        File file = new File(filePathName);
        int sessionId;
        PackageInstaller.Session session;
        try {
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setReferrerUri(Uri.fromFile(file));
            if (!TextUtils.isEmpty(appPackageName)) {
                params.setAppPackageName(appPackageName);
            }
            // The declared size lets the installer check free space before data is written.
            params.setSize(file.length());
            // createSession and openSession can throw IOException, which yields false before any
            // data is written.
            sessionId = context.getPackageManager().getPackageInstaller()
                    .createSession(params);
            session = context.getPackageManager().getPackageInstaller()
                    .openSession(sessionId);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        try {
            InputStream in = new FileInputStream(file);
            // Writes the whole file as one split named MySection, starting at offset 0 with the
            // exact length declared above.
            OutputStream out = session.openWrite("MySection", 0,
                    file.length());
            try {
                // Copies in 4096-byte chunks; e.g. a 10,000-byte APK typically takes reads of
                // 4096, 4096 and 1808 bytes.
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                // fsync makes the written bytes durable before the session is committed.
                session.fsync(out);
            } finally {
                out.close();
                in.close();
            }
            Intent intent = new Intent(
                    "com.uv.droid.ACTION_INSTALL_COMMIT");
            // Using sessionId as the request code gives each session its own PendingIntent;
            // FLAG_UPDATE_CURRENT refreshes a matching one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context,
                    sessionId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // commit returns at once; the result arrives later at the receiver under the commit
            // action.
            session.commit(pendingIntent.getIntentSender());
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            session.close();
            return false;
        } finally {
            session.close();
        }
        return true;
    }
}
