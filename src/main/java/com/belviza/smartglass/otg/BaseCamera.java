/*
 * Drives a USB UVC camera through lifecycle-style calls. The constructor takes the shared
 * CameraHelper and sets the frame format and default preview size. start() binds a view and
 * registers a USB listener, and onStart/onResume/onPause/onStop/onDestroy handle USB registration,
 * preview and teardown. USB events are filtered by isBelviZaCamera: attach requests permission,
 * and connect or disconnect updates isConnected and notifies SplitCameraCallback on the UI thread.
 * The flags isConnected and isPreview decide whether startPreview streams, asks for a connection,
 * or does nothing; pictures and recordings go through CameraHelper and report back through
 * callbacks and a media scan.
 */
package com.belviza.smartglass.otg;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.Surface;
import android.view.View;

import com.jiangdg.libusbcamera.R;
import com.belviza.smartglass.callback.SplitCameraViewInterface;
import com.belviza.smartglass.otg.sensor.SplitUSBSerial;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.UVCCamera;
import com.serenegiant.usb.common.AbstractUVCCameraHandler;
import com.serenegiant.usb.encoder.RecordParams;
import com.serenegiant.usb.widget.CameraViewInterface;

import java.io.File;
import java.util.List;

public class BaseCamera {

    /**
     * Set by start(); while it is null, onResume and onPause return at once and startPreview
     * throws.
     */
    private SplitCameraViewInterface mSplitCameraViewInterface;

    /**
     * Set when permission for a serial device is requested and cleared when the camera is
     * detached.
     */
    private boolean isUsbRequested;

    /**
     * True once permission has been requested for an attached camera, so later attach events do
     * not request it again until a detach resets it.
     */
    private boolean isRequested        ;

    /**
     * Static, so the context from the most recently constructed instance is used by all instances.
     * It is cast to Activity for the USB monitor and runOnUiThread, and destroyInstance nulls it,
     * which pending callbacks check.
     */
    public  static  Context mContext                     ;

    private CameraHelper mCameraHelper                 ;

    /**
     * Set by onConnectDev and cleared on disconnect, on a failed connect, and by stopPreview after
     * it closes the camera.
     */
    private boolean isConnected                      ;

    /**
     * True from a successful startPreview until stopPreview.
     */
    private boolean isPreview  ;

    /**
     * Lets closeInfrared send the close command only after openInfrared has run.
     */
    private boolean isOpenIfCamera = false;

    private AudioPlayback mAudioPlayback        ;

    private String mDeviceName = "";

    /**
     * Record sample rates in Hz, passed to RecordParams by startRecording; SamFreq_None gives 0.
     */
    public enum SamFreq {

        SamFreq_None(0),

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
     * setFocusMode compares against these constants and does not read their string values.
     */
    public enum FocusMode {

        FOCUS_MODE_AUTO("auto"),
        FOCUS_MODE_FAR("far"),
        FOCUS_MODE_NEAR("near"),
        FOCUS_MODE_FIXED("fixed");

        public final String value;

        FocusMode(String value) {
            this.value = value;
        }
    }

    /**
     * value is a row index into dimensions, so the order here must match that table; for example
     * DIMENSION_1920_1080 has value 3, and dimensions[3] is {1920, 1080}.
     */
    public enum CameraDimension {

        DIMENSION_1600_1200(0),
        DIMENSION_2592_1944(1),
        DIMENSION_2048_1536(2),
        DIMENSION_1920_1080(3),
        DIMENSION_1280_720(4),
        DIMENSION_640_480(5),
        DIMENSION_1024_576(6);

        public final int value;

        CameraDimension(int value) {
            this.value = value;
        }
    }

    /**
     * INFRARED_CAMERA makes onStart/onStop also drive SplitUSBSerial, and makes onResume require
     * permission on the first serial device.
     */
    public CameraType mCameraType = CameraType.COMM_CAMERA;

    public enum CameraType {

        INFRARED_CAMERA("ifcamera"),
        COMM_CAMERA("commcamera");

        public final String value;

        CameraType(String value) {
            this.value = value;
        }
    }

    public void setCameraType(CameraType type) {
        this.mCameraType = type;
    }

    /**
     * Default is index 4, so the constructor sets a 1280x720 preview size.
     */
    private CameraDimension mCameraDimension = CameraDimension.DIMENSION_1280_720;

    /**
     * Its value (0 by default) becomes the record sample rate in startRecording.
     */
    private SamFreq mSamFreq = SamFreq.SamFreq_None;

