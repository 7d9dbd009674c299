/*
 * Builds a numbered season of a TV show from a JSON response. The constructor feeds the same JSON
 * and one shared field-name map to three units: parental restriction, common info and item number.
 * Every data method forwards to one of these units, so replacing a unit through its setter
 * redirects all the matching getters. Parcel support writes and reads the three units in one fixed
 * order.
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
import com.vallenex.android.interfaces.NumberedItem;
import com.vallenex.android.interfaces.NumberedItemUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.NumberedItemImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Represents a numbered season of a TV show.
 */
public class ItvTvSeasonItemObject extends ItvObject implements CommonInfo, NumberedItem, Parcelable {
    
    /**
     * One mapper instance is shared by all season objects. Each "Unit.field" key maps to the JSON
     * field names that unit reads. Unlike the movie map, this one lists children and number and
     * has no source or video detail keys.
     */
    private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {
        
        @Override
        public void initResponseMap(HashMap<String, String[]> responseMap) {
            // The parental unit reads its rating data from parentalLevel and its object type from
            // contentType, so getType is answered by the parental unit.
            responseMap.put("ParentalyRestricted.rating_data", new String[] { "parentalLevel" });
            responseMap.put("ParentalyRestricted.type", new String[] { "contentType" });

            responseMap.put("CommonInfoUnit.uri", new String[] { "uri" });
            responseMap.put("CommonInfoUnit.thumbnail", new String[] { "thumbnail" });
            responseMap.put("CommonInfoUnit.images", new String[] { "images", "image" });
            responseMap.put("CommonInfoUnit.title", new String[] { "title" });
            responseMap.put("CommonInfoUnit.content_id", new String[] { "contentId" });
            responseMap.put("CommonInfoUnit.reduced_description", new String[] { "reducedDescription" });
            responseMap.put("CommonInfoUnit.description", new String[] { "description" });
            // The children field is read into the common info unit, and getChildren returns it.
            responseMap.put("CommonInfoUnit.children", new String[] { "children" });

            // The season number is read from the number field into the numbered item unit.
            responseMap.put("NumberedItemUnit.number", new String[] { "number" });
        }
    };

    /**
     * The three units are built from the same parser and JSON. None of them reads from another, so
     * their order here carries no dependency.
     */
    public ItvTvSeasonItemObject(ItvJSONParser<?> gson, JSONObject jsonObject) {
        super(gson, jsonObject);

        this.mParental = new ParentallyRestrictedImpl(RESP_MAPPER, gson, jsonObject);
        this.mCommonInfo = new CommonInfoImpl(RESP_MAPPER, gson, jsonObject);
        this.mNumberedItem = new NumberedItemImpl(RESP_MAPPER, gson, jsonObject);
    }

    /**
     * Each unit is null until a constructor sets it. Every delegating method dereferences its
     * unit, so a null passed to a unit setter makes the matching calls throw.
     */
    private ParentallyRestrictedUnit mParental;
    private CommonInfoUnit mCommonInfo;
    private NumberedItemUnit mNumberedItem;
    
    /**
     * The unique id is the URI from the common info unit, so setUri also changes this object's
     * identity.
     */
    @Override
    protected String getUniqueId() {
        return getUri();
    }

    @Override
    public int getNumber(){
      return mNumberedItem.getNumber();
    }

    /**
     * The format and the digit count are passed on unchanged. The numbered item unit decides how
     * they shape the text.
     */
    @Override
    public String getNumberAsString(String numberFormat, int numberDigits){
      return mNumberedItem.getNumberAsString(numberFormat, numberDigits);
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

    /**
     * Seasons default to BROWSE images, while the movie class uses DETAILS. This default feeds
     * getImage() and hasDefaultImage.
     */
    @Override
    public ImageUsage getDefaultImageUsage() {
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

    /**
     * This is true when a BROWSE image exists or when a thumbnail is present. A caller that gets
     * true may still need getThumbnail as a fallback.
     */
    @Override
    public boolean hasDefaultImage() {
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

    /**
     * The value is fixed for this class and does not depend on the JSON.
     */
    @Override
    public ExternalSourceType getExternalSourceType() {
      return ExternalSourceType.BACKOFFICE;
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
    public CommonInfoUnit getCommonInfoUnit() {
        return mCommonInfo;
    }

    @Override
    public void setCommonInfo(CommonInfoUnit commonInfo) {
        this.mCommonInfo = commonInfo;
    }

  @Override
  public NumberedItemUnit getNumberedItemUnit() {
    return mNumberedItem;
  }

  /**
   * After this call, getNumber and getNumberAsString answer from the new unit.
   */
  @Override
  public void setNumberedItemUnit(NumberedItemUnit number) {
    this.mNumberedItem = number;
  }

    @Override
    public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
        return mParental;
    }

    @Override
    public void setParentallyRestrictedUnit(ParentallyRestrictedUnit parentalUnit) {
        this.mParental = parentalUnit;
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

    /**
     * Only the three units are restored here, in exactly the order writeToParcel writes them. A
     * mismatch would read one unit's data as another's.
     */
    protected ItvTvSeasonItemObject(Parcel in) {
        mParental = in.readParcelable(ParentallyRestrictedUnit.class.getClassLoader());
        mCommonInfo = in.readParcelable(CommonInfoUnit.class.getClassLoader());
        mNumberedItem = in.readParcelable(NumberedItemUnit.class.getClassLoader());
    }

    /**
     * This order must match the Parcel constructor. A new unit has to be added at the same
     * position in both methods.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mParental, flags);
        dest.writeParcelable(mCommonInfo, flags);
        dest.writeParcelable(mNumberedItem, flags);
    }

    /**
     * Zero tells Android that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this field by its name to recreate the object. createFromParcel relies on the
     * protected Parcel constructor.
     */
    public static final Parcelable.Creator<ItvTvSeasonItemObject> CREATOR = new Parcelable.Creator<ItvTvSeasonItemObject>() {
        @Override
        public ItvTvSeasonItemObject createFromParcel(Parcel in) {
            return new ItvTvSeasonItemObject(in);
        }

        @Override
        public ItvTvSeasonItemObject[] newArray(int size) {
            return new ItvTvSeasonItemObject[size];
        }
    };
}
