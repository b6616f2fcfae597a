/*
 * Holds one span of a trace tree together with its nesting depth and its ordered children, and
 * answers questions about the subtree below it. Nodes are linked through addChild, so whoever
 * builds the tree creates each node with its depth and attaches children in the order they should
 * be shown; nothing here checks that a child's depth is one more than its parent's. Counting,
 * depth and flattening all recurse over the children, and the two text renderers draw a
 * box-drawing tree layout. A node whose span is null stands for a virtual root grouping several
 * real roots; it is counted and flattened like any node but prints no line of its own.
 */
package kd.ai.nova.observation.trace;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Span Tree Node - Represents a node in the Span hierarchy.
 */
public class SpanNode implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null only for a virtual root; the renderers and toString check this before reading any span
     * field.
     */
    private final SpanData span;

    /**
     * Depth exactly as the creator passed it, not derived from the tree; a virtual root built for
     * several roots is 0 and its children start at 1.
     */
    private final int depth;

    private final List<SpanNode> children;

    public SpanNode(SpanData span, int depth) {
        this.span = span;
        this.depth = depth;
        this.children = new ArrayList<>();
    }

    public SpanData getSpan() {
        return span;
    }

    public int getDepth() {
        return depth;
    }

    /**
     * Read-only view over the live list, so children added later show up in it, but callers cannot
     * add through it.
     */
    public List<SpanNode> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public void addChild(SpanNode child) {
        this.children.add(child);
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public int getChildCount() {
        return children.size();
    }

    /**
     * Get total node count in this subtree (including this node).
     */
    public int getTotalNodeCount() {
        // Starts at 1 for this node, virtual root included; a root with two leaf children gives 1
        // + 1 + 1 = 3.
        int count = 1;
        for (SpanNode child : children) {
            count += child.getTotalNodeCount();
        }
        return count;
    }

    /**
     * Get the maximum depth found within this subtree.
     */
    public int getMaxDepth() {
        // Works on the stored depth values, so the result is an absolute depth, not a height
        // relative to this node: a node at depth 1 whose grandchild is at depth 3 returns 3, and a
        // leaf returns its own depth.
        if (children.isEmpty()) {
            return depth;
        }
        int maxChildDepth = depth;
        for (SpanNode child : children) {
            int childMaxDepth = child.getMaxDepth();
            if (childMaxDepth > maxChildDepth) {
                maxChildDepth = childMaxDepth;
            }
        }
        return maxChildDepth;
    }

    /**
     * Flatten the tree into a list (DFS).
     */
    public List<SpanNode> flatten() {
        // Pre-order: each node precedes its children and siblings keep insertion order, so this
        // node is always the first element.
        List<SpanNode> result = new ArrayList<>();
        flattenDfs(this, result);
        return result;
    }

    private void flattenDfs(SpanNode node, List<SpanNode> result) {
        result.add(node);
        for (SpanNode child : node.getChildren()) {
            flattenDfs(child, result);
        }
    }

    /**
     * Generate an indented string representation of the tree.
     */
    public String toIndentedString(int indent) {
        // The top node is drawn as a last sibling, so it gets the └── connector and its children
        // are indented with blanks rather than a │ rail. Example with indent 0, root R, children A
        // then B, and C under A: the lines are "└── R", "    ├── A", "    │   └── C", "    └── B".
        return toIndentedString(indent, true);
    }

    private String toIndentedString(int indent, boolean isLast) {
        StringBuilder sb = new StringBuilder();

        // Generate line prefix
        StringBuilder prefixBuilder = new StringBuilder();
        // Each indent level adds four characters, the same width as the connectors and rails used
        // below.
        for (int i = 0; i < indent; i++) {
            prefixBuilder.append("    ");
        }
        String prefix = prefixBuilder.toString();

        // Write current node
        if (span != null) {
            String connector = isLast ? "└── " : "├── ";
            sb.append(prefix).append(connector).append(span.getName());
            sb.append(" [").append(span.getSpanKind()).append("]");
            sb.append(" (").append(span.getDurationMillis()).append("ms)");
            if (span.isError()) {
                sb.append(" [ERROR]");
            }
            sb.append("\n");
        }

        // Process child nodes
        String childPrefix = prefix + (isLast ? "    " : "│   ");
        for (int i = 0; i < children.size(); i++) {
            // Only the final child gets └──; every earlier child gets ├──.
            boolean childIsLast = (i == children.size() - 1);
            sb.append(children.get(i).toIndentedStringWithPrefix(childPrefix, childIsLast));
        }

        return sb.toString();
    }

    /**
     * Recursive worker for the children: it takes the accumulated prefix string instead of an
     * indent count, so the rails contributed by every ancestor are kept on deeper lines.
     */
    private String toIndentedStringWithPrefix(String prefix, boolean isLast) {
        StringBuilder sb = new StringBuilder();

        if (span != null) {
            String connector = isLast ? "└── " : "├── ";
            sb.append(prefix).append(connector).append(span.getName());
            sb.append(" [").append(span.getSpanKind()).append("]");
            sb.append(" (").append(span.getDurationMillis()).append("ms)");
            if (span.isError()) {
                sb.append(" [ERROR]");
            }
            sb.append("\n");
        }

        String childPrefix = prefix + (isLast ? "    " : "│   ");
        for (int i = 0; i < children.size(); i++) {
            boolean childIsLast = (i == children.size() - 1);
            sb.append(children.get(i).toIndentedStringWithPrefix(childPrefix, childIsLast));
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        if (span != null) {
            return "SpanNode{" +
                "spanId='" + span.getSpanId() + '\'' +
                ", name='" + span.getName() + '\'' +
                ", depth=" + depth +
                ", childCount=" + children.size() +
                '}';
        }
        // A null span marks the virtual root, which has no id or name to print.
        return "SpanNode{virtual root, depth=" + depth + ", childCount=" + children.size() + '}';
    }
}
