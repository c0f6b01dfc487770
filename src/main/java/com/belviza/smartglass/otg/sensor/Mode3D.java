/*
 * Reads and switches a 3D display mode on the platform device through the USB serial link. Each
 * call starts capturing, waits 10 ms, makes one device request and stops capturing. It returns
 * true only for a non-zero device result, and a null link gives false.
 */
package com.belviza.smartglass.otg.sensor;

import android.os.SystemClock;

import com.felhr.madsessions.MadPlatformDevice;

public class Mode3D {

	private SplitUSBSerial mUSBSerial;

	public Mode3D(SplitUSBSerial uSBSerial){
		mUSBSerial = uSBSerial;
	}
    public boolean is3DModeOn(){
    	boolean status = false;
    	if(mUSBSerial != null){
    		mUSBSerial.startCapturing(false);
    		SystemClock.sleep(10);
    		MadPlatformDevice mPlatformDevice=MadPlatformDevice.getInstance();
    		if(mPlatformDevice.get3DStatus() != 0)status=true;
    		mUSBSerial.stopCapturing(false);
    	}
    	return status;
    }
    
    
    public boolean turnOn(){
    	boolean status = false;
    	if(mUSBSerial != null){
    		mUSBSerial.startCapturing(false);
    		SystemClock.sleep(10);
    		MadPlatformDevice mPlatformDevice=MadPlatformDevice.getInstance();
    		// Byte 1 requests 3D on; turnOff sends 0.
    		if(mPlatformDevice.switch3D((byte) 1) != 0)status=true;
    		mUSBSerial.stopCapturing(false);
    	}
    	return status;
    }
    
    public boolean turnOff(){
    	boolean status = false;
    	if(mUSBSerial != null){
    		mUSBSerial.startCapturing(false);
    		SystemClock.sleep(10);
    		MadPlatformDevice mPlatformDevice=MadPlatformDevice.getInstance();
    		if(mPlatformDevice.switch3D((byte) 0) != 0)status=true;
    		mUSBSerial.stopCapturing(false);
    	}
    	return status;
    }
}
