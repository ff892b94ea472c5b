/*
 * Login name and password that the login button keeps in AppState.user.
 */
package com.mj.leapvpn.model;

public record User(String username, String password) {
    public String getUsername() { return username; }
    public String getPassword() { return password; }
}
