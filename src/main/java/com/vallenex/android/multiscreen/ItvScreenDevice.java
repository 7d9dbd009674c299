/*
 * Models a remote screen device that messages can be sent to or received from, with concrete
 * subclasses supplying icons, a screen type and a capability list. The device is identified either
 * by an InetAddress or by a String id, and that choice also picks the message factory class.
 * Message-building methods call static methods on that factory class by reflection.
 * getCommunicator calls the static getInstance of the configured communicator class in the same
 * way. equals, matches and isPreferredOver compare devices so the same screen seen over two
 * transports can be told apart or deduplicated.
 */
package com.vallenex.android.multiscreen;

import androidx.annotation.DrawableRes;

import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.multiscreen.capabilities.Capability;
import com.vallenex.android.multiscreen.messagefactory.AbsMessageFactory;
import com.vallenex.android.multiscreen.messagefactory.JSONMessageFactory;
import com.vallenex.android.multiscreen.messagefactory.PipeMessageFactory;
import com.vallenex.android.utils.ItvLog;

import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;

public abstract class ItvScreenDevice {
    public enum ItvScreenCapability {
        PUSH,
        PULL,
        REMOTE,
        TRANSCODING
    }

    /**
     * Message kinds known to the multiscreen protocol; nothing in this class reads them.
     */
    public enum MessageCommand {
        HELLO,
        DISCOVER,
        REMOTE_KEY,
        PUSH,
        PULL,
        STOP,
        ACK
    }

    private String mDeviceId;
    private InetAddress mAddress;
    private String mName;

    /**
     * Communicator and message factory are held as classes, not instances, because only their
     * static methods are called, through reflection.
     */
    private Class<? extends AbsMseCommunicator> mCommunicator;
    private Class<? extends AbsMessageFactory> mMessageFactory;

    public ItvScreenDevice() {
    }

    /**
     * An InetAddress selects PipeMessageFactory and a String selects JSONMessageFactory; any other
     * type, including null, changes nothing. Calling it once with each kind leaves both fields
     * set, and the last call decides the factory.
     */
    public void setIdentifier(Object identifier) {
        if (identifier instanceof InetAddress) {
            mAddress = (InetAddress) identifier;
            mMessageFactory = PipeMessageFactory.class;

        } else if (identifier instanceof String) {
            mDeviceId = (String) identifier;
            mMessageFactory = JSONMessageFactory.class;
        }
    }

    /**
     * Overrides the factory chosen by setIdentifier, so call it after setIdentifier or it will be
     * replaced.
     */
    public void setMessageFactory(Class<? extends AbsMessageFactory> messageFactory) {
        mMessageFactory = messageFactory;
    }

    public void setCommunicator(Class<? extends AbsMseCommunicator> communicator) {
        mCommunicator = communicator;
    }

    /**
     * Requires setCommunicator to have been called, since a null communicator class makes the
     * equals call throw NullPointerException.
     */
    public boolean isLocal() {
        return mCommunicator.equals(LocalMseCommunicator.class);
    }

    public Class<? extends AbsMseCommunicator> getCommunicatorClass() {
        return mCommunicator;
    }

    /**
     * Calls the communicator class's static no-argument getInstance with a null receiver.
     * getDeclaredMethod finds only methods declared on that exact class, not inherited ones.
     * Reflection failures are logged and turned into an InstantiationException. For example, if
     * LocalMseCommunicator.getInstance throws because it was never instantiated, that arrives as
     * an InvocationTargetException, is logged, and the null result then triggers the thrown
     * exception.
     */
    public AbsMseCommunicator getCommunicator() throws InstantiationException {
        AbsMseCommunicator communicator = null;
        try {
            communicator = (AbsMseCommunicator) mCommunicator.getDeclaredMethod("getInstance").invoke(null);
        } catch (NoSuchMethodException e) {
            ItvLog.w(getType().name(), "Failed to obtain communicator", e);
        } catch (IllegalArgumentException e) {
            ItvLog.w(getType().name(), "Failed to obtain communicator", e);
        } catch (IllegalAccessException e) {
            ItvLog.w(getType().name(), "Failed to obtain communicator", e);
        } catch (InvocationTargetException e) {
            ItvLog.w(getType().name(), "Failed to obtain communicator", e);
        }
        if (communicator == null) {
            throw new InstantiationException("Communicator returned null, maybe not instantiated");
        }
        return communicator;
    }

    public void setAddress(InetAddress address) {
        // A null address is ignored, so an address learned earlier is never cleared here.
        if (address != null) {
            mAddress = address;
        }
    }

