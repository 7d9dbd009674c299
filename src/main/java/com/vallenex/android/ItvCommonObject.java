package com.vallenex.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.utils.ItvLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common Iris base class for operation with various Iris objects. Provides basics like URI uniqueness.
 */
public class ItvCommonObject extends ItvObject implements CommonInfo, Cloneable, Parcelable {
  private static final String TAG = "ItvCommonObject";

  private static final ParentallyRestrictedUnit DEFAULT_PARENTAL = new ParentallyRestrictedImpl();

  /**
   * Configuration booleans with defaults.
   */

  /**
   * Whether device/backend supports transcoding playback
   */
  public static boolean transcoderAvailable = false;
  /**
   * Static flags shared by every instance; changing one affects all objects at once.
   */
  public static boolean noPlayback = true;
  public static boolean noDecryption = false;

  /**
   * Convenience setting method for transcoder available.
   */
  public static void setTranscoderAvailable(boolean value) {
    ItvLog.d(TAG, "transcoder available " + value);
    transcoderAvailable = value;
  }

  /**
   * Convenience setting method for disabled playback
   */
  public static void setPlaybackDisabled(boolean value) {
    ItvLog.d(TAG, "playback disabled " + value);
    noPlayback = value;
  }

  /**
   * Convenience setting method for potentially disabled decryption
   */
  public static void setDecryptionDisabled(boolean value) {
    ItvLog.d(TAG, "decryption disabled " + value);
    noDecryption = value;
  }

  private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {
    @Override
    public void initResponseMap(HashMap<String, String[]> mappers) {

      mappers.put("ParentalyRestricted.rating_data", new String[]{ "parentalLevel" });
      mappers.put("ParentalyRestricted.type", new String[]{ "contentType" });

      mappers.put("CommonInfoUnit.uri", new String[]{ "uri" });
      mappers.put("CommonInfoUnit.thumbnail", new String[]{ "thumbnail" });
      mappers.put("CommonInfoUnit.images", new String[]{ "images", "image" });
      mappers.put("CommonInfoUnit.title", new String[]{ "title" });
      mappers.put("CommonInfoUnit.content_id", new String[]{ "contentId" });
      mappers.put("CommonInfoUnit.reduced_description", new String[]{ "reducedDescription" });
      mappers.put("CommonInfoUnit.description", new String[]{ "description" });
      mappers.put("CommonInfoUnit.children", new String[]{ "children" });

      mappers.put("CommonInfo.multiple_playback_resources", new String[] { "playbackResources", "resource" });
      mappers.put("CommonInfo.multiple_playback_protocol", new String[] { "protocol" });

      mappers.put("CommonInfoUnit.technically_playable", new String[] { "protocol" });

      // Reads the same "protocol" key as the playback protocol mapping. The result is true only
      // for HLS, ignoring case: "hls" gives true, "DASH" gives false.
      setTransformation("CommonInfoUnit.technically_playable", new ValueTransformation<String, Boolean>("", false) {
        @Override
        public Boolean transform(String arg) {
          return arg.equalsIgnoreCase("HLS");
        }
      });
    }
  };

  private ExternalSourceType externalSourceType = ExternalSourceType.BACKOFFICE;

  /**
   * Constructs ItvCommonObject with defaults
   */
  public ItvCommonObject() {
    super(null, null);

    mCommonInfo = new CommonInfoImpl();
    // The shared default is used until a type-specific unit replaces it.
    mParentallyRestricted = DEFAULT_PARENTAL;
  }

  /**
   * Used to parse generic object from response.
   */
  public ItvCommonObject(ItvJSONParser<?> parser, JSONObject json) {
    super(parser, json);

    mParentallyRestricted = new ParentallyRestrictedImpl(RESP_MAPPER, parser, json);
    mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, json);

