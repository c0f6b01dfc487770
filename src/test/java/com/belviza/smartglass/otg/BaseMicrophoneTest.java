/*
 * Drives BaseMicrophone through the simulated glasses. It checks that granting the glasses camera
 * connects the microphone and streams 10 ms buffers at the chosen rate, that pausing stops the
 * stream, and that resuming applies a rate changed while paused. It also checks that another
 * camera gives an error instead of a connection, and that a destroyed microphone stays
 * disconnected.
 */
package com.belviza.smartglass.otg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BaseMicrophoneTest {

    private final Glasses.Events events = new Glasses.Events();
    private final LinkedBlockingQueue<Integer> buffers = new LinkedBlockingQueue<>();
    private Activity activity;
    private BaseMicrophone mic;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        mic = new BaseMicrophone(activity);
        mic.setMicCallback(events);
        mic.setAudioCallback(audio -> buffers.add(audio.length));
        mic.start();
        mic.onStart();
    }

    @After
    public void tearDown() {
        mic.onStop();
        mic.onDestroy();
    }

    /** 10 ms of 16-bit mono PCM at the given rate. */
    private static Integer bufferAt(int rate) {
        // Divides first: 48000 / 100 * 2 gives 960 bytes and 16000 gives 320, both even, so the
        // integer division loses nothing.
        return rate / 100 * 2;
    }

    @Test
    public void glassesMicrophoneStreamsAtItsRateUntilPaused() throws Exception {
        UsbDevice glasses = Glasses.camera();
        Glasses.attach(glasses);
        Glasses.allow(glasses);
        assertTrue(mic.isMicrophoneConnected());
        assertEquals(List.of("connected"), events);
        // Waits up to 2 s because audio arrives on another thread; the first buffer must already
        // be at 48000 Hz.
        assertEquals(bufferAt(48000), buffers.poll(2, TimeUnit.SECONDS));

        mic.onPause();
        assertFalse(mic.isMicrophoneConnected());
        buffers.clear();
        // Buffers queued before the pause are cleared, so any later arrival would mean streaming
        // went on.
        assertNull(buffers.poll(100, TimeUnit.MILLISECONDS));

        // Changed while paused, so onResume must pick up the new rate, giving 320-byte buffers.
        mic.setAudioSamFreq(BaseMicrophone.SamFreq.SamFreq_16000);
        mic.onResume();
        Glasses.idle();
        assertTrue(mic.isMicrophoneConnected());
        assertEquals(bufferAt(16000), buffers.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void withoutGlassesStreamingReportsError() {
        Glasses.attach(Glasses.otherCamera());
        mic.startStreaming();
        Glasses.idle();
        // Only the error is recorded; a camera that is not the glasses never produces "connected".
        assertEquals(List.of("error -1"), events);
        assertFalse(mic.isMicrophoneConnected());
    }

    @Test
    public void permissionRetryOfDestroyedMicrophoneDoesNothing() {
        BaseMicrophone destroyed = new BaseMicrophone(activity);
        destroyed.onResume();
        destroyed.onDestroy();
        // Advances the main looper 700 ms so that any work the resumed microphone posted runs
        // after onDestroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertFalse(destroyed.isMicrophoneConnected());
    }
}
