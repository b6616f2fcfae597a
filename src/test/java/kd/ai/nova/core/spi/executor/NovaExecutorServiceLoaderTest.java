/*
 * Checks NovaExecutorServiceLoader against NovaExecutorServiceProvider entries in
 * META-INF/services. A registered provider is asked once, and the same executor is returned on
 * later calls. A services file that names a class which does not exist gives null. That case runs
 * in a FreshClassLoader copy of the loader class, with the context class loader switched for the
 * call, so nothing already cached in this JVM affects the result.
 */
package kd.ai.nova.core.spi.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.ai.nova.core.FreshClassLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NovaExecutorServiceLoaderTest {

    /**
     * Registered in src/test/resources/META-INF/services; counts how often it is asked.
     */
    public static class TestProvider implements NovaExecutorServiceProvider {

        /**
         * Static, so the count spans every call in this class loader. The first test expects
         * exactly 1.
         */
        static int created;

        @Override
        public ExecutorService createExecutor() {
            created++;
            // The named thread lets the test confirm that tasks run on this provider's executor.
            return Executors.newSingleThreadExecutor(r -> new Thread(r, "test-provider-pool"));
        }
    }

    @Test
    void loadsTheRegisteredProviderOnce() throws Exception {
        ExecutorService executor = NovaExecutorServiceLoader.loadExecutorService();
        try {
            // A second call returns the same instance and does not ask the provider again.
            assertSame(executor, NovaExecutorServiceLoader.loadExecutorService());
            assertEquals(1, TestProvider.created);
            assertEquals("test-provider-pool", executor.submit(() -> Thread.currentThread().getName()).get());
        } finally {
            // Shuts the executor down so its worker thread does not outlive the test.
            executor.shutdown();
        }
    }

    @Test
    void aRegisteredClassThatDoesNotExistGivesNull(@TempDir Path dir) throws Exception {
        Path services = Files.createDirectories(dir.resolve("META-INF/services"));
        // The file is named after the provider interface and lists a class name that cannot be
        // loaded.
        Files.writeString(services.resolve(NovaExecutorServiceProvider.class.getName()), "no.such.Provider\n");
        // Adds the services file, and loads a copy of the loader class that has cached nothing yet.
        ClassLoader loader = new FreshClassLoader(NovaExecutorServiceLoader.class, dir.toUri().toURL());
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        // Switched so the loader copy can see the temp services file. The finally block restores
        // the previous loader even if the call fails.
        Thread.currentThread().setContextClassLoader(loader);
        try {
            // The class is loaded through the fresh loader and its static method is called by
            // reflection, so it runs against the copy's own statics.
            assertNull(loader.loadClass(NovaExecutorServiceLoader.class.getName()).getMethod("loadExecutorService").invoke(null));
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }
}
