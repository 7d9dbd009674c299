package com.vallenex.android;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.JSONParser;
import com.vallenex.android.utils.ItvLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to parse {@link CommonInfo} only with {@link org.json.JSONObject}
 */
public class ItvJSONParser<T extends CommonInfo> implements JSONParser {
	private static final String TAG = ItvJSONParser.class.getSimpleName();
	private static final ParserBin bin = new ParserBin();

	private final Class<?> _class;
	private Constructor<?> constructor;

	/**
	 * Private constructor of {@link ItvJSONParser}.
	 * @param cls must extend {@link CommonInfo}
	 * @throws NoSuchMethodException
	 */
	private ItvJSONParser(Class<T> cls) throws NoSuchMethodException {
		_class = cls;
		// The target class must declare a public constructor taking (ItvJSONParser, JSONObject).
		// Otherwise creation fails with NoSuchMethodException.
		constructor = cls.getConstructor(ItvJSONParser.class, JSONObject.class);
	}

	public synchronized ItvObject toItvObject(JSONObject jsonObject) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// The new object receives this parser as its first constructor argument.
		return (ItvObject) constructor.newInstance(this, jsonObject);
	}

	synchronized T toCommonInfo(JSONObject jsonObject) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		return (T) constructor.newInstance(this, jsonObject);
	}

	@Override
	public String getString(JSONObject jsonObject, String... args) {
		try {
			JSONObject json = jsonObject;
			for (int i = 0; i < args.length - 1; i++) {
				if (json != null && json.has(args[i])) {
					json = json.optJSONObject(args[i]);
				} else {
					return "";
				}
			}
			return (json != null && json.has(args[args.length - 1])) ? json.getString(args[args.length - 1]) : "";
		} catch (JSONException e) {
			ItvLog.w(TAG, "getString()", e);
			return "";
		}
	}

	/**
	 * Same path rules as getString(), but returns null where that returns "".
	 */
	@Override
	public String optString(JSONObject jsonObject, String... args) {
		try {
			JSONObject json = jsonObject;
			for (int i = 0; i < args.length - 1; i++) {
				if (json != null && json.has(args[i])) {
					json = json.optJSONObject(args[i]);
				} else {
					return null;
				}
			}
			return (json != null && json.has(args[args.length - 1])) ? json.getString(args[args.length - 1]) : null;
		} catch (JSONException e) {
			ItvLog.d(TAG, "optString()", e);
			return null;
		}
	}

	@Override
	public int getInt(JSONObject jsonObject, String... args) {
		try {
			JSONObject json = jsonObject;
			for (int i = 0; i < args.length - 1; i++) {
				// Unlike the string getters, there is no null check. A segment that exists but is
				// not an object throws JSONException, which gives -1. A missing value also gives
				// -1, so it cannot be told apart from a stored -1.
				if (json.has(args[i])) {
					json = json.getJSONObject(args[i]);
				} else {
					return -1;
				}
			}
			return json.has(args[args.length - 1]) ? json.getInt(args[args.length - 1]) : -1;
		} catch (JSONException e) {
			ItvLog.d(TAG, "getInt()", e);
			return -1;
		}
	}

	@Override
	public long getLong(JSONObject jsonObject, String... args) {
		try {
			JSONObject json = jsonObject;
			for (int i = 0; i < args.length - 1; i++) {
				if (json.has(args[i])) {
					json = json.getJSONObject(args[i]);
				} else {
					return -1;
				}
			}
			return json.has(args[args.length - 1]) ? json.getLong(args[args.length - 1]) : -1;
		} catch (JSONException e) {
			ItvLog.d(TAG, "getLong()", e);
			return -1;
		}
	}

	@Override
	public boolean getBoolean(JSONObject jsonObject, String... args) {
		return getBoolean(jsonObject, false, args);
	}

	@Override
	public boolean getBoolean(JSONObject jsonObject, boolean defaultValue, String... args) {
		try {
			JSONObject json = jsonObject;
			for (int i = 0; i < args.length - 1; i++) {
				if (json.has(args[i])) {
					json = json.getJSONObject(args[i]);
				} else {
					return defaultValue;
				}
			}
			return json.has(args[args.length - 1]) ? json.getBoolean(args[args.length - 1]) : defaultValue;
		} catch (JSONException e) {
			ItvLog.d(TAG, "getBoolean()", e);
			return defaultValue;
		}
	}

	@Override
	public Double getDouble(JSONObject jsonObject, String... args) {
		try {
			JSONObject json = jsonObject;
			for (int i = 0; i < args.length - 1; i++) {
				if (json.has(args[i])) {
					json = json.getJSONObject(args[i]);
				} else {
					return 0.0;
				}
			}
			// A missing value gives 0.0, so it cannot be told apart from a stored zero.
			return json.has(args[args.length - 1]) ? json.getDouble(args[args.length - 1]) : 0.0;
		} catch (JSONException e) {
			ItvLog.d(TAG, "getDouble()", e);
			return 0.0;
		}
	}

	@Override
	public void putString(JSONObject jsonObject, String key, String value) {
		try {
			// putOpt does nothing when key or value is null, so a null value leaves any existing
			// entry in place.
			jsonObject.putOpt(key, value);
		} catch (JSONException e) {
			ItvLog.e(TAG, "putString()", e);
		}
	}

	@Override
	public ItvArray getItvArray(JSONObject jsonObject, String... args) {
		String key = "";
		JSONObject json = jsonObject;
		try {
			for (int i = 0; i < args.length - 1; i++) {
				key = args[i];
				json = json.optJSONObject(args[i]);
				if (json == null) {
					return new ItvArray();
				}
			}

			key = args[args.length - 1];
			// A missing intermediate object or a non-array final value gives an empty ItvArray.
			return (json.optJSONArray(key) != null) ? new ItvArray(json.getJSONArray(key)) : new ItvArray();
		} catch (JSONException e) {
			ItvLog.d(TAG, "getItvArray", e);
			return new ItvArray(json.optString(key));
		}

	}

	@Override
	public JSONArray getJSONArray(JSONObject jsonObject, String... args) {
		String key = "";
		JSONObject json = jsonObject;
		try {
			for (int i = 0; i < args.length - 1; i++) {
				key = args[i];
				// A segment holding an array is entered through its first element, so
				// {"a":[{"b":...}]} resolves like {"a":{"b":...}}.
				json = json.optJSONObject(args[i]) == null ? (json.optJSONArray(args[i]) != null ? getJSONArray(json, args[i]).optJSONObject(0) : null) : json.optJSONObject(args[i]);
				if (json == null) {
					return new JSONArray();
				}
			}

			key = args[args.length - 1];
			// A single object at the final key is wrapped in a one-element array. For any other
			// value, getJSONObject throws and the catch block wraps its string form. A missing
			// final key therefore gives [""].
			return json.optJSONArray(key) != null ? json.optJSONArray(key) : new JSONArray().put(json.getJSONObject(key));
		} catch (JSONException e) {
			return new JSONArray().put(json.optString(key));
		}
	}

	@Override
	public JSONObject getJSONObject(JSONObject jsonObject, String... args) {
		try {
			JSONObject json = jsonObject;
			for (int i = 0; i < args.length - 1; i++) {
				json = json.optJSONObject(args[i]) == null ? (json.optJSONArray(args[i]) != null ? getJSONArray(json, args[i]).optJSONObject(0) : null) : json.optJSONObject(args[i]);
				if (json == null) {
					return new JSONObject();
				}
			}
			// Missing paths give an empty JSONObject rather than null.
			return json.optJSONObject(args[args.length - 1]) != null ? json.getJSONObject(args[args.length - 1]) : new JSONObject();

		} catch (JSONException e) {
			return null;
		}
	}

	@Override
	public boolean has(JSONObject jsonObject, String... args) {
		try {
			JSONObject json = jsonObject;
			for (int i = 0; i < args.length - 1; i++) {
				if (!json.has(args[i])) {
					return false;
				} else {
					// A segment that exists but is not an object throws here, so the result is
					// false.
					json = json.getJSONObject(args[i]);
				}
			}
			return json.has(args[args.length - 1]);
		} catch (JSONException e) {
			ItvLog.d(TAG, "has()", e);
			return false;
		}
	}

	/**
	 * Returns this parser to the pool for reuse.<br>
	 * <b>Packaged-visible method to minimize access</b>
	 */
	void recycle() {
		bin.recycle(this);
	}

	/**
	 * Takes an {@link ItvJSONParser} for the given class from the pool, creating a new one if none is available.<br>
	 * Call {@link #recycle()} of this instance after use so it can be reused.<br>
	 * <b>Packaged-visible to minimize access</b>
	 * @param cls must extend {@link CommonInfo}
	 * @return an {@link ItvJSONParser} mapped to passed {@link Class}
	 * @throws NoSuchMethodException
	 */
	static <U extends CommonInfo> ItvJSONParser<U> getInstance(Class<U> cls) throws NoSuchMethodException {
		return bin.take(cls);
	}

	/**
	 * Auto create the {@link CommonInfo} only from {@link JSONObject}.<br>
	 * Simply passing the {@link Class} of the {@link CommonInfo} is enough to get things done.
	 * @param cls must extend {@link CommonInfo}
	 * @param jsonObject that has the info of the requesting {@link CommonInfo}
	 * @return an instance of requesting {@link CommonInfo} with given {@link Class cls} and {@link JSONObject jsonObject}
	 * @throws IllegalAccessException 
	 * @throws InstantiationException 
	 * @throws NoSuchMethodException 
	 * @throws InvocationTargetException 
	 * @throws IllegalArgumentException 
	 */
	public static <U extends CommonInfo> U parse(Class<U> cls, JSONObject jsonObject) throws NoSuchMethodException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// If construction throws, this parser is not returned to the pool, and a later take()
		// creates a new one.
		ItvJSONParser<U> parser = bin.take(cls);
		U info = parser.toCommonInfo(jsonObject);
		parser.recycle();
		return info;
	}

	/**
	 * Same as
	 * {@link #parse(JSONObject, boolean)} with <code>browse = true</code>
	 * @throws IllegalAccessException 
	 * @throws InstantiationException 
	 * @throws NoSuchMethodException 
	 * @throws InvocationTargetException 
	 * @throws IllegalArgumentException 
	 */
	public static CommonInfo parse(JSONObject jsonObject) throws NoSuchMethodException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		return parse(jsonObject, true);
	}

	/**
	 * Auto create the {@link CommonInfo} only from {@link JSONObject}.<br>
	 * <code>contentType</code> of the {@link JSONObject} object is considered to create the response Object.
	 * @param jsonObject that has the info of the requesting {@link CommonInfo}
	 * @param browse if true, instance is browse {@link CommonInfo} specific class<br>
	 * otherwise the default class of the content type is used
	 * @return an instance of requesting {@link CommonInfo} with given {@link JSONObject jsonObject}
	 * @throws IllegalAccessException 
	 * @throws InstantiationException 
	 * @throws NoSuchMethodException 
	 * @throws InvocationTargetException 
	 * @throws IllegalArgumentException 
	 */
	public static CommonInfo parse(JSONObject jsonObject, boolean browse) throws NoSuchMethodException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		ItvObjectType type = ItvObjectType.valueOfOpt(jsonObject.optString("contentType"));
		return parse((Class<? extends CommonInfo>) (browse ? type.browseClass : type.getDefaultClass()), jsonObject);
	}

	/**
	 * Helper method to create an instance of {@link ItvJSONParser}
	 * @param class1 A class that extends {@link CommonInfo}
	 * @return an instance of {@link ItvJSONParser}
	 * @throws NoSuchMethodException
	 */
	public static ItvJSONParser<?> newParser(Class<?> class1) throws NoSuchMethodException {
		// Bypasses the pool. The result can still be passed to recycle() and join it.
		return new ItvJSONParser(class1);
	}

	// =========== PRIVATE HASHMAP CLASS =============== //
	private static class ParserBin extends HashMap<Class<? extends CommonInfo>, ArrayList<ItvJSONParser<CommonInfo>>> {
		private static final long serialVersionUID = 1L;

		private synchronized <U extends CommonInfo>ItvJSONParser<U> take(Class<U> cls) throws NoSuchMethodException {
			ArrayList<ItvJSONParser<CommonInfo>> parsers = get(cls);
			// An empty or absent list makes a new parser, so the pool grows only through
			// recycle().
			return (ItvJSONParser<U>) (parsers != null && parsers.size() > 0 ? (ItvJSONParser<U>) parsers.remove(0) : new ItvJSONParser<U>(cls));
		}

		private synchronized <U extends CommonInfo> void recycle(ItvJSONParser<U> parser) {
			ArrayList<ItvJSONParser<CommonInfo>> parsers = get(parser._class);
			if (parsers == null) {
				parsers = new ArrayList<ItvJSONParser<CommonInfo>>();
				put((Class<? extends CommonInfo>) parser._class, parsers);
			}
			parsers.add((ItvJSONParser<CommonInfo>) parser);
		}
	}
}
