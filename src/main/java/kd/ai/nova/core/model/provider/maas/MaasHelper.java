/*
 * Obtains an auth token by asking SeedService to create an app for the given product instance,
 * retrying when no token comes back. getMaasAuthToken fills one ProductInfo and passes it
 * unchanged to cbbRequestToken until a non-empty secret is returned. cbbRequestToken makes a
 * single createApp call: a thrown exception yields null, and a response without data yields an
 * empty string.
 */
package kd.ai.nova.core.model.provider.maas;

import com.kingdee.seed.dto.AppInfo;
import com.kingdee.seed.dto.ProductInfo;
import com.kingdee.seed.dto.SeedResponseDto;
import com.kingdee.seed.service.SeedService;

import io.micrometer.common.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MaasHelper
 *
 *
 */
public class MaasHelper {

    private static final String CBB_AGENT_CODE = "agent_platform";
    private static final Logger logger = LoggerFactory.getLogger(MaasHelper.class);

    /**
     * 根据productNo、prodInstCode和softwareCode获取agent token，失败时重试
     * @return String
     */
    public static String getMaasAuthToken(String sourceCode, String productNo, String prodInstCode, String softwareCode, String seedMaasContent) {
        // Combines the four identifiers into one key, which in this method is used only for
        // logging.
        String mapKey = String.format("%s_%s_%s_%s", productNo, prodInstCode, softwareCode, sourceCode);
        logger.info("CBB sourceCode:{},mapKey:{}", sourceCode, mapKey);
        String token = "";
        ProductInfo cbbProductInfo = new ProductInfo();
        cbbProductInfo.setInstanceCode(prodInstCode);
        cbbProductInfo.setCode(productNo);
        cbbProductInfo.setSwCode(softwareCode);
        cbbProductInfo.setAgentCode(CBB_AGENT_CODE);
        // A version is sent only when content is present; null or empty content leaves the version
        // null.
        cbbProductInfo.setVersion(null != seedMaasContent && !seedMaasContent.isEmpty() ? "1.0" : null);
        cbbProductInfo.setContent(seedMaasContent);
        int maxRetries = 3;
        int retryCount = 0;
        // retryCount runs from 0 to 3, so there are at most four requests. The loop stops as soon
        // as a non-empty token arrives; if every request fails, the returned value is null or
        // empty.
        while (retryCount <= maxRetries && StringUtils.isEmpty(token)) {
            token = cbbRequestToken(cbbProductInfo, retryCount);
            retryCount++;
        }
        logger.info("get CBB auth token success");
        return token;
    }

    /**
     * cbb生成agent的token
     * @param reqDto 产品信息
     * @param retryCount 当前重试次数
     * @return token，请求异常时为null
     */
    private static String cbbRequestToken(ProductInfo reqDto, int retryCount) {
        if (retryCount != 0) {
            logger.warn("CBB createApp request retry {} times", retryCount);
        }
        String responseToken = "";
        SeedResponseDto seedResponseDto = null;
        try {
            seedResponseDto = new SeedService().createApp(reqDto);
        } catch (Exception e) {
            logger.error("CBB request error:{}", e.getMessage());
            return null;
        }
        logger.info("CBB request results,errorcode:{},description:{},description_cn:{}", seedResponseDto.getErrcode(), seedResponseDto.getDescription(), seedResponseDto.getDescription_cn());
        AppInfo appInfo = seedResponseDto.getData();
        if (appInfo != null) {
            responseToken = appInfo.getSecret();
        }
        return responseToken;
    }


}
