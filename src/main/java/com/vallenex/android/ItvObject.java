package com.vallenex.android;

import org.json.JSONObject;

/**
 * Root of the model objects built from back-office JSON. Identity is the id each subclass gives in
 * {@link #getUniqueId()}: two objects with equal non-null ids are equal, so a list item equals its details.
 */
public abstract class ItvObject {

    protected ItvObject() {
    }

    /**
     * Used by {@link ItvJSONParser} to build an object from a response. Subclasses read the json
     * themselves, and both arguments may be null.
     */
    protected ItvObject(ItvJSONParser<?> parser, JSONObject json) {
    }

    /**
     * @return the id that tells this object apart from others of its class
     */
    protected abstract String getUniqueId();

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ItvObject)) {
            return false;
        }
        String id = getUniqueId();
        return id != null && id.equals(((ItvObject) o).getUniqueId());
    }

    @Override
    public int hashCode() {
        String id = getUniqueId();
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getUniqueId() + "]";
    }
}
