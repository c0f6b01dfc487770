/*
 * Relays decoded audio process-wide: write() hands each buffer first to the registered
 * AudioCallback, then to the AudioRecordCallback, and skips a callback that is null. Both
 * callbacks are static fields, so a setter called on the lazily created singleton replaces the
 * previous listener for every user of the class.
 */
package com.belviza.smartglass.otg;

public class AudioPlayback {

    private static AudioPlayback mAudioPlayback = null;

    private static AudioCallback mAudioCallback;
    private static AudioRecordCallback mAudioRecordCallBack;

    private AudioPlayback() {

    }

    public static AudioPlayback getInstance() {
        if (mAudioPlayback == null)
            mAudioPlayback = new AudioPlayback();
        return mAudioPlayback;
    }

    public void setAudioPlayback(AudioCallback callback) {
        mAudioCallback = callback;
    }

    public void setAudioRecordCallback(AudioRecordCallback callback) {
        mAudioRecordCallBack = callback;
    }


    public static void write(byte[] decodedAudio) {

        if (mAudioCallback != null)
            mAudioCallback.onAudioReceived(decodedAudio);

        if (mAudioRecordCallBack != null)
            mAudioRecordCallBack.onAudioReceived(decodedAudio);

    }


}
