/*
 * Runs the USB serial link to the glasses' sensor board. onStart registers a monitor and asks for
 * permission, and the monitor's connect and disconnect events set or clear the stored device and
 * tell the camera and sensor callbacks. Camera switching goes through the MadPlatformDevice
 * singleton, one short session per command. Magnetometer calibration lives in the context's
 * private preferences. onStop destroys the monitor, so onStart must run again before the link can
 * return.
 */
package com.belviza.smartglass.otg.sensor;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.SystemClock;

import com.felhr.madsessions.MadPlatformDevice;
import com.serenegiant.usb.USBMonitor;

import java.util.List;

/**
 * Serial sensor link of the glasses: the first attached device with a CDC data interface. Every
 * MadPlatformDevice command is wrapped in startCapturing and stopCapturing, and fails while the
 * link is down.
 */
public class USBSerial2 {

	public interface IfCameraCallback {
		void onConnected();
	}

	/**
	 * Camera ids passed to MadPlatformDevice.openCamera and closeCamera.
	 */
	private static final byte INFRARED_CAMERA = 1;
	private static final byte COMM_CAMERA = 2;

	/**
	 * Static, so subclasses' getInstance can tell whether they were built for a context.
	 */
	protected static Context mContext;

	/**
	 * Created lazily by onStart; destroyed and nulled by onStop.
	 */
	private USBMonitor mUSBMonitor;
	/** The connected link, or null. */
	private UsbDevice mUsbDevice;
	private IfCameraCallback mIfCameraCallback;
	private SplitUSBSensorCallback mSensorCallback;

	public USBSerial2(Context ctx) {
		// Writes the shared static field, so the most recent constructor call decides the context
		// for every instance.
		mContext = ctx;
	}

	public Context getContext() {
		return mContext;
	}

	protected void destroyInstance() {
		// onStop runs first, while the context is still set, so the monitor is destroyed before
		// the context is dropped.
		onStop();
		mContext = null;
		mIfCameraCallback = null;
		mSensorCallback = null;
	}

	public void setIfCameraCallback(IfCameraCallback callback) {
		mIfCameraCallback = callback;
	}

	public void setSplitUSBSensorCallback(SplitUSBSensorCallback callback) {
		mSensorCallback = callback;
	}

	public boolean isDeviceConnected() {
		return mUsbDevice != null;
	}

	/**
	 * Asks permission for the serial device and connects; with none attached it reports
	 * onError(-1).
	 */
	public void onStart() {
		// A monitor left from an earlier onStart is reused, but register runs on every call.
		if (mUSBMonitor == null) {
			mUSBMonitor = new USBMonitor(mContext, new USBMonitor.OnDeviceConnectListener() {

				@Override
				public void onAttach(UsbDevice device) {
				}

				@Override
				public void onDettach(UsbDevice device) {
				}

				@Override
				public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
					// Set before the callbacks run, so isDeviceConnected is already true inside
					// them. The camera callback always fires before the sensor callback.
					mUsbDevice = device;
					if (mIfCameraCallback != null)
						mIfCameraCallback.onConnected();
					if (mSensorCallback != null)
						mSensorCallback.onConnected();
				}

				@Override
				public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
					// Only the sensor callback learns of the loss; the camera callback has no
					// disconnect method.
					mUsbDevice = null;
					if (mSensorCallback != null)
						mSensorCallback.onDisconnected();
				}

				@Override
				public void onCancel(UsbDevice device) {
				}
			});
		}
		mUSBMonitor.register();

		// Only the first listed device gets a permission request. Once it is granted, the
		// monitor's onConnect above records the link.
		List<UsbDevice> devices = mUSBMonitor.getUartConnectionDevice();
		if (devices.isEmpty()) {
			if (mSensorCallback != null)
				mSensorCallback.onError(-1);
			return;
		}
		mUSBMonitor.requestPermission(devices.get(0));
	}

	public void onStop() {
		if (mUSBMonitor != null) {
			mUSBMonitor.destroy();
			mUSBMonitor = null;
		}
		// Cleared even when there was no monitor, so isDeviceConnected is false after any onStop.
		mUsbDevice = null;
	}

	/**
	 * Opens the platform device's session on the connected link; nothing opens while it is down.
	 */
	public void startCapturing(boolean withSensors) {
		if (mUsbDevice != null)
			MadPlatformDevice.getInstance().openSession(mUsbDevice);
	}

	public void stopCapturing(boolean withSensors) {
		// Closes the session whether or not startCapturing opened one.
		MadPlatformDevice.getInstance().closeSession();
	}

	public void openInfraredCamera() {
		cameraCommand(true, INFRARED_CAMERA);
	}

	public void closeInfraredCamera() {
		cameraCommand(false, INFRARED_CAMERA);
	}

	public void openComCamera() {
		cameraCommand(true, COMM_CAMERA);
	}

	public void closeComCamera() {
		cameraCommand(false, COMM_CAMERA);
	}

	/**
	 * Opens a session, waits 10 ms, sends the open or close for the given camera id, then closes
	 * the session, so no session stays open after a command.
	 */
	private void cameraCommand(boolean open, byte camera) {
		startCapturing(false);
		SystemClock.sleep(10);
		MadPlatformDevice mPlatformDevice = MadPlatformDevice.getInstance();
		if (open)
			mPlatformDevice.openCamera(camera);
		else
			mPlatformDevice.closeCamera(camera);
		stopCapturing(false);
	}

	/**
	 * Kept in the context's preferences in CalibrateMAGN's layout: X offset, Y scale, Z scale,
	 * Y offset, Z offset, 0.
	 */
	public void setMagCalibrate(float[] diff) {
		// Keys are "magn_" plus the array index, so a shorter array leaves the higher keys at
		// their earlier values. commit writes synchronously before returning.
		SharedPreferences.Editor editor = mContext.getSharedPreferences("magn", Context.MODE_PRIVATE).edit();
		for (int i = 0; i < diff.length; i++)
			editor.putFloat("magn_" + i, diff[i]);
		editor.commit();
	}

	/**
	 * Before any calibration: no offset, scale 1.
	 */
	public float[] getMagCalibrate() {
		SharedPreferences pref = mContext.getSharedPreferences("magn", Context.MODE_PRIVATE);
		// Each of the six entries falls back to its default here when its key has never been
		// written.
		float[] diff = {0, 1, 1, 0, 0, 0};
		for (int i = 0; i < diff.length; i++)
			diff[i] = pref.getFloat("magn_" + i, diff[i]);
		return diff;
	}
}
