// Stand-in for XUpdate's UpdateEntity (com.xuexiang.xupdate.entity), which is not served: what the
// parser says about the newest version.
package com.xuexiang.xupdate.entity;

public class UpdateEntity {
    private boolean hasUpdate, force, ignorable, autoInstall = true;
    private int versionCode;
    private String versionName, updateContent, downloadUrl;
    private long size;

    public UpdateEntity setHasUpdate(boolean v) { hasUpdate = v; return this; }
    public UpdateEntity setForce(boolean v) { force = v; return this; }
    public UpdateEntity setIsIgnorable(boolean v) { ignorable = v; return this; }
    public UpdateEntity setVersionCode(int v) { versionCode = v; return this; }
    public UpdateEntity setVersionName(String v) { versionName = v; return this; }
    public UpdateEntity setUpdateContent(String v) { updateContent = v; return this; }
    public UpdateEntity setDownloadUrl(String v) { downloadUrl = v; return this; }
    public UpdateEntity setIsAutoInstall(boolean v) { autoInstall = v; return this; }
    public UpdateEntity setSize(long v) { size = v; return this; }

    public boolean isHasUpdate() { return hasUpdate; }
    public boolean isForce() { return force; }
    public boolean isIgnorable() { return ignorable; }
    public int getVersionCode() { return versionCode; }
    public String getVersionName() { return versionName; }
    public String getUpdateContent() { return updateContent; }
    public String getDownloadUrl() { return downloadUrl; }
    public boolean isAutoInstall() { return autoInstall; }
    public long getSize() { return size; }
}
