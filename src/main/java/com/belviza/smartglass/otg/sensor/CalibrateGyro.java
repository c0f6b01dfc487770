/*
 * Estimates a constant gyroscope offset while the device sits still, stores it in a per-serial
 * file under external storage, and subtracts the stored offset from later readings. Samples are
 * fed one at a time to startCalibration. It waits out a warm-up run, then sums a fixed window of
 * readings and their sample-to-sample changes. A quiet window is averaged by endCalibration and
 * written by saveGyroConfig, which reports through the callback. newValues and hasGyroConfig both
 * load a saved file into readbias, the offset that newValues applies, and getGlowSN reads the
 * device serial that names the file.
 */
package com.belviza.smartglass.otg.sensor;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.felhr.madsessions.MadPlatformDevice;
import com.felhr.sensors.MadSensorEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class CalibrateGyro {
	
	/**
	 * Set to true by the first sample whose three axes are all non-zero, and nothing sets it back
	 * to false.
	 */
	boolean startCalibration=false;
	private int startTimesForCalibration = 0;
	/**
	 * Number of samples after the start that are skipped before summing begins.
	 */
	private final int RESIDUALNO = 40;
	/**
	 * Position in the current window: 0 to 39 sum samples, 40 decides, and higher values mean
	 * finished until resetCalibrationData.
	 */
	private int calibrationTimes=0;
	float[] gyro_last = new float[3];
	float[] gyro_int = new float[3];
	float[] gyro_bias = new float[3];
	private final int TIMES = 40;
	private String mCurrentDevice="";
	/**
	 * Offset that newValues applies; both hasGyroConfig and newValues write it, and it is left
	 * unchanged when a file does not split into three parts.
	 */
	float readbias[] = new float[3];
	CalibrateGyroCallback calibrateGyroCallback;
	private String savedeviceSN = "NoDevice";
	
	public CalibrateGyroCallback getCalibrateGyroCallback() {
		return calibrateGyroCallback;
	}

	public void setCalibrateGyroCallback(CalibrateGyroCallback calibrateGyroCallback) {
		this.calibrateGyroCallback = calibrateGyroCallback;
	}

	USBSerial2 mUSBSerial;
	public CalibrateGyro(USBSerial2 uSBSerial){
		mUSBSerial=uSBSerial;
	}
	
	/**
	 * Polls the platform device for its serial up to 10 times, sleeping 10 ms before each try, so
	 * it waits about 110 ms at most; capture is stopped before returning, and "" means no serial
	 * arrived. Bytes become a String in the platform default charset.
	 */
	public String getGlowSN(){
		String glowsn = "";
		if(mUSBSerial==null)return glowsn;
		mUSBSerial.startCapturing(false);
		SystemClock.sleep(10);
		MadPlatformDevice mPlatformDevice=MadPlatformDevice.getInstance();
		int gettingsn = 10;
		byte[] getSNBuffer = null;
		do {
			SystemClock.sleep(10);
			getSNBuffer = mPlatformDevice.getSN();
			gettingsn--;
		} while (getSNBuffer == null && gettingsn > 0);
		
		mUSBSerial.stopCapturing(false);
		glowsn = getSNBuffer == null ? "" : new String(getSNBuffer);
		return glowsn;
	}
	
	public void startCalibration(MadSensorEvent event){
		int w_permission = mUSBSerial.getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int r_permission = mUSBSerial.getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
		if(w_permission==PackageManager.PERMISSION_GRANTED && r_permission==PackageManager.PERMISSION_GRANTED) {
		}else{
			return;
		}
		// The serial is fetched once; after any fetch, even one that returned "", it is not asked
		// for again.
		if (savedeviceSN.equals("NoDevice")) {
			savedeviceSN = getGlowSN();
		}
		if(event.values[0]!=0 && event.values[1]!=0 && event.values[2]!=0){
			startCalibration = true;
		}
		if (startCalibration) {
			startTimesForCalibration ++;
			// skip the first samples before accumulating
			if(startTimesForCalibration > RESIDUALNO){
				if(calibrationTimes < TIMES){
					gyro_bias[0] += event.values[0];
					gyro_bias[1] += event.values[1];
					gyro_bias[2] += event.values[2];
					// Sums the absolute change from the previous sample as a measure of motion; in
					// the very first window gyro_last is still zero, so the first sample's own
					// magnitude is counted.
					gyro_int[0] += Math.abs(event.values[0] - gyro_last[0]);
					gyro_int[1] += Math.abs(event.values[1] - gyro_last[1]);
					gyro_int[2] += Math.abs(event.values[2] - gyro_last[2]);
					gyro_last[0] = event.values[0];
					gyro_last[1] = event.values[1];
					gyro_last[2] = event.values[2];
				}else if(calibrationTimes == TIMES){
					double vector = Math.sqrt(gyro_int[0]*gyro_int[0] +
							gyro_int[1]*gyro_int[1] + gyro_int[2]*gyro_int[2]);
					// With too much motion the sums are cleared and the count is set to -1, so the
					// increment below restarts the window at 0 on the next sample, with no second
					// warm-up.
					if(vector>0.02){
						calibrationTimes = -1; //wait for next calibration period
						for (int j=0; j<3; j++) {
							gyro_bias[j]=0;
							gyro_int[j]=0;
						}
					}else{
						endCalibration(savedeviceSN);
					}
				}
				calibrationTimes++;
			}
		}
	}
	
	/**
	 * Turns the 40 summed samples into their mean, e.g. a sum of 0.4 becomes 0.01, and saves them
	 * as "x:y:z"; an empty serial saves nothing and fires no callback.
	 */
	public void endCalibration (String deviceSN) {
		if(deviceSN.equals(""))return;
		
		gyro_bias[0] = gyro_bias[0]*(1f/TIMES);
		gyro_bias[1] = gyro_bias[1]*(1f/TIMES);
		gyro_bias[2] = gyro_bias[2]*(1f/TIMES);
		String bias = gyro_bias[0] + ":" + gyro_bias[1] + ":" + gyro_bias[2];
		saveGyroConfig(bias, deviceSN);
	}
	
	/**
	 * Starts a fresh 40-sample window; the warm-up count, gyro_last and the started flag are kept,
	 * so summing resumes at once.
	 */
	public void resetCalibrationData(){
		calibrationTimes = 0; //wait for next calibration period
		for (int j=0; j<3; j++) {
			gyro_bias[j]=0;
			gyro_int[j]=0;
		}
	}
	
	/**
	 * Returns the whole file with a newline after each line, or "" if the file cannot be opened or
	 * read.
	 */
	public String readGyroConfig (String device) {
		String deviceGyro = "";
		try{
			File myFile = new File("/sdcard/belviza/device/device_" + device + "_config.config");
			FileInputStream fIn = new FileInputStream(myFile);
			BufferedReader myReader = new BufferedReader(
			new InputStreamReader(fIn));
			String aDataRow = "";
			String aBuffer = "";
			while ((aDataRow = myReader.readLine()) != null) {
				aBuffer += aDataRow + "\n";
			}
			deviceGyro = aBuffer;
			myReader.close();
		}catch(Exception e){
		}
		return deviceGyro;
	}
	
	/**
	 * Creates the directory if needed and overwrites the file with configString; success or any
	 * exception is reported to the callback if one is set.
	 */
	public void saveGyroConfig(String configString, String device) {		
		try {
			File configDirectory = new File("/sdcard/belviza/device/");
			configDirectory.mkdirs();
			
			File myFile = new File("/sdcard/belviza/device/device_"+ device +"_config.config");
			myFile.createNewFile();
			
			FileOutputStream fOut = new FileOutputStream(myFile);
			OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
			myOutWriter.append(configString);
			myOutWriter.close();
			fOut.close();
			if(calibrateGyroCallback!=null)calibrateGyroCallback.calibrateSuccess();
		} catch (Exception e) {
			if(calibrateGyroCallback!=null)calibrateGyroCallback.calibrateFail();
		}
	}
    
    private void saveDiff() {
    	if(mUSBSerial.getContext()!=null){
    		SharedPreferences pref = mUSBSerial.getContext().getSharedPreferences("gyro",Activity.MODE_PRIVATE);
	    	pref.edit().putFloat("gyro_x", gyro_bias[0]).
	    				putFloat("gyro_y", gyro_bias[1]).
	    				putFloat("gyro_z", gyro_bias[2]).
	    				commit();
    	}
    }

	/**
	 * Reports whether the file splits into exactly three parts on ':' and, if so, loads them into
	 * readbias. A saved "0.1:0.2:0.3" reads back with a trailing newline, which Float.parseFloat
	 * trims; a missing file gives "", one part, so false. A non-numeric part throws
	 * NumberFormatException.
	 */
	public boolean hasGyroConfig (String deviceSN) {
		String config = readGyroConfig(deviceSN);
		
		String[] xyz = config.split(":");
		boolean result = false;
		if (xyz.length == 3) {
			readbias[0] = Float.parseFloat(xyz[0]);
			readbias[1] = Float.parseFloat(xyz[1]);
			readbias[2] = Float.parseFloat(xyz[2]);
			result = true;
		}else{
			result = false;
		}

		return result;
	}

	/**
	 * Subtracts readbias from the event in place and returns the same object. The file is re-read
	 * only when the serial differs from the last one seen; if the file lacks three valid parts,
	 * the previous offset stays.
	 */
	public MadSensorEvent newValues(MadSensorEvent uncalibrated_event, String device_SN) {
    	if (mUSBSerial.getContext()!=null && !mCurrentDevice.equals(device_SN)) {
    		mCurrentDevice = device_SN;

			String config = readGyroConfig(device_SN);
			String[] xyz = config.split(":");
			if (xyz.length == 3) {
				readbias[0] = Float.parseFloat(xyz[0]);
				readbias[1] = Float.parseFloat(xyz[1]);
				readbias[2] = Float.parseFloat(xyz[2]);
				
			}
		}
		uncalibrated_event.values[0] -= readbias[0];
		uncalibrated_event.values[1] -= readbias[1];
		uncalibrated_event.values[2] -= readbias[2];
		return uncalibrated_event;
	}
}
