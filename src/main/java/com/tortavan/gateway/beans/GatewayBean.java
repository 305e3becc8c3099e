/*
 * Plain holder for one gateway's display name and id; both fields start null and change only
 * through the setters.
 */
package com.tortavan.gateway.beans;

/**
 * A gateway of the signed-in user; macAddr holds the cloud's GwId.
 */
public class GatewayBean {
    private String alias;
    private String macAddr;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getMacAddr() {
        return macAddr;
    }

    public void setMacAddr(String macAddr) {
        this.macAddr = macAddr;
    }
}
