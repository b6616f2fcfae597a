/*
 * Runs a tool-execution loop around the rest of the advisor chain, in both blocking and reactive
 * modes. Each round sends the request down a copy of the chain. If the model stops with
 * TOOL_EXECUTION, each requested tool is looked up among the static and dynamic callbacks and run
 * under a tool-call observation. The results are appended as tool-result messages to a new
 * request, which starts the next round. The loop ends on any other finish reason or when no
 * callbacks exist, and reaching maxIterations fails it; each tool round opens a trace iteration
 * that closes only after all deeper rounds finish.
 */
package kd.ai.nova.chat.advisor;

import io.micrometer.observation.ObservationRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import kd.ai.nova.chat.ChatClientRequest;
import kd.ai.nova.chat.ChatClientResponse;
import kd.ai.nova.chat.ChatClientResponseAggregator;
import kd.ai.nova.chat.advisor.api.CallAdvisor;
import kd.ai.nova.chat.advisor.api.CallAdvisorChain;
import kd.ai.nova.chat.advisor.api.StreamAdvisor;
import kd.ai.nova.chat.advisor.api.StreamAdvisorChain;
import kd.ai.nova.core.data.message.ChatMessage;
import kd.ai.nova.core.data.message.ToolExecutionResultMessage;
import kd.ai.nova.core.model.chat.request.ChatRequest;
import kd.ai.nova.core.model.chat.response.ChatResponse;
import kd.ai.nova.core.model.output.FinishReason;
import kd.ai.nova.core.spi.executor.NovaExecutorServiceLoader;
import kd.ai.nova.core.tool.ToolCallback;
import kd.ai.nova.core.tool.ToolContext;
import kd.ai.nova.core.tool.execution.DefaultToolExecutionExceptionProcessor;
import kd.ai.nova.core.tool.observation.DefaultToolCallObservationConvention;
import kd.ai.nova.core.tool.observation.ToolCallObservationContext;
import kd.ai.nova.core.tool.observation.ToolCallObservationConvention;
import kd.ai.nova.core.tool.observation.ToolCallObservationDocumentation;
import kd.ai.nova.exceptions.ToolExecutionException;
import kd.ai.nova.observation.trace.NovaTraceContext;
import kd.ai.nova.observation.trace.NovaTraceLoggingHandler;
import kd.ai.nova.observation.trace.StatusCode;
import kd.ai.nova.util.CollectionUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.SignalType;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

/**
 * 实现{@link CallAdvisor}和{@link StreamAdvisor}接口，以支持迭代式工具调用。当AI模型请求执行工具时，
 * 工具调用顾问会执行相应的工具，并将工具执行结果添加到对话历史中，然后重新调用模型，持续循环直到模型返回非工具调用响应。
 *
 * <p>
 * 该顾问的顺序值为 Integer.MIN_VALUE + 300，每次迭代都会复制链并调用其后的顾问。
 * </p>
 *
 * <p>
 * 注意：在流模式下，可以通过{@link ToolCallAdvisor.Builder#streamToolCallResponses(boolean)}设置为false来抑制工具调用响应流。
 * </p>
 *
 * <p>
 * 注意：流模式下工具调用在通过NovaExecutorServiceLoader加载的执行器上执行；未加载到执行器时使用boundedElastic调度器。
 * </p>
 */
public class ToolCallAdvisor implements CallAdvisor, StreamAdvisor {

	/**
	 * One convention instance is shared by every tool-call observation in both the call and the
	 * stream path.
	 */
	private static final ToolCallObservationConvention DEFAULT_OBSERVATION_CONVENTION = new DefaultToolCallObservationConvention();

	/**
	 * Limits tool rounds. With the default 10, rounds 0 to 9 may run tools, so a tool request at
	 * iteration 10 fails. That allows at most 10 tool rounds and 11 model calls; zero or a
	 * negative value fails the first tool request.
	 */
	private final int maxIterations;

