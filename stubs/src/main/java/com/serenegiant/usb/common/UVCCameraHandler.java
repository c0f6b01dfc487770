/*
 * Stand-in for the USB camera driver's handler factory, which no registry serves: written from its
 * callers. See AbstractUVCCameraHandler.
 */
package com.serenegiant.usb.common;

import android.app.Activity;

import com.serenegiant.usb.widget.CameraViewInterface;

public class UVCCameraHandler extends AbstractUVCCameraHandler {

    /**
     * A handler for a camera of width x height in the given frame format; its thread is started.
     */
    public static UVCCameraHandler createHandler(Activity parent, CameraViewInterface cameraView,
            int encoderType, int width, int height, int format) {
        // Ignores parent, cameraView and encoderType, unlike the driver's factory.
        CameraThread thread = new CameraThread(width, height, format);
        thread.start();
        return new UVCCameraHandler(thread);
    }

    private UVCCameraHandler(CameraThread thread) {
        super(thread);
    }
}
