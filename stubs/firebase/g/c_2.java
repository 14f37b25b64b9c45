package g;

import kotlin.KotlinVersion;

/** Stand-in for a shrunk library internal (not served by any registry): hands on the Kotlin version. */
public final class c_2 {
    public static final KotlinVersion f = KotlinVersion.CURRENT;
}
