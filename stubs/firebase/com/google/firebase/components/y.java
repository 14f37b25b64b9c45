package com.google.firebase.components;

import com.google.firebase.t.b;

/**
 * Stand-in for a shrunk Firebase internal (not served by any registry): a provider that asks the
 * given provider once, on the first get, and keeps that instance.
 */
public class y<T> implements b<T> {
    private b<T> provider;
    private volatile T instance;

    public y(b<T> provider) {
        this.provider = provider;
    }

    @Override
    public T get() {
        if (instance == null) {
            synchronized (this) {
                if (instance == null) {
                    instance = provider.get();
                    provider = null;
                }
            }
        }
        return instance;
    }
}
