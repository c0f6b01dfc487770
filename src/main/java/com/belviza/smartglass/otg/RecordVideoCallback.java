/*
 * Reports a finished recording: the saved file path on success, or an integer code on failure.
 */
package com.belviza.smartglass.otg;

public interface RecordVideoCallback {

    void onVideoSaved(String path);

    void onError(int code);
}
