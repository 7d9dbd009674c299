package com.vallenex.android;

import androidx.annotation.NonNull;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.JSONSerializable;
import com.vallenex.android.utils.ItvLog;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * ArrayList type to be used.<br/>
 * Use the parseFromJSON method for initialisation.
 */
public class ItvList<E extends CommonInfo> extends ArrayList<E> {
    /**
     * The list is Serializable through ArrayList, so this id must stay fixed for previously
     * serialized lists to read back.
     */
    private static final String TAG = ItvList.class.getSimpleName();
    private static final long serialVersionUID = 3835309256376248672L;

	/**
	 * Items parsed as GENERIC are dropped unless the caller passes its own ignore list, such as
	 * NO_IGNORE_TYPES.
	 */
	private static final ItvObjectType[] DEFAULT_IGNORE_TYPES = {ItvObjectType.GENERIC};

	public static final ItvObjectType[] NO_IGNORE_TYPES = new ItvObjectType[0];
	public static final ItvList EMPTY_LIST = new ItvList();

    public ItvList() {
        super();
    }

	public ItvList(int initialSize) {
		super(initialSize);
	}

    public ItvList(Collection<? extends E> collection) {
        super(collection);
    }

    public ItvList(E[] array) {
        super();
        if (array != null) {
            for (E e : array) {
                add(e);
            }
        }
    }

    /**
     * Add new items from a JSONArray to the ItvList.
     * @param jsonArray - JSONArray containing data to be de-serialised from JSON.
     * @return This object after the new items were added.
     */
	public <T extends E> ItvList<E> parseFromJSONArray(JSONArray jsonArray, Class<T> itemClass) {
		return parseFromJSONArray(jsonArray, itemClass, DEFAULT_IGNORE_TYPES);
	}

