/*
 * Holds the shared catalogue fields of an item (title, description, ids, URI, images, thumbnail
 * and a playability flag) and implements CommonInfoUnit over them. Values arrive by one of four
 * routes: parsed from a backend JSON object through a ResponseDataMapper, copied from another
 * CommonInfoUnit, read back from a Parcel, or filled with placeholders for a given URI and
 * children string. The Parcel constructor and writeToParcel must handle the fields in the same
 * order. Title, URI and image list can be changed through setters. The transcoder, playback and
 * decryption flags are not per item but are read from static fields of ItvCommonObject.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonInfoImpl implements CommonInfoUnit {

	/**
	 * Log tag for the playback-resource loop; the image loop logs under the runtime class name
	 * instead, which differs in subclasses.
	 */
	private static final String TAG = CommonInfoImpl.class.getSimpleName();

	private final String mAnalyticsSubObjectId;
	private final String mChildren;
	private final String mContentId;
	private final String mDescription;
	/**
	 * After JSON parsing this holds only images whose direct flag was set; getImage scans it in
	 * list order.
	 */
	private List<ItvCommonObject.Image> mImages;
	private final String mThumbnail;
	private String mTitle;
	private String mUri;

	/**
	 * Rebuilds instances through the protected Parcel constructor.
	 */
	public static final Parcelable.Creator<CommonInfoImpl> CREATOR = new Parcelable.Creator<CommonInfoImpl>() {
		@Override
		public CommonInfoImpl createFromParcel(Parcel in) {
			return new CommonInfoImpl(in);
		}

		@Override
		public CommonInfoImpl[] newArray(int size) {
			return new CommonInfoImpl[size];
		}
	};

	/**
	 * From JSON this is true if any playback resource uses HLS, or else it takes the
	 * technically_playable field, which defaults to true when absent.
	 */
	private boolean mTechnicallyPlayable;

	/**
	 * Each string lookup passes an empty default to the mapper along with a key such as
	 * CommonInfoUnit.title.
	 */
	public CommonInfoImpl(ResponseDataMapper responseDataMapper, ItvJSONParser<?> jsonParser, JSONObject v){
		mUri = responseDataMapper.valueFor(jsonParser, v, "CommonInfoUnit.uri", "");
		mAnalyticsSubObjectId = responseDataMapper.valueFor(jsonParser, v, "CommonInfoUnit.analytics_sub_object_id", "");
		mChildren = responseDataMapper.valueFor(jsonParser, v, "CommonInfoUnit.children", "");
		mContentId = responseDataMapper.valueFor(jsonParser, v, "CommonInfoUnit.content_id", "");
		String description = responseDataMapper.valueFor(jsonParser, v, "CommonInfoUnit.description", "");
		// An empty full description falls back to the reduced description; if both are empty the
		// field stays empty.
		if (description.isEmpty()) {
			description = responseDataMapper.valueFor(jsonParser, v, "CommonInfoUnit.reduced_description", "");
		}
		mDescription = description;
		// Thumbnails are only read below API level 4
		if (ItvEdgeManager.getApiLevel() < 4) {
			String thumbnail = responseDataMapper.valueFor(jsonParser, v, "CommonInfoUnit.thumbnail", "");
			// An empty value, or one whose path contains /default, becomes null, so a placeholder
			// thumbnail is reported as no thumbnail.
			mThumbnail = (thumbnail.isEmpty() || thumbnail.contains("/default")) ? null : thumbnail;
		} else {
			// From API level 4 on no thumbnail is read, so getThumbnail returns null.
			mThumbnail = null;
		}
		mTitle = responseDataMapper.valueFor(jsonParser, v, "CommonInfoUnit.title", "");
		
		// Starts empty so getImage and hasImage still work when the JSON has no images.
		mImages = new ArrayList<ItvCommonObject.Image>();
		if (responseDataMapper.has(jsonParser, v, "CommonInfoUnit.images")) {
			final JSONArray imagesJson = responseDataMapper.valueFor(jsonParser, v, "CommonInfoUnit.images", ResponseDataMapper.DEFAULT_JSON_ARRAY);
			// Identity check against the shared default array: getting it back means the mapper
			// found no usable array, so nothing is added.
			if (imagesJson != ResponseDataMapper.DEFAULT_JSON_ARRAY) {
				for (int idx = 0; idx < imagesJson.length(); ++idx) {
					try {
						final ItvCommonObject.Image image = new ItvCommonObject.Image(imagesJson.getJSONObject(idx));
						// Images without the direct flag are dropped.
						if (image.direct) {
							mImages.add(image);
						}
					} catch (JSONException e) {
						// A malformed entry or an unknown usage is logged and skipped, and the
						// remaining entries are still read.
						ItvLog.w(getClass().getSimpleName(), "Invalid image JSON: " + e.toString());
					} catch (IllegalArgumentException e) {
						ItvLog.w(getClass().getSimpleName(), "Invalid image usage: " +  e.toString());
					}
				}
			}			
		}
		
		// With a list of playback resources, the item is technically playable if any of them is HLS
		if (responseDataMapper.has(jsonParser, v, "CommonInfo.multiple_playback_resources")) {
			// Starts false, so an empty list or a list with no HLS entry leaves the item not
			// playable.
			mTechnicallyPlayable = false;
			final JSONArray playableResources = responseDataMapper.valueFor(jsonParser, v, "CommonInfo.multiple_playback_resources", ResponseDataMapper.DEFAULT_JSON_ARRAY);
			final int nPlayableResources = playableResources.length();
			if (nPlayableResources > 0) {
				for (int idx = 0; idx < nPlayableResources; ++idx) {
					try {
						final String protocol = responseDataMapper.valueFor(jsonParser, playableResources.getJSONObject(idx), "CommonInfo.multiple_playback_protocol", "");
						// Example: with two resources, where the first fails to parse and the
						// second is HLS, the first is logged and skipped and the second sets true
						// and ends the loop.
						if (PlayableResource.Protocol.from(protocol) == PlayableResource.Protocol.HLS) {
							mTechnicallyPlayable = true;
							break;
						}
					} catch (JSONException | IllegalArgumentException e) {
						ItvLog.d(TAG, e.toString());
					}
				}
			}
		} else {
			// Without a resource list the single flag is used, and a missing flag counts as
			// playable.
			mTechnicallyPlayable = responseDataMapper.valueFor(jsonParser, v, "CommonInfoUnit.technically_playable", true).booleanValue();
		}
	}
	
	/**
	 * Copies field by field from any CommonInfoUnit and takes its image list as returned by
	 * getImages.
	 */
	public CommonInfoImpl(CommonInfoUnit impl) {
		mAnalyticsSubObjectId = impl.getAnalyticsSubObjectId();
		mChildren = impl.getChildren();
		mContentId = impl.getContentId();
		mDescription = impl.getDescription();
		mImages = impl.getImages();
		mThumbnail = impl.getThumbnail();
		mTitle = impl.getTitle();
		mUri = impl.getUri();
		mTechnicallyPlayable = impl.isTechnicallyPlayable(); 
	}

	/**
	 * Delegates to the placeholder constructor with an empty URI and an empty children string.
	 */
	public CommonInfoImpl() {
		this("", "");
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; the image list is rebuilt with
	 * the Image creator.
	 */
	protected CommonInfoImpl(Parcel in) {
		mAnalyticsSubObjectId = in.readString();
		mChildren = in.readString();
		mContentId = in.readString();
		mDescription = in.readString();
		mImages = in.createTypedArrayList(ItvCommonObject.Image.CREATOR); 
		mThumbnail = in.readString();
		mTitle = in.readString();
		mUri = in.readString();
		mTechnicallyPlayable = (in.readByte() != 0);
	}

	/** Constructor for "fake" CommonInfo instances */
	public CommonInfoImpl(String uri, String children) {
		// Placeholder values: the analytics id and thumbnail are null, other strings are empty,
		// the image list is empty, and the playable flag keeps its default of false.
		mAnalyticsSubObjectId = null;
		mChildren = children;
		mContentId = "";
		mDescription = "";
		mImages = new ArrayList<ItvCommonObject.Image>();
		mThumbnail = null;
		mTitle = "";
		mUri = uri;
	}

	@Override
	public String getUri() {
		return mUri;
	}

	@Override
	public String getThumbnail() {
		return mThumbnail;
	}

	@Override
	public ItvCommonObject.Image getImage(ImageUsage usage) {
		// Returns the first image whose usage equals the requested one, or null when none match,
		// including when the list is empty.
		for(ItvCommonObject.Image image : mImages) {
			if(image.usage == usage) {
				return image;
			}
		}

		return null;
	}

	@Override
	public String getTitle() {
		return mTitle;
	}

	@Override
	public String getContentId() {
		return mContentId;
	}

	@Override
	public String getDescription() {
		return mDescription;
	}

	@Override
	public boolean hasImage(ImageUsage usage) {
		// True exactly when getImage finds a match.
		return getImage(usage) != null;
	}

	@Deprecated
	@Override
	public ImageUsage getDefaultImageUsage() {
		// Fixed results: no default image usage is reported, hasDefaultImage returns false and the
		// no-argument getImage returns null.
		return null;
	}

	@Deprecated
	@Override
	public boolean hasDefaultImage() {
		return false;
	}

	@Deprecated
	@Override
	public ItvCommonObject.Image getImage() {
		return null;
	}

	@Override
	public String getChildren() {
		return mChildren;
	}

	@Override
	public String getAnalyticsSubObjectId() {
		return mAnalyticsSubObjectId;
	}

	@Override
	public ExternalSourceType getExternalSourceType() {
		// Every instance of this class reports the backoffice as its source, whatever the JSON
		// contained.
		return ExternalSourceType.BACKOFFICE;
	}

	@Override
	public boolean isTechnicallyPlayable() {
		return mTechnicallyPlayable;
	}

	@Override
	public void setUri(String uri) {
		mUri = uri;
	}

	@Override
	public void setTitle(String title) {
		mTitle = title;
	}

	@Override
	public void setImages(List<ItvCommonObject.Image> images) {
		// Replaces the list reference, so later getImage calls search the new list.
		mImages = images;
	}
	
	@Override
	public List<ItvCommonObject.Image> getImages() {
		return mImages;
	}
	
	@Override
	public boolean isTranscoderAvailable() {
		// Reads a static flag on ItvCommonObject that all items share; the two methods below work
		// the same way.
		return ItvCommonObject.transcoderAvailable;
	}
	
	@Override
	public boolean isPlaybackDisabled() {
		return ItvCommonObject.noPlayback;
	}

	@Override
	public boolean isDecryptionDisabled() {
		return ItvCommonObject.noDecryption;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mAnalyticsSubObjectId);
		dest.writeString(mChildren);
		dest.writeString(mContentId);
		dest.writeString(mDescription);
		dest.writeTypedList(mImages);
		dest.writeString(mThumbnail);
		dest.writeString(mTitle);
		dest.writeString(mUri);
		// The flag is written as one byte, 1 or 0, and the Parcel constructor turns any non-zero
		// byte back into true.
		dest.writeByte((byte)(mTechnicallyPlayable?1:0));
	}
}
