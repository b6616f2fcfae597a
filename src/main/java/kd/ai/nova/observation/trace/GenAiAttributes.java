/*
 * Holds the string keys and values used when tagging trace data for generative-AI calls. The
 * attribute keys all share the "nova_ai." prefix, split into request, response, usage, operation,
 * tool and user groups. The second half holds plain values for those keys: provider identifiers
 * for the system key and operation names for the operation key. Every member is a compile-time
 * String constant, so callers read the fields directly and never create an instance.
 */
package kd.ai.nova.observation.trace;

/**
 * OpenTelemetry GenAI 语义约定属性常量
 */
public final class GenAiAttributes {

    /**
     * The private constructor keeps the class from being instantiated; with no other constructor
     * and the class being final, the constants are reachable only through static references.
     */
    private GenAiAttributes() {
    }

    // ==================== GenAI 请求属性 ====================

    /** AI 系统标识 (对应 gen_ai.system) */
    public static final String GEN_AI_SYSTEM = "nova_ai.system";

    /** 模型名称 (对应 gen_ai.request.model) */
    public static final String GEN_AI_REQUEST_MODEL = "nova_ai.request.model";

    /** 最大 token 数 (对应 gen_ai.request.max_tokens) */
    public static final String GEN_AI_REQUEST_MAX_TOKENS = "nova_ai.request.max_tokens";

    /** 温度参数 (对应 gen_ai.request.temperature) */
    public static final String GEN_AI_REQUEST_TEMPERATURE = "nova_ai.request.temperature";

    /** Top-P 参数 (对应 gen_ai.request.top_p) */
    public static final String GEN_AI_REQUEST_TOP_P = "nova_ai.request.top_p";

    /** 停止词 (对应 gen_ai.request.stop_sequences) */
    public static final String GEN_AI_REQUEST_STOP_SEQUENCES = "nova_ai.request.stop_sequences";

    /** 频率惩罚 (对应 gen_ai.request.frequency_penalty) */
    public static final String GEN_AI_REQUEST_FREQUENCY_PENALTY = "nova_ai.request.frequency_penalty";

    /** 存在惩罚 (对应 gen_ai.request.presence_penalty) */
    public static final String GEN_AI_REQUEST_PRESENCE_PENALTY = "nova_ai.request.presence_penalty";

    // ==================== GenAI 响应属性 ====================

    /** 响应 ID (对应 gen_ai.response.id) */
    public static final String GEN_AI_RESPONSE_ID = "nova_ai.response.id";

    /** 响应模型 (对应 gen_ai.response.model) */
    public static final String GEN_AI_RESPONSE_MODEL = "nova_ai.response.model";

    /** 完成原因 (对应 gen_ai.response.finish_reasons) */
    public static final String GEN_AI_RESPONSE_FINISH_REASONS = "nova_ai.response.finish_reasons";

    // ==================== GenAI 用量属性 ====================

    /** 输入 token 数 (对应 gen_ai.usage.input_tokens) */
    public static final String GEN_AI_USAGE_INPUT_TOKENS = "nova_ai.usage.input_tokens";

    /** 输出 token 数 (对应 gen_ai.usage.output_tokens) */
    public static final String GEN_AI_USAGE_OUTPUT_TOKENS = "nova_ai.usage.output_tokens";

    /** 总 token 数 (自定义) */
    public static final String GEN_AI_USAGE_TOTAL_TOKENS = "nova_ai.usage.total_tokens";

    // ==================== GenAI 操作属性 ====================

    /** 操作名称 (对应 gen_ai.operation.name) */
    public static final String GEN_AI_OPERATION_NAME = "nova_ai.operation.name";

    // ==================== 工具调用属性 ====================

    /** 工具名称 */
    public static final String GEN_AI_TOOL_NAME = "nova_ai.tool.name";

    /** 工具调用 ID */
    public static final String GEN_AI_TOOL_CALL_ID = "nova_ai.tool.call.id";

    /** 工具类型 */
    public static final String GEN_AI_TOOL_TYPE = "nova_ai.tool.type";

    // ==================== 用户属性 ====================

    /** 用户 ID */
    public static final String GEN_AI_USER_ID = "nova_ai.user.id";

    // ==================== AI 系统常量 ====================

    /** OpenAI 系统标识 */
    public static final String SYSTEM_OPENAI = "openai";

    /** Azure OpenAI 系统标识 */
    public static final String SYSTEM_AZURE_OPENAI = "azure.openai";

    /** Anthropic 系统标识 */
    public static final String SYSTEM_ANTHROPIC = "anthropic";

    /** Google AI 系统标识 */
    public static final String SYSTEM_GOOGLE_AI = "google.ai";

    /** AWS Bedrock 系统标识 */
    public static final String SYSTEM_AWS_BEDROCK = "aws.bedrock";

    // ==================== 操作名称 ====================

    /** 聊天操作 */
    public static final String OPERATION_CHAT = "chat";

    /** 补全操作 */
    public static final String OPERATION_COMPLETION = "completion";

    /** 嵌入操作 */
    public static final String OPERATION_EMBEDDING = "embedding";
}
