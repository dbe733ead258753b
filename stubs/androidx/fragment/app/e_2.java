// Stands in for the obfuscated androidx.fragment.app animation effect: c is its animation info,
// whose a is the operation (G0_2) that the effect belongs to.
package androidx.fragment.app;

public class e_2 {
    public final Info c;

    public e_2(G0_2 operation) {
        this.c = new Info(operation);
        operation.effects.add(this);
    }

    public static class Info {
        public final G0_2 a;

        Info(G0_2 operation) {
            this.a = operation;
        }
    }
}
