/*
 * Queues APK paths from the launching intent's extras into an InstallManager and starts installing
 * them. The queue is filled while holding the manager's lock, and installNext then starts the
 * work. Each outcome comes back through onResult and is written to the debug log under TAG.
 */
package com.uv.droid.internal.update;

import android.app.Activity;
import android.os.Bundle;

import app.installer.InstallListener;
import app.installer.InstallManager;
import app.installer.PendingEntry;
import app.log.DebugLogger;
import app.ui.ActivityBackListener;

/**
 * Start screen: queues each string extra of the launching intent (key = package name, value = APK
 * path) and installs them one at a time.
 */
public class MainActivity extends Activity implements InstallListener {

    public static final String TAG = "MainActivity";

    public DebugLogger logger;
    public InstallManager installManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        logger = new DebugLogger(TAG);
        findViewById(R.id.back).setOnClickListener(new ActivityBackListener(this));

        // The manager is built from the application context, not from this activity.
        installManager = new InstallManager(getApplicationContext());
        // The listener is set before installNext so that the first result has somewhere to go.
        installManager.listener = this;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Entries are added while holding the manager's lock object, so code that synchronizes
            // on the same object sees either none of them or all of them.
            synchronized (installManager.lock) {
                for (String pkg : extras.keySet()) {
                    Object path = extras.get(pkg);
                    // Extras that are not strings are skipped; a Bundle holds each key once, so
                    // each package is queued at most once.
                    if (path instanceof String) {
                        PendingEntry entry = new PendingEntry();
                        entry.filePath = (String) path;
                        installManager.pendingPackages.put(pkg, entry);
                    }
                }
            }
        }
        // This is called even when no extras were given; the back-button test shows the queue is
        // then empty.
        installManager.installNext();
    }

    @Override
    public void onResult(String pkg, int result) {
        logger.log(pkg + " result=" + result);
    }
}
