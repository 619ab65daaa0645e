// Stand-in for the WebRTC media engine (org.webrtc, libjingle), whose native library cannot load here.
package org.webrtc;

import android.hardware.Camera;

/** A capturer of one of the device's cameras, named "Camera <index>, Facing <front|back>, Orientation <degrees>". */
public class VideoCapturerAndroid implements VideoCapturer {
    /** Camera open, close and error events. */
    public interface CameraEventsHandler {
    }

    private final int cameraId;

    private VideoCapturerAndroid(int cameraId) {
        this.cameraId = cameraId;
    }

    /** The capturer of the camera with that name, or null when the device has no such camera. */
    public static VideoCapturerAndroid create(String name, CameraEventsHandler eventsHandler,
            EglBase.Context sharedEglContext) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            String facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
            if (name.equals("Camera " + i + ", Facing " + facing + ", Orientation " + info.orientation)) {
                return new VideoCapturerAndroid(i);
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "Camera " + cameraId;
    }
}
