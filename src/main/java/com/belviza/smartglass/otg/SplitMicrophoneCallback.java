/*
 * Reports a microphone's connection, disconnection or an integer error code.
 */
package com.belviza.smartglass.otg;

public interface SplitMicrophoneCallback {

    void onConnected();

    void onDisconnected();

    void onError(int code);
}
