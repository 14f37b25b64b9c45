package com.google.firebase.t;

/** Stand-in for a shrunk Firebase internal (not served by any registry): a provider of T. */
public interface b<T> {
    T get();
}
