package j6;

/**
 * Stand-in for kotlinx.serialization's obfuscated serial kind (no published build has it); c is
 * the kind of an enum.
 */
public final class e_2 {
    public static final e_2 c = new e_2("ENUM");

    private final String name;

    public e_2(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
