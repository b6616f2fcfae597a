/*
 * Looks up a user-supplied ExecutorService through the NovaExecutorServiceProvider service
 * mechanism and keeps the first one found in a static field. loadExecutorService wraps doLoad in
 * double-checked locking on the class monitor. doLoad asks ServiceHelper for the providers and
 * returns the first executor that is not null, in the order the providers are iterated. A null
 * result is never cached, so calls made while no provider yields an executor repeat the lookup
 * under the lock.
 */
package kd.ai.nova.core.spi.executor;

import java.util.Collection;
import java.util.ServiceConfigurationError;
import java.util.concurrent.ExecutorService;

import kd.ai.nova.core.spi.ServiceHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Nova thread pool SPI loader
 * <p>
 * Finds the user-configured NovaExecutorServiceProvider using SPI mechanism and caches the result.
 * Returns null if not found or creation fails, allowing callers to use the default thread pool.
 */
public final class NovaExecutorServiceLoader {
    private static final Logger logger = LoggerFactory.getLogger(NovaExecutorServiceLoader.class);

    /**
     * Volatile so that a thread which reads it outside the lock sees an executor that has been
     * fully published.
     */
    private static volatile ExecutorService cachedExecutor;

    private NovaExecutorServiceLoader() {
    }

    /**
     * Load the user-configured ExecutorService (cached after first load)
     *
     * @return user-configured ExecutorService, or null if not configured or creation fails
     */
    public static ExecutorService loadExecutorService() {
        if (cachedExecutor == null) {
            synchronized (NovaExecutorServiceLoader.class) {
                // This second check inside the lock stops two racing threads from both running
                // doLoad and building two executors.
                if (cachedExecutor == null) {
                    cachedExecutor = doLoad();
                }
            }
        }
        return cachedExecutor;
    }

    private static ExecutorService doLoad() {
        Collection<NovaExecutorServiceProvider> providers;
        try {
            providers = ServiceHelper.loadFactories(NovaExecutorServiceProvider.class);
        } catch (ServiceConfigurationError e) {
            logger.warn("Failed to load NovaExecutorServiceProvider, will use default implementation", e);
            return null;
        }

        if (providers.isEmpty()) {
            logger.debug("No NovaExecutorServiceProvider configured, will use default implementation");
            return null;
        }

        // Later providers are never asked once one returns an executor, so their createExecutor is
        // never called.
        for (NovaExecutorServiceProvider provider : providers) {
            ExecutorService executor;
            try {
                executor = provider.createExecutor();
            } catch (RuntimeException e) {
                logger.warn("NovaExecutorServiceProvider {} failed to create an executor", provider.getClass().getName(), e);
                continue;
            }
            if (executor != null) {
                logger.info("Loaded NovaExecutorServiceProvider: {}", provider.getClass().getName());
                return executor;
            }
        }

        logger.debug("All NovaExecutorServiceProvider returned null, will use default implementation");
        return null;
    }
}
