package com.google.firebase.components;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for a shrunk Firebase internal (not served by any registry): a component description,
 * holding the interface it provides, the dependencies it was given and the factory that makes it.
 */
public final class m<T> {
    private final Class<T> anInterface;
    private final Set<t> dependencies;
    private final e<T> factory;

    private m(Class<T> anInterface, Set<t> dependencies, e<T> factory) {
        this.anInterface = anInterface;
        this.dependencies = Collections.unmodifiableSet(dependencies);
        this.factory = factory;
    }

    public static <T> b<T> a(Class<T> anInterface) {
        return new b<>(anInterface);
    }

    public Class<T> c() {
        return anInterface;
    }

    public Set<t> e() {
        return dependencies;
    }

    public e<T> g() {
        return factory;
    }

    /** Makes the component's instance from what the container hands it. */
    public interface e<T> {
        T a(n container);
    }

    /** Builder: records dependencies and the factory, then builds the description. */
    public static final class b<T> {
        private final Class<T> anInterface;
        private final Set<t> dependencies = new LinkedHashSet<>();
        private e<T> factory;

        private b(Class<T> anInterface) {
            this.anInterface = anInterface;
        }

        public b<T> b(t dependency) {
            if (dependency.a() == anInterface) {
                throw new IllegalArgumentException("Components are not allowed to depend on interfaces they themselves provide.");
            }
            dependencies.add(dependency);
            return this;
        }

        public b<T> f(e<T> factory) {
            this.factory = factory;
            return this;
        }

        public m<T> d() {
            if (factory == null) {
                throw new IllegalStateException("Missing required property: factory.");
            }
            return new m<>(anInterface, dependencies, factory);
        }
    }
}
