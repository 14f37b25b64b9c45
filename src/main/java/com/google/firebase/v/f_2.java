/*
 * Returns the Kotlin runtime version string, or null when the Kotlin library is absent.
 */
package com.google.firebase.v;

import kotlin.KotlinVersion;

public final class f_2 {
    public static String a() {
        try {
            return KotlinVersion.CURRENT.toString();
        } catch(NoClassDefFoundError noClassDefFoundError) {
            return null;
        }
    }
}