    private FocusMode mFocusMode = FocusMode.FOCUS_MODE_AUTO;

    private SplitCameraCallback mCallback;

    private RecordVideoCallback mRecordVideoCallback;

    private SplitUSBSerial splitUSBSerial;

    /**
     * Rows of {width, height}, indexed by CameraDimension.value.
     */
    private final int[][] dimensions = {{1600, 1200}, {2592, 1944}, {2048, 1536}, {1920, 1080},
            {1280, 720}, {640, 480}, {1024, 576}};

    /**
     * Clears the static context first, so later capture, record and disconnect callbacks that
     * check mContext do nothing. It then stops the preview, closing the camera if it is connected,
     * before releasing the helper.
     */
    protected void destroyInstance() {

        if (mContext != null)
            mContext = null;

        if (mCameraHelper != null) {
            stopPreview();
            mCameraHelper.release();
            mCameraHelper = null;
        }
        if (mCallback != null)
            mCallback = null;
    }

    /**
     * Sends the open command through the SplitUSBSerial singleton and records that it was sent.
     */
    public void openInfrared() {
        SplitUSBSerial.getInstance(mContext).openInfraredCamera();
        isOpenIfCamera = true;
    }

    public void closeInfrared() {
        if (!isOpenIfCamera) return;
        SplitUSBSerial.getInstance(mContext).closeInfraredCamera();
        isOpenIfCamera = false;
    }

    /**
     * Sets frame format 0 and the default preview size on the shared helper before any device is
     * opened, and keeps the AudioPlayback singleton so that setAudioCallback can route to it.
     */
    public BaseCamera(Context context) {
        mContext = context;
        mCameraHelper = CameraHelper.getInstance();
        mCameraHelper.setDefaultFrameFormat(0);
        setCameraSize();
        mAudioPlayback = AudioPlayback.getInstance();
    }

    public void setFrameFormat(int frameFormat) {
        if (mCameraHelper != null) {
            mCameraHelper.setDefaultFrameFormat(frameFormat);
        }
    }

