/*
 * Plain stand-in for the USB camera driver's camera handler, which no registry serves: written from
 * its callers. It drives no device: it keeps the open, preview and record state of one camera and its
 * microphone, and its thread hands blank frames and silent audio of the asked size and rate on.
 */
package com.serenegiant.usb.common;

import android.graphics.Bitmap;

import com.belviza.smartglass.otg.AudioPlayback;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.serenegiant.usb.encoder.RecordParams;

import java.io.FileOutputStream;
import java.io.IOException;

public abstract class AbstractUVCCameraHandler {

    public interface OnPreViewResultListener {
        void onPreviewResult(byte[] data);
    }

    public interface OnCaptureListener {
        void onCaptureResult(String picPath);
    }

    public interface OnEncodeResultListener {
        void onEncodeResult(byte[] data, int offset, int length, long timestamp, int type);

        void onRecordResult(String videoPath);
    }

    /**
     * Every 10 ms, while the camera previews it hands a blank NV21 frame of the open size to the
     * preview listener, and while the microphone is open it writes 10 ms of silent 16-bit mono PCM
     * at the open sample rate to AudioPlayback.
     */
    public static class CameraThread extends Thread {
        private final int mWidth, mHeight, mFrameFormat;
        private volatile UVCCamera mCamera;
        private volatile boolean mPreviewing;
        /** 0 while the microphone is closed. */
        private volatile int mSamFreq;
        private volatile boolean mReleased;
        private volatile OnPreViewResultListener mPreviewListener;
        private RecordParams mRecordParams;
        private OnEncodeResultListener mEncodeListener;

        CameraThread(int width, int height, int frameFormat) {
            super("CameraThread");
            setDaemon(true);
            mWidth = width;
            mHeight = height;
            mFrameFormat = frameFormat;
        }

        private byte[] blankFrame() {
            return new byte[mWidth * mHeight * 3 / 2];
        }

        @Override
        public void run() {
            byte[] frame = blankFrame();
            while (!mReleased) {
                int samFreq = mSamFreq;
                if (samFreq != 0) {
                    AudioPlayback.write(new byte[samFreq / 100 * 2]);
                }
                OnPreViewResultListener listener = mPreviewListener;
                if (mPreviewing && listener != null) {
                    listener.onPreviewResult(frame);
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private final CameraThread mThread;

    protected AbstractUVCCameraHandler(final CameraThread thread) {
        mThread = thread;
    }

    /**
     * Opens the camera at this handler's size and format, or with isMic the microphone at the
     * control block's sample rate.
     */
    public void open(USBMonitor.UsbControlBlock ctrlBlock, boolean isMic) {
        if (isMic) {
            mThread.mSamFreq = ctrlBlock.getSamFreq();
        } else {
            mThread.mCamera = new UVCCamera(mThread.mFrameFormat);
        }
    }

    public void close() {
        stopPreview();
        mThread.mCamera = null;
    }

    public void closeMic() {
        mThread.mSamFreq = 0;
    }

    public void mute(USBMonitor.UsbControlBlock ctrlBlock) {
        closeMic();
    }

    /**
     * Closes camera and microphone and ends the thread; the stand-in ignores the caller's code.
     */
    public void release(int code) {
        close();
        closeMic();
        mThread.mReleased = true;
    }

    public UVCCamera getUVCCamera() {
        return mThread.mCamera;
    }

    public void setOnPreViewResultListener(OnPreViewResultListener listener) {
        mThread.mPreviewListener = listener;
    }

    public void startPreview(Object surface) {
        if (mThread.mCamera != null && surface != null) {
            mThread.mPreviewing = true;
        }
    }

    public void stopPreview() {
        mThread.mPreviewing = false;
    }

    /**
     * Writes a blank JPEG of the open size at picPath, then gives the path to the listener.
     */
    public void captureStill(String picPath, OnCaptureListener listener) {
        if (mThread.mCamera == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(picPath)) {
            Bitmap.createBitmap(mThread.mWidth, mThread.mHeight, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        listener.onCaptureResult(picPath);
    }

    public synchronized void startRecording(RecordParams params, OnEncodeResultListener listener) {
        if (mThread.mCamera != null) {
            mThread.mRecordParams = params;
            mThread.mEncodeListener = listener;
        }
    }

    public synchronized boolean isRecording() {
        return mThread.mRecordParams != null;
    }

    /**
     * Saves the stand-in video, one blank frame of the open size, at the record path plus ".mp4".
     */
    public synchronized void stopRecording() {
        if (mThread.mRecordParams == null) {
            return;
        }
        String videoPath = mThread.mRecordParams.getRecordPath() + ".mp4";
        OnEncodeResultListener listener = mThread.mEncodeListener;
        mThread.mRecordParams = null;
        mThread.mEncodeListener = null;
        try (FileOutputStream out = new FileOutputStream(videoPath)) {
            out.write(mThread.blankFrame());
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        listener.onRecordResult(videoPath);
    }
}
