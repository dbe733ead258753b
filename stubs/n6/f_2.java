package n6;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.json.Json;

/**
 * Stand-in for an obfuscated kotlinx.serialization JSON helper (no published build has it). It
 * checks that a descriptor can be read by the given Json; every descriptor can here.
 */
public final class f_2 {
    private f_2() {}

    public static void f(SerialDescriptor descriptor, Json json) {
    }
}