    /**
     * Returns true as soon as any interface has the CDC data class; a device with no interfaces
     * gives false.
     */
    public boolean isUartConnection(UsbDevice usbDevice) {

        boolean ret = false;

        int iIndex = usbDevice.getInterfaceCount();
        for (int i = 0; i <= iIndex - 1; i++) {
            UsbInterface iface = usbDevice.getInterface(i);
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    // step 1
    public void start(View cameraViewInterface) {

        // start() requires a View that implements SplitCameraViewInterface, or the cast throws
        // ClassCastException; the context must be an Activity for initUSBMonitor.
        mSplitCameraViewInterface = (SplitCameraViewInterface) cameraViewInterface;

        setCallback();

        mCameraHelper.initUSBMonitor((Activity) mContext, mSplitCameraViewInterface, new CameraHelper.OnMyDevConnectListener() {

            // Attach only requests permission; the result arrives later through onConnectDev.
            @Override
            public void onAttachDev(UsbDevice usbDevice) {
                if (!isBelviZaCamera(usbDevice))
                    return;
                if (!isRequested) {
                    connect(usbDevice);
                }

            }

            // Resets the request flags so that re-attaching the camera requests permission again.
            @Override
            public void onDettachDev(UsbDevice usbDevice) {

                if (!isBelviZaCamera(usbDevice))
                    return;

                isRequested = false;
                isUsbRequested = false;

                mDeviceName = "";
            }

            // A successful connect only sets isConnected and notifies the callback; preview starts
            // only on a later startPreview call.
            @Override
            public void onConnectDev(UsbDevice usbDevice, boolean usbDeviceConnected) {
                if (!isBelviZaCamera(usbDevice))
                    return;
                if (usbDeviceConnected) {
                    isConnected = true;
                    if (mCallback != null) {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            public void run() {
                                mCallback.onConnected();
                            }
                        });
                    }
                } else {
                    // A failed connect leaves isConnected false, so the next startPreview calls
                    // connect() again.
                    isConnected = false;
                }
            }

            @Override
            public void onDisConnectDev(UsbDevice usbDevice) {

                if (!isBelviZaCamera(usbDevice))
                    return;

                isConnected = false;
                // isConnected is already false here, so stopPreview only stops the preview and
                // skips its closeCamera branch.
                stopPreview();
                // mContext may have been nulled by destroyInstance; inside run, mCallback is
                // checked again because it can be cleared between posting and running.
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

    public boolean isPreviewStarted() {
        return isPreview;
    }

    public boolean isDeviceConnected() {
        return isConnected;
    }

    // step 2
    public void setCallback() {
        // Installs empty surface callbacks; whether the surface is ready is instead checked
        // through getSurfaceTexture in startPreview.
        if (mSplitCameraViewInterface != null) {
            mSplitCameraViewInterface.setCallback(new CameraViewInterface.Callback() {

                @Override
                public void onSurfaceCreated(CameraViewInterface view, Surface surface) {
                }

                @Override
                public void onSurfaceChanged(CameraViewInterface view, Surface surface, int width, int height) {
                }

                @Override
                public void onSurfaceDestroy(CameraViewInterface view, Surface surface) {
                }
            });
        }
    }

    /**
     * Receives connect, disconnect and error(-1) events, always on the UI thread.
     */
    public void setCameraCallback(SplitCameraCallback callback) {
        mCallback = callback;
    }

    public void setRecordVideoCallback(RecordVideoCallback callback) {
        mRecordVideoCallback = callback;
    }

    public void setAudioCallback(AudioCallback callback) {
        mAudioPlayback.setAudioPlayback(callback);
    }

    /**
     * Pushes the current dimension's width and height to the helper as the default preview size.
     */
    private void setCameraSize() {
        mCameraHelper.setDefaultPreviewSize(getPreviewWidth(), getPreviewHeight());
    }

    public void onDestroy() {
        destroyInstance();
    }

    /**
     * Set by onPause when no camera is found or it lacks permission, so the next onResume takes
     * the delayed path.
     */
    boolean pause = false;

    /**
     * Without a pending pause, this resumes the view and starts the preview if it is not already
     * running. After a pause, it retries once 500 ms later.
     */
    public void onResume() {
        if (mSplitCameraViewInterface == null) return;
        // Looked up now, so the delayed runnable checks this device rather than one found later.
        final UsbDevice device = discover();
        if (!pause) {
            // For the infrared type, resume stops here unless the first serial device has
            // permission.
            if (mCameraType.equals(CameraType.INFRARED_CAMERA) && !mCameraHelper.checkPermission(discoverUsbSerial()))
                return;
            if(mSplitCameraViewInterface != null && !isPreview) mSplitCameraViewInterface.onResume();
            if (!isPreview) {
                startPreview();
            }
        } else {
            // new Handler() binds to the calling thread's looper, so the retry runs on the thread
            // that called onResume.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mCameraHelper.checkPermission(device)) {
                        startPreview();
                    }
                }
            }, 500);
        }
        // Cleared on both paths, so each pause leads to at most one delayed retry.
        pause = false;
    }

    /**
     * With a permitted camera, this pauses the view and calls stopPreview, which also closes the
     * camera. Otherwise it only flags pause for onResume.
     */
    public void onPause() {
        if (mSplitCameraViewInterface == null) return;

        final UsbDevice device = discover();
        if (device != null && mCameraHelper.checkPermission(device)) {
            if (mSplitCameraViewInterface != null) mSplitCameraViewInterface.onPause();
            stopPreview();
        }else{
            pause = true;
        }
    }

    /**
     * Chooses one of three cases: connected with a surface starts the preview; neither connected
     * nor previewing calls connect(); any other state does nothing. For example, on a first call
     * before permission, isConnected is false, so connect() requests permission, and a second call
     * is needed once onConnectDev has fired.
     */
    public void startPreview() {

        // Thrown before start() has run or after onDestroy has released the helper.
        if (mCameraHelper == null || mSplitCameraViewInterface == null)
            throw new IllegalStateException("Camera Surface not create");

        if (!isPreview && isConnected && mSplitCameraViewInterface.getSurfaceTexture() != null) {
            mCameraHelper.startPreview(mSplitCameraViewInterface);
            isPreview = true;
        } else if (!isConnected && !isPreview) {
            connect();
        } else if (mSplitCameraViewInterface.getSurfaceTexture() == null) {
        }
    }

    /**
     * Also closes the camera and clears isConnected, so the next startPreview goes through
     * connect() and requests permission again.
     */
    public void stopPreview() {

        if (isPreview && mCameraHelper != null) {
            mCameraHelper.stopPreview();
            isPreview = false;
        }

        if (mCameraHelper != null && isConnected) {
            mCameraHelper.closeCamera();
            isConnected = false;
        }
    }

