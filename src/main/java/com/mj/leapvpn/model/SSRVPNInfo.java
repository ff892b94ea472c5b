/*
 * Holds an SSR location's connection data, which Api.connect decodes with Gson from the server's
 * info object when the reply's type is 3; each getter returns its record component unchanged.
 */
package com.mj.leapvpn.model;

/** Connection data of an SSR location (type 3). */
public record SSRVPNInfo(String server, int port, String password, String cipher, String protocol,
                         String protocolparam, String obfs, String obfsparam) {
    public String getServer() { return server; }
    public int getPort() { return port; }
    public String getPassword() { return password; }
    public String getCipher() { return cipher; }
    public String getProtocol() { return protocol; }
    public String getProtocolparam() { return protocolparam; }
    public String getObfs() { return obfs; }
    public String getObfsparam() { return obfsparam; }
}
