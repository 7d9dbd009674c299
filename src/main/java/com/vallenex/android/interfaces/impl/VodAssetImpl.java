/*
 * Holds a VOD asset's series link, season link, series title and an optional trailer. It can be
 * built from another VodAssetUnit, from a mapped JSON response, or from a Parcel. The JSON
 * constructor reads only the three strings, each with an empty-string default. The trailer comes
 * only through setTrailerPlayable or a copy, and the Parcel constructor reads fields in the same
 * order writeToParcel writes them.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.backoffice.vod.ItvTrailerObject;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.VodAssetUnit;

import org.json.JSONObject;

public class VodAssetImpl implements VodAssetUnit, Parcelable {
  /**
   * The trailer stays null after JSON parsing until setTrailerPlayable assigns one.
   */
  private Playable mTrailer = null;
  private String mSeriesURI;
  private String mSeasonURI;
  private String mSeriesTitle;

  /**
   * Copies the source's trailer reference and three strings, so the trailer object is shared with
   * the source.
   */
  public VodAssetImpl(VodAssetUnit vodAsset) {
    mTrailer = vodAsset.getTrailerPlayable();
    mSeriesURI = vodAsset.getSeriesUri();
    mSeasonURI = vodAsset.getSeasonUri();
    mSeriesTitle = vodAsset.getSeriesTitle();
  }

  /**
   * Main constructor.
   */
  public VodAssetImpl(ResponseDataMapper mapper, ItvJSONParser<?> parser, JSONObject jsonObject) {
    // Missing keys give empty strings, so these getters return "" rather than null after JSON
    // parsing.
    mSeriesURI = mapper.valueFor(parser, jsonObject, "VodAssetUnit.series_uri", "");
    mSeasonURI = mapper.valueFor(parser, jsonObject, "VodAssetUnit.season_uri", "");
    mSeriesTitle = mapper.valueFor(parser, jsonObject, "VodAssetUnit.series_title", "");
  }

  @Override
  public void setTrailerPlayable(Playable trailer) {
    mTrailer = trailer;
  }

  @Override
  public Playable getTrailerPlayable() {
    return mTrailer;
  }

  @Override
  public String getSeriesUri() {
    return mSeriesURI;
  }

  @Override
  public String getSeasonUri() {
    return mSeasonURI;
  }

  @Override
  public String getSeriesTitle() {
    return mSeriesTitle;
  }


  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // Implementation of Parcelable
  ////////////////////////////////////////////////////////////////////////////////////////////////////
  protected VodAssetImpl(Parcel in) {
    // The trailer is read with the ItvTrailerObject class loader, and a null trailer written by
    // writeParcelable reads back as null.
    mTrailer = in.readParcelable(ItvTrailerObject.class.getClassLoader());
    mSeriesURI = in.readString();
    mSeasonURI = in.readString();
    mSeriesTitle = in.readString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The trailer goes first, then the three strings, matching the read order of the Parcel
    // constructor.
    dest.writeParcelable(mTrailer, flags);
    dest.writeString(mSeriesURI);
    dest.writeString(mSeasonURI);
    dest.writeString(mSeriesTitle);
  }

  public static final Creator<VodAssetImpl> CREATOR = new Creator<VodAssetImpl>() {
    @Override
    public VodAssetImpl createFromParcel(Parcel in) {
      return new VodAssetImpl(in);
    }

    @Override
    public VodAssetImpl[] newArray(int size) {
      return new VodAssetImpl[size];
    }
  };

}
