/*
 * Callback that receives a package name and an integer install result.
 */
package app.installer;

public interface InstallListener {
    void onResult(String pkg, int result);
}
