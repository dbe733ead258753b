package m6;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for kotlinx.serialization's obfuscated alternative-names annotation (no published build
 * has it): the other names an element may be read under.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface d_2 {
    String[] names();
}
