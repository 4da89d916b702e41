package com.lorlarel.smartcontrol.model;

import java.io.Serializable;

/**
 * A saved block program: its id, its name and msg, the Base64 of the program's XML.
 */
public class SmartInfo implements Serializable {
    private String sid;
    private String smartName;
    private String msg;

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getSmartName() {
        return smartName;
    }

    public void setSmartName(String smartName) {
        this.smartName = smartName;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
