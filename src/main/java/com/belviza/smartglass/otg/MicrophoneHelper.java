/*
 * Opens the microphone of a USB device through the UVC library and passes the device's plug and
 * connection events to one listener. getInstance returns a single lazily created helper.
 * initUSBMonitor must run first, and registerUSB then starts monitoring. On each connect the
 * monitor's callback stores the device and control block, creates a fresh camera handler and opens
 * the microphone on it. reopenMic, mute and checkPermission later reuse those stored values, and
 * release tears down the handler and then the monitor.
 */
package com.belviza.smartglass.otg;

import android.app.Activity;
import android.hardware.usb.UsbDevice;
import android.os.Environment;

import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.common.UVCCameraHandler;

import java.io.File;

public class MicrophoneHelper {

    private static final String TAG = "UVCCameraHelper";

    public interface OnMyDevConnectListener {
        /**
         * 插入USB设备
         * @param device
         */
        void onAttachDev(UsbDevice device);

        /**
         * 拔出USB设备
         * @param device
         */
        void onDettachDev(UsbDevice device);

        /**
         * 连接USB设备成功
         * @param device
         * @param isConnected
         */
        void onConnectDev(UsbDevice device, boolean isConnected);

        /**
         * 与USB设备断开连接
         * @param device
         */
        void onDisConnectDev(UsbDevice device);

    }

    /**
     * Created by the first getInstance call. release does not clear it, so a later getInstance
     * returns the same object, whose monitor stays null until initUSBMonitor runs again.
     */
    private static MicrophoneHelper mMicHelper;
    private Activity mActivity;
    private UVCCameraHandler mCameraHandler;
    private USBMonitor mUSBMonitor;
    private OnMyDevConnectListener mListener;
    /**
     * Set only in onConnect, so checkPermission stays false until a device has connected once.
     */
    private UsbDevice mUsbDevice;
    /**
     * The control block from the latest connect, which reopenMic and mute pass back to the
     * handler.
     */
    private USBMonitor.UsbControlBlock mCtrlBlock;

    /**
     * Root of external storage with a trailing separator, ready to have a file name appended.
     */
    public static final String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;

    private MicrophoneHelper() {

    }

    public static MicrophoneHelper getInstance() {
        if (mMicHelper == null) {
            mMicHelper = new MicrophoneHelper();
        }
        return mMicHelper;
    }

    /**
     * The monitor's attach, detach, connect and disconnect reach the listener. A connect records
     * the device and control block and opens the microphone.
     */
    public void initUSBMonitor(Activity activity, OnMyDevConnectListener listener) {
        mActivity = activity;
        mListener = listener;
        mUSBMonitor = new USBMonitor(activity, new USBMonitor.OnDeviceConnectListener() {

            @Override
            public void onAttach(UsbDevice device) {
                mListener.onAttachDev(device);
            }

            @Override
            public void onDettach(UsbDevice device) {
                mListener.onDettachDev(device);
            }

            @Override
            public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
                // The handler is created before openMic because openMic does nothing while the
                // handler is null. The listener hears of the connect only after the open has been
                // issued.
                mUsbDevice = device;
                mCtrlBlock = ctrlBlock;
                createUVCCamera();
                openMic(ctrlBlock);
                mListener.onConnectDev(device, true);
            }

            @Override
            public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
                mListener.onDisConnectDev(device);
            }

            // A cancelled permission request is ignored, so the listener is not told of it.
            @Override
            public void onCancel(UsbDevice device) {
            }
        });
    }

    public UVCCameraHandler getCameraHandler() {
        return mCameraHandler;
    }

    public void closeMicrophone() {
        if (mCameraHandler != null) {
            mCameraHandler.closeMic();
        }
    }

    public boolean checkPermission() {
        if (mUSBMonitor != null && mUsbDevice != null) {
            return mUSBMonitor.hasPermission(mUsbDevice);
        }
        return false;
    }

    /**
     * Releasing the old handler first leaves at most one handler alive when a device connects
     * again.
     */
    public void createUVCCamera() {
        if (mCameraHandler != null) {
            // 关闭并释放前一次创建的CameraHandler
            mCameraHandler.release(1);
            mCameraHandler = null;
        }

        // 创建UVCCamera
        mCameraHandler = UVCCameraHandler.createHandler(mActivity, null, 2, 0, 0, 0);
    }

    public void registerUSB() {
        if (mUSBMonitor != null) {
            mUSBMonitor.register();
        }
    }

    public void unregisterUSB() {
        if (mUSBMonitor != null) {
            mUSBMonitor.unregister();
        }
    }

    /**
     * Releases the handler before the monitor. Afterwards registerUSB and unregisterUSB do nothing
     * until initUSBMonitor builds a new monitor.
     */
    public void release() {
        if (mCameraHandler != null) {
            mCameraHandler.release(1);
            mCameraHandler = null;
        }

        // 释放UVCMonitor
        if (mUSBMonitor != null) {
            mUSBMonitor.destroy();
            mUSBMonitor = null;
        }
    }

    public USBMonitor getUSBMonitor() {
        return mUSBMonitor;
    }

    /**
     * The sample rate is copied into the control block only when it is non-zero, and zero keeps
     * the block's own rate. For example, setAudioSamFreq(16000) before a connect leads to
     * setSamFreq(16000) on that block.
     */
    private void openMic(USBMonitor.UsbControlBlock ctrlBlock) {
        if (mCameraHandler != null) {
            if (mAudioSamFreq != 0){
                ctrlBlock.setSamFreq(mAudioSamFreq);
            }
            mCameraHandler.open(ctrlBlock,true);
        }
    }

    /**
     * Opens again with the stored control block. The listener's onConnectDev runs on a new thread
     * about 500 ms later, not on the caller's thread, and it still runs if the sleep is
     * interrupted.
     */
    public void reopenMic() {
        if (mCameraHandler != null) {
            openMic(mCtrlBlock);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (mListener != null){
                        mListener.onConnectDev(mUsbDevice, true);
                    }
                }
            }).start();
        }
    }

    public void startStreaming() {
        if (mCameraHandler != null) {
        }
    }

    public void mute() {
        if (mCameraHandler != null) {
            mCameraHandler.mute(mCtrlBlock);
        }
    }

    public void stopStreaming() {
        if (mCameraHandler != null) {
        }
    }
    /**
     * Read each time openMic runs, so a new value applies from the next connect or reopenMic.
     */
    private int mAudioSamFreq = 0; // default
    public void setAudioSamFreq(int samFreq){
        mAudioSamFreq = samFreq;
    }
}
