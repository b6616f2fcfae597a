/*
 * Runs a chat model call inside a Micrometer observation built from CHAT_MODEL_OPERATION with
 * DefaultChatModelObservationConvention, and reads back the name and key values that the
 * convention produces. A handler copies everything on stop, so the asserted values are the ones
 * present at the end of the observation. Request-side tags come from the context's ChatRequest and
 * provider, and response-side tags from the ChatResponse stored on the context.
 */
package kd.ai.nova.core.model.chat.observation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.micrometer.common.KeyValue;
import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationHandler;
import io.micrometer.observation.ObservationRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.ai.nova.core.data.message.AiMessage;
import kd.ai.nova.core.data.message.UserMessage;
import kd.ai.nova.core.model.chat.request.ChatRequest;
import kd.ai.nova.core.model.chat.request.DefaultChatRequestParameters;
import kd.ai.nova.core.model.chat.response.ChatResponse;
import kd.ai.nova.core.model.chat.response.ChatResponseMetadata;
import kd.ai.nova.core.model.output.FinishReason;
import kd.ai.nova.core.model.output.TokenUsage;

class ChatModelObservationDocumentationTest {

    @Test
    void observesAModelCallWithTheDefaultConvention() {
        Map<String, String> tags = new HashMap<>();
        ObservationRegistry registry = ObservationRegistry.create();
        // On stop, the handler copies the name, the contextual name and every key value into the
        // map. supportsContext returns true, so it receives every observation.
        registry.observationConfig().observationHandler(new ObservationHandler<>() {
            @Override
            public void onStop(Observation.Context context) {
                tags.put("name", context.getName() + " / " + context.getContextualName());
                for (KeyValue kv : context.getAllKeyValues()) {
                    tags.put(kv.getKey(), kv.getValue());
                }
            }

            @Override
            public boolean supportsContext(Observation.Context context) {
                return true;
            }
        });
        ChatRequest request = ChatRequest.builder().messages(List.of(new UserMessage("hi")))
                .parameters(DefaultChatRequestParameters.builder().modelName("m1").build()).build();
        // The context holds the request and the provider before the observation starts. The
        // response is added later, inside the observed block.
        ChatModelObservationContext context = ChatModelObservationContext.builder().chatRequest(request).provider("OPEN_AI").build();

        // A null custom convention makes Micrometer use the default convention passed next.
        ChatResponse response = ChatModelObservationDocumentation.CHAT_MODEL_OPERATION
                .observation(null, new DefaultChatModelObservationConvention(), () -> context, registry)
                .observe(() -> {
                    ChatResponse r = ChatResponse.builder().aiMessage(AiMessage.from("hello"))
                            .metadata(ChatResponseMetadata.builder().modelName("m1-2024").finishReason(FinishReason.STOP)
                                    .tokenUsage(new TokenUsage(3, 2)).build()).build();
                    // The response must be on the context before the observation stops, since the
                    // response-side tags are read from it at that point.
                    context.setChatResponse(r);
                    return r;
                });

        assertEquals(FinishReason.STOP, response.finishReason());
        assertEquals("nova.chat.model / chat OPEN_AI", tags.get("name"));
        assertEquals("OPEN_AI", tags.get("nova_ai.system"));
        assertEquals("m1", tags.get("nova_ai.request.model"));
        // The response model comes from the response metadata, so it can differ from the requested
        // model "m1".
        assertEquals("m1-2024", tags.get("nova_ai.response.model"));
        // The total is the sum of the usage counts: 3 + 2 = 5.
        assertEquals("5", tags.get("nova_ai.usage.total_tokens"));
    }
}
