package n6;

import j6.d_2;
import m6.b_2;

/**
 * Stand-in for an obfuscated kotlinx.serialization JSON helper (no published build has it). It
 * checks that a descriptor can be read by the given Json; every descriptor can here.
 */
public final class f_2 {
    private f_2() {}

    public static void f(d_2 descriptor, b_2 json) {
    }
}
