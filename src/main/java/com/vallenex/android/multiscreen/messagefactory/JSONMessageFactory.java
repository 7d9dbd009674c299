/*
 * Builds the JSON command strings sent to a set-top box for pulling content, pushing content,
 * sending remote keys, reporting playback status and requesting transcoded content. The pull,
 * remote-key and notification methods each reuse one static JSONObject. That object is prepared
 * once in the static block and then updated in place on every call, so keys written earlier, such
 * as the customer and device IDs, stay in it between calls. Push and transcode requests are built
 * as new objects each time. Every method returns the serialized text of the object it filled.
 */
package com.vallenex.android.multiscreen.messagefactory;

import com.vallenex.android.ItvSession;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONMessageFactory extends AbsMessageFactory {
  /**
   * Key names used inside the messages; the first four are public so other classes can refer to
   * the same keys.
   */
  public static final String POSITION_TAG = "Position";
  public static final String URI_TAG = "URI";
  public static final String CONTENT_TYPE_TAG = "ContentType";
  public static final String RESPONDING_CAPABILITY_TAG = "RespondingCapability";
  private static final String COMMAND_TAG = "Command";
  private static final String PROTOCOL_VERSION_TAG = "ProtocolVersion";
  private static final String CUSTOMER_ID_TAG = "CustomerID";
  private static final String DEVICE_ID_TAG = "DeviceID";
  private static final String KEY_CODE_TAG = "KeyCode";
  private static final String PLAY_STATUS_TAG = "PlayStatus";
  private static final String RANDOM_NUM_TAG = "RandomNum";
  private static final String REQUESTED_CAPABILITY_TAG = "RequestCapability";
  private static final String TRANSCODING_CAPABILITY = "Transcoding";

  /**
   * Templates whose Command keys are set once in the static block below; the pull, remote-key and
   * notification ones are then updated in place by their factory methods.
   */
  private static final JSONObject mPullMessage = new JSONObject();
  private static final JSONObject mRemoteKeyMessage = new JSONObject();
  private static final JSONObject mNotificationMessage = new JSONObject();
  private static final JSONObject mTranscodeMessage = new JSONObject();

  static {
    try {
      mPullMessage.put(COMMAND_TAG, "PullContent");
      mPullMessage.put(PROTOCOL_VERSION_TAG, "2.0");
      mRemoteKeyMessage.put(COMMAND_TAG, "RemoteKey");
      mRemoteKeyMessage.put(PROTOCOL_VERSION_TAG, "2.0");
      mNotificationMessage.put(COMMAND_TAG, "Notification");
      mNotificationMessage.put(PROTOCOL_VERSION_TAG, "2.0");
      mTranscodeMessage.put(COMMAND_TAG, "ContentAvailable");
      mNotificationMessage.put(PROTOCOL_VERSION_TAG, "2.0");
    } catch (JSONException ex) {
      // A failure here is only logged; class loading continues, and the templates keep whatever
      // keys were already added.
      ItvLog.w(JSONMessageFactory.class.getSimpleName(), "JSON2 objects creation failed");
    }
  }

  public static String newPullMessage(Integer randomNum) {
    try {
      // Customer and device IDs are written only when the template has no customer ID yet or
      // StbManager.customerId differs from the stored one, and the device ID is refreshed along
      // with it. For example, on a second call with an unchanged customer ID, only RandomNum is
      // rewritten.
      if (!mPullMessage.has(CUSTOMER_ID_TAG) || !mPullMessage.optString(CUSTOMER_ID_TAG).equals(StbManager.customerId)) {
        mPullMessage.put(CUSTOMER_ID_TAG, StbManager.customerId);
        mPullMessage.put(DEVICE_ID_TAG, ItvSession.getInstance().getSessionData().getDeviceId());
      }
      // RandomNum is overwritten on every call, so the returned text carries the latest value; a
      // null Integer becomes the text null through String.valueOf.
      mPullMessage.put(RANDOM_NUM_TAG, String.valueOf(randomNum));
    } catch (JSONException ex) {
    }
    return mPullMessage.toString();
  }

  /**
   * Builds a new object each time, so nothing carries over from earlier push messages. Position
   * and RandomNum are sent as strings; for example, position 90 becomes "90".
   */
  public static String newPushMessage(String url, Integer position, Integer randomNum, String contentType) {
    JSONObject json = new JSONObject();
    try {
      json.put(COMMAND_TAG, "PushContent");
      json.put(PROTOCOL_VERSION_TAG, "2.0");
      json.put(CUSTOMER_ID_TAG, StbManager.customerId);
      json.put(DEVICE_ID_TAG, ItvSession.getInstance().getSessionData().getDeviceId());
      json.put(CONTENT_TYPE_TAG, contentType);
      json.put(URI_TAG, url);
      json.put(POSITION_TAG, String.valueOf(position));
      json.put(RANDOM_NUM_TAG, String.valueOf(randomNum));
    } catch (JSONException ex) {
    }
    return json.toString();
  }

  public static String newRemoteKeyMessage(ItvScreenRemoteKey remoteKey, Integer randomNum) {
    try {
      // Uses the same customer-ID check as the pull message, so IDs are rewritten only when the
      // customer changes.
      if (!mRemoteKeyMessage.has(CUSTOMER_ID_TAG) || !mRemoteKeyMessage.optString(CUSTOMER_ID_TAG).equals(StbManager.customerId)) {
        mRemoteKeyMessage.put(CUSTOMER_ID_TAG, StbManager.customerId);
        mRemoteKeyMessage.put(DEVICE_ID_TAG, ItvSession.getInstance().getSessionData().getDeviceId());
      }
      // The key code is read from remoteKey and stored as a string, so remoteKey must not be null.
      mRemoteKeyMessage.put(KEY_CODE_TAG, String.valueOf(remoteKey.getRemoteKey()));
      mRemoteKeyMessage.put(RANDOM_NUM_TAG, String.valueOf(randomNum));
    } catch (JSONException ex) {
    }
    return mRemoteKeyMessage.toString();
  }

  public static String newNotificationMessage(Integer playbackStatus, Integer randomNum) {
    try {
      // Same caching rule as the other templates: the IDs are refreshed only when the stored
      // customer ID is missing or stale.
      if (!mNotificationMessage.has(CUSTOMER_ID_TAG) || !mNotificationMessage.optString(CUSTOMER_ID_TAG).equals(StbManager.customerId)) {
        mNotificationMessage.put(CUSTOMER_ID_TAG, StbManager.customerId);
        mNotificationMessage.put(DEVICE_ID_TAG, ItvSession.getInstance().getSessionData().getDeviceId());
      }
      // The status is sent as a string, with PlayStatus and RandomNum replaced on each call.
      mNotificationMessage.put(PLAY_STATUS_TAG, String.valueOf(playbackStatus));
      mNotificationMessage.put(RANDOM_NUM_TAG, String.valueOf(randomNum));
    } catch (JSONException ex) {
    }
    return mNotificationMessage.toString();
  }

  /**
   * Builds a new GetContent request with the URI, the source type's value as ContentType, and
   * RequestCapability set to Transcoding; externalSourceType must not be null.
   */
  public static String newTranscodeMessage(String uri, ExternalSourceType externalSourceType, Integer randomNum) {
    JSONObject json = new JSONObject();
    try {
      json.put(COMMAND_TAG, "GetContent");
      json.put(PROTOCOL_VERSION_TAG, "2.0");
      json.put(CUSTOMER_ID_TAG, StbManager.customerId);
      json.put(DEVICE_ID_TAG, ItvSession.getInstance().getSessionData().getDeviceId());
      json.put(URI_TAG, uri);
      json.put(CONTENT_TYPE_TAG, externalSourceType.getType());
      json.put(RANDOM_NUM_TAG, String.valueOf(randomNum));
      json.put(REQUESTED_CAPABILITY_TAG, TRANSCODING_CAPABILITY);
    } catch (JSONException ex) {
    }
    return json.toString();
  }

  public static String newHelloMessage() {
    return "";
  }

  public static String newStopCommand(Integer randomNum) {
    return "";
  }
}
