package kotlinx.serialization.json.internal;

/** Stand-in for kotlinx.serialization's JSON exception, which is internal to its library. */
public class JsonException extends IllegalArgumentException {
    public JsonException(String message) {
        super(message);
    }
}