    /**
     * getPreviewWidth and getPreviewHeight reflect the new dimension at once.
     */
    public void setPreviewSize(CameraDimension dimension) {
        mCameraDimension = dimension;
        setCameraSize();
    }

    /**
     * For example, DIMENSION_640_480 has value 5, so this returns dimensions[5][0], which is 640.
     */
    public int getPreviewWidth() {
        return dimensions[mCameraDimension.value][0];
    }

    public int getPreviewHeight() {
        return dimensions[mCameraDimension.value][1];
    }

    private void requestUsbSerialPermission(UsbDevice device) {
        mCameraHelper.getUSBMonitor().requestPermission(device);
        isUsbRequested = true;
    }

    /**
     * Permission is granted asynchronously; isRequested stops repeat requests from attach events.
     */
    private void connect(UsbDevice device) {
        mCameraHelper.getUSBMonitor().requestPermission(device);
        isRequested = true;
    }

    /**
     * With no matching camera, this reports onError(-1) on the UI thread. With a camera that is
     * not connected, it requests permission; otherwise it reopens the camera.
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
        } else if (!isConnected) {
            connect(device);
        } else {
            mCameraHelper.reopenCamera();
        }
    }

    /**
     * Returns the first UART device the monitor lists, or null when there is none or the helper
     * has been released.
     */
    private UsbDevice discoverUsbSerial() {
        List<UsbDevice> deviceLists;

        if (mCameraHelper != null) {
            deviceLists = mCameraHelper.getUSBMonitor().getUartConnectionDevice();
            if (deviceLists.size() != 0) {
                return deviceLists.get(0);
            }
        }
        return null;
    }