    public InetAddress getAddress() {
        return mAddress;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    /**
     * The device id wins over the address when both are set. The result is null if neither was
     * set, and equals and hashCode would then throw.
     */
    public Object getIdentifier() {
        if (mDeviceId != null) {
            return mDeviceId;
        }
        return mAddress;
    }

    public abstract int getIconRes();

    public abstract int getHighlightedIconRes();

    @DrawableRes
    public abstract int getPushIconRes();

    public abstract int getPullIconRes();

    public abstract int getActionBarIconRes();

    public abstract ItvScreenType getType();

    /**
     * Finds a static newPushMessage(String, Integer, Integer, String) on the factory class by
     * exact parameter types and invokes it. If the factory lacks that signature or the call fails,
     * the error is logged and null is returned. Every create method below follows this same
     * pattern with its own method name and signature.
     */
    public String createPushCommand(String streamUrl, Integer providerObjectId, Integer position, String treatment) {
        String ret = null;
        try {
            ret = (String) mMessageFactory.getDeclaredMethod("newPushMessage",
                    String.class, Integer.class, Integer.class, String.class
            ).invoke(null, streamUrl, providerObjectId, position, treatment);
        } catch (NoSuchMethodException e) {
            ItvLog.e(getType().name(), mMessageFactory.getSimpleName() + " seems lacking push messaging");
        } catch (IllegalArgumentException e) {
            ItvLog.e(getType().name(), e.toString());
        } catch (IllegalAccessException e) {
            ItvLog.e(getType().name(), e.toString());
        } catch (InvocationTargetException e) {
            ItvLog.e(getType().name(), e.toString());
        }
        return ret;
    }

    /**
     * The factory must declare newPullMessage(Integer); otherwise the result is null.
     */
    public String createPullCommand(Integer providerObjectId) {
        String ret = null;
        try {
            ret = (String) mMessageFactory.getDeclaredMethod("newPullMessage",
                    Integer.class
            ).invoke(null, providerObjectId);
        } catch (NoSuchMethodException e) {
            ItvLog.e(getType().name(), e.toString());
            ItvLog.e(getType().name(), mMessageFactory.getSimpleName() + " seems lacking pull messaging");
        } catch (IllegalArgumentException e) {
            ItvLog.e(getType().name(), e.toString());
        } catch (IllegalAccessException e) {
            ItvLog.e(getType().name(), e.toString());
        } catch (InvocationTargetException e) {
            ItvLog.e(getType().name(), e.toString());
        }
        return ret;
    }

    /**
     * Uses newStopMessage(Integer) from the factory; null if it is missing or throws.
     */
    public String createStopCommand(Integer providerObjectId) {
        String ret = null;
        try {
            ret = (String) mMessageFactory.getDeclaredMethod("newStopMessage",
                    Integer.class
            ).invoke(null, providerObjectId);
        } catch (NoSuchMethodException e) {
            ItvLog.e(getType().name(), mMessageFactory.getSimpleName() + " seems lacking stop messaging");
        } catch (IllegalArgumentException e) {
            ItvLog.e(getType().name(), e.toString());
        } catch (IllegalAccessException e) {
            ItvLog.e(getType().name(), e.toString());
        } catch (InvocationTargetException e) {
            ItvLog.e(getType().name(), e.toString());
        }
        return ret;
    }

    /**
     * Uses newRemoteKeyMessage(ItvScreenRemoteKey, Integer).
     */
    public String createRemoteKeyCommand(ItvScreenRemoteKey code, Integer providerObjectId) {
        String ret = null;
        try {
            ret = (String) mMessageFactory.getDeclaredMethod("newRemoteKeyMessage",
                    ItvScreenRemoteKey.class,
                    Integer.class
            ).invoke(null, code, providerObjectId);
        } catch (NoSuchMethodException e) {
            ItvLog.e(getType().name(), mMessageFactory.getSimpleName() + " seems lacking push messaging");
        } catch (IllegalArgumentException e) {
            ItvLog.e(getType().name(), e.toString());
        } catch (IllegalAccessException e) {
            ItvLog.e(getType().name(), e.toString());
        } catch (InvocationTargetException e) {
            ItvLog.e(getType().name(), e.toString());
        }
        return ret;
    }

    /**
     * Uses newNotificationMessage(Integer, Integer).
     */
    public String createNotificationMessage(Integer providerObjectId, Integer notificationType) {
        String ret = null;
        try {
            ret = (String) mMessageFactory.getDeclaredMethod("newNotificationMessage",
                    Integer.class,
                    Integer.class
            ).invoke(null, providerObjectId, notificationType);
        } catch (NoSuchMethodException e) {
            ItvLog.e(getType().name(), mMessageFactory.getSimpleName() + " seems lacking notification messaging");
        } catch (IllegalArgumentException e) {
            ItvLog.e(getType().name(), e.toString());
        } catch (IllegalAccessException e) {
            ItvLog.e(getType().name(), e.toString());
        } catch (InvocationTargetException e) {
            ItvLog.e(getType().name(), e.toString());
        }
        return ret;
    }

    /**
     * Uses newTranscodeMessage(String, ExternalSourceType, Integer).
     */
    public String createTranscodeCommand(String streamUrl, ExternalSourceType externalSourceType, Integer streamType) {
        String ret = null;
        try {
            ret = (String) mMessageFactory.getDeclaredMethod("newTranscodeMessage",
                    String.class,
                    ExternalSourceType.class,
                    Integer.class
            ).invoke(null, streamUrl, externalSourceType, streamType);
        } catch (NoSuchMethodException e) {
            ItvLog.e(getType().name(), mMessageFactory.getSimpleName() + " seems lacking transcode messaging");
        } catch (IllegalArgumentException e) {
            ItvLog.e(getType().name(), e.toString());
        } catch (IllegalAccessException e) {
            ItvLog.e(getType().name(), e.toString());
        } catch (InvocationTargetException e) {
            ItvLog.e(getType().name(), e.toString());
        }
        return ret;
    }

    /**
     * The factory method looked up here is named newContentAvailableCommand, not ...Message.
     */
    public String createContentAvailableMessage(String id, Integer externalSourceType) {
        String ret = null;
        try {
            ret = (String) mMessageFactory.getDeclaredMethod("newContentAvailableCommand",
                    String.class,
                    Integer.class
            ).invoke(null, id, externalSourceType);
        } catch (NoSuchMethodException e) {
            ItvLog.e(getType().name(), mMessageFactory.getSimpleName() + " seems lacking content available messaging");
        } catch (IllegalArgumentException e) {
            ItvLog.e(getType().name(), e.toString());
        } catch (IllegalAccessException e) {
            ItvLog.e(getType().name(), e.toString());
        } catch (InvocationTargetException e) {
            ItvLog.e(getType().name(), e.toString());
        }
        return ret;
    }

    /**
     * Scans the subclass's capability array and returns true on the first entry whose name()
     * equals the requested enum; an empty array gives false.
     */
    public boolean hasCapability(ItvScreenCapability screenCapability) {
        for (Capability capability : getCapabilities()) {
            if (capability.name().equals(screenCapability)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as any device capability matches any requested one. With no arguments the inner
     * loop never runs, so the result is false.
     */
    public boolean hasAnyCapability(ItvScreenCapability... capabilities) {
        for (Capability capability : getCapabilities()) {
            for (ItvScreenCapability screenCapability : capabilities) {
                if (capability.name().equals(screenCapability)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Every requested capability must match at least one device capability. With no arguments the
     * loop is skipped and the result is true. Example: a device with PUSH and PULL asked for PUSH
     * and REMOTE fails on REMOTE and returns false.
     */
    public boolean hasEveryCapability(ItvScreenCapability... capabilities) {
        Capability[] playerCapabilities = getCapabilities();
        for (ItvScreenCapability capability: capabilities) {
            boolean different = true;
            for (Capability playerCapability : playerCapabilities) {
                if (capability.equals(playerCapability.name())) {
                    different = false;
                }
            }
            if (different) {
                return false;
            }
        }
        return true;
    }

    protected abstract Capability[] getCapabilities();

    /**
     * Default behaviour for devices with a fixed capability set: lookup finds nothing, adding is a
     * no-op and updates report no change; ItvStbDevice overrides all three.
     */
    public Capability getCapability(ItvScreenCapability capability) {
        return null;
    }

    public void addCapability(Capability capability) {
    }

    public boolean updateCapability(Capability capability) {
        return false;
    }

    /**
     * JSON support is inferred from having a String device id, matching the JSON factory choice in
     * setIdentifier.
     */
    public boolean supportsJSON() {
        return (mDeviceId != null);
    }

    /**
     * Two devices are equal only if they share an identifier and also agree on being local and on
     * JSON support. So the same screen reached through two transports is held as two distinct
     * entries.
     */
    public boolean equals(Object o) {
        return ((o instanceof ItvScreenDevice) &&
                getIdentifier().equals(((ItvScreenDevice) o).getIdentifier()) &&
                isLocal() == ((ItvScreenDevice) o).isLocal() &&
                supportsJSON() == ((ItvScreenDevice) o).supportsJSON());
    }

    public String toString() {
        return getType().name() + " : " + mName + " / " + mAddress + " / " + mDeviceId;
    }

    /**
     * Hashes only the identifier, which stays consistent with equals because equal devices always
     * share an identifier.
     */
    @Override
    public int hashCode() {
        return getIdentifier().hashCode();
    }

    /**
     * Looser than equals: a match on either the address or the device id is enough, ignoring
     * transport. This lets matches detect the same physical screen found twice.
     */
    public boolean matches(ItvScreenDevice device) {
        if (mAddress != null && device.mAddress != null && mAddress.equals(device.mAddress)) {
            ItvLog.d(getType().name(), "Matching address found");
            return true;
        }
        if (mDeviceId != null && device.mDeviceId != null && mDeviceId.equals(device.mDeviceId)) {
            ItvLog.d(getType().name(), "Matching deviceId found");
            return true;
        }
        return false;
    }

    /**
     * Prefers this device over a matching one if it is local and the other is not, or if it speaks
     * JSON and the other does not. Example: the same address seen as a local non-JSON entry and a
     * non-local JSON entry makes each preferred over the other, so the caller's order of checks
     * decides.
     */
    public boolean isPreferredOver(ItvScreenDevice device) {
        return (matches(device) &&
                (((isLocal() && !device.isLocal()) ||
                        (supportsJSON() && !device.supportsJSON()))));
    }
}
