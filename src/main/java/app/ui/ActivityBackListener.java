/*
 * Click handler that logs the back action through the activity's logger, then finishes that
 * activity and closes the screen.
 */
package app.ui;

import android.view.View;

import com.uv.droid.internal.update.MainActivity;

public class ActivityBackListener implements View.OnClickListener {
    public final MainActivity activity;

    public ActivityBackListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.logger.log("onBackAction");
        activity.finish();
    }
}
