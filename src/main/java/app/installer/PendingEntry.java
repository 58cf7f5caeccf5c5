/*
 * Queue entry holding the path of an APK awaiting installation.
 */
package app.installer;

/**
 * 等待安装队列的条目
 */
public class PendingEntry {
    public String filePath;


}
