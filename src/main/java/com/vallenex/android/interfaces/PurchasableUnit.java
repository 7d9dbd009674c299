/*
 * Declares the parcelable purchase data of an item: its playable id, purchased and free flags,
 * price, rent time and due date, each with a matching dotted key constant.
 */
package com.vallenex.android.interfaces;

import android.os.Parcelable;

/**
 * This interface represents all Purchasable object unit properties
 */
public interface PurchasableUnit extends Parcelable {
    String PLAYABLE_ID = "PurchasableUnit.playable_id";
    String PURCHASED = "PurchasableUnit.purchased";
    String PRICE = "PurchasableUnit.price";
    String RENT_TIME = "PurchasableUnit.rent_time";
    String DUE_DATE = "PurchasableUnit.due_date";

    String getPlayableId();

    boolean isPurchased();

    boolean isFree();

    double getPrice();

    int getRentTime();

    long getDueDate();

}