    /**
     * Only the first filter from device_filter is used. Returns the first listed device that
     * passes isBelviZaCamera, or null.
     */
    private UsbDevice discover() {

        if (mCameraHelper != null) {
            // filter.get(0) requires device_filter to define at least one filter.
            List<DeviceFilter> filter = DeviceFilter.getDeviceFilters(mContext, R.xml.device_filter);
            List<UsbDevice> deviceLists = mCameraHelper.getUSBMonitor().getDeviceList(filter.get(0));
            for (UsbDevice device : deviceLists) {
                // 벤더 아이디(VID) 입니다.
                if (isBelviZaCamera(device)) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * Matches only two fixed vendor/product ID pairs, and both IDs must come from the same pair.
     */
    private boolean isBelviZaCamera(UsbDevice device) {

        /**
         * 벤더 아이디(VID) 입니다.
         */
        if (device.getVendorId() == 2760 && device.getProductId() == 13696) {
            return true;
        }
        if (device.getVendorId() == 1133 && device.getProductId() == 2093) {
            return true;
        }

        return false;
    }

    /**
     * Saves to a splitCamera folder under the external storage root.
     */
    public void takePicture(TakePictureCallback callback) {
        takePicture(Environment.getExternalStorageDirectory().getAbsolutePath() + "/splitCamera", callback);
    }

    /**
     * Reports onError(-1) right away when there is no helper or no connected camera. Otherwise it
     * creates the folder and names the file after System.currentTimeMillis() with a .jpg
     * extension.
     */
    public void takePicture(String folderPath, TakePictureCallback callback) {
        if (mCameraHelper == null || !isConnected) {
            callback.onError(-1);
            return;
        }
        File dir = new File(folderPath);
        dir.mkdirs();

        mCameraHelper.capturePicture(folderPath + "/" + System.currentTimeMillis() + ".jpg", new AbstractUVCCameraHandler.OnCaptureListener() {

            // Hops to the UI thread before calling onImageSaved.
            @Override
            public void onCaptureResult(final String imagePath) {
                // Skips the callback and media scan if the camera was destroyed before the
                // picture was handed on.
                if (mContext == null) return;
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because onDestroy can run between posting and running.
                        if (mContext == null) return;
                        callback.onImageSaved(imagePath);
                        // Adds the saved file to the media store; the completion listener ignores
                        // the result.
                        MediaScannerConnection.scanFile(mContext, new String[]{imagePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Returns false once the helper is released.
     */
    public boolean isRecording() {
        return mCameraHelper != null ? mCameraHelper.isPushing() : false;
    }

    public void startRecording() {
        startRecording(false);
    }

    /**
     * Duration 0 is passed through to RecordParams.
     */
    public void startRecording(boolean isMute) {
        startRecording(Environment.getExternalStorageDirectory().getAbsolutePath() + "/splitCamera", 0, isMute);
    }

    /**
     * Returns 0 when the helper has been released.
     */
    public int getCameraFocusLevel(){
        if(mCameraHelper != null){
            return mCameraHelper.getCameraFocusLevel();
        }
        return 0;
    }

    /**
     * AUTO turns autofocus on. FAR and NEAR turn it off first and then set level 1 or level 24,
     * and FIXED only turns it off, keeping the current level.
     */
    public void setFocusMode(FocusMode focusMode) {
        if (mCameraHelper != null) {
            if (focusMode.equals(FocusMode.FOCUS_MODE_AUTO)) {
                mCameraHelper.startCameraAutoFocus(true);
            } else if (focusMode.equals(FocusMode.FOCUS_MODE_FAR)) {
                mCameraHelper.startCameraAutoFocus(false);
                mCameraHelper.startCameraFocusLevel(1);

            } else if (focusMode.equals(FocusMode.FOCUS_MODE_NEAR)) {
                mCameraHelper.startCameraAutoFocus(false);
                mCameraHelper.startCameraFocusLevel(24);

            } else if (focusMode.equals(FocusMode.FOCUS_MODE_FIXED)) {
                mCameraHelper.startCameraAutoFocus(false);
            }
        }
    }
    public void startCameraFocusLevel(int level){
        if (mCameraHelper != null){
            mCameraHelper.startCameraFocusLevel(level);
        }
    }

    private int getExposureValue(){
        if(mCameraHelper != null){
            return mCameraHelper.getExposureValue();
        }
        return 0;
    }

    /**
     * Values outside 0 to 1000 are ignored without notice; for example, 1200 changes nothing.
     */
    public void setExposureValue(int exposure){
        if (mCameraHelper != null && (exposure >= 0 && exposure <= 1000)){
            mCameraHelper.setExposureValue(exposure);
        }
    }

    public void setAutoExposure(boolean exposureMode){
        if(mCameraHelper != null){
            mCameraHelper.setAutoExposure(exposureMode);
        }
    }

    /**
     * The record path is the folder plus current milliseconds with no extension added. mute is
     * sent as setVoiceClose, and the sample rate comes from mSamFreq.
     */
    public void startRecording(String folderPath, int duration, boolean mute) {

        File dir = new File(folderPath);
        dir.mkdirs();

        RecordParams params = new RecordParams();
        params.setRecordPath(folderPath + "/" + System.currentTimeMillis());
        params.setRecordDuration(duration);
        params.setVoiceClose(mute);                    // 是否静音
        params.setSampleRate(mSamFreq.value);

        mCameraHelper.startPusher(params, new AbstractUVCCameraHandler.OnEncodeResultListener() {

            // Encoded frames are not used here; only the finished file is reported.
            @Override
            public void onEncodeResult(byte[] data, int offset, int length, long timestamp, int type) {
            }

            // After destroy, this skips both the callback and the media scan. Otherwise the app
            // hears of the video first and the file is scanned afterwards.
            @Override
            public void onRecordResult(String videoPath) {
                if (mContext == null) return;
                if (mRecordVideoCallback != null)
                    mRecordVideoCallback.onVideoSaved(videoPath);
                MediaScannerConnection.scanFile(mContext, new String[]{videoPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
            }
        });
    }

    /**
     * The saved path arrives later through onRecordResult.
     */
    public void stopRecording() {
        mCameraHelper.stopPusher();
    }

    /**
     * Registers the helper's USB monitoring; the infrared type also starts the serial link.
     */
    public void onStart() {

        mCameraHelper.registerUSB();

        if (mCameraType.equals(CameraType.INFRARED_CAMERA))
            SplitUSBSerial.getInstance(mContext).onStart();
    }

    /**
     * Mirrors onStart: unregisters USB monitoring and, for the infrared type, stops the serial
     * link.
     */
    public void onStop() {

        mCameraHelper.unregisterUSB();
        if (mCameraType.equals(CameraType.INFRARED_CAMERA))
            SplitUSBSerial.getInstance(mContext).onStop();
    }

    public void setOnPreviewFrameListener(AbstractUVCCameraHandler.OnPreViewResultListener listener) {
        mCameraHelper.setOnPreviewFrameListener(listener);
    }

    public UVCCamera getCamera() {
        return mCameraHelper.getCamera();
    }
}
