/*
 * Callback contract for one install: start, progress with status and value, failure with message,
 * and finish.
 */
package app.ui.callback;

/**
 * 安装回调
 */
public interface InstallCallback {

    void onStart();

    void onFinish();

    void onProgress(int status, String statusStr, int progress);

    void onFailure(int status, String msg);
}
