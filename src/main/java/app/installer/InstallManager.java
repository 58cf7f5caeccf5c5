/*
 * Installs queued APK files one at a time, without asking the user, and only when the app runs
 * with the system UID. installNext takes a package from pendingPackages, records it as
 * currentPackage and starts a worker thread. On Android 8 and later an InstallTask hands the file
 * to the PackageSessionInstaller; earlier versions run pm install through a shell. Tasks report
 * back through onInstallFinished, either directly or through the commit broadcast routed via
 * onResult. That method reports the result, deletes the APK, drops the entry and calls installNext
 * again. The map is guarded by lock, while installing and currentPackage are plain fields touched
 * from several threads.
 */
package app.installer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.log.DebugLogger;

import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class InstallManager implements InstallListener {

    public static final String TAG = "b";

    public Context context;
    public DebugLogger logger;

    /**
     * True from the moment a task is started until onInstallFinished clears it; while it is set,
     * installNext returns at once.
     */
    public boolean installing;
    /**
     * Package whose install is in flight, or "" when idle; onInstallFinished reports and removes
     * the entry under this key.
     */
    public String currentPackage;
    /**
     * Set in the constructor when the app's uid equals SYSTEM_UID; without it installNext never
     * starts an install.
     */
    public boolean systemApp = false;

    public InstallListener listener;

    //待安装队列
    public Map<String, PendingEntry> pendingPackages = new HashMap<>();
    /**
     * Guards every access to pendingPackages in this class; installing and currentPackage are read
     * and written outside it.
     */
    public final Object lock = new Object();

    public InstallManager(Context context) {
        this.context = context;
        currentPackage = "";
        installing = false;
        //系统应用
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(),
                    0);
            if (android.os.Process.SYSTEM_UID == appInfo.uid) {
                systemApp = true;
            }
        } catch (Exception e) {

        }
        logger = new DebugLogger(TAG);
        logger.debug = false;
        // The installer is reachable only through its static instance; pointing its listener here
        // makes each commit broadcast end in onResult and then onInstallFinished.
        new PackageSessionInstaller(context).listener = this;
    }

    /**
     * Returns "" when pkg has no entry, and installNext and onInstallFinished both treat "" as
     * nothing to do.
     */
    public final String getFilePath(String pkg) {
        synchronized (lock) {
            PendingEntry item = pendingPackages.get(pkg);
            if (null != item) {
                return item.filePath;
            }
        }
        return "";

    }

    //执行安装
    public final void installNext() {
        // Prevents a second concurrent install; onInstallFinished clears the flag and calls back
        // in.
        if (installing) {
            return;
        }
        do {
            //取出新任务
            String packageName = "";
            synchronized (lock) {
                if (pendingPackages.size() > 0) {
                    // Takes whichever key HashMap iteration yields first, so installs are not
                    // first-in first-out; the entry stays queued until onInstallFinished removes
                    // it.
                    for (String key : pendingPackages.keySet()) {
                        packageName = key;
                        break;
                    }
                }
            }
            // With an empty queue packageName is "", so unless a "" key was queued the lookup
            // gives "" and the method returns.
            String filepath = getFilePath(packageName);
            logger.log("installApk packageName=" + packageName + ";filepath=" + filepath);
            if (TextUtils.isEmpty(filepath)) {
                return;
            }

            //系统应用安装
            if (systemApp) {
                // Marks the install in flight before its thread starts, as a task that ends at
                // once calls onInstallFinished, which clears both fields once it has removed the
                // entry.
                installing = true;
                currentPackage = packageName;
                //android 8及以上使用 PackageInstaller 会话安装，以下使用 pm 命令
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The task blocks its own thread while the session runs, not the caller's.
                    InstallTask task = new InstallTask();
                    task.filePath = filepath;
                    new Thread(task).start();
                } else {
                    //通过 shell 执行 pm install
                    ShellCommandTask task = new ShellCommandTask();

                    ArrayList<String> commands = new ArrayList<>();

                    //路径加单引号，避免被 shell 解析
                    String quotedPath = "'" + filepath.replace("'", "'\\''") + "'";
                    // quotedPath wraps the path in single quotes and turns each inner quote into
                    // '\'', e.g. /sdcard/a'b.apk becomes '/sdcard/a'\''b.apk', so sh passes it as
                    // one argument.
                    StringBuilder sb = new StringBuilder();
                    // Only on Android 7.0 (API 24) does the command add --user 0; -r replaces an
                    // installed app and -i names this package as the installer.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                        sb.append("pm install -r -i ")
                                .append(context.getPackageName())
                                .append(" --user 0 ")
                                .append(quotedPath);
                    } else {
                        sb.append("pm install -r -i ")
                                .append(context.getPackageName())
                                .append(" ")
                                .append(quotedPath);
                    }
                    commands.add(sb.toString());
                    task.commands = commands;
                    new Thread(task).start();
                }
                // Returns right after starting the thread; the next install is started from
                // onInstallFinished, not from this loop.
                return;
            }

            //遍历直到等待队列为0
            boolean remain = false;
            synchronized (lock) {
                if (pendingPackages.size() > 0) {
                    remain = true;
                }
            }
            // Only a system app installs silently; any other leaves the queue as it is.
            if (!remain || !systemApp) return;
        } while (!installing);
        logger.log("installApk mInstalling = true, return");
    }

    //安装结果
    public void onInstallFinished(final int result) {
        // Notifies before cleanup, so the listener still sees the finished package even though a
        // session broadcast carries none.
        if (listener != null) listener.onResult(currentPackage, result);

        // The path must be read before the entry is removed below, because getFilePath looks it up
        // in pendingPackages.
        String filepath = getFilePath(currentPackage);
        if (!TextUtils.isEmpty(filepath)) {
            File file = new File(filepath);
            if (file.exists()) {
                try {
                    // delete reports failure by returning false; the catch covers exceptions such
                    // as SecurityException.
                    file.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        //移除完成的
        if (!TextUtils.isEmpty(currentPackage)) {
            // Removal and state reset happen only for a non-empty currentPackage; installNext is
            // called either way.
            logger.log("writeInstalledState =" + currentPackage);

            synchronized (lock) {
                pendingPackages.remove(currentPackage);
            }

            currentPackage = "";
            // Cleared before installNext so the guard at its top lets the next queued package
            // start.
            installing = false;

        }

        //安装下一个
        installNext();
    }

    @Override
    public void onResult(String packageName, int statusCode) {
        onInstallFinished(statusCode);
    }

    /**
     * Runs one session install on its own thread and blocks that thread until the commit broadcast
     * is seen or a minute passes.
     */
    public class InstallTask implements Runnable {

        public String filePath;

        @Override
        public void run() {
            // Uses the static instance so the result reaches the receiver registered when
            // InstallManager was built.
            PackageSessionInstaller installer = PackageSessionInstaller.instance;
            if (installer == null) {
                onInstallFinished(PackageInstaller.STATUS_FAILURE);
                return;
            }
            // Holding installer.lock serializes tasks that share the installer's committed, status
            // and latch fields.
            synchronized (installer.lock) {
                if (installer.installPackage(context, filePath, "")) {
                    // Resets the shared flags for this session; waiter polls committed, which only
                    // the receiver sets to true.
                    installer.committed = false;
                    installer.status = PackageInstaller.STATUS_FAILURE;
                    installer.latch = new CountDownLatch(1);
                    Thread thread = new Thread(installer.waiter);
                    // Daemon, so a waiter still polling does not keep the runtime from exiting.
                    thread.setDaemon(true);
                    thread.start();
                    try {
                        // Waits at most one minute; on timeout the task returns without calling
                        // onInstallFinished, leaving completion to the broadcast.
                        installer.latch.await(1, TimeUnit.MINUTES);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Nothing was committed, so no broadcast will finish this install.
                    onInstallFinished(PackageInstaller.STATUS_FAILURE);
                }
            }
        }
    }

    /**
     * 执行系统应用安装task
     */
    public class ShellCommandTask implements Runnable {
        /**
         * Each string is written as one line to a single sh process, followed by exit.
         */
        public List<String> commands;

        @Override
        public void run() {
            // A null or empty list skips the shell but still reports success below.
            if (commands != null && commands.size() != 0) {
                Log.d("execCommands", "start");
                DataOutputStream dos = null;
                boolean isNormal = false;
                try {
                    // Commands go in through sh's standard input; its output is never read.
                    Process process = Runtime.getRuntime().exec("sh");
                    if (process == null) {
                        onInstallFinished(PackageInstaller.STATUS_SUCCESS);
                        return;
                    }
                    dos = new DataOutputStream(process.getOutputStream());
                    for (String command : commands) {
                        dos.write(command.getBytes());
                        dos.writeBytes("\n");
                    }
                    // exit ends the shell after the last command, so waitFor returns once pm has
                    // finished.
                    dos.writeBytes("exit\n");
                    dos.flush();
                    process.waitFor();
                    process.destroy();
                    isNormal = true;

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (dos != null) {
                        try {
                            dos.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                Log.d("execCommands", "end normal ret =" + isNormal);
            }
            // Always reports STATUS_SUCCESS (0); neither pm's output nor the shell's exit code is
            // read.
            onInstallFinished(PackageInstaller.STATUS_SUCCESS);
        }
    }

}
