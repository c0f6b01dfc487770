/*
 * Tests the serial link and what rides on it: connect and loss events, an error with no serial
 * device, 3D mode and flash reaching the platform device only over the link, and the serial number
 * read through CalibrateGyro. Gyro calibration must save a bias file that later samples subtract,
 * but only for a still gyro with storage permission. Magnetometer calibration must centre and
 * scale samples and keep the old result when a run has no range. setUp and tearDown delete the
 * gyro file so runs don't affect each other.
 */
package com.belviza.smartglass.otg.sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.usb.UsbDevice;

import com.belviza.smartglass.otg.Glasses;
import com.felhr.madsessions.MadPlatformDevice;
import com.felhr.sensors.MadSensorEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplitUSBSerialTest {

    /** Where CalibrateGyro keeps the bias of the test link's serial number. */
    private static final File GYRO_CONFIG =
            new File("/sdcard/belviza/device/device_" + Glasses.SERIAL_NUMBER + "_config.config");

    private final Glasses.Events events = new Glasses.Events();
    private final UsbDevice link = Glasses.serialLink();
    private Activity activity;
    private SplitUSBSerial serial;

    @Before
    public void setUp() {
        GYRO_CONFIG.delete();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // getInstance hands back one instance per context, and each test builds a new activity.
        serial = SplitUSBSerial.getInstance(activity);
        serial.setIfCameraCallback(() -> events.add("camera"));
        serial.setSplitUSBSensorCallback(events);
    }

    @After
    public void tearDown() {
        serial.onStop();
        GYRO_CONFIG.delete();
    }

    /**
     * plug comes first with no broadcast, so onStart finds the link in the device list; allow then
     * grants it and triggers the connection.
     */
    private void linkUp() {
        Glasses.plug(link);
        serial.onStart();
        Glasses.allow(link);
    }

    @Test
    public void linkConnectsWhenAllowedAndReportsLoss() {
        linkUp();
        assertTrue(serial.isDeviceConnected());
        // "camera" before "connected": the camera callback is called before the sensor callback on
        // connect.
        assertEquals(List.of("camera", "connected"), events);

        Glasses.detach(link);
        assertFalse(serial.isDeviceConnected());
        assertEquals(List.of("camera", "connected", "disconnected"), events);
    }

    @Test
    public void withoutSerialDeviceStartReportsError() {
        Glasses.plug(Glasses.camera());
        serial.onStart();
        assertEquals(List.of("error -1"), events);
        assertFalse(serial.isDeviceConnected());
    }

    @Test
    public void mode3DSwitchesOnlyOverTheLink() {
        // With no link, turning 3D on fails and the mode stays off.
        assertFalse(SplitUSBSerial.Mode3D.turnOn());
        assertFalse(SplitUSBSerial.Mode3D.is3DModeOn());

        linkUp();
        assertTrue(SplitUSBSerial.Mode3D.turnOn());
        assertTrue(SplitUSBSerial.Mode3D.is3DModeOn());
        assertTrue(SplitUSBSerial.Mode3D.turnOff());
        assertFalse(SplitUSBSerial.Mode3D.is3DModeOn());
    }

    @Test
    public void flashReachesTheDevice() {
        linkUp();
        serial.turnOnFlash();
        assertTrue(MadPlatformDevice.getInstance().isFlashOn());
        serial.turnOffFlash();
        assertFalse(MadPlatformDevice.getInstance().isFlashOn());
    }

    @Test
    public void serialNumberComesOverTheLink() {
        CalibrateGyro gyro = new CalibrateGyro(serial);
        // Empty before the link is up; the number itself arrives over the link.
        assertEquals("", gyro.getGlowSN());
        linkUp();
        assertEquals(Glasses.SERIAL_NUMBER, gyro.getGlowSN());
    }

    /** 40 skipped samples, a window of 40, and the one that decides. */
    private static void feed(CalibrateGyro gyro, float still, float jitter) {
        for (int i = 0; i < 81; i++) {
            // v alternates between still and still + jitter, so jitter 0 gives a constant reading
            // and 0.1 a shaking one.
            float v = still + (i % 2) * jitter;
            gyro.startCalibration(new MadSensorEvent(v, v, v));
        }
    }

    private List<String> results(CalibrateGyro gyro) {
        List<String> results = new ArrayList<>();
        gyro.setCalibrateGyroCallback(new CalibrateGyroCallback() {
            @Override
            public void calibrateFail() {
                results.add("fail");
            }

            @Override
            public void calibrateSuccess() {
                results.add("success");
            }
        });
        return results;
    }

    @Test
    public void stillGyroSavesBiasThatLaterSamplesLose() {
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        linkUp();
        CalibrateGyro gyro = new CalibrateGyro(serial);
        List<String> results = results(gyro);

        feed(gyro, 0.01f, 0);
        assertEquals(List.of("success"), results);
        assertTrue(gyro.hasGyroConfig(Glasses.SERIAL_NUMBER));

        // A fresh CalibrateGyro reads the saved bias of 0.01 per axis: 0.5 − 0.01 = 0.49, 0.01 −
        // 0.01 = 0 and −0.5 − 0.01 = −0.51.
        MadSensorEvent event = new CalibrateGyro(serial).newValues(new MadSensorEvent(0.5f, 0.01f, -0.5f), Glasses.SERIAL_NUMBER);
        assertArrayEquals(new float[]{0.49f, 0, -0.51f}, event.values, 1e-5f);
    }

    @Test
    public void gyroIsNotCalibratedWhileMovingOrWithoutStoragePermission() {
        linkUp();
        CalibrateGyro denied = new CalibrateGyro(serial);
        List<String> deniedResults = results(denied);
        // Without storage permission a still gyro reports neither success nor failure.
        feed(denied, 0.01f, 0);
        assertEquals(List.of(), deniedResults);

        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        CalibrateGyro moving = new CalibrateGyro(serial);
        List<String> movingResults = results(moving);
        feed(moving, 0.01f, 0.1f);
        assertEquals(List.of(), movingResults);
        // Neither run wrote the file, since the denied run could not and the moving one never
        // succeeded.
        assertFalse(GYRO_CONFIG.exists());
    }

    @Test
    public void magnetometerCalibrationCentresAndScalesLaterSamples() {
        MadSensorEvent sample = new MadSensorEvent(15, 5, 30);
        // With nothing stored the defaults apply (no offset, scale 1), so the sample passes
        // unchanged.
        assertArrayEquals(new float[]{15, 5, 30}, new CalibrateMAGN(serial).newValues(sample), 0f);

        CalibrateMAGN calibration = new CalibrateMAGN(serial);
        // The two samples give X 0..20, Y −20..0 and Z 0..40. For (15, 5, 30) that gives X 15 − 10
        // = 5, Y (5 + 10) × 20 / 20 = 15 and Z (30 − 20) × 20 / 40 = 5.
        calibration.startCalibration(new MadSensorEvent(0, -20, 0));
        calibration.startCalibration(new MadSensorEvent(20, 0, 40));
        calibration.endCalibration();

        // X centre 10; Y centre -10, range 20 as X's; Z centre 20, range 40, twice X's
        assertArrayEquals(new float[]{5, 15, 5}, new CalibrateMAGN(serial).newValues(sample), 0f);

        // no samples, or an axis that never changed, leave the earlier calibration
        new CalibrateMAGN(serial).endCalibration();
        CalibrateMAGN flatZ = new CalibrateMAGN(serial);
        // Z is 7 in both samples, a range of 0, so this run must not replace the stored
        // calibration.
        flatZ.startCalibration(new MadSensorEvent(0, 0, 7));
        flatZ.startCalibration(new MadSensorEvent(20, 20, 7));
        flatZ.endCalibration();
        assertArrayEquals(new float[]{5, 15, 5}, new CalibrateMAGN(serial).newValues(sample), 0f);
    }
}
