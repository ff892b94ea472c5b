package com.mj.leapvpn.model;

/** What the account server says of the logged-in account. */
public record Account(String username, String expire) {
}
