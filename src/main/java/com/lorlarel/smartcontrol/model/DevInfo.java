package com.lorlarel.smartcontrol.model;

/**
 * The car: devId is the address of the bound car (null when none), devType the last two digits of
 * its name ("99" motor frames, "98" letter commands), changeL/changeR the type-99 calibration.
 */
public class DevInfo {
    private String devId;
    private String devType = "99";
    private int changeL;
    private int changeR;

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public int getChangeL() {
        return changeL;
    }

    public void setChangeL(int changeL) {
        this.changeL = changeL;
    }

    public int getChangeR() {
        return changeR;
    }

    public void setChangeR(int changeR) {
        this.changeR = changeR;
    }

    // Type-98 commands
    public String control_forward() {
        return "F";
    }

    public String control_backward() {
        return "B";
    }

    public String control_left() {
        return "L";
    }

    public String control_right() {
        return "R";
    }

    public String control_back_left() {
        return "H";
    }

    public String control_back_right() {
        return "J";
    }

    public String stopmove() {
        return "S";
    }
}
