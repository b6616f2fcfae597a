package kd.ai.nova.core.data.document;

import java.util.List;

import kd.ai.nova.core.data.segment.TextSegment;

/**
 * Splits a document into text segments.
 */
public interface DocumentSplitter {

    List<TextSegment> split(Document document);
}
