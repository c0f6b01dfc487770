/*
 * Wraps the UVC camera library behind one object shared by the whole process. initUSBMonitor
 * builds the USB monitor. Each connect event from it builds a new camera handler from the stored
 * frame format, preview size and preview listener, then opens that handler on the device's control
 * block. The other public methods pass preview, still capture, recording, focus and exposure calls
 * to that handler or to the UVCCamera it holds. Settings reach a camera only if they are set
 * before its device connects, and registerUSB has an effect only after initUSBMonitor has created
 * the monitor.
 */
package com.belviza.smartglass.otg;

import android.app.Activity;
import android.hardware.usb.UsbDevice;

import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.serenegiant.usb.common.AbstractUVCCameraHandler;
import com.serenegiant.usb.common.UVCCameraHandler;
import com.serenegiant.usb.encoder.RecordParams;
import com.serenegiant.usb.widget.CameraViewInterface;

/**
 * Camera twin of MicrophoneHelper: one shared handler and USB monitor for the UVC camera. Every
 * public call checks its field for null first, so calls made before setup or after release() do
 * nothing.
 */
public class CameraHelper {

    /**
     * Adds nothing to MicrophoneHelper's listener; camera callers get their own type name for the
     * same callbacks.
     */
    public interface OnMyDevConnectListener extends MicrophoneHelper.OnMyDevConnectListener {
    }

    /**
     * Once created it is never cleared, not even by release(), so getInstance keeps returning this
     * object for the life of the process.
     */
    private static CameraHelper mCameraHelper;
    private Activity mActivity;
    /**
     * Passed to every handler created on connect; it is not the view that startPreview draws into.
     */
    private CameraViewInterface mCamView;
    private UVCCameraHandler mCameraHandler;
    private USBMonitor mUSBMonitor;
    private OnMyDevConnectListener mListener;
    /**
     * Last connected device, reported again by reopenCamera.
     */
    private UsbDevice mUsbDevice;
    /**
     * Control block from the last connect; reopenCamera reuses it without waiting for a new
     * connect event.
     */
    private USBMonitor.UsbControlBlock mCtrlBlock;
    /**
     * Stored so that each new handler gets it, even when it was set before any device connected.
     */
    private AbstractUVCCameraHandler.OnPreViewResultListener mPreviewListener;

    /**
     * All three stay 0 until their setters run, and createHandler receives that 0 if a device
     * connects first.
     */
    private int mFrameFormat;
    private int mPreviewWidth;
    private int mPreviewHeight;

    private CameraHelper() {

    }

    /**
     * Creates the shared instance on the first call. Later calls return that same object.
     */
    public static CameraHelper getInstance() {
        if (mCameraHelper == null) {
            mCameraHelper = new CameraHelper();
        }
        return mCameraHelper;
    }

    /**
     * Takes effect for the camera opened afterwards.
     */
    public void setDefaultFrameFormat(int frameFormat) {
        // Read only in createUVCCamera, so a camera that is already open keeps its format until
        // the next connect.
        mFrameFormat = frameFormat;
    }

    public void setDefaultPreviewSize(int width, int height) {
        // Like the format, these apply only to handlers created after this call.
        mPreviewWidth = width;
        mPreviewHeight = height;
    }

    /**
     * The monitor's attach, detach, connect and disconnect reach the listener. A connect records
     * the device and control block and opens the camera.
     */
    public void initUSBMonitor(Activity activity, CameraViewInterface cameraView, OnMyDevConnectListener listener) {
        mActivity = activity;
        mCamView = cameraView;
        mListener = listener;
        // The callbacks read the fields when an event arrives, not when the monitor is built, so
        // the listener stored above is the one they call.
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
                // Device and block are stored before anything else so reopenCamera can use them
                // later. The handler must exist before openCamera, which does nothing without one.
                // The listener hears of the connection only after the open request.
                mUsbDevice = device;
                mCtrlBlock = ctrlBlock;
                createUVCCamera();
                openCamera(ctrlBlock);
                mListener.onConnectDev(device, true);
            }

