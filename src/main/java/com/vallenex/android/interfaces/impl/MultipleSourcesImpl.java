package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.tv.ItvSourcedProgramObject;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.MultipleSourcesUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.utils.ItvLog;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The programs an item can be watched from, grouped by source: a list of
 * {"type": source, "content": [programs]} entries.
 */
public class MultipleSourcesImpl implements MultipleSourcesUnit {

	private static final String TAG = MultipleSourcesImpl.class.getSimpleName();

	/**
	 * Keyed by source type, so each source appears at most once and iteration runs in enum ordinal
	 * order. A missing key means the item has no content from that source.
	 */
	private final EnumMap<MultipleAvailableSources.Source, ItvSourcedProgramObject[]> mSources = new EnumMap<MultipleAvailableSources.Source, ItvSourcedProgramObject[]>(MultipleAvailableSources.Source.class);

	public static final Parcelable.Creator<MultipleSourcesImpl> CREATOR = new Parcelable.Creator<MultipleSourcesImpl>() {
		@Override
		public MultipleSourcesImpl createFromParcel(Parcel in) {
			return new MultipleSourcesImpl(in);
		}

		@Override
		public MultipleSourcesImpl[] newArray(int size) {
			return new MultipleSourcesImpl[size];
		}
	};

	public MultipleSourcesImpl(ResponseDataMapper responseDataMapper, ItvJSONParser<?> parser, JSONObject v) {
		this(parser, responseDataMapper.valueFor(parser, v, "MultipleSourcesUnit.sources", ResponseDataMapper.DEFAULT_JSON_ARRAY));
	}

	/**
	 * @param jsonSources the list of sources, each with a "type" and its "content" programs
	 */
	public MultipleSourcesImpl(ItvJSONParser<?> parser, JSONArray jsonSources) {
		final int len = jsonSources.length();
		for (int i = 0; i < len; ++i) {
			JSONObject jsonSource = jsonSources.optJSONObject(i);
			if (jsonSource != null) {
				// Entries that are not JSON objects are skipped without a log; entries without a
				// "type" are logged and skipped.
				String sourceName = jsonSource.optString("type", null);
				if (sourceName != null) {
					try {
						// The name must match a Source constant exactly, or valueOf throws and the
						// entry is logged and skipped. If a type appears twice, the later entry
						// replaces the earlier one.
						MultipleAvailableSources.Source source = MultipleAvailableSources.Source.valueOf(sourceName);
						JSONArray episodesArray = parser.getJSONArray(jsonSource, "content");

						// Add all episodes from that source to sources array
						ItvList<ItvSourcedProgramObject> episodes = new ItvList<ItvSourcedProgramObject>();
						mSources.put(source, episodes.parseFromJSONArray(episodesArray, ItvSourcedProgramObject.class)
								.toCastArray(ItvSourcedProgramObject.class));
					} catch(IllegalArgumentException e) {
						ItvLog.w(TAG, "unknown source type " + sourceName);
					}
				} else {
					ItvLog.w(TAG, "missing source type");
				}
			}
		}
	}

	protected MultipleSourcesImpl(Parcel source) {
		final int sourcesSize = source.readInt();
		for (int i = 0; i < sourcesSize; ++i) {
			// Sources are stored by enum ordinal, so reordering or inserting Source constants
			// changes how parcels already written are read back. An ordinal outside the enum
			// throws here.
			mSources.put(MultipleAvailableSources.Source.values()[source.readInt()], source.<ItvSourcedProgramObject>createTypedArray(ItvSourcedProgramObject.CREATOR));
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		final Set<MultipleAvailableSources.Source> keys = mSources.keySet();
		// Layout is the entry count, then an (ordinal, typed array) pair per entry, which the
		// parcel constructor reads back in the same order.
		dest.writeInt(keys.size());
		for (MultipleAvailableSources.Source source : keys) {
			ItvSourcedProgramObject[] episodeSources = mSources.get(source);
			dest.writeInt(source.ordinal());
			dest.writeTypedArray(episodeSources, 0);
		}
	}

	/**
	 * Sets nested sources common data (source, title, basic images)
	 */
	@Override
	public void setCommonSourcesFields(String title, List<ItvCommonObject.Image> images) {
		// Later changes to the host's title or images are not pushed to the sourced entries; they
		// only get the values present when this runs.
		for (MultipleAvailableSources.Source source : MultipleAvailableSources.Source.values()) {
			ItvSourcedProgramObject[] sources = mSources.get(source);
			if (sources != null) {
				for (ItvSourcedProgramObject episode : sources) {
					episode.setSource(source);
					episode.setTitle(title);
					episode.setImages(images);
				}
			}
		}
	}

	/**
	 * Return sources for given sources/type
	 * @param sources sources to return the programs of
	 */
	@Override
	public ItvSourcedProgramObject[] getSources(MultipleAvailableSources.Source... sources) {
		// Results keep the requested order, a source requested twice contributes its entries
		// twice, and no match gives an empty array.
		final ItvList<ItvSourcedProgramObject> result = new ItvList<ItvSourcedProgramObject>();
		for (MultipleAvailableSources.Source s : sources) {
			ItvSourcedProgramObject[] sourced = mSources.get(s);
			if (sourced != null) {
				result.addAll(Arrays.asList(sourced));
			}
		}
		return result.toCastArray(ItvSourcedProgramObject.class);
	}
}
