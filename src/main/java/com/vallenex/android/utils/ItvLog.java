package com.vallenex.android.utils;

import android.util.Log;

import java.util.LinkedList;

/**
 * Each level is gated by a compile-time constant. With DEBUG false, d, v and dFull do nothing,
 * though callers still build their message strings.
 */
public class ItvLog {
    public static final boolean DEBUG = false;
    private static final boolean INFO = true;
    private static final boolean WARNING = true;
    private static final boolean ERROR = true;
    private static final boolean WTF = true;
    private static final boolean PARTNER = false;
    /**
     * Chunk size for dFull, kept a little under the 4k limit described below.
     */
    private static final int LOGCAT_MAX_LENGTH = 3950;

    public static void i(String tag, String message) {
        if (INFO) {
            Log.i(tag, message);
        }
    }

    public static void i(String tag, String message, Throwable e) {
        if (INFO) {
            Log.i(tag, message, e);
        }
    }

    public static void w(String tag, String message) {
        if (WARNING) {
            Log.w(tag, message);
        }
    }

    public static void w(String tag, String message, Throwable e) {
        if (WARNING) {
            Log.w(tag, message, e);
        }
    }

    public static void e(String tag, String message) {
        if (ERROR) {
            Log.e(tag, message);
        }
    }

    public static void e(String tag, String message, Throwable e) {
        if (ERROR) {
            Log.e(tag, message, e);
        }
    }

    public static void wtf(String tag, String message) {
        if (WTF) {
            Log.wtf(tag, message);
        }
    }

    public static void wtf(String tag, String message, Throwable e) {
        if (WTF) {
            Log.wtf(tag, message, e);
        }
    }

    public static void d(String tag, String message) {
        if (DEBUG) {
            Log.d(tag, message);
        }
    }

    public static void d(String tag, String message, Throwable e) {
        if (DEBUG) {
            Log.d(tag, message, e);
        }
    }

    //For some reasons in some environments android will restrict us
    //from seeing more than 4k chars in our log statement
    //If you have to log more than that, use this method and it'll be splitted automatically by 4k chars
    public static void dFull(String tag, String delimeter, String message) {
        if (DEBUG) {
            // split treats the delimiter as a regular expression, but it is appended back
            // literally; trailing empty pieces are dropped.
            String[] messagesLines = message.split(delimeter);
            LinkedList<String> messages = new LinkedList<String>();
            StringBuffer buffer = new StringBuffer();
            for (String messageLine : messagesLines) {
                if (buffer.length() + messageLine.length() + 1 > LOGCAT_MAX_LENGTH) {
                    messages.add(buffer.toString());
                    buffer = new StringBuffer();
                }
                buffer.append(messageLine).append(delimeter);
            }
            if (buffer.length() > 0) {
                messages.add(buffer.toString());
            }
            // When everything fits in one chunk, the original message is logged unchanged, without
            // the delimiter appended after each line.
            if (messages.size() == 1) {
                Log.d(tag, message);
            } else {
                for (String messageToBePrinted : messages) {
                    Log.d(tag, messageToBePrinted);
                }
            }
        }
    }

    public static void dJson(String tag, String delimeter, String rawJson) {
    }

    /**
     * Partner messages go out at info level with a "PARTNER: " prefix; PARTNER is false, so
     * nothing is logged.
     */
    public static void p(String tag, String message) {
        if (PARTNER) {
            Log.i(tag, "PARTNER: " + message);
        }
    }

    public static void v(String tag, String message) {
        if (DEBUG) {
            Log.v(tag, message);
        }
    }

    public static void v(String tag, String message, Throwable e) {
        if (DEBUG) {
            Log.v(tag, message, e);
        }
    }

}
