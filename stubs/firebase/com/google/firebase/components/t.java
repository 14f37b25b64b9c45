package com.google.firebase.components;

import java.util.Objects;

/**
 * Stand-in for a shrunk Firebase internal (not served by any registry): one dependency of a
 * component, either on exactly one instance of a class or on the set of all its instances.
 */
public final class t {
    private final Class<?> anInterface;
    private final boolean set;

    private t(Class<?> anInterface, boolean set) {
        this.anInterface = anInterface;
        this.set = set;
    }

    /** A dependency on exactly one instance. */
    public static t j(Class<?> anInterface) {
        return new t(anInterface, false);
    }

    /** A dependency on the set of all instances. */
    public static t k(Class<?> anInterface) {
        return new t(anInterface, true);
    }

    public Class<?> a() {
        return anInterface;
    }

    public boolean d() {
        return set;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof t && ((t) o).anInterface == anInterface && ((t) o).set == set;
    }

    @Override
    public int hashCode() {
        return Objects.hash(anInterface, set);
    }
}
