package kd.ai.nova.core.spi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Finds implementations registered under {@code META-INF/services} through {@link ServiceLoader},
 * first with the thread's context class loader, then with the library's own loader.
 */
public final class ServiceHelper {

    private ServiceHelper() {
    }

    public static <T> Collection<T> loadFactories(Class<T> clazz) {
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        List<T> result = contextLoader == null ? new ArrayList<>() : load(clazz, contextLoader);
        if (result.isEmpty() && contextLoader != ServiceHelper.class.getClassLoader()) {
            result = load(clazz, ServiceHelper.class.getClassLoader());
        }
        return result;
    }

    private static <T> List<T> load(Class<T> clazz, ClassLoader classLoader) {
        List<T> result = new ArrayList<>();
        ServiceLoader.load(clazz, classLoader).forEach(result::add);
        return result;
    }
}
