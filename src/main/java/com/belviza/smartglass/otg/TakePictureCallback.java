/*
 * Reports a captured picture: its saved path on success, or an integer error code.
 */
package com.belviza.smartglass.otg;

public interface TakePictureCallback {

    void onImageSaved(String path);

    void onError(int code);
}
