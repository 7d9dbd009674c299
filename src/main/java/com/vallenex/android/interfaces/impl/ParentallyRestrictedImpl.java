/*
 * Holds the parental-control data of one item: its object type, its rating data, a control-manager
 * response and an adult code. The instance is built from defaults, from another unit, or from a
 * JSON object read through a ResponseDataMapper. isRestricted asks the ItvSession singleton, while
 * isMarkedAsRestricted and getRating read only the rating data. The fields are written to and read
 * from a Parcel in one matching order.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;

import org.json.JSONObject;

public class ParentallyRestrictedImpl implements ParentallyRestrictedUnit {

   private final ParentalControlManager.AssetParentalData mParentalData;
   private final ParentalControlManager.Response mResponse;
   private final Integer mAdult;
   private final ItvObjectType mType;

   public ParentallyRestrictedImpl() {
      this(ItvObjectType.GENERIC);
   }

   public ParentallyRestrictedImpl(ParentallyRestrictedUnit impl) {
      this(impl.getType(), impl);
   }

   /**
    * Rating data and adult code come from impl. The response is a fresh Response(false, -1L), not
    * impl's response.
    */
   public ParentallyRestrictedImpl(ItvObjectType type, ParentallyRestrictedUnit impl) {
      mType = type;
      mParentalData = impl.getRatingData();
      mResponse = new ParentalControlManager.Response(false, -1L);
      mAdult = impl.getAdult();
   }

   /**
    * Rating data is built from a null JSON object, and the adult code is 3, the "not specified"
    * value.
    */
   public ParentallyRestrictedImpl(ItvObjectType type) {
      this.mType = type;
      mParentalData = new ParentalControlManager.AssetParentalData((JSONObject)null);
      mResponse = new ParentalControlManager.Response(false, -1L);
      mAdult = 3;
   }

   public ParentallyRestrictedImpl(ResponseDataMapper map, ItvJSONParser<?> parser, JSONObject parentallyObj) {
      // The type comes from the mapped type field and falls back to the name GENERIC when absent.
      // It passes through valueOfOpt before the full mapping constructor runs.
      this(ItvObjectType.valueOfOpt(map.valueFor(parser, parentallyObj, "ParentalyRestricted.type", "GENERIC")), map, parser, parentallyObj);
   }

   public ParentallyRestrictedImpl(ItvObjectType type, ResponseDataMapper map, ItvJSONParser<?> parser, JSONObject parentallyObj) {
      mType = type;
      JSONObject parentalData = map.valueFor(parser, parentallyObj, "ParentalyRestricted.rating_data", ResponseDataMapper.DEFAULT_JSON_OBJECT);
      mParentalData = new ParentalControlManager.AssetParentalData(parentalData);
      // 1 - adult, 2 - not adult, 3 - not specified
      if (map.has(parser, parentallyObj, "ParentalyRestricted.adult")) {
         boolean adult = map.valueFor(parser, parentallyObj, "ParentalyRestricted.adult", false);
         mAdult = adult ? 1 : 2;
      } else {
         mAdult = 3;
      }
      // Every constructor path except the parcel one starts with this same Response(false, -1L).
      mResponse = new ParentalControlManager.Response(false, -1L);
   }

   @Override
   public ParentalControlManager.AssetParentalData getRatingData() {
      return mParentalData;
   }

   @Override
   public ItvObjectType getType() {
      return mType;
   }

   @Override
   public ParentalControlManager.Response getParentalResponseObject() {
      return mResponse;
   }

   @Override
   public boolean isRestricted() {
      // The session singleton decides and receives this whole unit. This differs from
      // isMarkedAsRestricted, which consults only the rating data.
      return ItvSession.getInstance().isRestricted(this);
   }

   @Override
   public int getAdult() {
      return mAdult;
   }

   @Override
   public boolean isMarkedAsRestricted() {
      return mParentalData.isRestricted();
   }

   @Override
   public String getRating() {
      return mParentalData.getRating();
   }

   /**
    * Reads the fields in the order writeToParcel writes them: type name, rating data, response,
    * adult code. Unlike the copy constructor, the response itself survives a round trip.
    */
   protected ParentallyRestrictedImpl(Parcel in) {
      mType = ItvObjectType.valueOfOpt(in.readString());
      mParentalData = in.readParcelable(ParentalControlManager.AssetParentalData.class.getClassLoader());
      mResponse = in.readParcelable(ParentalControlManager.Response.class.getClassLoader());
      mAdult = in.readInt();
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      // The type is written by name and read back through valueOfOpt, so both sides must agree on
      // ItvObjectType constant names.
      dest.writeString(mType.name());
      dest.writeParcelable(mParentalData, flags);
      dest.writeParcelable(mResponse, flags);
      dest.writeInt(mAdult);
   }

   public static final Parcelable.Creator<ParentallyRestrictedImpl> CREATOR = new Parcelable.Creator<ParentallyRestrictedImpl>() {
      @Override
      public ParentallyRestrictedImpl createFromParcel(Parcel in) {
         return new ParentallyRestrictedImpl(in);
      }

      @Override
      public ParentallyRestrictedImpl[] newArray(int size) {
         return new ParentallyRestrictedImpl[size];
      }
   };
}
