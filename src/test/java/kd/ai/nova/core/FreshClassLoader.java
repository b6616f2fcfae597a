package kd.ai.nova.core;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.stream.Stream;

/**
 * Loads a fresh copy of one main class and its nested classes, with statics of their own (a second
 * process, or a first load after other tests); all else comes from the class's own loader. The
 * extra URLs come first.
 */
public class FreshClassLoader extends URLClassLoader {

    private final String name;

    public FreshClassLoader(Class<?> type, URL... extra) {
        super(Stream.concat(Stream.of(extra), Stream.of(type.getProtectionDomain().getCodeSource().getLocation()))
                .toArray(URL[]::new), type.getClassLoader());
        this.name = type.getName();
    }

    @Override
    protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
        return className.equals(name) || className.startsWith(name + "$") ? findClass(className) : super.loadClass(className, resolve);
    }
}
