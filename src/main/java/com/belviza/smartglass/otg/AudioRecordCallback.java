/*
 * Second listener that AudioPlayback.write feeds, after AudioCallback, with the same buffer.
 */
package com.belviza.smartglass.otg;

public interface AudioRecordCallback {

    void onAudioReceived(byte[] decodedAudio);

}
