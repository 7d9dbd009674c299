/*
 * Holds the list of sources an item can be played from and the main source it came from. The list
 * is filled either by copying another unit or by reading a JSON group through a
 * ResponseDataMapper. Each JSON entry's type is looked up by name in the Source enum. The object
 * also round-trips through an Android Parcel, where the array and the main source are written and
 * read in a fixed order.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.MultipleAvailableSourcesUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.utils.ItvLog;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultipleAvailableSourcesImpl implements MultipleAvailableSourcesUnit, Parcelable {

   /**
    * One Source per element of the mapped sources array, in the same order; a parcel carrying
    * length -1 restores it as null.
    */
   private MultipleAvailableSources.Source[] mAvailableSources;
   private final MultipleAvailableSources.MainSource mMainSource;

   /**
    * Takes the array reference and the main source exactly as the other unit returns them.
    */
   public MultipleAvailableSourcesImpl(MultipleAvailableSourcesUnit impl) {
      this.mAvailableSources = impl.getAvailableSources();
      this.mMainSource = impl.getMainSource();
   }

   public MultipleAvailableSourcesImpl(ResponseDataMapper map, ItvJSONParser<?> parser, JSONObject groupObj) {
      JSONArray availableSources =
              map.valueFor(parser, groupObj, "MultipleAvailableSourcesUnit.sources", ResponseDataMapper.DEFAULT_JSON_ARRAY);
      int len = availableSources.length();
      mAvailableSources = new MultipleAvailableSources.Source[len];
      // Filling with UNKNOWN first means an element that is not an object, lacks a type or names
      // no Source constant keeps UNKNOWN at its index; for [7, {}] both slots stay UNKNOWN and
      // only the second logs "missing source type".
      if (availableSources != ResponseDataMapper.DEFAULT_JSON_ARRAY) {
         Arrays.fill(mAvailableSources, MultipleAvailableSources.Source.UNKNOWN);
         for (int i = 0; i < len; ++i) {
            JSONObject sourceObj = availableSources.optJSONObject(i);
            if (sourceObj == null) continue; // bad data;
            final String sourceType = sourceObj.optString("type", null);
            if (sourceType != null) {
               try {
                  mAvailableSources[i] = MultipleAvailableSources.Source.valueOf(sourceType);
               } catch (IllegalArgumentException e) {
                  ItvLog.w(this.getClass().getSimpleName(), "unknown source type " + sourceType);
               }
            } else {
               ItvLog.w(this.getClass().getSimpleName(), "missing source type");
            }
         }
      }

      // Absent keys give channel -1 and start time 0, so this constructor builds a MainSourceImpl
      // in every case.
      int channelId = map.valueFor(parser, groupObj, "MultipleAvailableSourcesUnit.main_source_channel_id", -1);
      long startTime = map.valueFor(parser, groupObj, "MultipleAvailableSourcesUnit.main_source_start_time", 0L);
      mMainSource = new MainSourceImpl(channelId, startTime);
   }

   /**
    * Mirrors writeToParcel: the length (-1 for null), then each ordinal mapped back through
    * values(), so both ends need the same Source constant order; the main source comes last.
    */
   private MultipleAvailableSourcesImpl(Parcel in) {
      int len = in.readInt();
      if (len >= 0) {
         mAvailableSources = new MultipleAvailableSources.Source[len];
         for (int i = 0; i < len; ++i) {
            mAvailableSources[i] = MultipleAvailableSources.Source.values()[in.readInt()];
         }
      } else {
         mAvailableSources = null;
      }

      mMainSource = in.readParcelable(MultipleAvailableSources.MainSource.class.getClassLoader());
   }

   @Override
   public MultipleAvailableSources.Source[] getAvailableSources() {
      return mAvailableSources;
   }

   @Override
   public MultipleAvailableSources.MainSource getMainSource() {
      return mMainSource;
   }

   public static final Creator<MultipleAvailableSourcesImpl> CREATOR = new Creator<MultipleAvailableSourcesImpl>() {
      @Override
      public MultipleAvailableSourcesImpl createFromParcel(Parcel in) { return new MultipleAvailableSourcesImpl(in); }

      @Override
      public MultipleAvailableSourcesImpl[] newArray(int size) { return new MultipleAvailableSourcesImpl[size]; }
   };

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
      // Writing -1 for a null array lets the reader tell it apart from an empty one.
      if (mAvailableSources != null) {
         out.writeInt(mAvailableSources.length);
         for(MultipleAvailableSources.Source source : mAvailableSources) {
            out.writeInt(source.ordinal());
         }
      } else {
         out.writeInt(-1);
      }
      out.writeParcelable(mMainSource, flags);
   }
}
