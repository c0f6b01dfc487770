/*
 * Keeps one SplitUSBSerial per Android context, paired with a Mode3D helper held in a static
 * field, and adds flashlight commands wrapped in a start and stop of capture.
 */
package com.belviza.smartglass.otg.sensor;

import android.content.Context;
import android.os.SystemClock;

import com.felhr.madsessions.MadPlatformDevice;

public class SplitUSBSerial extends USBSerial2{
	public SplitUSBSerial(Context ctx) {
		super(ctx);
	}
	private static SplitUSBSerial INSTANCE = null;
	public static Mode3D Mode3D = null;
	/**
	 * A context different from the stored mContext destroys the old instance and builds a new one
	 * with a fresh Mode3D; the same context returns the existing instance.
	 */
	public static SplitUSBSerial getInstance(Context context) {
		if (context != mContext) {
			if (INSTANCE != null) {
				INSTANCE.destroyInstance();
				INSTANCE = null;
				Mode3D = null;
	        }
		    INSTANCE = createInstance(context);
		}
	    return INSTANCE;
	}

	private static SplitUSBSerial createInstance(Context context) {
		SplitUSBSerial instance = new SplitUSBSerial(context);
		Mode3D = new Mode3D(instance);
	    return instance;
	}
	
	/**
	 * Acts on the static INSTANCE, which need not be this object, and does nothing when none
	 * exists.
	 */
	public void turnOnFlash(){
		if(INSTANCE != null){
			INSTANCE.startCapturing(false);
    		SystemClock.sleep(10);
    		MadPlatformDevice mPlatformDevice=MadPlatformDevice.getInstance();
    		mPlatformDevice.openFlashLight((byte) 1);
    		INSTANCE.stopCapturing(false);
    	}

	}
	
	public void turnOffFlash(){
		if(INSTANCE != null){
			INSTANCE.startCapturing(false);
    		SystemClock.sleep(10);
    		MadPlatformDevice mPlatformDevice=MadPlatformDevice.getInstance();
    		mPlatformDevice.closeFlashLight((byte) 0);
    		INSTANCE.stopCapturing(false);
    	}
	}

}