            @Override
            public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
                // The handler, device and control block are kept; only the listener learns of the
                // loss.
                mListener.onDisConnectDev(device);
            }

            @Override
            public void onCancel(UsbDevice device) {
            }
        });
    }

    /**
     * Releases any earlier handler first, so only one handler is held at a time.
     */
    private void createUVCCamera() {
        // Releasing the earlier handler first means a reconnect never leaves two handlers open on
        // the device.
        if (mCameraHandler != null) {
            mCameraHandler.release(1);
            mCameraHandler = null;
        }
        mCameraHandler = UVCCameraHandler.createHandler(mActivity, mCamView, 2, mPreviewWidth, mPreviewHeight, mFrameFormat);
        // Applies a listener set earlier, so frame delivery survives a reconnect; a null stored
        // value leaves the new handler with none.
        mCameraHandler.setOnPreViewResultListener(mPreviewListener);
    }

    private void openCamera(USBMonitor.UsbControlBlock ctrlBlock) {
        if (mCameraHandler != null) {
            mCameraHandler.open(ctrlBlock, false);
        }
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

    public USBMonitor getUSBMonitor() {
        return mUSBMonitor;
    }

    public boolean checkPermission(UsbDevice device) {
        // False while there is no monitor, before initUSBMonitor or after release.
        return mUSBMonitor != null && mUSBMonitor.hasPermission(device);
    }

    public void startPreview(CameraViewInterface cameraView) {
        if (mCameraHandler != null) {
            // Uses the texture of the view given here, which can differ from the view given to
            // initUSBMonitor.
            mCameraHandler.startPreview(cameraView.getSurfaceTexture());
        }
    }

    public void stopPreview() {
        if (mCameraHandler != null) {
            mCameraHandler.stopPreview();
        }
    }

    public void closeCamera() {
        if (mCameraHandler != null) {
            // The handler is kept, so reopenCamera can open it again on the stored block.
            mCameraHandler.close();
        }
    }

    /**
     * Reopens the camera with the last stored control block, then reports the connection.
     */
    public void reopenCamera() {
        // A handler exists only after a connect, and that connect also set mCtrlBlock and
        // mUsbDevice, so both come from the last connection.
        if (mCameraHandler != null) {
            openCamera(mCtrlBlock);
            if (mListener != null) {
                mListener.onConnectDev(mUsbDevice, true);
            }
        }
    }

    /**
     * Releases the handler before destroying the monitor. Both fields are nulled, so a repeated
     * call does nothing.
     */
    public void release() {
        // The handler is released while the monitor it was opened through still exists.
        if (mCameraHandler != null) {
            mCameraHandler.release(1);
            mCameraHandler = null;
        }
        if (mUSBMonitor != null) {
            mUSBMonitor.destroy();
            mUSBMonitor = null;
        }
    }

    public void capturePicture(String savePath, AbstractUVCCameraHandler.OnCaptureListener listener) {
        if (mCameraHandler != null) {
            mCameraHandler.captureStill(savePath, listener);
        }
    }

    public void startPusher(RecordParams params, AbstractUVCCameraHandler.OnEncodeResultListener listener) {
        if (mCameraHandler != null) {
            // "Pusher" calls map straight onto the handler's recording calls.
            mCameraHandler.startRecording(params, listener);
        }
    }

    public void stopPusher() {
        if (mCameraHandler != null) {
            mCameraHandler.stopRecording();
        }
    }

    public boolean isPushing() {
        return mCameraHandler != null && mCameraHandler.isRecording();
    }

    public UVCCamera getCamera() {
        // Null while no device has connected or after release; the camera settings below check for
        // this null.
        return mCameraHandler != null ? mCameraHandler.getUVCCamera() : null;
    }

    public void startCameraAutoFocus(boolean autoFocus) {
        UVCCamera camera = getCamera();
        if (camera != null) {
            camera.setAutoFocus(autoFocus);
        }
    }

    public void startCameraFocusLevel(int level) {
        UVCCamera camera = getCamera();
        if (camera != null) {
            camera.setFocus(level);
        }
    }

    public int getCameraFocusLevel() {
        UVCCamera camera = getCamera();
        // With no camera this gives 0, so a 0 result does not show that a camera is present.
        return camera != null ? camera.getFocus() : 0;
    }

    public void setAutoExposure(boolean autoExposure) {
        UVCCamera camera = getCamera();
        if (camera != null) {
            camera.setAutoExposure(autoExposure);
        }
    }

    public void setExposureValue(int exposure) {
        UVCCamera camera = getCamera();
        if (camera != null) {
            camera.setExposure(exposure);
        }
    }

    public int getExposureValue() {
        UVCCamera camera = getCamera();
        // Gives 0 with no camera, as getCameraFocusLevel does.
        return camera != null ? camera.getExposure() : 0;
    }

    /**
     * Kept for the camera opened later too.
     */
    public void setOnPreviewFrameListener(AbstractUVCCameraHandler.OnPreViewResultListener listener) {
        // Stored even while no handler exists, so createUVCCamera can apply it at the next
        // connect.
        mPreviewListener = listener;
        if (mCameraHandler != null) {
            mCameraHandler.setOnPreViewResultListener(listener);
        }
    }
}