	/**
	 * Parse an array of JSON objects into an ItvList
	 *
	 * @param jsonArray    the array of object to parse
	 * @param itemClass    the parser to use
	 * @param ignoredTypes Objects to discard. DO NOT PASS NULL INSTEAD OF EMPTY LIST
	 * @param <T>          The type of the objects to parse into.
	 * @return This object after the new items were added.
	 */
	public <T extends E> ItvList<E> parseFromJSONArray(JSONArray jsonArray, Class<T> itemClass, ItvObjectType[] ignoredTypes) {
		// Failing to obtain a parser is logged and leaves the list unchanged, so callers get back
		// this list either way.
		try {
			ItvJSONParser<T> parser = ItvJSONParser.getInstance(itemClass);
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					// A bad entry is logged and skipped and parsing goes on with the next index,
					// so the result can be shorter than the array.
					T parsed = (T) parser.toItvObject(jsonArray.getJSONObject(i));
					ItvObjectType type = parsed.getType();
					boolean canAdd = true;
					// An empty ignoredTypes keeps every parsed item. Null fails here as soon as
					// the array has one entry.
					for (ItvObjectType filtered : ignoredTypes) {
						if (filtered == type) {
							canAdd = false;
							break;
						}
					}
					if (canAdd) {
						add(parsed);
					}
				} catch (JSONException e) {
					ItvLog.e(TAG, e.toString());
				} catch (IllegalArgumentException e) {
					ItvLog.e(TAG, e.toString());
				} catch (InvocationTargetException e) {
					ItvLog.e(TAG, e.toString() + " " + itemClass.getSimpleName());
				}
			}
			// Reached only after the loop ends, so the parser is released once per call.
			parser.recycle();
		} catch (IllegalAccessException e) {
			ItvLog.e(TAG, e.toString());
		} catch (InstantiationException e) {
			ItvLog.e(TAG, e.toString());
		} catch (NoSuchMethodException e) {
			ItvLog.e(TAG, "failed to obtain a parser for " + itemClass.getCanonicalName() + " " + e.toString());
		}
		return this;
	}

    /**
     * Add new items from a JSONArray to the ItvList.
     * @param jsonArray - JSONArray containing data to be de-serialised from JSON.
     * @return This object after the new items were added.
     */
    public ItvList<E> parseFromJSONArray(JSONArray jsonArray) {
		return parseFromJSONArray(jsonArray, true);
	}

    /**
     * Add new items from a JSONArray to the ItvList.
     * @param jsonArray - JSONArray containing data to be de-serialised from JSON.
     * @param skipDuplicates flag passed on to {@link ItvJSONParser#parse}.
     * @return This object after the new items were added.
     */
	public ItvList<E> parseFromJSONArray(JSONArray jsonArray, boolean skipDuplicates) {
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				// Erasure means this cast is not checked here. An item of another type shows up
				// later as a ClassCastException at the caller.
				@SuppressWarnings("unchecked")
				E item = (E) ItvJSONParser.parse(jsonArray.getJSONObject(i), skipDuplicates);
				add(item);
			} catch (JSONException e1) {
				ItvLog.e(TAG, e1.toString());
			} catch (IllegalArgumentException e) {
				ItvLog.e(TAG, e.toString());
			} catch (InvocationTargetException e) {
				ItvLog.e(TAG, e.toString());
			} catch (NoSuchMethodException e) {
				ItvLog.e(TAG, e.toString());
			} catch (IllegalAccessException e) {
				ItvLog.e(TAG, e.toString());
			} catch (InstantiationException e) {
				ItvLog.e(TAG, e.toString());
			}
		}
		return this;
	}

    /**
     * Get the index of an element in the list using the elements uri.
     * If more elements are with the same uri, the last element's index is returned.
     * @param uri - The URI of the element to find.
     * @return The index of the element which URI was requested.<br/>
     *         Returns <b>-1</b> when it is not in the list or the list is empty.
     */
	public int indexOfUri(String uri) {
		int uriIndex = -1;
		for (int i = 0; i < size(); i++) {
			// Every entry is scanned with no early exit, so the last match wins. getByTitle below
			// returns the first match instead.
			if (get(i).getUri().equals(uri)) {
				uriIndex = i;
			}
		}
		return uriIndex;
	}

    /**
     * Get an element from the list using its title.
     * @param title - The title of the element to find.
     * @return The CommonInfo object which title was requested.<br/>
     *         Returns <b>null</b> when it is not in the list or the list is empty.
     */
	public CommonInfo getByTitle(String title) {
		for (int i = 0; i < size(); i++) {
			if (get(i).getTitle().equals(title)) {
				return get(i);
			}
		}
		return null;
	}

    /**
     * Serialize this object into a JSONArray.
     * @return A JSONArray containing the items within .
     * @throws JSONException if an item does not implement JSONSerializable
     */
    public JSONArray toJSONArray() throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (E e : this) {
			// The first element that is not JSONSerializable throws, and no partial array is
			// returned.
			if (e instanceof JSONSerializable) {
				jsonArray.put(((JSONSerializable) e).toJSON());
			} else {
				throw new JSONException(e.getClass().getSimpleName() + " does not implement JSONSerializable");
			}
        }
        return jsonArray;
    }

    /**
     * Converts this list into a CommonInfo array
     * @return an array of objects contained in the list
     */
	@Override
	@NonNull
	public CommonInfo[] toArray() {
	    // Narrows the return from Object[] to CommonInfo[] so callers need no cast.
	    CommonInfo[] array = new CommonInfo[size()];

	    for(int ii = 0; ii < array.length; ++ii) {
	    	array[ii] = get(ii);
	    }

	    return array;
    }

	/**
	 * Converts this list to a primitive array of objects. WARNING - a ClassCastException
	 * will be thrown if any of the objects are not marked with <code>T</code>, depending
	 * on <code>elementClass</code>.
	 *
	 * @param elementClass The expected class of each element. a <code>ClassCastException</code> will be
	 *                     thrown if any of the elements in this list cannot be casted to <code>elementClass</code>.
	 * @return A primitive array of objects.
	 */
	@SuppressWarnings("unchecked")
	public E[] toCastArray(Class<? extends E> elementClass) {
		// Array.newInstance gives an array whose runtime component type is elementClass, so the
		// unchecked cast is real. An element of another type fails on store with
		// ArrayStoreException.
		E[] array = (E[]) Array.newInstance(elementClass, size());

		for(int i = 0; i < size(); i++) {
			array[i] = get(i);
		}

		return array;
	}
	
	/**
	 * Adds uncommon elements from another list into this one, starting at a predefined index
	 * @param index - The index where the first item is to be inserted.
	 * @param list - The list of items to be added to this list.
	 */
	public void addAll(int index, ItvList<E> list, boolean allowDuplicates) {
		// Walks the source backwards and always inserts at the same index, so the inserted items
		// keep their source order. Inserting [a, b] at 0 adds b, then a, giving [a, b, ...].
		for (int i = list.size()-1; i >= 0; i--) {
			E e = list.get(i);
            // contains also sees items inserted earlier in this loop. When the source itself holds
            // duplicates, the copy kept is its last occurrence.
            if (!allowDuplicates && contains(e))
                continue;
			add(index, e);
		}
	}
	
	/**
	 * Adds uncommon elements from another list into this one, adding the new items at the 
	 * end of the list.
	 * @param list - List of items to be added to this list.
	 */
	public void addAll(ItvList<E> list, boolean allowDuplicates) {
		addAll(size(), list, allowDuplicates);
	}
	
	/**
	 * Only items whose type is listed are appended. An empty types array adds nothing.
	 */
	public void addAll(ItvList<E> list, ItvObjectType... types) {
		for (E t : list) {
            boolean add = false;
            for (ItvObjectType type: types) {
                if (type == t.getType()) {
                    add = true;
                    break;
                }
            }
            if (add)
                add(t);
		}
	}
	
	/**
	 * Removes all items with the provided types, if any in the list
	 * @param types - Object types to be removed
	 */
	public void removeAllWithType (ItvObjectType... types) {
		// Removes through the iterator so that deleting while walking the list does not throw
		// ConcurrentModificationException.
		Iterator<E> iterator = iterator();
		while (iterator.hasNext()) {
			E t = iterator.next();
            boolean remove = false;
            for (ItvObjectType type: types) {
                if (type == t.getType()) {
                    remove = true;
                    break;
                }
            }
            if (remove)
                iterator.remove();
		}
	}
	
	/**
	 * Using the current list, this method generates a list of items of given type(s).
	 * @param types - Object types to be extracted from list
	 * @return List of items with the provided types, if any in the list
	 */
	public ItvList<E> getAllWithType (ItvObjectType... types) {
		ItvList<E> list = new ItvList<>();
		
		for (E t : this) {
			for ( ItvObjectType type: types) {
				if (type == t.getType()) {
					list.add(t);
				}
			}
		}
		return list;
	}
    
	/**
	 * Generate a list of non restricted items.
	 */
    public ItvList<E> getAllNonRestricted () {
        ItvList<E> results = new ItvList<>();
        for (E item: this) {
            if (!item.isRestricted())
                results.add(item);
        }
        return results;
    }
    
	/**
	 * Accumulate the elements of another list into this one, sorting them according to <em>comp</em> comparator
	 *
	 * @param list - List of items to be added to this list.
	 * @param comp - Comparator for the List of items, indicating order.
	 * @return - Accumulated list
	 */
	public ItvList<E> accumulate(List<E> list, Comparator<E> comp) {
		for (E newObj : list) {
			boolean inserted = false;
			for (E existingObj : this) {
				// Each new item goes in front of the first existing item that the comparator ranks
				// after it. indexOf finds that item by equals.
				if (comp.compare(newObj, existingObj) < 0) {
					add(indexOf(existingObj), newObj);
					inserted = true;
					break;
				}
			}
			if (!inserted) {
				add(newObj);
			}
		}
		return this;
	}
}
