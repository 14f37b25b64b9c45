package com.google.firebase.components;

import java.util.Set;

/**
 * Stand-in for a shrunk Firebase internal (not served by any registry): the container a component
 * factory takes its dependencies from.
 */
public interface n {
    <T> T a(Class<T> anInterface);

    <T> Set<T> b(Class<T> anInterface);
}
