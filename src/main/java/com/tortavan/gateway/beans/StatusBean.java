/*
 * One type and value pair; setSubDevState takes a list of these, and the value stays text even
 * when numeric, such as "100".
 */
package com.tortavan.gateway.beans;

/**
 * One state of a sub-device: its type and the value it has.
 */
public class StatusBean {
    private int type;
    private String value;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
