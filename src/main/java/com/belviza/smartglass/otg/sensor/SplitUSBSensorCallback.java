/*
 * Listener for connect, disconnect, and int-coded error notifications.
 */
package com.belviza.smartglass.otg.sensor;

public interface SplitUSBSensorCallback {
	public void onConnected();
	
	public void onDisconnected();
	
	public void onError(int error_code);
}
