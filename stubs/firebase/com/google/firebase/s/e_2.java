package com.google.firebase.s;

/** Stand-in for a shrunk Firebase internal (not served by any registry): an SDK that sends heartbeats. */
public interface e_2 {
}
