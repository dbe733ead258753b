package j6;

import java.lang.annotation.Annotation;
import java.util.List;

/**
 * Stand-in for kotlinx.serialization's obfuscated serial descriptor (no published build has it):
 * f() the element count, g(i) an element's name, h(i) its annotations, e() the descriptor's kind.
 */
public interface d_2 {
    int f();

    String g(int index);

    List<Annotation> h(int index);

    e_2 e();
}