	private final boolean streamToolCallResponses;

	/**
	 * Loaded once per instance and may be null, in which case streaming tool work falls back to
	 * the boundedElastic scheduler.
	 */
	private final ExecutorService executor;

	public ToolCallAdvisor() {
		this(10, true);
	}

	public ToolCallAdvisor(int maxIterations) {
		this(maxIterations, true);
	}

	public ToolCallAdvisor(int maxIterations, boolean streamToolCallResponses) {
		this.maxIterations = maxIterations;
		this.streamToolCallResponses = streamToolCallResponses;
		this.executor = NovaExecutorServiceLoader.loadExecutorService();
	}

	@Override
	public ChatClientResponse adviseCall(ChatClientRequest request, CallAdvisorChain chain) {
		return this.handleCallRecursive(request, chain, 0);
	}

	private ChatClientResponse handleCallRecursive(ChatClientRequest request, CallAdvisorChain originalChain, int iteration) {
		// The copy is always taken from originalChain, so every round starts at the same
		// downstream advisors no matter how many rounds came before.
		ChatClientResponse response = originalChain.copy(this).nextCall(request);

		ChatResponse chatResponse = response.chatResponse();
		// A missing ChatResponse or any other finish reason ends the loop, and the model's
		// response is returned unchanged.
		if (chatResponse == null || FinishReason.TOOL_EXECUTION != chatResponse.finishReason()) {
			return response;
		}

		// The limit is checked only after a tool request is seen, so a final non-tool answer at
		// iteration == maxIterations is still returned normally.
		if (iteration >= this.maxIterations) {
			throw new IllegalStateException("Exceeded maximum tool call iterations: " + this.maxIterations);
		}

		List<ToolCallback> callbacks = getToolCallbacksFromRequest(request);
		// With no callbacks at all, the tool-request response itself goes back to the caller
		// instead of failing.
		if (CollectionUtils.isEmpty(callbacks)) {
			return response;
		}

		// A trace iteration is opened only once tools will really run, and both exits of the try
		// block close it.
		NovaTraceLoggingHandler.IterationContext iterCtx =
				NovaTraceLoggingHandler.startToolCallIteration(request, iteration, chatResponse);
		try {
			List<ChatMessage> nextMessages = new ArrayList<>();
			// When a MessageChatMemoryAdvisor is on the chain, neither prior messages nor the
			// assistant message are copied, so the next request holds only the tool-result
			// messages.
			boolean hasMessageChatMemoryAdvisor = originalChain.getCallAdvisors()
					.stream()
					.anyMatch(callAdvisor -> callAdvisor instanceof MessageChatMemoryAdvisor);
			if (!hasMessageChatMemoryAdvisor) {
				// Message order is the prior history, then the assistant message carrying the tool
				// requests, then one result per tool call in request order.
				nextMessages.addAll(request.chatRequest().messages());
				nextMessages.add(chatResponse.aiMessage());
			}

			ObservationRegistry observationRegistry = getObservationRegistry(request);
			// The trace context is attached to an observation context only when it has the
			// expected type; otherwise observations run without it.
			Object traceCtxObj = request.context().get("_trace_chain_context");

			// Tool calls run one after another on the calling thread, in the order the model
			// listed them.
			chatResponse.aiMessage().toolExecutionRequests().forEach(toolCall -> {
				ToolCallback callback = findCallback(callbacks, toolCall.name());
				String toolResult;
				if (callback != null) {
					String toolDesc = callback.getToolSpecification() != null
							? callback.getToolSpecification().description() : null;
					ToolCallObservationContext observationContext = ToolCallObservationContext.builder()
							.toolName(toolCall.name())
							.toolDescription(toolDesc)
							.toolArguments(toolCall.arguments())
							.build();
					if (traceCtxObj instanceof NovaTraceContext) {
						observationContext.put("_nova.observation.context", traceCtxObj);
					}
					try {
						ToolContext toolContext = new ToolContext(request.context());
						// Passing null as the custom convention makes the observation use
						// DEFAULT_OBSERVATION_CONVENTION, and the tool result is stored on the
						// context before being returned.
						toolResult = ToolCallObservationDocumentation.TOOL_CALL
								.observation(null, DEFAULT_OBSERVATION_CONVENTION, () -> observationContext, observationRegistry)
								.observe(() -> {
									String r = callback.call(toolCall.arguments(), toolContext);
									observationContext.setToolResult(r);
									return r;
								});
					} catch (ToolExecutionException e) {
						// Only ToolExecutionException becomes text for the model. Any other
						// exception leaves the forEach, closes the trace iteration with ERROR and
						// fails the whole call. If the processor itself throws, a short fallback
						// message is used.
						try {
							toolResult = DefaultToolExecutionExceptionProcessor.builder().build().process(e);
						} catch (Exception processingError) {
							toolResult = "Tool execution failed : " + extractErrorMessage(processingError);
						}
					}
				} else {
					// An unknown tool name does not fail the loop; the model receives this text as
					// the tool's result instead.
					toolResult = "Tool '" + toolCall.name() + "' not found or not available";
				}
				NovaTraceLoggingHandler.recordToolResult(iterCtx, toolCall.name(), toolResult);
				// The tool call's id is carried over so the result can be matched to the request
				// that produced it.
				nextMessages.add(new ToolExecutionResultMessage(toolCall.id(), toolCall.name(), toolResult));
			});

			ChatClientRequest nextRequest = updateRequest(request, nextMessages);
			// The current iteration is marked OK only after every deeper round returns, so trace
			// iterations nest like the recursion.
			ChatClientResponse result = handleCallRecursive(nextRequest, originalChain, iteration + 1);
			NovaTraceLoggingHandler.completeToolCallIteration(iterCtx, StatusCode.OK, null);
			return result;
		} catch (Exception e) {
			// A failure from any deeper round also closes this round with ERROR before the same
			// exception is rethrown.
			NovaTraceLoggingHandler.completeToolCallIteration(iterCtx, StatusCode.ERROR, e.getMessage());
			throw e;
		}
	}

