/*
 * Represents a TV/movie item whose data lives in two units: a parental restriction unit and a
 * common info unit. Both are built from the same JSON object through one shared response mapper,
 * which maps unit field names to JSON keys. Almost every accessor delegates to one of the two
 * units, so replacing a unit through its setter changes what all related getters return. Parceling
 * writes the parental unit, then the common info unit, and reads them back in that order.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ItvTvMovieItemObject extends ItvObject implements CommonInfo, Parcelable {
	/**
	 * Shared by all instances and consulted by both unit constructors. Each entry pairs a
	 * unit-qualified field name with the JSON key or keys the unit reads that field from.
	 */
	private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {
		@Override
		public void initResponseMap(HashMap<String, String[]> map) {
			map.put("ParentalyRestricted.rating_data", new String[] { "parentalLevel" });
			map.put("ParentalyRestricted.type", new String[] { "contentType" });
			
			map.put("CommonInfoUnit.uri", new String[] { "uri" });
			map.put("CommonInfoUnit.thumbnail", new String[] { "thumbnail" });
			map.put("CommonInfoUnit.images", new String[] { "images", "image" });
			map.put("CommonInfoUnit.title", new String[] { "title" });
			map.put("CommonInfoUnit.content_id", new String[] { "contentId" });
			map.put("CommonInfoUnit.reduced_description", new String[] { "reducedDescription" });
			map.put("CommonInfoUnit.description", new String[] { "description" });
		}
	};

	private ParentallyRestrictedUnit mParental;
	
	private CommonInfoUnit mCommonInfo;
	
	public ItvTvMovieItemObject(ItvJSONParser<?> parser, JSONObject jsonObject) {
		super(parser, jsonObject);
		
		// Both units read the same jsonObject through RESP_MAPPER, each picking only the keys
		// mapped for its own prefix.
		mParental = new ParentallyRestrictedImpl(RESP_MAPPER, parser, jsonObject);
		mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, jsonObject);
	}

	/**
	 * Reads the parental unit first and the common info unit second, matching writeToParcel;
	 * swapping either side breaks unparceling.
	 */
	public ItvTvMovieItemObject(Parcel source) {
		mParental = source.readParcelable(ParentallyRestrictedUnit.class.getClassLoader());
		
		mCommonInfo = source.readParcelable(CommonInfoUnit.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mParental, flags);
		
		dest.writeParcelable(mCommonInfo, flags);
	}

	public static final Creator<ItvTvMovieItemObject> CREATOR = new Creator<ItvTvMovieItemObject>() {

		@Override
		public ItvTvMovieItemObject createFromParcel(Parcel source) {
			return new ItvTvMovieItemObject(source);
		}

		@Override
		public ItvTvMovieItemObject[] newArray(int size) {
			return new ItvTvMovieItemObject[size];
		}
	};

	@Override
	public CommonInfoUnit getCommonInfoUnit() {
		return mCommonInfo;
	}

	@Override
	public void setCommonInfo(CommonInfoUnit commonInfo) {
		mCommonInfo = commonInfo;
	}

	@Override
	public String getUri() {
		return mCommonInfo.getUri();
	}

	@Override
	public String getThumbnail() {
		return mCommonInfo.getThumbnail();
	}

	@Override
	public ItvCommonObject.Image getImage(ImageUsage usage) {
		return mCommonInfo.getImage(usage);
	}

	@Override
	public String getTitle() {
		return mCommonInfo.getTitle();
	}

	@Override
	public String getContentId() {
		return mCommonInfo.getContentId();
	}

	@Override
	public ImageUsage getDefaultImageUsage() {
		// BROWSE is the usage that getImage() and hasDefaultImage() fall back to.
		return ImageUsage.BROWSE;
	}

	@Override
	public String getDescription() {
		return mCommonInfo.getDescription();
	}

	@Override
	public ItvCommonObject.Image getImage() {
		return getImage(getDefaultImageUsage());
	}

	@Override
	public boolean hasImage(ImageUsage usage) {
		return mCommonInfo.hasImage(usage);
	}

	@Override
	public boolean hasDefaultImage() {
		// True when a BROWSE image exists or a thumbnail is set, so an item with only a thumbnail
		// counts as having a default image, even though getImage() looks only at the BROWSE usage.
		return hasImage(getDefaultImageUsage()) || getThumbnail() != null;
	}

	@Override
	public String getChildren() {
		return mCommonInfo.getChildren();
	}

	@Override
	public String getAnalyticsSubObjectId() {
		return mCommonInfo.getAnalyticsSubObjectId();
	}

	@Override
	public ExternalSourceType getExternalSourceType() {
		return mCommonInfo.getExternalSourceType();
	}

	@Override
	public boolean isTechnicallyPlayable() {
		return mCommonInfo.isTechnicallyPlayable();
	}

	@Override
	public void setUri(String uri) {
		mCommonInfo.setUri(uri);
	}

	@Override
	public void setTitle(String title) {
		mCommonInfo.setTitle(title);
	}

	@Override
	public void setImages(List<ItvCommonObject.Image> images) {
		mCommonInfo.setImages(images);
	}

	@Override
	public List<ItvCommonObject.Image> getImages() {
		return mCommonInfo.getImages();
	}

	@Override
	public boolean isTranscoderAvailable() {
		return mCommonInfo.isTranscoderAvailable();
	}

	@Override
	public boolean isPlaybackDisabled() {
		return mCommonInfo.isPlaybackDisabled();
	}

	@Override
	public boolean isDecryptionDisabled() {
		return mCommonInfo.isDecryptionDisabled();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
		return mParental;
	}

	@Override
	public void setParentallyRestrictedUnit(ParentallyRestrictedUnit parentallyRestrictedUnit) {
		mParental = parentallyRestrictedUnit;
	}

	@Override
	public ParentalControlManager.AssetParentalData getRatingData() {
		return mParental.getRatingData();
	}

	@Override
	public ItvObjectType getType() {
		return mParental.getType();
	}

	@Override
	public ParentalControlManager.Response getParentalResponseObject() {
		return mParental.getParentalResponseObject();
	}

	@Override
	public boolean isRestricted() {
		return mParental.isRestricted();
	}

	@Override
	public int getAdult() {
		return mParental.getAdult();
	}

	@Override
	public boolean isMarkedAsRestricted() {
		return mParental.isMarkedAsRestricted();
	}

	@Override
	public String getRating() {
		return mParental.getRating();
	}

	@Override
	protected String getUniqueId() {
		// The unique id is the URI from the common info unit, so setUri or replacing the unit also
		// changes the id.
		return getUri();
	}
}
