// Stands in for flutter_image_compress's com.fluttercandies.flutter_image_compress.exception.CompressError:
// the error a compression throws when it cannot make an image.
package com.fluttercandies.flutter_image_compress.exception;

public class CompressError extends RuntimeException {
    public CompressError(String message) {
        super(message);
    }
}
