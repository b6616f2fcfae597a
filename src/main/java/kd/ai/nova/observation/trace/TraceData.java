/*
 * Collects the spans of one trace with request metadata, timing, final status and token figures,
 * and turns the flat span list into parent-child trees. A Builder gathers initial values and build
 * copies them into a new instance, creating a trace id when none was set; afterwards spans can
 * still be appended and the result fields changed through setters. The hierarchy is recomputed on
 * every call by matching each span's parent id against span ids, and building trees or calling
 * calculateDepths writes depths back onto the spans, which getMaxDepth then reads. toTreeString
 * renders those trees with the same connector layout as SpanNode.
 */
package kd.ai.nova.observation.trace;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Trace Data Model - Represents the serialized data of a complete Trace.
 *
 * <p>A trace consists of a collection of Spans and their metadata.</p>
 */
public class TraceData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String traceId;
	/**
	 * Copy-on-write list: addSpan may run while another thread iterates, and every loop in this
	 * class walks a snapshot taken when the loop starts.
	 */
	private final List<SpanData> spans;

	// Metadata
	private String query;
	private String conversationId;
	private String source;
	private String agentName;
	private Long internalRequestId;

	private long startTime;
	private long endTime;
	private StatusCode statusCode = StatusCode.UNSET;
	private String output;
	/**
	 * Stored token figures set through the builder or setters; they are separate from the
	 * getXxxTokenCount methods, which sum span attributes instead.
	 */
	private long inputTokens;
	private long outputTokens;
	private long totalTokens;
	private long duration;

	private TraceData(Builder builder) {
		this.traceId = builder.traceId;
		// Copies the builder's list, so spans added to the builder after build do not reach this
		// trace.
		this.spans = new CopyOnWriteArrayList<>(builder.spans);
		this.query = builder.query;
		this.conversationId = builder.conversationId;
		this.source = builder.source;
		this.agentName = builder.agentName;
		this.internalRequestId = builder.internalRequestId;
		this.startTime = builder.startTime;
		this.endTime = builder.endTime;
		this.statusCode = builder.statusCode;
		this.output = builder.output;
		this.inputTokens = builder.inputTokens;
		this.outputTokens = builder.outputTokens;
		this.totalTokens = builder.totalTokens;
		this.duration = builder.duration;
	}

	public String getTraceId() {
		return traceId;
	}

	public List<SpanData> getSpans() {
		// Read-only view over the live list; spans appended later through addSpan appear in it.
		return Collections.unmodifiableList(spans);
	}

	public String getQuery() {
		return query;
	}

	public String getConversationId() {
		return conversationId;
	}

	public String getSource() {
		return source;
	}

	public String getAgentName() {
		return agentName;
	}

	public Long getInternalRequestId() {
		return internalRequestId;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}

	public String getOutput() {
		return output;
	}

	public long getInputTokens() {
		return inputTokens;
	}

	public long getOutputTokens() {
		return outputTokens;
	}

	public long getTotalTokens() {
		return totalTokens;
	}

	public long getDuration() {
		return duration;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public void setStatusCode(StatusCode statusCode) {
		this.statusCode = statusCode;
	}

	public void setOutput(String output) {
		this.output = output;
	}

	public void setInputTokens(long inputTokens) {
		this.inputTokens = inputTokens;
	}

	public void setOutputTokens(long outputTokens) {
		this.outputTokens = outputTokens;
	}

	public void setTotalTokens(long totalTokens) {
		this.totalTokens = totalTokens;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	/**
	 * Adds a Span to the Trace.
	 *
	 * @param span The Span to be added.
	 */
	public void addSpan(SpanData span) {
		this.spans.add(span);
	}

	/**
	 * Retrieves the Trace total execution duration in milliseconds.
	 */
	public long getDurationMillis() {
		// A zero on either side is treated as an unset time, so no difference is taken: start 1000
		// and end 1250 give 250, while start 1000 with end 0 gives 0.
		if (endTime == 0 || startTime == 0) {
			return 0;
		}
		return endTime - startTime;
	}

	/**
	 * Retrieves the number of Spans in the Trace.
	 */
	public int getSpanCount() {
		return spans.size();
	}

	/**
	 * Retrieves the total sum of tokens.
	 */
	public long getTotalTokenCount() {
		// Sums the span attribute rather than returning the stored totalTokens field; a span
		// without the attribute adds 0, and an empty trace gives 0.
		long total = 0;
		for (SpanData span : spans) {
			total += span.getAttributeAsLong("nova_ai.usage.total_tokens", 0L);
		}
		return total;
	}

	/**
	 * Retrieves the sum of the input tokens.
	 */
	public long getInputTokenCount() {
		long total = 0;
		for (SpanData span : spans) {
			total += span.getAttributeAsLong("nova_ai.usage.input_tokens", 0L);
		}
		return total;
	}

	/**
	 * Retrieves the sum of the output tokens.
	 */
	public long getOutputTokenCount() {
		long total = 0;
		for (SpanData span : spans) {
			total += span.getAttributeAsLong("nova_ai.usage.output_tokens", 0L);
		}
		return total;
	}

	/**
	 * Checking if the overall Trace completed successfully or not.
	 */
	public boolean isOk() {
		return statusCode == StatusCode.OK;
	}

	/**
	 * Checks whether the overall Trace ended with an error.
	 */
	public boolean isError() {
		return statusCode == StatusCode.ERROR;
	}

	/**
	 * Retrieves the root Spans.
	 */
	public List<SpanData> getRootSpans() {
		// Which spans count as roots is decided by SpanData.isRootSpan; the result is ordered by
		// start time, and because List.sort is stable, roots with equal start times keep their
		// span-list order.
		List<SpanData> roots = new ArrayList<>();
		for (SpanData span : spans) {
			if (span.isRootSpan()) {
				roots.add(span);
			}
		}
		// Sort by start time
		roots.sort(Comparator.comparingLong(SpanData::getStartTime));
		return roots;
	}

	/**
	 * Retrieves the direct child Spans of the given parent Span.
	 *
	 * @param parentSpanId Parent Span ID.
	 */
	public List<SpanData> getChildSpans(String parentSpanId) {
		List<SpanData> children = new ArrayList<>();
		for (SpanData span : spans) {
			// A null parent id matches nothing and yields an empty list; each call scans every
			// span, so building a whole tree costs one full scan per span visited.
			if (parentSpanId != null && parentSpanId.equals(span.getParentSpanId())) {
				children.add(span);
			}
		}
		// Sort by start time
		children.sort(Comparator.comparingLong(SpanData::getStartTime));
		return children;
	}

	/**
	 * Builds a holistic tree hierarchy from all Spans.
	 *
	 * @return Root node of the Span Tree, or a virtual root node if there are multiple roots.
	 */
	public SpanNode buildTree() {
		List<SpanData> roots = getRootSpans();
		if (roots.isEmpty()) {
			// No root span, for example in an empty trace, gives null rather than an empty node.
			return null;
		}

		// If there are multiple roots, generate a virtual root
		if (roots.size() > 1) {
			// With several roots, a span-less node at depth 0 holds them and the real roots start
			// at depth 1; a single root is returned directly at depth 0.
			SpanNode virtualRoot = new SpanNode(null, 0);
			for (SpanData root : roots) {
				virtualRoot.addChild(buildTreeNode(root, 1));
			}
			return virtualRoot;
		}

		return buildTreeNode(roots.get(0), 0);
	}

	/**
	 * Builds one tree for each root Span.
	 */
	public List<SpanNode> buildTrees() {
		List<SpanNode> trees = new ArrayList<>();
		for (SpanData root : getRootSpans()) {
			// Unlike buildTree, every root starts at depth 0 here and no virtual root is added.
			trees.add(buildTreeNode(root, 0));
		}
		return trees;
	}

	private SpanNode buildTreeNode(SpanData span, int depth) {
		SpanNode node = new SpanNode(span, depth);
		// Writes the depth onto the span itself, so after buildTree with several roots the spans
		// hold depths one higher than after buildTrees or calculateDepths.
		span.setDepth(depth);

		List<SpanData> children = getChildSpans(span.getSpanId());
		for (SpanData child : children) {
			// Children arrive in start-time order, which becomes their order in the tree and in
			// rendered output.
			node.addChild(buildTreeNode(child, depth + 1));
		}
		return node;
	}

	/**
	 * Retrieves the max nesting level depth of all Spans.
	 */
	public int getMaxDepth() {
		// Reads the depth stored on each span, so the result reflects whichever of buildTree,
		// buildTrees or calculateDepths ran last; an empty trace gives 0.
		int maxDepth = 0;
		for (SpanData span : spans) {
			if (span.getDepth() > maxDepth) {
				maxDepth = span.getDepth();
			}
		}
		return maxDepth;
	}

	/**
	 * Re-calculates the depth of all current Spans.
	 */
	public void calculateDepths() {
		for (SpanData root : getRootSpans()) {
			// Same walk as buildTrees without creating nodes; every root gets depth 0.
			calculateSpanDepth(root, 0);
		}
	}

	private void calculateSpanDepth(SpanData span, int depth) {
		span.setDepth(depth);
		for (SpanData child : getChildSpans(span.getSpanId())) {
			calculateSpanDepth(child, depth + 1);
		}
	}

	/**
	 * Generate a formatted tree structure string.
	 */
	public String toTreeString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Trace[").append(traceId).append("]");
		// The agent name and duration are printed only when present, so a trace missing either
		// time shows no duration part.
		if (agentName != null && !agentName.isEmpty()) {
			sb.append(" agent=").append(agentName);
		}
		long dur = getDurationMillis();
		if (dur > 0) {
			sb.append(" (").append(dur).append("ms)");
		}
		sb.append(" status=").append(statusCode).append("\n");

		// Uses buildTrees, so several roots print as sibling trees at the top level, each with its
		// own connector, and span depths are reset with roots at 0 as a side effect.
		List<SpanNode> trees = buildTrees();
		for (int i = 0; i < trees.size(); i++) {
			boolean isLastTree = (i == trees.size() - 1);
			appendTreeNode(sb, trees.get(i), "", isLastTree);
		}

		return sb.toString();
	}

	private void appendTreeNode(StringBuilder sb, SpanNode node, String prefix, boolean isLast) {
		// A span-less node draws nothing and passes its own prefix to its children, so they appear
		// at the level it would have taken.
		if (node.getSpan() == null) {
			// Virtual root, only iterate over child nodes.
			List<SpanNode> children = node.getChildren();
			for (int i = 0; i < children.size(); i++) {
				appendTreeNode(sb, children.get(i), prefix, i == children.size() - 1);
			}
			return;
		}

		String connector = isLast ? "└── " : "├── ";
		sb.append(prefix).append(connector);
		sb.append(node.getSpan().getName());
		sb.append(" [").append(node.getSpan().getSpanKind()).append("]");
		sb.append(" (").append(node.getSpan().getDurationMillis()).append("ms)");
		if (node.getSpan().isError()) {
			sb.append(" [ERROR]");
		}
		sb.append("\n");

		// Same rule as SpanNode: a │ rail under non-last siblings, blanks under the last one.
		String childPrefix = prefix + (isLast ? "    " : "│   ");
		List<SpanNode> children = node.getChildren();
		for (int i = 0; i < children.size(); i++) {
			appendTreeNode(sb, children.get(i), childPrefix, i == children.size() - 1);
		}
	}

	/**
	 * Generates a basic Builder object.
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Builder for TraceData.
	 */
	public static class Builder {
		private String traceId;
		private final List<SpanData> spans = new ArrayList<>();
		private String query;
		private String conversationId;
		private String source;
		private String agentName;
		private Long internalRequestId;
		private long startTime;
		private long endTime;
		private StatusCode statusCode = StatusCode.UNSET;
		private String output;
		private long inputTokens;
		private long outputTokens;
		private long totalTokens;
		private long duration;

		public Builder traceId(String traceId) {
			this.traceId = traceId;
			return this;
		}

		public Builder spans(List<SpanData> spans) {
			// Replaces rather than appends, so calling spans after addSpan discards the spans
			// added earlier; null just clears the list.
			this.spans.clear();
			if (spans != null) {
				this.spans.addAll(spans);
			}
			return this;
		}

		public Builder addSpan(SpanData span) {
			this.spans.add(span);
			return this;
		}

		public Builder query(String query) {
			this.query = query;
			return this;
		}

		public Builder conversationId(String conversationId) {
			this.conversationId = conversationId;
			return this;
		}

		public Builder source(String source) {
			this.source = source;
			return this;
		}

		public Builder agentName(String agentName) {
			this.agentName = agentName;
			return this;
		}

		public Builder internalRequestId(Long internalRequestId) {
			this.internalRequestId = internalRequestId;
			return this;
		}

		public Builder startTime(long startTime) {
			this.startTime = startTime;
			return this;
		}

		public Builder endTime(long endTime) {
			this.endTime = endTime;
			return this;
		}

		public Builder statusCode(StatusCode statusCode) {
			this.statusCode = statusCode;
			return this;
		}

		public Builder output(String output) {
			this.output = output;
			return this;
		}

		public Builder inputTokens(long inputTokens) {
			this.inputTokens = inputTokens;
			return this;
		}

		public Builder outputTokens(long outputTokens) {
			this.outputTokens = outputTokens;
			return this;
		}

		public Builder totalTokens(long totalTokens) {
			this.totalTokens = totalTokens;
			return this;
		}

		public Builder duration(long duration) {
			this.duration = duration;
			return this;
		}

		public TraceData build() {
			// A null or empty id is replaced with a generated one, so callers need not set an id
			// before building.
			if (traceId == null || traceId.isEmpty()) {
				traceId = SpanData.generateTraceId();
			}
			return new TraceData(this);
		}
	}

	@Override
	public String toString() {
		return "TraceData{" +
				"traceId='" + traceId + '\'' +
				", spanCount=" + spans.size() +
				", durationMs=" + getDurationMillis() +
				", status=" + statusCode +
				'}';
	}
}
