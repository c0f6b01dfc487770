/*
 * Tests SplitCamera against the simulated glasses: connect and disconnect events, errors when only
 * another camera is present, and preview frames reaching a listener set before connecting. It also
 * covers picture size and format set before connecting, recording, focus and exposure limits,
 * infrared preview waiting on the serial link, and one instance per context. Each test starts the
 * camera with a stub view in setUp, and tearDown stops and destroys whichever instance the test
 * left in the field.
 */
package com.belviza.smartglass.otg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.view.View;

import com.belviza.smartglass.callback.SplitCameraViewInterface;
import com.felhr.madsessions.MadPlatformDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SplitCameraTest {

    /** The app's view: the library holds none. */
    static class TestView extends View implements SplitCameraViewInterface {
        /**
         * A texture with name 0 is enough here; the stub only needs to hand something to
         * startPreview.
         */
        private final SurfaceTexture texture = new SurfaceTexture(0);

        TestView(Context context) {
            super(context);
        }

        @Override
        public void setPreviewSize(int width, int height) {
        }

        @Override
        public int getPreviewWidth() {
            return 0;
        }

        @Override
        public int getPreviewHeight() {
            return 0;
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void setCallback(Callback callback) {
        }

        @Override
        public SurfaceTexture getSurfaceTexture() {
            return texture;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Glasses.Events events = new Glasses.Events();
    private final UsbDevice glasses = Glasses.camera();
    private Activity activity;
    private SplitCamera camera;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        camera = SplitCamera.getInstance(activity);
        camera.setCameraCallback(events);
        // start must come before onStart in connect(), because the camera needs its view before a
        // device can open.
        camera.start(new TestView(activity));
    }

    @After
    public void tearDown() {
        camera.onStop();
        camera.onDestroy();
    }

    /**
     * onStart registers the monitor first, so the attach and grant broadcasts that follow are
     * heard.
     */
    private void connect() {
        camera.onStart();
        Glasses.attach(glasses);
        Glasses.allow(glasses);
    }

    @Test
    public void glassesConnectWhenAllowedAndDisconnectWhenDetached() {
        connect();
        assertTrue(camera.isDeviceConnected());
        assertEquals(List.of("connected"), events);

        Glasses.detach(glasses);
        assertFalse(camera.isDeviceConnected());
        assertEquals(List.of("connected", "disconnected"), events);
    }

    @Test
    public void withoutGlassesPreviewAndPictureReportError() {
        camera.onStart();
        Glasses.attach(Glasses.otherCamera());
        Glasses.allow(Glasses.otherCamera());
        camera.startPreview();
        Glasses.idle();
        // The other camera gives no "connected", only the error from startPreview once the looper
        // has run.
        assertEquals(List.of("error -1"), events);
        assertFalse(camera.isDeviceConnected());

        camera.takePicture(folder.getRoot().getPath(), new TakePictureCallback() {
            @Override
            public void onImageSaved(String path) {
                events.add(path);
            }

            @Override
            public void onError(int code) {
                events.add("picture error " + code);
            }
        });
        // No idle before this check, so takePicture reports its error at once when no device is
        // connected.
        assertEquals(List.of("error -1", "picture error -1"), events);
    }

    @Test
    public void previewFramesOfPreviewSizeReachListenerSetBeforeConnecting() throws Exception {
        LinkedBlockingQueue<Integer> frames = new LinkedBlockingQueue<>();
        camera.setOnPreviewFrameListener(data -> frames.add(data.length));
        connect();

        camera.onResume();
        assertTrue(camera.isPreviewStarted());
        // 1280 × 720 × 3 / 2 = 1,382,400 bytes: the default preview size at 1.5 bytes per pixel.
        // The listener was set before connect, so this also shows it carried over to the new
        // handler.
        assertEquals(Integer.valueOf(1280 * 720 * 3 / 2), frames.poll(2, TimeUnit.SECONDS));

        camera.onPause();
        assertFalse(camera.isPreviewStarted());
        frames.clear();
        // After clearing, a frame within 100 ms would mean the preview kept running after onPause.
        assertEquals(null, frames.poll(100, TimeUnit.MILLISECONDS));
    }

    @Test
    public void pictureIsSavedAtPreviewSizeAndFormatSetBeforeConnecting() {
        // Set before connect, so the handler built on connect uses 640 × 480 and format 1, as the
        // decoded JPEG bounds check below.
        camera.setPreviewSize(BaseCamera.CameraDimension.DIMENSION_640_480);
        camera.setFrameFormat(1);
        assertEquals(640, camera.getPreviewWidth());
        connect();
        assertEquals(1, camera.getCamera().getFrameFormat());

        String dir = folder.getRoot().getPath();
        camera.takePicture(dir, new TakePictureCallback() {
            @Override
            public void onImageSaved(String path) {
                events.add(path);
            }

            @Override
            public void onError(int code) {
                events.add("error " + code);
            }
        });
        Glasses.idle();
        // Index 1, because index 0 is the "connected" event from connect().
        String path = events.get(1);
        // The saved name must be digits plus .jpg directly inside the folder passed in.
        assertTrue(path, path.matches(dir + "/\\d+\\.jpg"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        assertEquals(640, options.outWidth);
        assertEquals(480, options.outHeight);
    }

    @Test
    public void recordingIsSavedOnStop() {
        List<String> videos = new ArrayList<>();
        camera.setRecordVideoCallback(new RecordVideoCallback() {
            @Override
            public void onVideoSaved(String path) {
                videos.add(path);
            }

            @Override
            public void onError(int code) {
            }
        });
        connect();

        camera.startRecording(folder.getRoot().getPath(), 0, false);
        assertTrue(camera.isRecording());
        // onVideoSaved has already run when stopRecording returns, since the size check follows
        // with no idle.
        camera.stopRecording();
        assertFalse(camera.isRecording());
        assertEquals(1, videos.size());
        assertTrue(new File(videos.get(0)).length() > 0);
    }

    @Test
    public void focusModesAndExposureRange() {
        connect();

        camera.setFocusMode(BaseCamera.FocusMode.FOCUS_MODE_FAR);
        // FAR maps to focus level 1 and NEAR to 24, both with autofocus off; AUTO turns autofocus
        // back on.
        assertEquals(1, camera.getCameraFocusLevel());
        assertFalse(camera.getCamera().getAutoFocus());
        camera.setFocusMode(BaseCamera.FocusMode.FOCUS_MODE_NEAR);
        assertEquals(24, camera.getCameraFocusLevel());
        camera.setFocusMode(BaseCamera.FocusMode.FOCUS_MODE_AUTO);
        assertTrue(camera.getCamera().getAutoFocus());

        camera.setExposureValue(1000);
        assertEquals(1000, camera.getCamera().getExposure());
        // 1001 is refused and the exposure stays at 1000, so 1000 is the highest value accepted.
        camera.setExposureValue(1001);
        assertEquals(1000, camera.getCamera().getExposure());
    }

    @Test
    public void infraredPreviewWaitsForSerialLink() {
        UsbDevice link = Glasses.serialLink();
        // Plugged without permission, so the infrared preview has to wait until allow grants the
        // link.
        Glasses.plug(link);
        camera.setCameraType(BaseCamera.CameraType.INFRARED_CAMERA);
        connect();

        camera.startPreview();
        assertFalse(camera.isPreviewStarted());

        Glasses.allow(link);
        // Granting the link starts the preview, selects camera 1 on the platform device and fixes
        // manual exposure at 800.
        assertTrue(camera.isPreviewStarted());
        assertEquals(1, MadPlatformDevice.getInstance().getCamera());
        assertFalse(camera.getCamera().getAutoExposure());
        assertEquals(800, camera.getCamera().getExposure());

        camera.stopPreview();
        // Stopping the preview switches the platform device's camera back to 0.
        assertEquals(0, MadPlatformDevice.getInstance().getCamera());
    }

    @Test
    public void anotherContextGivesAnotherCamera() {
        assertSame(camera, SplitCamera.getInstance(activity));
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        SplitCamera second = SplitCamera.getInstance(other);
        assertNotSame(camera, second);
        assertNotNull(second);
        // Put into the field so tearDown stops and destroys the second instance too.
        camera = second;
        camera.start(new TestView(other));
    }
}
