package app.log;

import android.util.Log;

/**
 * Writes debug lines under one tag while debug is true.
 */
public class DebugLogger {

    public final String tag;
    public boolean debug = true;

    public DebugLogger(String tag) {
        this.tag = tag;
    }

    public void log(String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }
}
