// Stand-in for the Flutter engine's BinaryMessenger: the host side of a channel, here given the call handler itself.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
