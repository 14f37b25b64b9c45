package com.google.firebase.s;

/**
 * Stand-in for a shrunk Firebase internal: heartbeat information. The served HeartBeatInfo
 * (firebase-common 20.0.0) asks for two more methods than d_2 has.
 */
public interface f_2 {
    enum a {
        NONE, SDK, GLOBAL, COMBINED
    }

    a a(String heartbeatType);
}
