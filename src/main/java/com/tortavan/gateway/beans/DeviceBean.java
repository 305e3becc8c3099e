/*
 * Plain holder filled only through its setters; nothing here checks or copies values, so subList
 * is the caller's own list, and getSubList gives null until it is set.
 */
package com.tortavan.gateway.beans;

import java.util.List;

/**
 * A device of a gateway as the cloud lists it, with the sub-devices kept from it.
 */
public class DeviceBean {
    /**
     * devId, alias and signal have setters but no getters, so code outside this class can store
     * them but never read them back.
     */
    private String devId;
    private String alias;
    private String model;
    private int signal;
    private String status;
    private List<SubDeviceBean> subList;

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setSignal(int signal) {
        this.signal = signal;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<SubDeviceBean> getSubList() {
        return subList;
    }

    public void setSubList(List<SubDeviceBean> subList) {
        this.subList = subList;
    }
}
