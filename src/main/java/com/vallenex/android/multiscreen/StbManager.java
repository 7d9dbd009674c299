package com.vallenex.android.multiscreen;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.RawRes;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnCommandReceivedListener;
import com.vallenex.android.interfaces.OnItvScreenChangeListener;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayerCommunicator;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.multiscreen.capabilities.Capability;
import com.vallenex.android.multiscreen.capabilities.CapabilityFactory;
import com.vallenex.android.multiscreen.messagefactory.JSONMessageFactory;
import com.vallenex.android.multiscreen.messagefactory.PipeMessageFactory;
import com.vallenex.android.throwables.UnknownScreenTypeException;
import com.vallenex.android.utils.ItvLog;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton hub of the multiscreen experience. It registers this device with the MSCS and on the
 * local network, keeps the list of the other screens, sends them commands through each screen's
 * message factory, and hands the commands they send to the player communicator and the screen
 * change listener. Incoming commands are handled on the main thread.
 */
public class StbManager implements Singleton, OnCommandReceivedListener {

    private static final String TAG = StbManager.class.getSimpleName();

    /**
     * The limited broadcast address, so a hello reaches every screen of the local network.
     */
    private static final byte[] BROADCAST_ADDRESS = {-1, -1, -1, -1};

    private static final String COMMAND_TAG = "Command";
    private static final String DEVICE_ID_TAG = "DeviceID";
    private static final String DEVICE_NAME_TAG = "DeviceName";
    private static final String TYPE_TAG = "Type";
    private static final String RANDOM_NUM_TAG = "RandomNum";
    private static final String PLAY_STATUS_TAG = "PlayStatus";
    private static final String KEY_CODE_TAG = "KeyCode";
    private static final String URL_TAG = "URL";

    private static final String HELLO = "Hello";
    private static final String BYE_BYE = "ByeBye";
    private static final String PUSH_CONTENT = "PushContent";
    private static final String PULL_CONTENT = "PullContent";
    private static final String NOTIFICATION = "Notification";
    private static final String CONTENT_AVAILABLE = "ContentAvailable";
    private static final String STOP = "Stop";
    private static final String DISCOVER = "Discover";

    /**
     * Set by initialize and read by the message factories and the MSCS registration.
     */
    public static String customerId;
    public static String deviceName;
    public static ItvScreenType deviceType;

    private static StbManager mInstance;

    private final SessionDataManager mSessionDataManager;
    private final ItvEdgeManager mEdgeManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Random mRandom = new Random();
    private final List<ItvScreenDevice> mDevices = new ArrayList<>();

    private WeakReference<PlayerCommunicator> mPlayerRef = new WeakReference<>(null);
    private WeakReference<OnItvScreenChangeListener> mScreenListenerRef = new WeakReference<>(null);

    private Context mContext;
    @RawRes
    private int mCertRes;

    /**
     * Thrown when a command is meant for a screen that is not in the list, or whose communicator
     * is gone.
     */
    public static class DeviceNotFoundException extends Exception {
        private static final long serialVersionUID = 1L;
        private final ItvScreenDevice mDevice;

        private DeviceNotFoundException(ItvScreenDevice device) {
            super(device + " not found");
            mDevice = device;
        }

        public ItvScreenDevice getDevice() {
            return mDevice;
        }
    }

    private StbManager(SessionDataManager sessionDataManager, ItvEdgeManager edgeManager) {
        mSessionDataManager = sessionDataManager;
        mEdgeManager = edgeManager;
    }

    /**
     * Records how this device presents itself to the other screens.
     */
    public static void initialize(Context context, SessionDataManager sessionDataManager, ItvScreenType type, String name) {
        customerId = sessionDataManager.getCustomerId();
        deviceType = type;
        deviceName = name;
    }

    /**
     * A second instantiate throws until release() clears the instance.
     */
    public static void instantiate(SessionDataManager sessionDataManager, ItvEdgeManager edgeManager) throws InstantiationException {
        if (mInstance != null) {
            throw new InstantiationException(TAG + " already instantiated");
        }
        mInstance = new StbManager(sessionDataManager, edgeManager);
        ItvFusionApp.onSingletonInstantiated(mInstance);
    }

    public static StbManager getInstance() throws InstantiationException {
        if (mInstance == null) {
            throw new InstantiationException(TAG + " is not instantiated");
        }
        return mInstance;
    }

    public static boolean isInstantiated() {
        return mInstance != null;
    }

    public static void release() {
        if (mInstance != null && !ItvFusionApp.release(StbManager.class)) {
            mInstance.cleanup();
        }
        mInstance = null;
    }