	/**
	 * Extracts a meaningful error message for LLM consumption.
	 *
	 * @param error the throwable to extract message from
	 * @return error message string suitable for LLM
	 */
	private String extractErrorMessage(Throwable error) {
		// Example: an IllegalArgumentException with a null message yields
		// "IllegalArgumentException", while one with message "bad id" yields "bad id".
		if (error == null) {
			return "Unknown error";
		}

		if (error instanceof TimeoutException) {
			return "Tool execution timed out";
		}

		if (error instanceof CancellationException) {
			return "Tool execution was cancelled";
		}

		if (error instanceof InterruptedException) {
			// Catching InterruptedException leaves the thread's interrupt status cleared, so it is
			// set again for callers further up.
			Thread.currentThread().interrupt(); // Restore the flag
			return "Tool execution was interrupted";
		}

		// Use error message if available, otherwise use class name
		return error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
	}

	@Override
	public Flux<ChatClientResponse> adviseStream(ChatClientRequest request, StreamAdvisorChain chain) {
		return this.handleStreamRecursive(request, chain, 0);
	}

	private Flux<ChatClientResponse> handleStreamRecursive(ChatClientRequest request, StreamAdvisorChain originalChain, int iteration) {
		// Only a Flux is assembled here; no model call or tool runs until it is subscribed.
		Flux<ChatClientResponse> responseFlux = originalChain.copy(this).nextStream(request);
		return this.streamWithToolCallResponses(responseFlux, request, originalChain, iteration);
	}

