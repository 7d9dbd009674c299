/*
 * Handles JSON messages from the cast receiver on the namespace named by the cast_data_namespace
 * string. onMessageReceived parses the message's "type" into a MessageTypes constant. For
 * requestSessionUpdate it reads the uri and type from the custom data of the current session's
 * current queue item and passes them, with this object as the callback, to CastManager's message
 * listener. The listener answers through receivedData, which builds an updateSession message with
 * the restriction flag, the time until session stop and the device id. That message goes back on
 * the same namespace through the given session.
 */
package com.vallenex.android.itvfusion.devices.shared.cast;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.App;
import com.vallenex.android.itvfusion.devices.shared.cast.interfaces.CastManagerDataListener;
import com.vallenex.android.itvfusion.devices.shared.cast.interfaces.CastManagerMessageListener;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONObject;

/**
 * Custom cast channel: answers the receiver's session update requests with the
 * parental data of the currently playing item.
 */
public class CustomCommunicationChannel implements Cast.MessageReceivedCallback, CastManagerDataListener {

    public static final String DEVICE_ID = "deviceId";
    public static final String MESSAGE_TYPE = "type";
    private static final String TAG = "CustomChannel";
    public static final String IS_PARENTALLY_RESTRICTED = "isParentlyRestricted";
    public static final String TIME_UNTIL_SESSION_STOP = "timeUntilSessionStop";

    public static String getNamespace() {
        // Read from the application's resources on each call.
        return App.getInstance().getString(R.string.cast_data_namespace);
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace,
                                  String message) {
        ItvLog.d("Chromecast", "success " + namespace + " : " + message);
        JSONObject inputMessage;
        try {
            inputMessage = new JSONObject(message);
            // valueOf needs the exact constant name, so an unknown type throws and is logged by
            // the catch below. Types other than requestSessionUpdate are ignored.
            MessageTypes type = MessageTypes.valueOf(inputMessage.getString(MESSAGE_TYPE));
            switch (type) {
                case requestSessionUpdate: {
                    // Send message with parental flag to control
                    CastSession session = CastContext.getSharedInstance(App.getInstance()).getSessionManager()
                            .getCurrentCastSession();
                    RemoteMediaClient client = session.getRemoteMediaClient();
                    MediaQueueItem item = client.getCurrentItem();
                    JSONObject data = item.getCustomData();
                    // CastManager holds this listener weakly; if it has been collected, the
                    // request gets no reply.
                    CastManagerMessageListener listener = CastManager.getInstance().mListener.get();
                    if (listener != null) {
                        listener.onUpdateReceived(data.getString("uri"), data.getString("type"), this);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            ItvLog.d("CustomChannel", e.toString());
        }

    }

    @Override
    public void receivedData(boolean isParentallyRestricted, long timeUntilSessionStop, String deviceId, CastSession castSession) {
        try {
            JSONObject message = new JSONObject();
            // The "type" key carries the updateSession constant, matching the field that
            // onMessageReceived parses on incoming messages.
            message.put(MESSAGE_TYPE, MessageTypes.updateSession);
            message.put(IS_PARENTALLY_RESTRICTED, isParentallyRestricted);
            message.put(TIME_UNTIL_SESSION_STOP, timeUntilSessionStop);
            message.put(DEVICE_ID, deviceId);
            // Failures in building or sending are logged, and the receiver gets no reply.
            castSession.sendMessage(CustomCommunicationChannel.getNamespace(), message.toString());
        } catch (Exception e) {
            ItvLog.d(TAG, e.toString());
        }

    }

    /**
     * Each constant's name equals its type string, so the valueOf lookup and getType use the same
     * text.
     */
    public enum MessageTypes {
        deviceId("deviceId"),
        requestSessionUpdate("requestSessionUpdate"),
        updateSession("updateSession"),
        stop("stop");

        String type;

        private MessageTypes(final String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * Keys of the media custom data; onMessageReceived and CastManager read the same "uri" and
     * "type" names as literals. MEDIA_TYPE and MESSAGE_TYPE share the text "type" but apply to
     * different JSON objects.
     */
    public static final String MEDIA_TYPE = "type";
    public static final String MEDIA_URI = "uri";
    public static final String PROTOCOL_TYPE = "protocolType";
    public static final String LICENSE_URL = "licenseUrl";

}
