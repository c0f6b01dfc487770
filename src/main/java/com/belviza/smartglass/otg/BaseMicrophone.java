/*
 * Manages the USB microphone of the same devices BaseCamera recognises, through the shared
 * MicrophoneHelper and the same pattern. start() registers a USB listener, and attach requests
 * permission once. Connect events set isConnected and notify SplitMicrophoneCallback on the UI
 * thread, while onResume and onPause start and stop streaming. The constructor sets the sample
 * rate and installs an empty AudioRecordCallback on the shared AudioPlayback, replacing any
 * earlier one. startStreaming streams when connected and otherwise asks for a connection;
 * stopStreaming also closes the microphone.
 */
package com.belviza.smartglass.otg;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;

import com.jiangdg.libusbcamera.R;
import com.serenegiant.usb.DeviceFilter;

import java.util.List;

public class BaseMicrophone {

    /**
     * True after a permission request, so repeated attach events do not request again; detach
     * resets it.
     */
    private boolean                     isRequested        ;

    private boolean                     isConnected        ;

    /**
     * True from a successful startStreaming until stopStreaming or mute.
     */
    private boolean                     isStreaming        ;

    /**
     * Static and shared by all instances; it must be an Activity, and destroyInstance nulls it.
     */
    public  static  Context             mContext                    ;

    private MicrophoneHelper            mMicHelper                 ;

    private AudioPlayback mAudioPlayback        ;

    private SplitMicrophoneCallback     mCallback                ;

    public enum SamFreq {

        SamFreq_8000(8000),
        SamFreq_11025(11025),
        SamFreq_16000(16000),
        SamFreq_22050(22050),
        SamFreq_24000(24000),
        SamFreq_44100(44100),
        SamFreq_48000(48000);

        public final int value;

        SamFreq(int value) {
            this.value = value;
        }
    }

    /**
     * The constructor sends this 48000 Hz default to the helper before any device is opened.
     */
    private SamFreq mSamFreq = SamFreq.SamFreq_48000;

    /**
     * Clears the context first so pending disconnect callbacks are skipped, then stops streaming
     * and releases the helper.
     */
    protected void destroyInstance() {

        if (mContext != null)
            mContext = null;

        if (mMicHelper != null) {
            stopStreaming();
            mMicHelper.release();
            mMicHelper = null;
        }

        if (mCallback != null)
            mCallback = null;
    }

    public BaseMicrophone(Context context) {

        mContext = context;
        mMicHelper = MicrophoneHelper.getInstance();
        mMicHelper.setAudioSamFreq(mSamFreq.value);
        mAudioPlayback = AudioPlayback.getInstance();
        // Replaces the static record callback for every AudioPlayback user; its empty body drops
        // the buffers.
        mAudioPlayback.setAudioRecordCallback(new AudioRecordCallback(){

            @Override
            public void onAudioReceived(byte[] decodedAudio) {

            }

        });

    }
    public void setMicCallback(SplitMicrophoneCallback callback){
        mCallback = callback;
    }

    // step 1
    public void start() {

        // Must run before connection events can reach this class; the context cast requires an
        // Activity.
        mMicHelper.initUSBMonitor((Activity) mContext, new MicrophoneHelper.OnMyDevConnectListener() {

            @Override
            public void onAttachDev(UsbDevice usbDevice) {
                // Requests permission only for a matching device that has not already been
                // requested.
                if (isBelviZaCamera(usbDevice) && !isRequested)
                    connect(usbDevice);
            }

            @Override
            public void onDettachDev(UsbDevice usbDevice) {
                if (isBelviZaCamera(usbDevice))
                    isRequested = false;
            }

            @Override
            public void onConnectDev(UsbDevice usbDevice, boolean usbDeviceConnected) {
                if (!isBelviZaCamera(usbDevice))
                    return;
                // isConnected follows the event result, so a failed connect leaves it false.
                isConnected = usbDeviceConnected;
                if (usbDeviceConnected && mCallback != null) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        public void run() {
                            mCallback.onConnected();
                        }
                    });
                }
            }