	/**
	 * 流式传输带工具调用的响应。聚合流式响应以检查 finishReason，并在需要时递归下一次调用。
	 */
	private Flux<ChatClientResponse> streamWithToolCallResponses(Flux<ChatClientResponse> responseFlux, ChatClientRequest request, StreamAdvisorChain originalChain, int iteration) {
		// Created once per assembly, so re-subscribing the returned Flux reuses the same holder. A
		// null value when it is read makes the recursion branch empty.
		AtomicReference<ChatClientResponse> aggregatedResponseRef = new AtomicReference<>();

		return responseFlux
				.publish(shared -> {
					Flux<ChatClientResponse> streamingBranch = new ChatClientResponseAggregator()
							.aggregate(shared, aggregatedResponseRef::set);
					// Deferring makes the reference be read only when the recursion branch is
					// subscribed, which concatWith does after the streaming branch completes.
					Flux<ChatClientResponse> recursionBranch = Flux.defer(() ->
							handleToolCallRecursion(aggregatedResponseRef.get(), request, originalChain, iteration));
					// Downstream sees every chunk of this round first, then all chunks of the
					// later rounds.
					return streamingBranch.concatWith(recursionBranch);
				})
				.filter(this::shouldStreamResponse);
	}

	/**
	 * 根据聚合响应处理工具调用递归。如果需要，为下一次调用构造后续请求并递归处理工具调用
	 */
	private Flux<ChatClientResponse> handleToolCallRecursion(ChatClientResponse aggregatedResponse, ChatClientRequest request, StreamAdvisorChain originalChain, int iteration) {
		if (aggregatedResponse == null) {
			return Flux.empty();
		}

		ChatResponse chatResponse = aggregatedResponse.chatResponse();
		boolean isToolCall = chatResponse != null &&
				FinishReason.TOOL_EXECUTION == chatResponse.finishReason();
		if (!isToolCall) {
			return Flux.empty();
		}

		// Unlike the call path, the limit is reported as an error signal rather than thrown.
		if (iteration >= this.maxIterations) {
			return Flux.error(new IllegalStateException("Exceeded maximum tool call iterations: " + this.maxIterations));
		}

		// A tool finish reason with no actual tool requests ends the stream quietly.
		if (chatResponse.aiMessage() == null || chatResponse.aiMessage().toolExecutionRequests() == null
				|| chatResponse.aiMessage().toolExecutionRequests().isEmpty()) {
			return Flux.empty();
		}

		// 工具调用在加载的执行器上订阅执行，没有执行器时使用boundedElastic
		Scheduler scheduler = (this.executor != null)
				? Schedulers.fromExecutorService(this.executor)
				: Schedulers.boundedElastic();

		// Deferred so that callback lookup, trace start and tool execution happen at subscription
		// time on the chosen scheduler, not while the Flux is assembled.
		return Flux.defer(() -> {
					List<ToolCallback> callbacks = getToolCallbacksFromRequest(request);
					// No callbacks means the stream simply ends after this round's chunks, and no
					// trace iteration is opened.
					if (CollectionUtils.isEmpty(callbacks)) {
						return Flux.empty();
					}

					NovaTraceLoggingHandler.IterationContext iterCtx =
							NovaTraceLoggingHandler.startToolCallIteration(request, iteration, chatResponse);

					List<ChatMessage> nextMessages = new ArrayList<>();
					boolean hasMessageChatMemoryAdvisor = originalChain.getStreamAdvisors()
							.stream()
							.anyMatch(streamAdvisor -> streamAdvisor instanceof MessageChatMemoryAdvisor);
					if (!hasMessageChatMemoryAdvisor) {
						nextMessages.addAll(request.chatRequest().messages());
					}

					// Here the assistant message is appended whether or not a
					// MessageChatMemoryAdvisor is present.
					nextMessages.add(chatResponse.aiMessage());

					ObservationRegistry observationRegistry = getObservationRegistry(request);
					Object traceCtxObj = request.context().get("_trace_chain_context");

					// Tools run in sequence on the scheduler thread. An exception other than
					// ToolExecutionException closes the trace iteration with ERROR, escapes the
					// deferred supplier and becomes an error signal on the returned Flux.
					chatResponse.aiMessage().toolExecutionRequests().forEach(toolCall -> {
						ToolCallback callback = findCallback(callbacks, toolCall.name());
						String result;
						if (callback != null) {
							String toolDesc = callback.getToolSpecification() != null
									? callback.getToolSpecification().description() : null;
							ToolCallObservationContext observationContext = ToolCallObservationContext.builder()
									.toolName(toolCall.name())
									.toolDescription(toolDesc)
									.toolArguments(toolCall.arguments())
									.build();
							if (traceCtxObj instanceof NovaTraceContext) {
								observationContext.put("_nova.observation.context", traceCtxObj);
							}
							try {
								ToolContext toolContext = new ToolContext(request.context());
								result = ToolCallObservationDocumentation.TOOL_CALL
										.observation(null, DEFAULT_OBSERVATION_CONVENTION, () -> observationContext, observationRegistry)
										.observe(() -> {
											String r = callback.call(toolCall.arguments(), toolContext);
											observationContext.setToolResult(r);
											return r;
										});
							} catch (ToolExecutionException e) {
								try {
									result = DefaultToolExecutionExceptionProcessor.builder().build().process(e);
								} catch (Exception processingError) {
									result = "Tool execution failed : " + extractErrorMessage(processingError);
								}
							} catch (RuntimeException e) {
								NovaTraceLoggingHandler.completeToolCallIteration(iterCtx, StatusCode.ERROR, e.getMessage());
								throw e;
							}
						} else {
							result = "Tool '" + toolCall.name() + "' not found or not available";
						}
						NovaTraceLoggingHandler.recordToolResult(iterCtx, toolCall.name(), result);
						nextMessages.add(new ToolExecutionResultMessage(toolCall.id(), toolCall.name(), result));
					});

					ChatClientRequest nextRequest = updateRequest(request, nextMessages);

					// 通过 AtomicReference 传递错误信息给 doFinally
					AtomicReference<Throwable> errorRef = new AtomicReference<>();
					return handleStreamRecursive(nextRequest, originalChain, iteration + 1)
							.doOnError(errorRef::set)
							.doFinally(signal -> {
								// Completion and cancellation both close the iteration with OK;
								// only an error signal records ERROR.
								if (signal == SignalType.ON_ERROR) {
									Throwable err = errorRef.get();
									NovaTraceLoggingHandler.completeToolCallIteration(iterCtx,
											StatusCode.ERROR, err != null ? err.getMessage() : "unknown");
								} else {
									NovaTraceLoggingHandler.completeToolCallIteration(iterCtx, StatusCode.OK, null);
								}
							});
				})
				.subscribeOn(scheduler);
	}

