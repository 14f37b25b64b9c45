package com.google.firebase.s;

/** Stand-in for a shrunk Firebase internal (not served by any registry): heartbeat information. */
public interface f_2 {
    enum a {
        NONE, SDK, GLOBAL, COMBINED
    }

    a a(String heartbeatType);
}
