/*
 * Reports a camera's connection, disconnection or an integer error code.
 */
package com.belviza.smartglass.otg;

public interface SplitCameraCallback {

    void onConnected();

    void onDisconnected();

    void onError(int code);
}