	/**
	 * 根据streamToolCallResponses配置决定是否发出流式响应。
	 * @param ccr 要检查的响应
	 * @return 若应流式输出返回true，否则false
	 */
	private boolean shouldStreamResponse(ChatClientResponse ccr) {
		// This filter runs at every recursion level. When disabled, chunks whose assistant message
		// has tool calls are dropped and all other chunks pass through.
		if (this.streamToolCallResponses) {
			// 如果streamToolCallResponses为真，发出所有响应（包括工具调用）
			return true;
		}
		else {
			// 如果streamToolCallResponses为假，只对非工具调用类响应进行发射
			return ccr.chatResponse() == null ||
					!ccr.chatResponse().aiMessage().hasToolCalls();
		}
	}

	/**
	 * 从请求中收集所有可用工具回调：静态回调 + 请求上下文中的动态回调（同名的不重复添加）。
	 */
	private List<ToolCallback> getToolCallbacksFromRequest(ChatClientRequest request) {
		// Static callbacks go in first, so a static tool wins over a dynamic one with the same
		// name. Dynamic duplicates are also dropped, because each is checked against the growing
		// list. Example: static [search] plus dynamic [search, fetch] gives [static search,
		// fetch].
		List<ToolCallback> allCallbacks = new ArrayList<>();

		List<ToolCallback> staticCallbacks = request.toolCallbacks();
		if (staticCallbacks != null) {
			allCallbacks.addAll(staticCallbacks);
		}

		ChatClientRequest.DynamicToolCallbacks holder =
				(ChatClientRequest.DynamicToolCallbacks) request.context().get("dynamic_tool_callbacks_holder");
		if (holder != null) {
			List<ToolCallback> dynamicCallbacks = holder.getCallbacks();
			for (ToolCallback callback : dynamicCallbacks) {
				String name = callback.getToolSpecification().name();
				boolean exists = allCallbacks.stream().anyMatch(c -> c.getToolSpecification().name().equals(name));
				if (!exists) {
					allCallbacks.add(callback);
				}
			}
		}

		return allCallbacks;
	}

