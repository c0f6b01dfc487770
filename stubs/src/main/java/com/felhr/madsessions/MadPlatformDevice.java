/*
 * Plain stand-in for the glasses' platform device, which no registry serves: written from its
 * callers. It drives no hardware. It answers only while the serial link captures (the link hands it
 * its USB device), and keeps the 3D, flash and camera state that the commands set.
 */
package com.felhr.madsessions;

import android.hardware.usb.UsbDevice;

public class MadPlatformDevice {

    private static MadPlatformDevice sInstance;

    private UsbDevice mLink;
    private byte m3DStatus;
    private boolean mFlashOn;
    /** The streaming camera, as USBSerial2 numbers them; 0 for none. */
    private byte mCamera;

    private MadPlatformDevice() {
    }

    public static synchronized MadPlatformDevice getInstance() {
        if (sInstance == null) {
            sInstance = new MadPlatformDevice();
        }
        return sInstance;
    }

    /** The serial link's capture session opens on the link's device. */
    public synchronized void openSession(UsbDevice link) {
        mLink = link;
    }

    public synchronized void closeSession() {
        mLink = null;
    }

    /** The link device's serial number, or null with no session. */
    public synchronized byte[] getSN() {
        String sn = mLink == null ? null : mLink.getSerialNumber();
        return sn == null ? null : sn.getBytes();
    }

    /** Nonzero when done. */
    public synchronized int switch3D(byte on) {
        if (mLink == null) {
            return 0;
        }
        m3DStatus = on;
        return 1;
    }

    public synchronized int get3DStatus() {
        return mLink == null ? 0 : m3DStatus;
    }

    public synchronized int openFlashLight(byte level) {
        return setFlash(true);
    }

    public synchronized int closeFlashLight(byte level) {
        return setFlash(false);
    }

    private int setFlash(boolean on) {
        if (mLink == null) {
            return 0;
        }
        mFlashOn = on;
        return 1;
    }

    public synchronized boolean isFlashOn() {
        return mFlashOn;
    }

    public synchronized int openCamera(byte camera) {
        if (mLink == null) {
            return 0;
        }
        mCamera = camera;
        return 1;
    }

    /** Stops the given camera if it is the one streaming. */
    public synchronized int closeCamera(byte camera) {
        if (mLink == null) {
            return 0;
        }
        if (mCamera == camera) {
            mCamera = 0;
        }
        return 1;
    }

    public synchronized byte getCamera() {
        return mCamera;
    }
}
