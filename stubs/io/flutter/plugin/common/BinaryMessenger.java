// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger: carries a channel's calls to the Dart side.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Hands one method call on the named channel to the Dart side; its reply goes to reply. */
    void send(String channel, String method, Object arguments, MethodChannel.Result reply);
}
