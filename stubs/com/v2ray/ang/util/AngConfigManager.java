/* Stand-in for V2Ray's share-link import: vless://uuid@host:port?type=&security=&path=&host=&sni=#remark */
package com.v2ray.ang.util;

import com.v2ray.ang.dto.EConfigType;
import com.v2ray.ang.dto.ServerConfig;
import com.v2ray.ang.dto.V2rayConfig.OutboundBean;
import com.v2ray.ang.dto.V2rayConfig.OutboundBean.OutSettingsBean;
import com.v2ray.ang.dto.V2rayConfig.OutboundBean.OutSettingsBean.VnextBean;
import com.v2ray.ang.dto.V2rayConfig.OutboundBean.StreamSettingsBean;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public enum AngConfigManager {
    INSTANCE;

    /** Stores each vless:// line that names a user, host and port as a server; skips other lines. */
    public void importBatchConfig(String text, String subscriptionId) {
        // The text is only split on whitespace here, whereas v2rayNG's importBatchConfig first
        // tries to read it as Base64-encoded subscription text and returns how many servers it
        // added.
        for (String line : text.trim().split("\\s+")) {
            if (!line.startsWith("vless://"))
                continue;
            URI uri = URI.create(line);
            if (uri.getUserInfo() == null || uri.getHost() == null || uri.getPort() < 0)
                continue;
            Map<String, String> query = new HashMap<>();
            for (String pair : uri.getQuery() == null ? new String[0] : uri.getQuery().split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length < 2 ? "" : keyValue[1]);
            }
            String network = query.getOrDefault("type", "tcp");
            String security = query.getOrDefault("security", "");
            StreamSettingsBean stream = new StreamSettingsBean(network, security,
                    network.equals("tcp") ? new StreamSettingsBean.TcpSettingsBean() : null, null,
                    network.equals("ws") ? new StreamSettingsBean.WsSettingsBean(query.get("path"),
                            new StreamSettingsBean.WsSettingsBean.HeadersBean(query.getOrDefault("host", "")), null, null, null) : null, null,
                    security.equals("tls") ? new StreamSettingsBean.TlsSettingsBean(false, query.getOrDefault("sni", ""),
                            null, null, null, null, null, null, null, null, null) : null, null, null, null, null, null);
            VnextBean vnext = new VnextBean(uri.getHost(), uri.getPort(), List.of(new VnextBean.UsersBean(uri.getUserInfo(),
                    "auto", 8, "none", "")));
            OutboundBean outbound = new OutboundBean("proxy", "vless", new OutSettingsBean(List.of(vnext),
                    null, null, null, null, null, null, null, null, null), stream, null, null, new OutboundBean.MuxBean(false, 8));
            MmkvManager.INSTANCE.encodeServerConfig(UUID.randomUUID().toString(), new ServerConfig(3, EConfigType.VLESS,
                    subscriptionId, System.currentTimeMillis(), uri.getFragment(), outbound, null));
        }
    }
}
