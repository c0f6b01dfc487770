/*
 * Checks that the static AudioPlayback.write hands the very same array to both listeners of the
 * shared instance, and that a cleared listener is skipped while the other keeps receiving.
 */
package com.belviza.smartglass.otg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class AudioPlaybackTest {

    @Test
    public void writeReachesBothListenersAndSkipsAnUnsetOne() {
        List<byte[]> played = new ArrayList<>();
        List<byte[]> recorded = new ArrayList<>();
        AudioPlayback playback = AudioPlayback.getInstance();
        playback.setAudioPlayback(played::add);
        playback.setAudioRecordCallback(recorded::add);

        byte[] audio = {1, 2};
        AudioPlayback.write(audio);
        assertSame(audio, played.get(0));
        assertSame(audio, recorded.get(0));

        // The second write reaches only the record listener, so played stays at one entry and
        // recorded grows to two.
        playback.setAudioPlayback(null);
        AudioPlayback.write(audio);
        assertEquals(1, played.size());
        assertEquals(2, recorded.size());
    }
}
