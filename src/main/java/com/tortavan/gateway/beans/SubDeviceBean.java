/*
 * Plain holder that carries a sub-device together with fields taken from its parent device, so a
 * list of these can show or address a sub-device without any DeviceBean.
 */
package com.tortavan.gateway.beans;

import java.util.List;

/**
 * A sub-device with its parent's id and alias, its own states (status) and its parent's status
 * string (state).
 */
public class SubDeviceBean {
    /**
     * The parent's device id; the tests pass it, with subDevType and subDevId, as the address for
     * setSubDevState.
     */
    private String parentId;
    private String parentAlias;
    /**
     * Kept as text, such as "3", while subDevType is an int.
     */
    private String subDevId;
    private int subDevType;
    private String alias;
    /**
     * Null until set; code that loops over it, as the example's describe does, needs it set.
     */
    private List<StatusBean> status;
    private String state;

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getParentAlias() {
        return parentAlias;
    }

    public void setParentAlias(String parentAlias) {
        this.parentAlias = parentAlias;
    }

    public String getSubDevId() {
        return subDevId;
    }

    public void setSubDevId(String subDevId) {
        this.subDevId = subDevId;
    }

    public int getSubDevType() {
        return subDevType;
    }

    public void setSubDevType(int subDevType) {
        this.subDevType = subDevType;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public List<StatusBean> getStatus() {
        return status;
    }

    public void setStatus(List<StatusBean> status) {
        this.status = status;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
