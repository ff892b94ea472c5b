/* Stand-in for V2Ray's config beans: the outbound, as its JSON config names the fields. */
package com.v2ray.ang.dto;

import java.util.List;

public class V2rayConfig {
    public record OutboundBean(String tag, String protocol, OutSettingsBean settings, StreamSettingsBean streamSettings,
                               Object proxySettings, Object sendThrough, MuxBean mux) {
        public record OutSettingsBean(List<VnextBean> vnext, Object servers, Object response, Object network,
                                      Object address, Object port, Object domainStrategy, Object redirect,
                                      Object userLevel, Object inboundTag) {
            public record VnextBean(String address, int port, List<UsersBean> users) {
                public record UsersBean(String id, String security, int level, String encryption, String flow) {
                }
            }
        }

        public record StreamSettingsBean(String network, String security, TcpSettingsBean tcpSettings,
                                         Object kcpSettings, WsSettingsBean wsSettings, Object httpSettings,
                                         TlsSettingsBean tlsSettings, Object quicSettings, Object realitySettings,
                                         Object grpcSettings, Object dsSettings, Object sockopt) {
            /**
             * This record is empty in this stub, so a tcpSettings header in the JSON is dropped
             * when it is read, while v2rayNG's TcpSettingsBean carries that header.
             */
            public record TcpSettingsBean() {
            }

            public record WsSettingsBean(String path, HeadersBean headers, Object maxEarlyData,
                                         Object earlyDataHeaderName, Object useBrowserForwarding) {
                public record HeadersBean(String host) {
                }
            }

            public record TlsSettingsBean(boolean allowInsecure, String serverName, Object alpn, Object minVersion,
                                          Object maxVersion, Object preferServerCipherSuites, Object cipherSuites,
                                          Object fingerprint, Object certificates, Object disableSystemRoot,
                                          Object enableSessionResumption) {
            }
        }

        public record MuxBean(boolean enabled, int concurrency) {
        }
    }
}
