package kd.ai.nova.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Stand-ins for the JDK 9+ collection factories.
 */
public final class Jdk8Compatible {

    private Jdk8Compatible() {
    }

    public static final class List {

        private List() {
        }

        /**
         * An unmodifiable list of the given elements.
         */
        @SafeVarargs
        public static <E> java.util.List<E> of(E... elements) {
            return Collections.unmodifiableList(new ArrayList<>(Arrays.asList(elements)));
        }
    }
}
