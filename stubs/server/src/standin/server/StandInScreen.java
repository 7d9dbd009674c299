/*
 * Stand-in (test double) for another screen of a customer (a set-top box, a second phone...) on the multiscreen
 * server: registered there as a real screen registers, so the app lists it and writes it commands; a test reads
 * what the screen was sent and sends commands as it. Replaces the other screens the app talks to through the MSCS.
 */
package standin.server;

import org.json.JSONException;
import org.json.JSONObject;

public final class StandInScreen {
    private final MultiscreenService service;
    private final String customerId;
    private final String deviceId;

    StandInScreen(MultiscreenService service, String customerId, String deviceId, String name, String type) {
        this.service = service;
        this.customerId = customerId;
        this.deviceId = deviceId;
        service.register(customerId, deviceId, name, type);
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Sends a command (its "Command" and own fields) to the screen with the given device id, with the sender's
     * fields added as every screen sends them; false when that screen is not registered.
     */
    public boolean send(String receiverDeviceId, JSONObject command) throws JSONException {
        command.put("ProtocolVersion", "2.0").put("CustomerID", customerId).put("DeviceID", deviceId);
        return service.write(customerId, receiverDeviceId, command.toString()).status == 200;
    }

    /** The next command written to this screen, waiting up to the given time; null when none came. */
    public JSONObject next(long millis) throws InterruptedException, JSONException {
        String payload = service.take(customerId, deviceId, millis);
        return payload == null ? null : new JSONObject(payload);
    }

    /** Unregisters, as a screen that goes away does. */
    public void leave() {
        service.unregister(customerId, deviceId);
    }
}
