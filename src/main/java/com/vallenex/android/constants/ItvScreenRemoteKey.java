package com.vallenex.android.constants;

/**
 * Keys of the remote control that can be sent to another screen. The names are the values of the
 * remote control string resources that RCMapper reads.
 */
public enum ItvScreenRemoteKey {
    RED,
    GREEN,
    YELLOW,
    BLUE,
    CH_SWITCH,
    MUTE,
    REC,
    STOP,
    MENU,
    EPG,
    EXIT,
    KEYBOARD,

    DOUBLE_TAP,
    LONG_PRESS,

    DOWN,
    LEFT,
    RIGHT,
    UP,
    CENTER,

    PG_DOWN,
    PG_UP,
    VOLUME_DOWN,
    VOLUME_UP,
    SCROLL_DOWN,
    SCROLL_LEFT,
    SCROLL_RIGHT,
    SCROLL_UP,
    PINCH_IN,
    PINCH_OUT,

    KEY_DELETE,
    KEY_ENTER,

    KEY_NINE,
    KEY_EIGHT,
    KEY_SEVEN,
    KEY_SIX,
    KEY_FIVE,
    KEY_FOUR,
    KEY_THREE,
    KEY_TWO,
    KEY_ONE,
    KEY_ZERO;

    /**
     * Unlike valueOf, an unknown or null name gives false rather than throwing.
     */
    public static boolean containsKey(String name) {
        for (ItvScreenRemoteKey it : ItvScreenRemoteKey.values()) {
            if (it.name().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the key code sent to the other screen
     */
    public String getRemoteKey() {
        return name();
    }
}
