/* Stand-in for V2Ray's server config types. */
package com.v2ray.ang.dto;

public enum EConfigType {
    VMESS, VLESS
}
