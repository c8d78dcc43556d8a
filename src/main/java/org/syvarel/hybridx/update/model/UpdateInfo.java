package org.syvarel.hybridx.update.model;

import java.io.Serializable;

/**
 * 一个可更新的版本：type 0 主程序 apk、1 h5 包；mode 0 推荐、1 强制。
 */
public class UpdateInfo implements Serializable
{
    private long id;
    private String name;
    private int type;
    private int mode;
    private int mainCode;
    private int subCode;
    private String desc;
    private ReleaseInfo release;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public int getMode() { return mode; }
    public void setMode(int mode) { this.mode = mode; }
    public int getMainCode() { return mainCode; }
    public void setMainCode(int mainCode) { this.mainCode = mainCode; }
    public int getSubCode() { return subCode; }
    public void setSubCode(int subCode) { this.subCode = subCode; }
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
    public ReleaseInfo getRelease() { return release; }
    public void setRelease(ReleaseInfo release) { this.release = release; }
}