    // Categories keep only direct images. Images whose imageSource is "default" are dropped from
    // the parsed list.
    if (getType() == ItvObjectType.CATEGORY) {
      for (Iterator<Image> i = getImages().iterator(); i.hasNext(); ) {
        Image image = i.next();
        if (!image.direct) {
          i.remove();
        }
      }
    }
  }

  public ItvCommonObject(ItvObjectType type) {
    // this() installs the shared default parental unit first, and it is then replaced by one built
    // for the given type.
    this();
    mParentallyRestricted = new ParentallyRestrictedImpl(type);
  }

  /**
   * Finds {@link com.vallenex.android.constants.ImageUsage ImageUsage} in the object's image library.
   * Returns null if the object is restricted.
   */
  public Image getImage(ImageUsage usage) {
    // A restricted object exposes no image for an explicit usage.
    if (isRestricted()) {
      return null;
    }
    return mCommonInfo.getImage(usage);
  }

  /**
   * Provides default (the most suitable) image for this content
   */
  public Image getImage() {
    // Unlike getImage(ImageUsage), this does not check isRestricted().
    return mCommonInfo.getImage(getDefaultImageUsage());
  }

  /**
   * Shortcut to the thumbnail image.
   */
  public String getThumbnail() {
    if (isRestricted()) {
      return null;
    }
    return mCommonInfo.getThumbnail();
  }

  public String getChildren() {
    return mCommonInfo.getChildren();
  }

  /* CommonInfo interface methods begin */

  /**
   * Should provide some description.
   */
  public String getDescription() {
    return mCommonInfo.getDescription();
  }

  /**
   * Returns object's URI inside Backend
   */
  public String getUri() {
    return mCommonInfo.getUri();
  }

  /**
   * Returns human-readable title of this object.
   */
  public String getTitle() {
    return mCommonInfo.getTitle();
  }

  /**
   * Returns content id
   */
  public String getContentId() {
    return mCommonInfo.getContentId();
  }

  /**
   * Checks if object already has a default image
   */
  public boolean hasDefaultImage() {
    Image defaultImage = getImage(getDefaultImageUsage());
    // Both calls return null for restricted objects, so those always report false. Otherwise this
    // needs a direct default image or any thumbnail.
    return (defaultImage != null && defaultImage.direct) || getThumbnail() != null;
  }

  public boolean isTechnicallyPlayable() {
    // Non-assets are always treated as playable. Assets are also treated as playable while
    // playback is globally disabled.
    return getType() != ItvObjectType.ASSET || isPlaybackDisabled() ||  mCommonInfo.isTechnicallyPlayable();
  }

  /** * * * * * * * * * * **
   * CommonInfo interface
   * * * * * * * * * * * **/

  @Override
  public String toString() {
    return super.toString();
  }

  @Override
  public int hashCode() {
    String uri = getUri();
    // Hashing follows the URI, matching equals(). A null URI hashes to 0.
    return uri != null ? uri.hashCode() : 0;
  }

  @Override
  protected String getUniqueId() {
    return getUri();
  }

  @Override
  public boolean equals(Object o) {
    // Identity is the URI alone. An object with a null URI equals nothing, not even itself.
    return o instanceof ItvCommonObject && getUri() != null && getUri().equals(((ItvCommonObject) o).getUri());
  }

  /**
   * Returns underlying ParentallyRestricted's item AdultFlag
   */
  public int getAdult() {
    return mParentallyRestricted.getAdult();
  }

  /**
   * Returns underlying ParentallyRestricted's item ContentType
   */
  public ItvObjectType getType() {
    return mParentallyRestricted.getType();
  }

  /**
   * Returns current blocking state.
   */
  public final boolean isRestricted() {
    return mParentallyRestricted.isRestricted();
  }

  public final boolean isMarkedAsRestricted() {
    return mParentallyRestricted.isMarkedAsRestricted();
  }

  /**
   * Returns underlying ParentallyRestricted's item Rating
   */
  public String getRating() {
    return mParentallyRestricted.getRating();
  }

  /**
   * Returns underlying ParentallyRestricted's item rating data
   */
  public final ParentalControlManager.AssetParentalData getRatingData() {
    return mParentallyRestricted.getRatingData();
  }

  @Override
  public final ParentalControlManager.Response getParentalResponseObject() {
    return mParentallyRestricted.getParentalResponseObject();
  }

  /** * * * * * * * * * * * * * **
   * ParentalyRestricted interface
   * * * * * * * * * * * * * * **/

  /**
   * @see ItvCommonObject#setTranscoderAvailable(boolean)
   * @return transcoder availability state
   */
  public final boolean isTranscoderAvailable() {
    return transcoderAvailable;
  }

  /**
   * @see ItvCommonObject#setPlaybackDisabled(boolean)
   * @return playback switch state
   */
  public final boolean isPlaybackDisabled() {
    return noPlayback;
  }

  public boolean isDecryptionDisabled() { return noDecryption; }
  /* Can be overridden if more clear way of image getting is needed. */
  public ImageUsage getDefaultImageUsage() {
    return ImageUsage.DETAILS;
  }

  /**
   * Indicates existence of image in the object's image library
   */
  public boolean hasImage(ImageUsage usage) {
    return mCommonInfo.hasImage(usage);
  }

  /**
   * Used internally to get where this object is from
   */
  public ExternalSourceType getExternalSourceType() {
    return externalSourceType;
  }

  /**
   * Used internally to memo where this object is from
   */
  public void setExternalSourceType(ExternalSourceType externalSourceType) {
    this.externalSourceType = externalSourceType;
  }

  /**
   * Returns internal CommonInfo unit encapsulating common stuff.
   */
  public CommonInfoUnit getCommonInfoUnit() {
    return mCommonInfo;
  }

  /**
   * Sets internal CommonInfoUnit. Can be overridden
   */
  public void setCommonInfo(CommonInfoUnit commonInfoUnit) {
    this.mCommonInfo = commonInfoUnit;
  }

  /**
   * Returns internal ParentallyRestrictedUnit encapsulating blocking related stuff.
   */
  public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
    return mParentallyRestricted;
  }

  /**
   * Sets internal ParentallyRestrictedUnit. Can be overridden
   */
  public void setParentallyRestrictedUnit(ParentallyRestrictedUnit parentallyRestrictedUnit) {
    this.mParentallyRestricted = parentallyRestrictedUnit;
  }

  private CommonInfoUnit mCommonInfo;

  private ParentallyRestrictedUnit mParentallyRestricted;

  public void setUri(String value) {
    mCommonInfo.setUri(value);
  }

  public void setTitle(String value) {
    mCommonInfo.setTitle(value);
  }

  public void setImages(List<Image> images) {
    mCommonInfo.setImages(images);
  }

  public List<Image> getImages() {
    return mCommonInfo.getImages();
  }

  protected ItvCommonObject(Parcel in) {
    super((ItvJSONParser<?>) null, null);
    // Reads in the same order writeToParcel writes. The enum is stored by ordinal, so reordering
    // ExternalSourceType constants breaks parcels already written.
    externalSourceType = ExternalSourceType.values()[in.readInt()];
    mParentallyRestricted = in.readParcelable(ParentallyRestrictedUnit.class.getClassLoader());
    mCommonInfo = in.readParcelable(CommonInfoUnit.class.getClassLoader());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(externalSourceType.ordinal());
    dest.writeParcelable(mParentallyRestricted, flags);
    dest.writeParcelable(mCommonInfo, flags);
  }

  public static final Parcelable.Creator<ItvCommonObject> CREATOR = new Parcelable.Creator<ItvCommonObject>() {
    @Override
    public ItvCommonObject createFromParcel(Parcel in) {
      return new ItvCommonObject(in);
    }

    @Override
    public ItvCommonObject[] newArray(int size) {
      return new ItvCommonObject[size];
    }
  };

  @Override
  public String getAnalyticsSubObjectId() {
    return mCommonInfo.getAnalyticsSubObjectId();
  }

  /**
   * Image type used for object image library
   */
  public static class Image implements Parcelable {
    /**
     * Image usage, defines image type
     */
    public final ImageUsage usage;
    public final String prefix;
    public final String suffix;
    public final String source;
    public final boolean direct;
    public final String format;

    /**
     * Used to add image to objects image library
     */
    public Image(JSONObject json) throws JSONException, IllegalArgumentException {
      // Missing keys make getString throw JSONException. An unknown usage name makes valueOf throw
      // IllegalArgumentException.
      if (json == null) {
        throw new JSONException("Can't generate image from null JSON");
      }
      prefix = json.getString("URLprefix");
      suffix = json.getString("URLsuffix");
      // The full URL is the plain concatenation of prefix and suffix.
      source = prefix + suffix;
      usage = ImageUsage.valueOf(json.getString("usage"));
      // Only the value "default" (any case) marks a non-direct image; any other value counts as
      // direct.
      direct = !json.getString("imageSource").equalsIgnoreCase("default");
      String fmt = json.optString("format", "png");
      // Format defaults to "png", and "bmp" in any case is reported as "jpg".
      format = "bmp".equalsIgnoreCase(fmt) ? "jpg" : fmt;
    }

    @Override
    public String toString() {
      return source;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(prefix);
      dest.writeString(suffix);
      dest.writeString(source);
      // The usage is stored by ordinal, so the ImageUsage constant order must stay stable for
      // parcels to read back.
      dest.writeInt(usage.ordinal());
      dest.writeByte((byte) (direct ? 1 : 0));
      dest.writeString(format);
    }

    public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {
      @Override
      public Image createFromParcel(Parcel in) {
        return new Image(in);
      }

      @Override
      public Image[] newArray(int size) {
        return new Image[size];
      }
    };

    public Image(Parcel in) {
      // The fields must be read in exactly the order writeToParcel writes them.
      this.prefix = in.readString();
      this.suffix = in.readString();
      this.source = in.readString();
      this.usage = ImageUsage.values()[in.readInt()];
      this.direct = in.readByte() != 0;
      this.format = in.readString();
    }
  }
}