    /**
     * @return this device's address on the Wi-Fi network, or null without one
     */
    public static String getIpAddress(Context context) {
        InetAddress address = getLocalAddress((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        return address != null ? address.getHostAddress() : null;
    }

    private static InetAddress getLocalAddress(WifiManager wifiManager) {
        WifiInfo info = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        int ip = info != null ? info.getIpAddress() : 0;
        if (ip == 0) {
            return null;
        }
        try {
            // The int holds the address with its first byte lowest.
            return InetAddress.getByAddress(new byte[] {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)});
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Starts listening on the local network and announces this device there, then registers with
     * the MSCS when the account has one. Must run on the main thread.
     */
    public void start(Context context, @RawRes int certRes) throws InstantiationException {
        mContext = context.getApplicationContext();
        mCertRes = certRes;
        AbsMseCommunicator.mListenerRef = new WeakReference<OnCommandReceivedListener>(this);

        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        LocalMseCommunicator.setLocalAddress(getLocalAddress(wifiManager), wifiManager);
        LocalMseCommunicator.instantiate();
        if (deviceType != null) {
            try {
                ItvScreenDevice everyone = ItvScreenType.DUMMY.instantiate(InetAddress.getByAddress(BROADCAST_ADDRESS), null, LocalMseCommunicator.class);
                LocalMseCommunicator.getInstance().sendCommandDelayed(everyone, PipeMessageFactory.newHelloMessage(), false, 0);
            } catch (UnknownHostException e) {
                ItvLog.w(TAG, e.toString());
            }
        }

        if (mSessionDataManager.hasMSCS()) {
            MscsHttpCommunicator.instantiate(mContext, certRes, true, mSessionDataManager, mEdgeManager);
        }
    }

    /**
     * Restarts one communicator, on the main thread. With reset, the MSCS forgets its token, so a
     * new one is fetched.
     */
    public void reInstantiate(final Class<? extends AbsMseCommunicator> communicator, final boolean reset) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mInstance != StbManager.this) {
                    return;
                }
                try {
                    if (communicator == MscsHttpCommunicator.class) {
                        MscsHttpCommunicator.release(reset);
                        MscsHttpCommunicator.instantiate(mContext, mCertRes, false, mSessionDataManager, mEdgeManager);
                    } else if (communicator == LocalMseCommunicator.class) {
                        LocalMseCommunicator.release();
                        LocalMseCommunicator.instantiate();
                    }
                } catch (InstantiationException e) {
                    ItvLog.w(TAG, "Unable to restart " + communicator.getSimpleName(), e);
                }
            }
        });
    }

    public void setPlayerCommunicator(PlayerCommunicator playerCommunicator) {
        mPlayerRef = new WeakReference<>(playerCommunicator);
    }

    /**
     * The new listener is then asked to add its companion device, so a companion chosen before
     * this manager existed stays reachable.
     */
    public void setOnItvScreenChangeListener(final OnItvScreenChangeListener listener) {
        mScreenListenerRef = new WeakReference<>(listener);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.itvScreenAddCompanionDeviceIfPresentedToList();
                }
            }
        });
    }

    /**
     * A null device is ignored, and so is one that is already in the list.
     */
    public void add(ItvScreenDevice device) {
        if (device != null) {
            addDevice(device);
        }
    }

    public ArrayList<ItvScreenDevice> getDevicesWithCapability(ItvScreenDevice.ItvScreenCapability capability) {
        ArrayList<ItvScreenDevice> found = new ArrayList<>();
        synchronized (mDevices) {
            for (ItvScreenDevice device : mDevices) {
                if (device.hasCapability(capability)) {
                    found.add(device);
                }
            }
        }
        return found;
    }

    public List<ItvScreenDevice> getDevicesWithAnyCapability(ItvScreenDevice.ItvScreenCapability... capabilities) {
        List<ItvScreenDevice> found = new ArrayList<>();
        synchronized (mDevices) {
            for (ItvScreenDevice device : mDevices) {
                if (device.hasAnyCapability(capabilities)) {
                    found.add(device);
                }
            }
        }
        return found;
    }

    /**
     * Returns a new list, which the caller may change.
     */
    public ArrayList<ItvScreenDevice> getAllDevicesFrom(Class<? extends AbsMseCommunicator> communicator) {
        ArrayList<ItvScreenDevice> found = new ArrayList<>();
        synchronized (mDevices) {
            for (ItvScreenDevice device : mDevices) {
                if (device.getCommunicatorClass() == communicator) {
                    found.add(device);
                }
            }
        }
        return found;
    }

    public void sendPushCommand(ItvScreenDevice device, CommonInfo content, int position) throws DeviceNotFoundException {
        ItvScreenDevice target = resolve(device);
        send(target, target.createPushCommand(content.getUri(), position, newCommandId(), getContentType(content)), false);
    }

    /**
     * @return the number of the command, which the answer of the screen carries back
     */
    public int sendPullCommand(ItvScreenDevice device) throws DeviceNotFoundException {
        ItvScreenDevice target = resolve(device);
        int commandId = newCommandId();
        send(target, target.createPullCommand(commandId), true);
        return commandId;
    }

    public void sendKeyCommand(ItvScreenDevice device, ItvScreenRemoteKey key) throws DeviceNotFoundException {
        ItvScreenDevice target = resolve(device);
        send(target, target.createRemoteKeyCommand(key, newCommandId()), false);
    }

    /**
     * Answers the command with the given number; commandId may be null.
     */
    public void sendStatusUpdate(ItvScreenDevice device, int status, Integer commandId) throws DeviceNotFoundException {
        ItvScreenDevice target = resolve(device);
        send(target, target.createNotificationMessage(status, commandId), false);
    }

    public void sendTranscodeCommand(ItvScreenDevice device, String uri, ExternalSourceType externalSourceType) throws DeviceNotFoundException {
        ItvScreenDevice target = resolve(device);
        send(target, target.createTranscodeCommand(uri, externalSourceType, newCommandId()), true);
    }

    private int newCommandId() {
        return mRandom.nextInt(Integer.MAX_VALUE);
    }

    private static String getContentType(CommonInfo content) {
        ExternalSourceType type = content.getExternalSourceType();
        return type != null ? type.getType() : null;
    }

    /**
     * Finds the list entry for the device: the device itself, an equal one, or one that matches it
     * by address or device id.
     */
    private ItvScreenDevice resolve(ItvScreenDevice device) throws DeviceNotFoundException {
        if (device != null) {
            synchronized (mDevices) {
                for (ItvScreenDevice known : mDevices) {
                    if (known == device || known.equals(device)) {
                        return known;
                    }
                }
                for (ItvScreenDevice known : mDevices) {
                    if (known.matches(device)) {
                        return known;
                    }
                }
            }
        }
        throw new DeviceNotFoundException(device);
    }

    /**
     * A null message means the screen's factory has none for this command; it is only logged.
     */
    private void send(ItvScreenDevice target, String message, boolean expectAnswer) throws DeviceNotFoundException {
        if (message == null) {
            ItvLog.w(TAG, "No message for " + target);
            return;
        }
        try {
            target.getCommunicator().sendCommandDelayed(target, message, expectAnswer, 0);
        } catch (InstantiationException e) {
            throw new DeviceNotFoundException(target);
        }
    }

    /**
     * A device that matches a known one is not added again. When it offers the better route, the
     * known entry takes that route over, so whoever holds it keeps a working device.
     *
     * @return the list entry for the device
     */
    private ItvScreenDevice addDevice(ItvScreenDevice device) {
        synchronized (mDevices) {
            for (ItvScreenDevice known : mDevices) {
                if (known == device || known.equals(device)) {
                    return known;
                }
                if (known.matches(device)) {
                    if (device.isPreferredOver(known)) {
                        ItvLog.d(TAG, known + " now reached as " + device);
                        known.setCommunicator(device.getCommunicatorClass());
                        known.setAddress(device.getAddress());
                        if (device.supportsJSON()) {
                            known.setIdentifier(device.getIdentifier());
                        }
                    }
                    return known;
                }
            }
            mDevices.add(device);
        }
        ItvLog.d(TAG, "added " + device);
        OnItvScreenChangeListener listener = mScreenListenerRef.get();
        if (listener != null) {
            listener.itvScreenAdded(device);
            listener.itvScreenListUpdated(getListedDevices());
        }
        return device;
    }

    private void removeDevice(ItvScreenDevice device) {
        synchronized (mDevices) {
            if (!mDevices.remove(device)) {
                return;
            }
        }
        ItvLog.d(TAG, "removed " + device);
        OnItvScreenChangeListener listener = mScreenListenerRef.get();
        if (listener != null) {
            listener.itvScreenRemoved(device);
            listener.itvScreenListUpdated(getListedDevices());
        }
    }

    private ItvScreenDevice[] getListedDevices() {
        List<ItvScreenDevice> devices = getDevicesWithAnyCapability(ItvScreenDevice.ItvScreenCapability.PUSH,
                ItvScreenDevice.ItvScreenCapability.PULL, ItvScreenDevice.ItvScreenCapability.REMOTE);
        return devices.toArray(new ItvScreenDevice[devices.size()]);
    }

    /**
     * Takes JSON messages, from the MSCS or the local network, and pipe messages from the local
     * network. Only a discovery request is answered here; everything else is handled on the main
     * thread. A message that cannot be read is logged and dropped.
     */
    @Override
    public String onCommandReceived(final InetAddress from, String message, final Class<? extends AbsMseCommunicator> source) {
        try {
            message = message.trim();
            final JSONObject command = message.startsWith("{") ? new JSONObject(message) : fromPipe(message);
            if (DISCOVER.equals(command.getString(COMMAND_TAG))) {
                return deviceType != null ? PipeMessageFactory.newHelloMessage() : null;
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        handle(from, command, source);
                    } catch (JSONException | RuntimeException e) {
                        ItvLog.w(TAG, "Unable to handle " + command, e);
                    }
                }
            });
        } catch (JSONException | RuntimeException e) {
            ItvLog.w(TAG, "Unable to read " + message, e);
        }
        return null;
    }

    /**
     * Gives a pipe message the shape and tags of the JSON one, so both are handled alike.
     */
    private static JSONObject fromPipe(String message) throws JSONException {
        String[] fields = message.split(Pattern.quote(PipeMessageFactory.SEPARATOR), -1);
        JSONObject command = new JSONObject();
        switch (ItvScreenDevice.MessageCommand.valueOf(fields[0])) {
            case HELLO:
                return command.put(COMMAND_TAG, HELLO).put(TYPE_TAG, fields[1]).put(DEVICE_NAME_TAG, fields[2]);
            case DISCOVER:
                return command.put(COMMAND_TAG, DISCOVER);
            case PUSH:
                return command.put(COMMAND_TAG, PUSH_CONTENT).put(JSONMessageFactory.URI_TAG, fields[1])
                        .put(JSONMessageFactory.POSITION_TAG, fields[2]).put(RANDOM_NUM_TAG, fields[3])
                        .put(JSONMessageFactory.CONTENT_TYPE_TAG, fields[4]);
            case PULL:
                return command.put(COMMAND_TAG, PULL_CONTENT).put(RANDOM_NUM_TAG, fields[1]);
            case STOP:
                return command.put(COMMAND_TAG, STOP).put(RANDOM_NUM_TAG, fields[1]);
            case REMOTE_KEY:
                return command.put(COMMAND_TAG, "RemoteKey").put(KEY_CODE_TAG, fields[1]).put(RANDOM_NUM_TAG, fields[2]);
            case ACK:
                return command.put(COMMAND_TAG, NOTIFICATION).put(PLAY_STATUS_TAG, fields[1]).put(RANDOM_NUM_TAG, fields[2]);
            default:
                return command.put(COMMAND_TAG, fields[0]);
        }
    }

    /**
     * A JSON sender is known by its device id, a pipe sender by its address. Commands from a screen
     * not in the list are dropped, except the hello that adds it.
     */
    private void handle(InetAddress from, JSONObject command, Class<? extends AbsMseCommunicator> source) throws JSONException {
        String name = command.getString(COMMAND_TAG);
        String deviceId = command.optString(DEVICE_ID_TAG, null);
        if (HELLO.equals(name)) {
            onHello(from, deviceId, command, source);
            return;
        }
        ItvScreenDevice device = find(from, deviceId);
        if (device == null) {
            ItvLog.d(TAG, name + " from unknown device " + (deviceId != null ? deviceId : from));
            return;
        }
        updateCapabilities(device, command);

        PlayerCommunicator player = mPlayerRef.get();
        int commandId = toInt(command.optString(RANDOM_NUM_TAG), 0);
        switch (name) {
            case BYE_BYE:
                // Only the transport the screen is reached through can say it is gone.
                if (device.getCommunicatorClass() == source) {
                    removeDevice(device);
                }
                break;
            case PUSH_CONTENT:
                if (player != null) {
                    player.pushContent(device, commandId, command.optString(JSONMessageFactory.URI_TAG),
                            toInt(command.optString(JSONMessageFactory.POSITION_TAG), 0),
                            command.optString(JSONMessageFactory.CONTENT_TYPE_TAG, null));
                }
                break;
            case PULL_CONTENT:
                answerPull(device, player, commandId);
                break;
            case NOTIFICATION:
                if (player != null) {
                    player.onNotificationReceived(device, commandId,
                            PlayStatus.parse(toInt(command.optString(PLAY_STATUS_TAG), PlayStatus.UNKNOWN_ERROR.getValue())));
                }
                break;
            case STOP:
                if (player != null) {
                    player.stopPlayback(commandId);
                }
                break;
            case CONTENT_AVAILABLE:
                if (player != null) {
                    player.availableContent(device, commandId, command.optString(JSONMessageFactory.URI_TAG),
                            command.optString(URL_TAG));
                }
                break;
            default:
                ItvLog.d(TAG, "Ignoring " + name + " from " + device);
        }
    }

    /**
     * This device itself, as the MSCS lists it, is skipped. A screen new on the local network is
     * greeted back, so it learns of this device too.
     */
    private void onHello(InetAddress from, String deviceId, JSONObject command, Class<? extends AbsMseCommunicator> source) {
        if (deviceId != null && deviceId.equals(mSessionDataManager.getDeviceId())) {
            return;
        }
        Object identifier = deviceId != null ? deviceId : from;
        if (identifier == null) {
            return;
        }
        ItvScreenDevice device;
        try {
            device = ItvScreenType.findByType(command.optString(TYPE_TAG)).instantiate(identifier,
                    command.optString(DEVICE_NAME_TAG), source);
        } catch (UnknownScreenTypeException e) {
            ItvLog.w(TAG, e.toString());
            return;
        }
        if (device == null) {
            return;
        }
        device.setAddress(from);
        ItvScreenDevice known = addDevice(device);
        updateCapabilities(known, command);
        if (known == device && source == LocalMseCommunicator.class && deviceType != null) {
            try {
                send(known, PipeMessageFactory.newHelloMessage(), false);
            } catch (DeviceNotFoundException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
    }

    private ItvScreenDevice find(InetAddress from, String deviceId) {
        synchronized (mDevices) {
            for (ItvScreenDevice device : mDevices) {
                if (deviceId != null ? deviceId.equals(device.getIdentifier()) : from != null && from.equals(device.getAddress())) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * The pulled content is pushed back under the pull's number; with nothing playing, the screen
     * is told there is no content.
     */
    private void answerPull(ItvScreenDevice device, PlayerCommunicator player, int commandId) {
        Playable playable = player != null ? player.pullContent() : null;
        try {
            if (playable != null) {
                send(device, device.createPushCommand(playable.getUri(), playable.getPosition(), commandId, getContentType(playable)), false);
            } else {
                send(device, device.createNotificationMessage(PlayStatus.NO_CONTENT.getValue(), commandId), false);
            }
        } catch (DeviceNotFoundException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    /**
     * "RespondingCapability" names one capability, or holds an object of capability names each with
     * its parameters. A new capability is added; a known one takes the new parameters.
     */
    private void updateCapabilities(ItvScreenDevice device, JSONObject command) {
        Object responding = command.opt(JSONMessageFactory.RESPONDING_CAPABILITY_TAG);
        List<Capability> capabilities = new ArrayList<>();
        if (responding instanceof JSONObject) {
            JSONObject named = (JSONObject) responding;
            for (Iterator<String> names = named.keys(); names.hasNext(); ) {
                String name = names.next();
                capabilities.add(CapabilityFactory.newCapability(name, named.optJSONObject(name)));
            }
        } else if (responding != null) {
            capabilities.add(CapabilityFactory.newCapability(responding.toString(), null));
        }
        boolean changed = false;
        for (Capability capability : capabilities) {
            if (capability == null) {
                continue;
            }
            if (device.updateCapability(capability)) {
                changed = true;
            } else if (!device.hasCapability(capability.name())) {
                device.addCapability(capability);
                changed |= device.hasCapability(capability.name());
            }
        }
        OnItvScreenChangeListener listener = mScreenListenerRef.get();
        if (changed && listener != null) {
            listener.itvScreenListUpdated(getListedDevices());
        }
    }

    private static int toInt(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    @Override
    public Class<? extends Singleton> hashClass() {
        return StbManager.class;
    }

    /**
     * Stops both communicators and forgets the screens and listeners.
     */
    @Override
    public void cleanup() {
        if (AbsMseCommunicator.mListenerRef != null && AbsMseCommunicator.mListenerRef.get() == this) {
            AbsMseCommunicator.mListenerRef = null;
        }
        LocalMseCommunicator.release();
        MscsHttpCommunicator.release(false);
        mHandler.removeCallbacksAndMessages(null);
        synchronized (mDevices) {
            mDevices.clear();
        }
        if (mInstance == this) {
            mInstance = null;
        }
    }
}
