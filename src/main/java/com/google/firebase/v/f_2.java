package com.google.firebase.v;

public final class f_2 {
    public static String a() {
        try {
            return g.c_2.f.toString();
        } catch(NoClassDefFoundError noClassDefFoundError) {
            return null;
        }
    }
}
