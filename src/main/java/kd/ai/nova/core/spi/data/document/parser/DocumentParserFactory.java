package kd.ai.nova.core.spi.data.document.parser;

import kd.ai.nova.core.data.document.DocumentParser;
import kd.ai.nova.util.Internal;

/**
 * The {@link DocumentParserFactory} interface provides a method for creating instances of {@link DocumentParser}.
 */
@Internal
public interface DocumentParserFactory {

    /**
     * Creates a new instance of a {@link DocumentParser}.
     *
     * @return A new instance of {@link DocumentParser}.
     */
    DocumentParser create();

}
