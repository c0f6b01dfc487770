/*
 * Gives the library's abstract UVC camera handler a concrete type built around a given camera
 * thread. Its constructor is protected, so only this package or subclasses can create it.
 */
package com.belviza.smartglass.otg;

import com.serenegiant.usb.common.AbstractUVCCameraHandler;

public class SplitCameraHandler extends AbstractUVCCameraHandler {
    protected SplitCameraHandler(final CameraThread thread) {
        super(thread);
    }
}
