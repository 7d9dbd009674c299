package com.vallenex.android.interfaces;

import android.os.Parcelable;

/**
 * This Interface represents all NumberedItem object properties
 */
public interface NumberedItemUnit extends Parcelable {

    int getNumber();

    /**
     * Get the number zero-padded to minDigits and put after the prefix, so prefix "E" with 3 and
     * 2 digits gives "E03".
     */
    String getNumberAsString(String prefix, int minDigits);

}
