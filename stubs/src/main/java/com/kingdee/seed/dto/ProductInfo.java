/*
 * Stand-in for the maker's app-registration (sign-in) client, which cannot be had here:
 * the product instance that MaasHelper registers. The setters MaasHelper calls, and what the stand-in service reads.
 */
package com.kingdee.seed.dto;

public class ProductInfo {

    private String instanceCode;
    private String code;
    private String swCode;
    private String agentCode;
    private String version;
    private String content;

    public String getInstanceCode() {
        return instanceCode;
    }

    public String getCode() {
        return code;
    }

    /** The fields the secret is computed from, joined. */
    public String registrationKey() {
        return String.join("|", instanceCode, code, swCode, agentCode, version, content);
    }

    public void setInstanceCode(String instanceCode) {
        this.instanceCode = instanceCode;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setSwCode(String swCode) {
        this.swCode = swCode;
    }

    public void setAgentCode(String agentCode) {
        this.agentCode = agentCode;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