            @Override
            public void onDisConnectDev(UsbDevice usbDevice) {
                if (!isBelviZaCamera(usbDevice))
                    return;
                isConnected = false;
                if (mCallback != null && mContext != null) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallback != null)
                                mCallback.onDisconnected();
                        }
                    });
                }
            }
        });
    }

    public boolean isMicrophoneConnected() {
        return isConnected;
    }

    public void setAudioCallback(AudioCallback callback){
        mAudioPlayback.setAudioPlayback(callback);
    }

    public void onDestroy() {

        destroyInstance();
    }

    /**
     * With permission, this streams at once. Otherwise it retries once after 700 ms on the thread
     * that called it.
     */
    public void onResume() {

        if(mMicHelper.checkPermission())
            startStreaming();
        else{

            // Retries 700 ms later. If permission is granted by then, the stream is stopped and
            // started again so it restarts from a clean state. After onDestroy it does nothing.
            new Handler().postDelayed(new Runnable(){
                // mMicHelper is null after onDestroy, so the retry does nothing then.
                @Override
                public void run() {
                    if(mMicHelper != null && checkPermission()){
                        stopStreaming();
                        startStreaming();
                    }
                }
            }, 700);
        }
    }

    /**
     * Without permission, the stream is left as it is.
     */
    public void onPause() {
        if(mMicHelper.checkPermission())
            stopStreaming();
    }

    public boolean isMicConnected() {
        return isConnected;
    }

    /**
     * Connected and idle starts the stream, while neither connected nor streaming calls connect().
     * Once connect's permission is granted, onConnectDev only notifies, so streaming needs another
     * call.
     */
    public void startStreaming() {

        if (mMicHelper == null)
            return;

        if (!isStreaming && isConnected) {

            mMicHelper.startStreaming();

            isStreaming = true;

        } else if (!isConnected && !isStreaming) {

            connect();
        }
    }

    /**
     * Unlike stopStreaming, this leaves the microphone open and isConnected unchanged.
     */
    private void mute(){

        mMicHelper.mute();

        isStreaming = false;
    }

    /**
     * Closing the microphone clears isConnected, so the next startStreaming requests permission
     * again.
     */
    public void stopStreaming() {

        if (isStreaming && mMicHelper != null) {

            mMicHelper.stopStreaming();

            isStreaming = false;
        }

        if (mMicHelper != null && isConnected) {

            mMicHelper.closeMicrophone();

            isConnected = false;
        }
    }

    /**
     * Does nothing after onDestroy; mSamFreq is updated only when the value reaches the helper.
     */
    public void setAudioSamFreq(SamFreq freq){
        if(mMicHelper != null){
            mMicHelper.setAudioSamFreq(freq.value);
            mSamFreq = freq;
        }
    }

    private void connect(UsbDevice device) {
        mMicHelper.getUSBMonitor().requestPermission(device);
        isRequested = true;
    }

    /**
     * With no matching device, this reports onError(-1) on the UI thread. With a device that is
     * not connected, it requests permission; otherwise it reopens the microphone.
     */
    private void connect() {

        UsbDevice device = discover();

        if (device == null) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null)
                        mCallback.onError(-1);
                }
            });
        }else if (!isConnected) {
            connect(device);
        } else {
            mMicHelper.reopenMic();
        }
    }

    /**
     * filter.get(0) requires device_filter to define at least one filter; returns the first listed
     * matching device, or null.
     */
    private UsbDevice discover() {
        List<DeviceFilter> filter = DeviceFilter.getDeviceFilters(mContext, R.xml.device_filter);
        List<UsbDevice> deviceLists = mMicHelper.getUSBMonitor().getDeviceList(filter.get(0));
        for (UsbDevice device : deviceLists) {
            // 벤더 아이디(VID) 입니다.
            if (isBelviZaCamera(device)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Same two vendor/product ID pairs as BaseCamera.isBelviZaCamera. Keep both copies in sync.
     */
    private boolean isBelviZaCamera(UsbDevice device){
        /**
         * 벤더 아이디(VID) 입니다.
         */
        if (device.getVendorId() == 2760 && device.getProductId() == 13696) {
            // A match needs both IDs from the same pair.
            return true;
        }
        if (device.getVendorId() == 1133&& device.getProductId() == 2093) {
            return true;
        }
        return false;
    }

    public boolean checkPermission(){
        return mMicHelper.checkPermission();
    }

    /**
     * Must be paired with onStop, which unregisters USB monitoring.
     */
    public void onStart() {

        mMicHelper.registerUSB();
    }

    public void onStop() {

        mMicHelper.unregisterUSB();
    }
}
