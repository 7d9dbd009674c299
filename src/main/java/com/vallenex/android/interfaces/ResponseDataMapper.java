/*
 * Declares the contract for mapping JSON response fields: a key check, a presence test against a
 * JSON object through a host parser, a key path per destination name, and a typed lookup that
 * receives a non-null default value. It also supplies one shared empty JSONObject and one shared
 * empty JSONArray whose write methods throw. ValueTransformation pairs a raw-to-value conversion
 * with its default raw input and default result.
 */
package com.vallenex.android.interfaces;

import androidx.annotation.NonNull;

import com.vallenex.android.ItvJSONParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface ResponseDataMapper {

    /**
     * One instance shared by every user; each overridden put and putOpt overload throws
     * IllegalStateException, so a caller that writes to this fallback fails at once instead of
     * changing the object for everyone.
     */
    JSONObject DEFAULT_JSON_OBJECT = new JSONObject() {
        @Override
        @NonNull
        public JSONObject put(String name, boolean value) throws JSONException {
            // The thrown IllegalStateException is unchecked, so a caller that catches only
            // JSONException around put will not catch it.
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON should not be modified");
        }

        @Override
        @NonNull
        public JSONObject put(String name, double value) throws JSONException {
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON should not be modified");
        }

        @Override
        @NonNull
        public JSONObject put(String name, int value) throws JSONException {
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON should not be modified");
        }

        @Override
        @NonNull
        public JSONObject put(String name, long value) throws JSONException {
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON should not be modified");
        }

        @Override
        @NonNull
        public JSONObject put(String name, Object value) throws JSONException {
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON should not be modified");
        }

        @Override
        public JSONObject putOpt(String name, Object value) throws JSONException {
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON should not be modified");
        }
    };
    /**
     * Shared empty array; both the appending put overloads and the indexed put overloads throw
     * IllegalStateException, so no write goes through.
     */
    JSONArray DEFAULT_JSON_ARRAY = new JSONArray() {
        @NonNull @Override public JSONArray put(boolean value){
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON_ARRAY should not be modified");
        }
        @NonNull @Override public JSONArray put(double value) throws JSONException{
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON_ARRAY should not be modified");
        }
        @NonNull @Override public JSONArray put(int value){
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON_ARRAY should not be modified");
        }
        @NonNull @Override public JSONArray put(long value){
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON_ARRAY should not be modified");
        }
        @NonNull @Override public JSONArray put(Object value) {
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON_ARRAY should not be modified");
        }
        @NonNull @Override public JSONArray put(int index, boolean value) throws JSONException{
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON_ARRAY should not be modified");
        }
        @NonNull @Override public JSONArray put(int index, double value) throws JSONException{
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON_ARRAY should not be modified");
        }
        @NonNull @Override public JSONArray put(int index, int value) throws JSONException{
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON_ARRAY should not be modified");
        }
        @NonNull @Override public JSONArray put(int index, long value) throws JSONException{
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON_ARRAY should not be modified");
        }
        @NonNull @Override public JSONArray put(int index, Object value) throws JSONException{
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON_ARRAY should not be modified");
        }
    };

    boolean contains(String key);

    boolean has(ItvJSONParser<?> host, JSONObject json, String src);

    String[] getKeyPath(String dest);

    <T, U> U valueFor(ItvJSONParser<?> host, final JSONObject json, String param, @NonNull U defaultValue);

    /**
     * Holds a default raw input and default output beside the conversion; both are final and set
     * only in the constructor.
     */
    abstract class ValueTransformation <T, U>{
        public final T defaultRaw;
        public final U defaultValue;

        public ValueTransformation(T defaultRaw, U defaultValue) {
            this.defaultRaw = defaultRaw;
            this.defaultValue = defaultValue;
        }

        /**
         * Converts one raw value of type T into the mapped type U.
         */
        public abstract U transform(T raw);
    }
}
