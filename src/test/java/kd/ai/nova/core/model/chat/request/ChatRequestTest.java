/*
 * Checks that ChatRequest stores its tool specifications inside its parameters, so they survive a
 * rebuild that copies only the messages and the parameters. It also checks that null parameters
 * stay null, that the builder copies the messages list, that copy() makes a new list, and that
 * mutable() replaces messages while keeping the parameters.
 */
package kd.ai.nova.core.model.chat.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ai.nova.core.data.message.ChatMessage;
import kd.ai.nova.core.data.message.UserMessage;
import kd.ai.nova.core.tool.ToolSpecification;

class ChatRequestTest {

    @Test
    void keepsToolSpecificationsInsideTheParameters() {
        ToolSpecification weather = ToolSpecification.builder().name("weather").description("forecast").build();
        List<ChatMessage> messages = new ArrayList<>(List.of(new UserMessage("hi")));

        // With null parameters and an empty tool list, the parameters stay null and the request
        // reports no tools.
        ChatRequest plain = ChatRequest.builder().messages(messages).parameters(null).toolSpecifications(List.of()).build();
        assertNull(plain.parameters());
        assertTrue(plain.toolSpecifications().isEmpty());

        ChatRequestParameters options = DefaultChatRequestParameters.builder().modelName("m1").temperature(0.2).build();
        ChatRequest request = ChatRequest.builder().messages(messages).parameters(options).toolSpecifications(List.of(weather)).build();
        assertEquals(List.of(weather), request.toolSpecifications());
        assertEquals("m1", request.parameters().modelName());
        assertEquals(0.2, request.parameters().temperature());

        ChatRequestParameters rebuilt = DefaultChatRequestParameters.builder().overrideWith(null)
                .overrideWith(request.parameters()).build();
        ChatRequest again = ChatRequest.builder().messages(request.messages()).parameters(rebuilt).build();
        // again was built without toolSpecifications, yet it equals request and lists weather, so
        // the tools must travel inside the parameters.
        assertEquals(request, again);
        assertEquals(List.of(weather), again.toolSpecifications());

        messages.add(new UserMessage("later"));
        // Adding to the caller's list after build does not reach the request, so the builder kept
        // its own copy.
        assertEquals(1, request.messages().size());
        ChatRequest copy = request.copy();
        assertEquals(request, copy);
        // The copy is equal to the original but holds a different messages list.
        assertNotSame(request.messages(), copy.messages());
        // mutable() swaps in new messages and keeps the original parameters.
        ChatRequest next = request.mutable().messages(List.of(new UserMessage("next"))).build();
        assertEquals(List.of(new UserMessage("next")), next.messages());
        assertEquals(request.parameters(), next.parameters());
    }
}
