package com.vallenex.android.multiscreen.messagefactory;

import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.multiscreen.ItvScreenDevice.MessageCommand;
import com.vallenex.android.multiscreen.StbManager;

/**
 * Builds the messages sent to screens reached by network address. A message is the command name
 * followed by its fields, in the order of the method's parameters, each separated by
 * {@link #SEPARATOR}; for example "PULL|42". The sender is known by its address, so no device or
 * customer id is carried. Numbers are sent as strings, and a null Integer becomes "null".
 */
public class PipeMessageFactory extends AbsMessageFactory {
    public static final String SEPARATOR = "|";

    private static String join(MessageCommand command, Object... fields) {
        StringBuilder message = new StringBuilder(command.name());
        for (Object field : fields) {
            message.append(SEPARATOR).append(field);
        }
        return message.toString();
    }

    /**
     * Announces this device by its type string and name, as set in StbManager.
     */
    public static String newHelloMessage() {
        return join(MessageCommand.HELLO, StbManager.deviceType.getTypeString(), StbManager.deviceName);
    }

    public static String newPushMessage(String url, Integer position, Integer randomNum, String contentType) {
        return join(MessageCommand.PUSH, url, position, randomNum, contentType);
    }

    public static String newPullMessage(Integer randomNum) {
        return join(MessageCommand.PULL, randomNum);
    }

    public static String newStopMessage(Integer randomNum) {
        return join(MessageCommand.STOP, randomNum);
    }

    public static String newRemoteKeyMessage(ItvScreenRemoteKey remoteKey, Integer randomNum) {
        return join(MessageCommand.REMOTE_KEY, remoteKey.getRemoteKey(), randomNum);
    }

    /**
     * The status goes back as an acknowledgement of the command with the same number.
     */
    public static String newNotificationMessage(Integer playbackStatus, Integer randomNum) {
        return join(MessageCommand.ACK, playbackStatus, randomNum);
    }
}
