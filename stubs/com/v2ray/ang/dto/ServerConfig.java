/* Stand-in for V2Ray's stored server: one outbound and what it came from. */
package com.v2ray.ang.dto;

public record ServerConfig(int configVersion, EConfigType configType, String subscriptionId, long addedTime,
                           String remarks, V2rayConfig.OutboundBean outboundBean, Object fullConfig) {
}
