package kd.ai.nova.core.spi.data.document.splitter;

import kd.ai.nova.core.data.document.DocumentSplitter;
import kd.ai.nova.util.Internal;

/**
 * The {@link DocumentSplitterFactory} interface is responsible for creating instances of {@link DocumentSplitter}.
 */
@Internal
public interface DocumentSplitterFactory {

    /**
     * Creates a new instance of a {@link DocumentSplitter}.
     *
     * @return A new instance of {@link DocumentSplitter}.
     */
    DocumentSplitter create();

}
