/*
 * Maps logical field names to JSON key paths and reads typed values from JSON through an
 * ItvJSONParser. Subclasses fill the key map in initResponseMap, which the constructor calls.
 * valueFor either reads a raw value whose type is chosen by the class of the default object, or
 * reads the raw type of a registered ValueTransformation and converts it.
 */
package com.vallenex.android;

import androidx.annotation.NonNull;

import com.vallenex.android.interfaces.ResponseDataMapper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseResponseDataMapper implements ResponseDataMapper {
    /**
     * Field name to key path; a name with no entry is treated as absent.
     */
    private final HashMap<String, String[]> mKeyMap = new HashMap<>();
    /**
     * Created on the first setTransformation call; while it is null, no name has a transformation.
     */
    private HashMap<String, ValueTransformation<?, ?>> mTransformationMap = null;

    /**
     * Runs during superclass construction, before subclass field initialisers, so implementations
     * cannot rely on their own instance fields.
     */
    protected BaseResponseDataMapper() {
        initResponseMap(mKeyMap);
    }

    /**
     * Called to initialize the key map during object construction
     *
     * @param map a Map to add key paths to
     */
    public abstract void initResponseMap(final HashMap<String, String[]> map);

    @Override
    public final String[] getKeyPath(final String name) {
        return mKeyMap.get(name);
    }

    /**
     * The runtime class of the default picks the parser call. For example, a default of 0 is an
     * Integer, so getInt is used and its result boxed. A name with no path or no value returns the
     * default unchanged; a default of any other class throws IllegalArgumentException.
     */
    private <T> T rawValueFor(final ItvJSONParser<?> parser, final JSONObject json, final String name, @NonNull T defaultObject) {
        final String[] key = getKeyPath(name);
        if (key == null || !parser.has(json, key)) {
            return defaultObject;
        }
        T returnVal = null;
        if (defaultObject instanceof String) {
            returnVal = (T) parser.getString(json, key);
        } else if (defaultObject instanceof Integer) {
            returnVal = (T) Integer.valueOf(parser.getInt(json, key));
        } else if (defaultObject instanceof Long) {
            returnVal = (T) Long.valueOf(parser.getLong(json, key));
        } else if (defaultObject instanceof Double) {
            returnVal = (T) parser.getDouble(json, key);
        } else if (defaultObject instanceof Boolean) {
            returnVal = (T) Boolean.valueOf(parser.getBoolean(json, key));
        } else if (defaultObject instanceof ItvArray) {
            returnVal = (T) parser.getItvArray(json, key);
        } else if (defaultObject instanceof JSONArray) {
            returnVal = (T) parser.getJSONArray(json, key);
        } else if (defaultObject instanceof JSONObject) {
            returnVal = (T) parser.getJSONObject(json, key);
        } else {
            throw new IllegalArgumentException("default value class "
                    + defaultObject.getClass().getCanonicalName()
                    + " is not a valid type");

        }
        return returnVal;
    }

    @Override
    public <T, U> U valueFor(final ItvJSONParser<?> parser, final JSONObject json, final String name, @NonNull U defaultObject) {
        U returnVal;

        // When a transformation exists, its own raw default chooses the parsed type. If the field
        // is absent, the transformation's default value is returned and the caller's defaultObject
        // is ignored.
        ValueTransformation<T, U> transformation = (ValueTransformation<T, U>) getTransformation(name);
        if (transformation != null) {
            if (has(parser, json, name)) {
                T rawVal = rawValueFor(parser, json, name, transformation.defaultRaw);
                returnVal = transformation.transform(rawVal);
            } else {
                returnVal = transformation.defaultValue;
            }
        } else {
            returnVal = rawValueFor(parser, json, name, defaultObject);
        }
        return returnVal;
    }

    @Override
    public boolean has(final ItvJSONParser<?> parser, final JSONObject json, final String name) {
        final String[] key = getKeyPath(name);
        return key != null && parser.has(json, key);
    }

    @Override
    public boolean contains(final String name) {
        return mKeyMap.containsKey(name);
    }

    private ValueTransformation<?, ?> getTransformation(final String name) {
        if (mTransformationMap == null) {
            return null;
        }
        return mTransformationMap.get(name);
    }

    /**
     * A second call for the same name replaces the earlier transformation.
     */
    public final void setTransformation(final String name, ValueTransformation<?, ?> transformation) {
        if (mTransformationMap == null) {
            mTransformationMap = new HashMap<>();
        }
        mTransformationMap.put(name, transformation);
    }
}
