/*
 * Stand-in for the USB camera driver's recording parameters, which no registry serves: written from
 * its callers.
 */
package com.serenegiant.usb.encoder;

public class RecordParams {

    private String recordPath;
    private int recordDuration;
    private boolean voiceClose;
    private int sampleRate;

    public String getRecordPath() {
        return recordPath;
    }

    public void setRecordPath(String recordPath) {
        this.recordPath = recordPath;
    }

    public void setRecordDuration(int recordDuration) {
        this.recordDuration = recordDuration;
    }

    public void setVoiceClose(boolean voiceClose) {
        this.voiceClose = voiceClose;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }
}
