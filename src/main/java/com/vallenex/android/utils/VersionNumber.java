package com.vallenex.android.utils;

/**
 * A dotted version such as "10.3" or "2.3.1". Versions of different lengths compare as if the
 * shorter one had zeros appended, so "2" equals "2.0".
 */
public class VersionNumber {
    private final int[] parts;

    /**
     * @throws NumberFormatException if a part between the dots is not a number, e.g. in "" or "1.x"
     */
    public VersionNumber(String version) {
        String[] split = version.trim().split("\\.", -1);
        parts = new int[split.length];
        for (int i = 0; i < split.length; i++) {
            parts[i] = Integer.parseInt(split[i]);
        }
    }

    public boolean equalOrGreaterThan(VersionNumber other) {
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            int mine = i < parts.length ? parts[i] : 0;
            int theirs = i < other.parts.length ? other.parts[i] : 0;
            if (mine != theirs) {
                return mine > theirs;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                builder.append('.');
            }
            builder.append(parts[i]);
        }
        return builder.toString();
    }
}
