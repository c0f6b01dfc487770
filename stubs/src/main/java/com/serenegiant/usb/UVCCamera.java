/*
 * Plain stand-in for the UVC camera device, which no registry serves: it keeps the frame format it
 * was opened with and the focus and exposure settings as they were set. No device is driven.
 */
package com.serenegiant.usb;

public class UVCCamera {

    private final int mFrameFormat;
    private boolean mAutoFocus = true;
    private int mFocus;
    private boolean mAutoExposure = true;
    private int mExposure;

    public UVCCamera(int frameFormat) {
        mFrameFormat = frameFormat;
    }

    public int getFrameFormat() {
        return mFrameFormat;
    }

    public synchronized void setAutoFocus(boolean autoFocus) {
        mAutoFocus = autoFocus;
    }

    public synchronized boolean getAutoFocus() {
        return mAutoFocus;
    }

    public synchronized void setFocus(int focus) {
        mFocus = focus;
    }

    public synchronized int getFocus() {
        return mFocus;
    }

    public synchronized void setAutoExposure(boolean autoExposure) {
        mAutoExposure = autoExposure;
    }

    public synchronized boolean getAutoExposure() {
        return mAutoExposure;
    }

    public synchronized void setExposure(int exposure) {
        mExposure = exposure;
    }

    public synchronized int getExposure() {
        return mExposure;
    }
}
