package kd.ai.nova.core.spi.executor;

import java.util.concurrent.ExecutorService;

/**
 * Nova thread pool provider SPI interface
 * <p>
 * Implement this interface to customize the thread pool used by Nova. If SPI configuration is found, it will be used preferentially; otherwise, the default thread pool will be used.
 */
public interface NovaExecutorServiceProvider {

    /**
     * Create a thread pool.
     *
     * @return ExecutorService, returns null if creation fails
     */
    ExecutorService createExecutor();
}
