/*
 * Stands in for the glasses' hardware under Robolectric. It builds USB devices with one interface
 * of a given class and registers them with the shadow UsbManager, with or without permission. It
 * sends the system's attach, detach and permission broadcasts, each followed by running the main
 * looper. Tests call plug, attach, allow and detach in the order a real user and system would.
 */
package com.belviza.smartglass.otg;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.belviza.smartglass.otg.sensor.SplitUSBSensorCallback;
import com.serenegiant.usb.USBMonitor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.ArrayList;

/**
 * The glasses' USB devices, and the system's and the user's part in attaching and allowing them.
 */
public final class Glasses {

    /**
     * Also names the gyro calibration file in SplitUSBSerialTest, so the two must agree.
     */
    public static final String SERIAL_NUMBER = "SN0042";

    private Glasses() {
    }

    /** What the camera, microphone or serial link reported, in order. */
    public static class Events extends ArrayList<String>
            implements SplitCameraCallback, SplitMicrophoneCallback, SplitUSBSensorCallback {
        @Override
        public void onConnected() {
            add("connected");
        }

        @Override
        public void onDisconnected() {
            add("disconnected");
        }

        @Override
        public void onError(int code) {
            add("error " + code);
        }
    }

    public static UsbDevice camera() {
        return device("/dev/bus/usb/001/002", 2760, 13696, UsbConstants.USB_CLASS_VIDEO);
    }

    public static UsbDevice otherCamera() {
        return device("/dev/bus/usb/001/004", 1234, 5678, UsbConstants.USB_CLASS_VIDEO);
    }

    public static UsbDevice serialLink() {
        return device("/dev/bus/usb/001/003", 1155, 22336, UsbConstants.USB_CLASS_CDC_DATA);
    }

    /**
     * Every device has one configuration with a single interface of the given class; that class is
     * what sets a camera apart from a serial link.
     */
    private static UsbDevice device(String name, int vendorId, int productId, int interfaceClass) {
        UsbConfiguration config = new UsbConfiguration(1, "cfg", 0x80, 250);
        config.setInterfaces(new UsbInterface[]{new UsbInterface(0, 0, "if0", interfaceClass, 0, 0)});
        return new UsbDevice.Builder(name, vendorId, productId, 0xEF, 0, 0, "maker", "glasses", "1.00",
                new UsbConfiguration[]{config}, SERIAL_NUMBER, false, false, false, false, false)
                .build(new IUsbSerialReader.Default() {
                    @Override
                    public String getSerial(String packageName) {
                        return SERIAL_NUMBER;
                    }
                });
    }

    private static ShadowUsbManager usb() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
    }

    /** Plugged in before anything listens: no broadcast. */
    public static void plug(UsbDevice device) {
        // false registers the device without permission, so a later requestPermission has to wait
        // for allow.
        usb().addOrUpdateUsbDevice(device, false);
    }

    public static void attach(UsbDevice device) {
        plug(device);
        send(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED), device);
    }

    /** The user allows the device that a USBMonitor asked for. */
    public static void allow(UsbDevice device) {
        // true marks the device as permitted in the shadow before the grant broadcast arrives, so
        // a monitor that checks permission while handling it sees a granted device.
        usb().addOrUpdateUsbDevice(device, true);
        send(new Intent(USBMonitor.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true), device);
    }

    public static void detach(UsbDevice device) {
        usb().removeUsbDevice(device);
        send(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED), device);
    }

    private static void send(Intent intent, UsbDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent.putExtra(UsbManager.EXTRA_DEVICE, device));
        // Runs the main looper so that receivers, and whatever they post, finish before the
        // caller's next assertion.
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
