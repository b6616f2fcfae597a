/*
 * Defines a tool named askUser whose specification asks the model for one required string,
 * "question". Calling it returns a fixed pending-input marker instead of an answer. The
 * specification and metadata are built once as static constants and shared by all instances.
 */
package kd.ai.nova.tools;

import kd.ai.nova.core.model.chat.request.json.JsonObjectSchema;
import kd.ai.nova.core.tool.ToolCallback;
import kd.ai.nova.core.tool.ToolSpecification;
import kd.ai.nova.core.tool.metadata.ToolMetadata;

/**
 * Tool for asking user questions during conversation.
 * Its call returns a pending placeholder instead of an answer.
 */
public final class AskUserTool implements ToolCallback {

    public static final String NAME = "askUser";
    private static final String DESCRIPTION =
        "When you need to ask the user a question or get user input, call this tool. " +
        "The parameter can be the question text or prompt to show to the user.";

    private static final ToolSpecification SPEC = ToolSpecification.builder()
        .name(NAME)
        .description(DESCRIPTION)
        .parameters(JsonObjectSchema.builder()
            .addStringProperty("question", "The question or prompt to show to the user")
            .required("question")
            .build())
        .build();

    private static final ToolMetadata METADATA = ToolMetadata.builder().build();

    @Override
    public ToolSpecification getToolSpecification() {
        return SPEC;
    }

    @Override
    public ToolMetadata getToolMetadata() {
        return METADATA;
    }

    @Override
    public String call(String toolInput) {
        // toolInput is neither parsed nor checked. Every call returns the same marker text, so the
        // user's real reply must be supplied outside this method.
        return "[Pending user input - will inject via EDIT]";
    }
}
