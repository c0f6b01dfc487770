package com.belviza.smartglass.otg.sensor;

import com.felhr.sensors.MadSensorEvent;

/**
 * Tracks per-axis magnetometer min and max. endCalibration turns them into X/Y/Z offsets and Y/Z
 * scale factors stored through mUSBSerial.
 */
public class CalibrateMAGN {
	boolean isInit = true;
	float lastMaxX = 0;	float lastMaxY = 0;	float lastMaxZ = 0;
	float lastMinX = 0;	float lastMinY = 0;	float lastMinZ = 0;
	private static String TAG = "";
	
	private float[] diff;
	USBSerial2 mUSBSerial;
	
	public CalibrateMAGN(USBSerial2 uSBSerial){
		mUSBSerial=uSBSerial;
	}
	
	public void startCalibration(MadSensorEvent event){
		updateMaxMin(event.values[0], event.values[1], event.values[2]);
	}
	
	private void updateMaxMin (float x, float y, float z) {
		
		// The first sample seeds both max and min so the initial zero fields never widen a range.
		if (isInit) {
			lastMaxX = x;
			lastMinX = x;
			lastMaxY = y;
			lastMinY = y;
			lastMaxZ = z;
			lastMinZ = z;
			isInit = false;
			return;
		}
		if (x>lastMaxX) lastMaxX = x;
		
		if (x<lastMinX) lastMinX = x;
		
		if (y>lastMaxY) lastMaxY = y;
		
		if (y<lastMinY) lastMinY = y;
		
		if (z>lastMaxZ) lastMaxZ = z;
		
		if (z<lastMinZ) lastMinZ = z;
	}
	
	public void endCalibration () {
		
		// An axis whose readings never changed (or no samples at all) gives no range to scale by,
		// so the earlier calibration stays.
		if (lastMaxX == lastMinX || lastMaxY == lastMinY || lastMaxZ == lastMinZ) return;

		float offsetX = (lastMaxX+lastMinX)/2;
		
		// scale factors that bring the Y and Z ranges to the X range
		float scaleY = ((lastMaxX-((lastMaxX+lastMinX)/2))-(lastMinX-((lastMaxX+lastMinX)/2)))/((lastMaxY-((lastMaxY+lastMinY)/2))-(lastMinY-((lastMaxY+lastMinY)/2)));
		// These reduce to X range divided by Y or Z range, e.g. X 100 and Z 50 gives 2.
		float scaleZ = ((lastMaxX-((lastMaxX+lastMinX)/2))-(lastMinX-((lastMaxX+lastMinX)/2)))/((lastMaxZ-((lastMaxZ+lastMinZ)/2))-(lastMinZ-((lastMaxZ+lastMinZ)/2)));
		
		
		float offsetY = (lastMaxY+lastMinY)/2;
		float offsetZ = (lastMaxZ+lastMinZ)/2;
		
		saveDiff(offsetX, scaleY, scaleZ, offsetY, offsetZ);
	}
	
	private void saveDiff(float offsetX, float scaleY, float scaleZ, float offsetY, float offsetZ) {
		
		// Layout: X offset, Y scale, Z scale, Y offset, Z offset, 0. newValues reads the same
		// indices.
		float[] diff = new float[]{offsetX, scaleY, scaleZ, offsetY, offsetZ, 0};
    	mUSBSerial.setMagCalibrate(diff);
    }
	
	public float[] newValues(MadSensorEvent uncalibrated_event) {
		float[] values = new float[3];
		// Fetched once and cached, so a later endCalibration does not change this instance's copy.
		if (diff==null) {
			this.diff = mUSBSerial.getMagCalibrate();
		}
		float offsetX = diff[0];
		float scaleY = diff[1];
		float scaleZ = diff[2];
		float offsetY = diff[3];
		float offsetZ = diff[4];
			
		values[0] =	uncalibrated_event.values[0] - offsetX;
		
		values[1] =	(uncalibrated_event.values[1] - offsetY)*	scaleY;
		
		values[2] =	(uncalibrated_event.values[2] - offsetZ)*	scaleZ;
		
		return values;
	}
	

}
