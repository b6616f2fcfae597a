/*
 * Stand-in for the maker's app-registration (sign-in) client, which cannot be had here.
 * It registers nothing anywhere: createApp answers with a secret computed from the product it
 * gets, and with no data when the product code or instance code is empty.
 */
package com.kingdee.seed.service;

import com.kingdee.seed.dto.AppInfo;
import com.kingdee.seed.dto.ProductInfo;
import com.kingdee.seed.dto.SeedResponseDto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class SeedService {

    public SeedResponseDto createApp(ProductInfo info) throws NoSuchAlgorithmException {
        if (isEmpty(info.getCode()) || isEmpty(info.getInstanceCode())) {
            return new SeedResponseDto("400", "product code and instance code are required", "产品编码和实例编码不能为空", null);
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(info.registrationKey().getBytes(StandardCharsets.UTF_8));
        return new SeedResponseDto("0", "success", "成功", new AppInfo(HexFormat.of().formatHex(digest)));
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
