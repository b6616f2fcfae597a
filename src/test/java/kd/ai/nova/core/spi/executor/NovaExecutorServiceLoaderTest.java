package kd.ai.nova.core.spi.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

class NovaExecutorServiceLoaderTest {

    /**
     * Registered in src/test/resources/META-INF/services; counts how often it is asked.
     */
    public static class TestProvider implements NovaExecutorServiceProvider {

        static int created;

        @Override
        public ExecutorService createExecutor() {
            created++;
            return Executors.newSingleThreadExecutor(r -> new Thread(r, "test-provider-pool"));
        }
    }

    @Test
    void loadsTheRegisteredProviderOnce() throws Exception {
        ExecutorService executor = NovaExecutorServiceLoader.loadExecutorService();
        try {
            assertSame(executor, NovaExecutorServiceLoader.loadExecutorService());
            assertEquals(1, TestProvider.created);
            assertEquals("test-provider-pool", executor.submit(() -> Thread.currentThread().getName()).get());
        } finally {
            executor.shutdown();
        }
    }
}
