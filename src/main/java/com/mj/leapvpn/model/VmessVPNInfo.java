/*
 * Holds a VMess location's connection data, which Api.connect decodes when the reply's type is 1;
 * serverName may be null, as a test builds it with tcp and tls off.
 */
package com.mj.leapvpn.model;

/** Connection data of a VMess location (type 1). */
public record VmessVPNInfo(String uuid, String server, int port, String network, String wsPath,
                           String serverName, boolean tls, boolean allowInsecure) {
    public String getUuid() { return uuid; }
    public String getServer() { return server; }
    public int getPort() { return port; }
    public String getNetwork() { return network; }
    public String getWsPath() { return wsPath; }
    public String getServerName() { return serverName; }
    public boolean isTls() { return tls; }
    public boolean isAllowInsecure() { return allowInsecure; }
}
