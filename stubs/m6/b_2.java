package m6;

/** Stand-in for an obfuscated kotlinx.serialization Json instance (no published build has it). */
public class b_2 {
}
