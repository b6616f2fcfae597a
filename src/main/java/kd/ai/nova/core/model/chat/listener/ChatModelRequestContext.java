package kd.ai.nova.core.model.chat.listener;

/**
 * What a {@link ChatModelListener} is handed in onRequest; nothing hands listeners in yet.
 */
public class ChatModelRequestContext {
}
