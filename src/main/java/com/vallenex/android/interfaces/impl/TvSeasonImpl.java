/*
 * Holds one season's episodes as a NumberedItem array. It can be parsed from a mapped JSON
 * response, copied from another TvSeasonUnit, or restored from a Parcel. The JSON constructor
 * turns the episodes array into ItvTvEpisodeItemObject instances and gives any untitled episode
 * the season title. indexOfEpisode then searches that array by episode number.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeItemObject;
import com.vallenex.android.interfaces.NumberedItem;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvSeasonUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class TvSeasonImpl implements TvSeasonUnit, Parcelable {
  private final NumberedItem[] mEpisodes;

  /**
   * Copy constructor.
   *
   * @param season season to copy
   */
  public TvSeasonImpl(TvSeasonUnit season) {
    // The copy holds the same array reference as the source, so changes to episodes show in both.
    mEpisodes = season.getEpisodes();
  }

  /**
   * Main constructor.
   */
  public TvSeasonImpl(ResponseDataMapper mapper, ItvJSONParser<?> parser, JSONObject jsonObject) {
    String seasonTitle = mapper.valueFor(parser, jsonObject, "TvSeasonUnit.title", "");
    // A missing episodes key yields ResponseDataMapper.DEFAULT_JSON_ARRAY, which is passed
    // straight to the parser.
    JSONArray episodesArray = mapper.valueFor(parser, jsonObject, "TvSeasonUnit.episodes", ResponseDataMapper.DEFAULT_JSON_ARRAY);

    ItvList<ItvTvEpisodeItemObject> episodesList = new ItvList<ItvTvEpisodeItemObject>();
    // Every element comes from ItvTvEpisodeItemObject parsing, which the cast in the title loop
    // below relies on.
    mEpisodes = (NumberedItem[]) episodesList.parseFromJSONArray(episodesArray, ItvTvEpisodeItemObject.class)
        .toCastArray(ItvTvEpisodeItemObject.class);

    // episodes without a title take the season title
    for (NumberedItem episode : mEpisodes) {
      ItvTvEpisodeItemObject episodeObject = (ItvTvEpisodeItemObject) episode;
      // Only an empty title is replaced; an episode's own non-empty title always wins.
      if (episodeObject.getTitle().isEmpty()) {
        episodeObject.setTitle(seasonTitle);
      }
    }
  }

  @Override
  public NumberedItem[] getEpisodes() {
    return mEpisodes;
  }

  @Override
  public int indexOfEpisode(int episodeNumber) {
    // The search is linear and returns the first match. Episode numbers [1, 2, 2] searched for 2
    // give index 1, and no match or an empty array gives -1.
    int episodeIndex = -1;
    for (int i = 0; i < mEpisodes.length; i++) {
      if (mEpisodes[i].getNumber() == episodeNumber) {
        episodeIndex = i;
        break;
      }
    }
    return episodeIndex;
  }


  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // Implementation of Parcelable
  ////////////////////////////////////////////////////////////////////////////////////////////////////
  private TvSeasonImpl(Parcel in) {
    // Episodes are rebuilt through the episode CREATOR, so restored elements are
    // ItvTvEpisodeItemObject instances like the parsed ones.
    mEpisodes = in.createTypedArray(ItvTvEpisodeItemObject.CREATOR);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeTypedArray(mEpisodes, flags);
  }

  public static final Creator<TvSeasonImpl> CREATOR = new Creator<TvSeasonImpl>() {
    @Override
    public TvSeasonImpl createFromParcel(Parcel in) {
      return new TvSeasonImpl(in);
    }

    @Override
    public TvSeasonImpl[] newArray(int size) {
      return new TvSeasonImpl[size];
    }
  };
}
