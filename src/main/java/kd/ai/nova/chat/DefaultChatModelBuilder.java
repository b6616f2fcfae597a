/*
 * Lazily creates one HTTP-backed model per builder and returns it from both build methods. The
 * model pairs a ChatWire with ModelHttp: the wire supplies the URL, headers, body and answer
 * reading for the chosen style, and ModelHttp carries the call. Request parameters are merged over
 * defaults taken from ModelOptions before every call. A blocking chat sends one request and reads
 * the whole answer. A streaming chat passes each server-sent event to the wire's reader and
 * reports the assembled answer once the stream ends.
 */
package kd.ai.nova.chat;

import kd.ai.nova.core.model.ModelProvider;
import kd.ai.nova.core.model.chat.ChatModel;
import kd.ai.nova.core.model.chat.StreamingChatModel;
import kd.ai.nova.core.model.chat.request.ChatRequest;
import kd.ai.nova.core.model.chat.request.ChatRequestParameters;
import kd.ai.nova.core.model.chat.request.DefaultChatRequestParameters;
import kd.ai.nova.core.model.chat.response.ChatResponse;
import kd.ai.nova.core.model.chat.response.StreamingChatResponseHandler;

/**
 * Builds the chat model of ModelOptions' style (OPENAI, AZURE, ANTHROPIC or GEMINI) over HTTP.
 * ModelOptions' sampling values are the defaults, the set values of a request's parameters win.
 * build() and buildStream() give the same model, which streams on the caller's thread: every text
 * delta goes to onPartialResponse (isLast false), then the whole answer to onCompleteResponse, or
 * a failure to onError.
 */
public class DefaultChatModelBuilder implements ChatModelBuilder {

    private final ModelOptions options;
    /**
     * Created on first use, then reused; access goes through the lock of model().
     */
    private HttpChatModel model;

    public DefaultChatModelBuilder(ModelOptions options) {
        this.options = options;
    }

    @Override
    public ChatModel build() {
        return model();
    }

    @Override
    public StreamingChatModel buildStream() {
        return model();
    }

    /**
     * synchronized so that concurrent first calls still create only one model.
     */
    private synchronized HttpChatModel model() {
        if (model == null) {
            model = new HttpChatModel(options);
        }
        return model;
    }

    private static final class HttpChatModel implements ChatModel, StreamingChatModel {

        private final ChatWire wire;
        private final ModelHttp http;
        private final DefaultChatRequestParameters defaults;

        HttpChatModel(ModelOptions options) {
            this.wire = ChatWire.of(options);
            this.http = new ModelHttp(options);
            this.defaults = DefaultChatRequestParameters.builder()
                    .modelName(options.getModel())
                    .temperature(options.getTemperature())
                    .topP(options.getTopP())
                    .maxOutputTokens(options.getMaxTokens())
                    .presencePenalty(options.getPresencePenalty())
                    .frequencyPenalty(options.getFrequencyPenalty())
                    .build();
        }

        @Override
        public ChatResponse chat(ChatRequest request) {
            // For example, a temperature of 0.2 in the options and 0.7 in the request sends 0.7.
            ChatRequestParameters parameters = defaults.overrideWith(request.parameters());
            String answer = http.call(wire.url(parameters.modelName(), false), wire.headers(),
                    wire.json(request.messages(), parameters, false));
            // A null handler means text is collected without being forwarded.
            ChatWire.Answer into = new ChatWire.Answer(parameters, null);
            wire.read(ChatWire.parse(answer), into);
            return into.response();
        }

        @Override
        public void chat(ChatRequest request, StreamingChatResponseHandler handler) {
            ChatWire.Answer into;
            // Failures while building the body, during the HTTP stream or in the wire's event
            // reader all reach onError, and onCompleteResponse is then skipped.
            try {
                ChatRequestParameters parameters = defaults.overrideWith(request.parameters());
                into = new ChatWire.Answer(parameters, handler);
                http.stream(wire.url(parameters.modelName(), true), wire.headers(),
                        wire.json(request.messages(), parameters, true), event -> wire.read(event, into));
            } catch (RuntimeException e) {
                handler.onError(e);
                return;
            }
            // Reached only after the stream ends without a RuntimeException; an exception thrown
            // by onCompleteResponse itself is not routed to onError.
            handler.onCompleteResponse(into.response());
        }

        @Override
        public ModelProvider provider() {
            return wire.provider();
        }
    }
}
