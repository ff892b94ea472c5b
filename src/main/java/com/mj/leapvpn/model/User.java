package com.mj.leapvpn.model;

/** The user that logs in, as AppState.user holds it. */
public record User(String username, String password) {
    public String getUsername() { return username; }
    public String getPassword() { return password; }
}
