package kotlinx.serialization.json.internal;

import kotlinx.serialization.SerializationException;

/**
 * Stand-in for kotlinx.serialization's JSON exception, which is internal to its library, so Kotlin
 * code outside it can't name it; this copy has the same name, parent and constructor.
 */
public class JsonException extends SerializationException {
    public JsonException(String message) {
        super(message);
    }
}
