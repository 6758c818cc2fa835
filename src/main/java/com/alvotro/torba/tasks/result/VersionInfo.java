/*
 * Holds the latest published version read by CheckUpdateTask. The only constructor passes an
 * exception on to TaskResult. The version fields start unset (null, or 0 for the code) until the
 * setters fill them, so a reader must not assume any field is present.
 */
package com.alvotro.torba.tasks.result;

/**
 * Latest published version as CheckUpdateTask reads it from the version file.
 */
public class VersionInfo extends TaskResult {
    private String versionName;
    private int versionCode;
    private String description;
    private String url;
    private String size;

    public VersionInfo(Exception ex) {
        super(ex);
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
