package com.mj.leapvpn.model;

/** Connection data of a plain location (type 0): the app only shows it connected. */
public class VpnInfo {
}
