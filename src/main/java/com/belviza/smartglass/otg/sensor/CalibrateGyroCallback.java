/*
 * Receives CalibrateGyro's bias-file write result: success or failure.
 */
package com.belviza.smartglass.otg.sensor;

public interface CalibrateGyroCallback {

	public void calibrateFail();
	public void calibrateSuccess();
}
