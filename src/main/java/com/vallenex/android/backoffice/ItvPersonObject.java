package com.vallenex.android.backoffice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a display name built from "firstName" and "lastName".
 */
public class ItvPersonObject {


    /**
     * the full name of the person
     */
    public final String name;

    /**
     * construct a new object based on json.
     * throws exception if no info can be extracted from the json.
     * @param json
     */
    public ItvPersonObject(final JSONObject json) throws JSONException {
        if(json==null) throw new JSONException("Cannot construct ItvPersonObject from null JSON");

        final String firstName = json.optString("firstName",null);
        final String lastName = json.optString("lastName",null);

        // Each field counts as present even when empty, so firstName "" with lastName "B" gives "
        // B". Both missing throws.
        if (firstName != null && lastName != null) {
            this.name = firstName + " " + lastName;
        } else if (firstName != null) {
            this.name = firstName;
        } else if (lastName != null) {
            this.name = lastName;
        } else {
            throw new JSONException("Cannot have person without a name");
        }
    }
}
