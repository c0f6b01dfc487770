/*
 * Receives each decoded audio buffer that AudioPlayback.write passes on to the app.
 */
package com.belviza.smartglass.otg;

public interface AudioCallback {

    void onAudioReceived(byte[] decodedAudio);

}
