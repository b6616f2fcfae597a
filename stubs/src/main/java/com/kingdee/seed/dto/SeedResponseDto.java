/*
 * Stand-in for the maker's app-registration (sign-in) client, which cannot be had here:
 * the answer to createApp, with an error code, descriptions and the app (null on failure).
 */
package com.kingdee.seed.dto;

public class SeedResponseDto {

    private final String errcode;
    private final String description;
    private final String description_cn;
    private final AppInfo data;

    public SeedResponseDto(String errcode, String description, String description_cn, AppInfo data) {
        this.errcode = errcode;
        this.description = description;
        this.description_cn = description_cn;
        this.data = data;
    }

    public String getErrcode() {
        return errcode;
    }

    public String getDescription() {
        return description;
    }

    public String getDescription_cn() {
        return description_cn;
    }

    public AppInfo getData() {
        return data;
    }
}
