/*
 * Produces the blocking and streaming chat models a client uses, and create wraps ModelOptions in
 * the default implementation.
 */
package kd.ai.nova.chat;

import kd.ai.nova.core.model.chat.ChatModel;
import kd.ai.nova.core.model.chat.StreamingChatModel;

public interface ChatModelBuilder {

    ChatModel build();

    StreamingChatModel buildStream();

    /**
     * Creates the default chat model builder.
     */
    static ChatModelBuilder create(ModelOptions modelOptions) {
        return new DefaultChatModelBuilder(modelOptions);
    }
}
