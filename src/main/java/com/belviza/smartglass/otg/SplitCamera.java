/*
 * Extends BaseCamera so that starting and stopping the preview also switches the camera through
 * the SplitUSBSerial link. The infrared camera needs that serial link to be connected. Until it
 * is, startPreview waits on a one-shot callback that retries the start. Any other camera type
 * opens and closes the com camera over serial instead. getInstance keeps one instance and rebuilds
 * it when the context changes.
 */
package com.belviza.smartglass.otg;

import android.content.Context;

import com.belviza.smartglass.otg.sensor.SplitUSBSerial;
import com.belviza.smartglass.otg.sensor.USBSerial2;

public class SplitCamera extends BaseCamera {

    private static SplitCamera INSTANCE = null;
    /**
     * For infrared with no serial link, this parks a callback that calls startPreview again on
     * connect and returns without starting the base preview. Once connected, it clears the
     * callback so it fires only once, turns off auto exposure and sets exposure to 800. When no
     * device is connected, it skips all serial steps and starts only the base preview.
     */
    public void startPreview() {
        if (isDeviceConnected()) {
            if (mCameraType.equals(CameraType.INFRARED_CAMERA)) {
                if (!SplitUSBSerial.getInstance(mContext).isDeviceConnected()) {
                    SplitUSBSerial.getInstance(mContext).setIfCameraCallback(new USBSerial2.IfCameraCallback() {
                        @Override
                        public void onConnected() {
                            startPreview();
                        }
                    });
                    return;
                }
                openInfrared();
                SplitUSBSerial.getInstance(mContext).setIfCameraCallback(null);
                setAutoExposure(false);
                setExposureValue(800);
            } else {
                SplitUSBSerial.getInstance(mContext).openComCamera();
            }
        }
        super.startPreview();
    }


    public void stopPreview() {
        // The base preview stops first. Infrared is closed only while the serial link is still
        // connected.
        super.stopPreview();
        if (mContext == null ) {
            return;
        }
        if (mCameraType.equals(CameraType.INFRARED_CAMERA)){
            if (SplitUSBSerial.getInstance(mContext).isDeviceConnected()){
                closeInfrared();
            }
        }
        else {
            SplitUSBSerial.getInstance(mContext).closeComCamera();
        }
    }
    /**
     * Contexts are compared by reference. A different context destroys the old instance and builds
     * a new one, while the same context returns the cached one.
     */
    public static SplitCamera getInstance(Context context) {
        if (context != mContext) {
            if (INSTANCE != null) {
                INSTANCE.destroyInstance();
                INSTANCE = null;
            }
            INSTANCE = createInstance(context);
        }
        return INSTANCE;
    }

    private static SplitCamera createInstance(Context context) {
        return new SplitCamera(context);
    }



    public SplitCamera(Context context) {
        super(context);
    }
}
