/*
 * Opens a chat for a patient by sending the patient token, a room type and the device id. The
 * header comes from stored credentials.
 */
package com.bratevik.carecontrol.io.request;

import com.bratevik.carecontrol.io.model.ChatData;
import com.bratevik.carecontrol.utils.Utils;

public class PatientsChatRequest extends AbsAuthRequest<ChatData> {

    private final String token;
    private final boolean videoEnabled;

    public PatientsChatRequest(String patientsToken, boolean videoEnabled) {
        super(ChatData.class);

        token = patientsToken;
        this.videoEnabled = videoEnabled;
    }

    @Override
    protected ChatData doRequest(String header) {
        // The flag picks the room type string the API receives: true sends video, false sends
        // audio.
        String roomType = videoEnabled ? "video" : "audio";
        return getService().patientsChat(header, token, roomType, Utils.getUserDeviceId());
    }
}
