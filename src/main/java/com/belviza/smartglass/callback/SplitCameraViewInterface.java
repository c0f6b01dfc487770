/*
 * Camera view that also takes, stores and reports a preview width and height.
 */
package com.belviza.smartglass.callback;

import com.serenegiant.usb.widget.CameraViewInterface;

public interface SplitCameraViewInterface extends CameraViewInterface {

    public void setPreviewSize(int width, int height);

    public int getPreviewWidth();

    public int getPreviewHeight();

}
