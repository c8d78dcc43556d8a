package org.syvarel.hybridx.update.model;

import java.io.Serializable;

/**
 * 版本的发布信息：更新说明和安装包。
 */
public class ReleaseInfo implements Serializable
{
    private long id;
    private String backlog;
    private AppInfo pkg;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getBacklog() { return backlog; }
    public void setBacklog(String backlog) { this.backlog = backlog; }
    public AppInfo getPkg() { return pkg; }
    public void setPkg(AppInfo pkg) { this.pkg = pkg; }
}