	/**
	 * 根据名称找回正确的工具回调。
	 */
	private ToolCallback findCallback(List<ToolCallback> callbacks, String name) {
		// The first match wins, which together with the ordering above gives static callbacks
		// precedence.
		return callbacks.stream()
				.filter(c -> c.getToolSpecification().name().equals(name))
				.findFirst()
				.orElse(null);
	}

	/**
	 * 提取用于观察的 ObservationRegistry
	 */
	private ObservationRegistry getObservationRegistry(ChatClientRequest request) {
		Object registry = request.context().get("_observation_registry");
		// Falls back to NOOP when the context has no registry or holds a value of another type.
		return (registry instanceof ObservationRegistry) ? (ObservationRegistry) registry : ObservationRegistry.NOOP;
	}

	/**
	 * 用更新后的消息构建新的ChatClientRequest实例，上下文不变。
	 */
	private ChatClientRequest updateRequest(ChatClientRequest original, List<ChatMessage> messages) {
		ChatRequest nextChatRequest = original.chatRequest()
			.mutable()
			.messages(messages)
			.build();

		// The same context map is handed to the next request, so tool contexts and trace lookups
		// in later rounds see the same entries.
		return new ChatClientRequest(nextChatRequest, original.context());
	}

	@Override
	public int getOrder() {
		// The order is fixed; neither the constructors nor the builder can change it.
		return Integer.MIN_VALUE + 300;
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * 配置并创建{@link ToolCallAdvisor}实例的构建器。
	 */
	public static class Builder {

		/**
		 * The defaults match the no-argument constructor.
		 */
		private int maxIterations = 10;

		private boolean streamToolCallResponses = true;

		/**
		 * 设置最大迭代次数，以防止无限的工具调用循环。
		 * @param maxIterations 最大迭代次数
		 * @return 此构建器，以支持方法链调用
		 */
		public Builder maxIterations(int maxIterations) {
			this.maxIterations = maxIterations;
			return this;
		}

		/**
		 * 配置中间工具调用响应是否应从流中发出。
		 * @param streamToolCallResponses true将工具调用响应发到流中，false则只转发非工具调用响应
		 * @return 此构建器，以支持方法链调用
		 */
		public Builder streamToolCallResponses(boolean streamToolCallResponses) {
			this.streamToolCallResponses = streamToolCallResponses;
			return this;
		}

		/**
		 * 抑制工具调用中间响应的流式传输。
		 * @return 此构建器，以支持方法链调用
		 */
		public Builder suppressToolCallStreaming() {
			// Same effect as streamToolCallResponses(false).
			this.streamToolCallResponses = false;
			return this;
		}

		public ToolCallAdvisor build() {
			// Every build creates a new advisor, which loads the executor again.
			return new ToolCallAdvisor(this.maxIterations, this.streamToolCallResponses);
		}
	}
}
