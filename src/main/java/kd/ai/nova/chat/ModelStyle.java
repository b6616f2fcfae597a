/*
 * Lists the API styles a ModelOptions can name; OPENAI is the Builder's default.
 */
package kd.ai.nova.chat;

public enum ModelStyle {
    /**
     * openai模式
     */
    OPENAI,

    /**
     * Azure openai类型
     */
    AZURE,

    /**
     * anthropic服务
     */
    ANTHROPIC,

    /**
     * Gemini大模型
     */
    GEMINI;
}
