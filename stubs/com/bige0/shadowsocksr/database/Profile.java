/* Stand-in for the SSR library's stored profile: the fields that StartVPNService sets. */
package com.bige0.shadowsocksr.database;

public class Profile {
    public int id;
    /**
     * Fields start as null, 0 or false in this stub, while the library's Profile gives most of
     * them default values.
     */
    public String host, password, method, protocol, protocol_param, obfs, obfs_param, individual, route;
    public int remotePort;
    public boolean udpdns, ipv6, proxyApps, bypass;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public void setHost(String host) { this.host = host; }
    public void setPassword(String password) { this.password = password; }
    public void setMethod(String method) { this.method = method; }
    public void setProtocol(String protocol) { this.protocol = protocol; }
    public void setProtocol_param(String protocol_param) { this.protocol_param = protocol_param; }
    public void setObfs(String obfs) { this.obfs = obfs; }
    public void setObfs_param(String obfs_param) { this.obfs_param = obfs_param; }
    public void setRemotePort(int remotePort) { this.remotePort = remotePort; }
    public void setUdpdns(boolean udpdns) { this.udpdns = udpdns; }
    public void setIpv6(boolean ipv6) { this.ipv6 = ipv6; }
    public void setProxyApps(boolean proxyApps) { this.proxyApps = proxyApps; }
    public void setBypass(boolean bypass) { this.bypass = bypass; }
    public void setIndividual(String individual) { this.individual = individual; }
    public void setRoute(String route) { this.route = route; }
}
