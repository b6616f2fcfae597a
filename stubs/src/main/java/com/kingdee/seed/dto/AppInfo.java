/*
 * Stand-in for the maker's app-registration (sign-in) client, which cannot be had here:
 * the registered app, holding the secret MaasHelper uses as its token.
 */
package com.kingdee.seed.dto;

public class AppInfo {

    private final String secret;

    public AppInfo(String secret) {
        this.secret = secret;
    }

    public String getSecret() {
        return secret;
    }
}
