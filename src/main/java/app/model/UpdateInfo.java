/*
 * Plain holder for one update: package, file, version, download URL and listener.
 */
package app.model;

import app.installer.InstallListener;

public class UpdateInfo {

    public InstallListener detail;
    public String packageName;
    public String fileName;
    public String versionName;
    public String downloadUrl;
}
