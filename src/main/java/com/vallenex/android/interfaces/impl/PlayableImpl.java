/*
 * Describes one playable item: its position, id, trickplay flag, watched flag, end-credits
 * duration, playback resources and the platforms on which playback is denied. The data is built
 * from a Parcel, from another PlayableUnit, or from a JSON object read through a
 * ResponseDataMapper. Resource choice is made by the static getPlayableResource, which filters by
 * protocol and encryption priority and can prefer urls holding STREAM_PRIORITY_PREDEFINED_PATTERN.
 * The default HLS choice is cached per instance. Cast selection is built on the same lookup.
 * writeToParcel and the Parcel constructor must keep one field order.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayableImpl implements PlayableUnit {
   /**
    * Lower bound, in seconds, applied to a mapped end-credits limit.
    */
   private static final int MIN_BINGE_POSITION_SECS = 15;
   private static final String TAG = PlayableImpl.class.getSimpleName();
   /**
    * This value is used as predefined pattern
    * of urls that have preferable priority.
    * An asset stream whose url matches this pattern will be chosen
    * over another stream which does not have this pattern in its url string
    */
   public static String STREAM_PRIORITY_PREDEFINED_PATTERN = "";
      
   private int mPosition;
   private final String mPlayableId;
   private final boolean mTrickplayAllowed;
   private final String mAnalyticsObjectId;
   private ArrayList<PlayableResource> mPlayableResources = new ArrayList<>();
   private Set<DeniedPlatform> mDeniedPlatforms = new HashSet<>();
   /**
    * Cached result of getDefaultPlayableResource. No constructor sets it, so it is filled on first
    * lookup.
    */
   private PlayableResource mDefaultPlaybackResource;
   /**
    * Only the parcel constructor assigns it. It is written back to parcels, but nothing here reads
    * it otherwise.
    */
   private long mPlaybackStartTime;
   private int mPlaybackDuration;
   private boolean mIsWatched;
   private int mEndCreditsDuration;

   /**
    * Reads the fields in exactly the order writeToParcel writes them. Any change on one side must
    * be made on the other.
    */
   public PlayableImpl(Parcel in) {
      mPosition = in.readInt();
      mPlayableId = in.readString();
      mTrickplayAllowed = in.readByte() != 0;
      mPlaybackStartTime = in.readLong();
      mPlaybackDuration = in.readInt();

      mAnalyticsObjectId = in.readString();

      int playableResourceCount = in.readInt();
      for (int i = 0; i<playableResourceCount;i++) {
         mPlayableResources.add((PlayableResource)in.readParcelable(PlayableResourceImpl.class.getClassLoader()));
      }

      // Each platform comes in as a name. A string that valueOf rejects is dropped, so the set can
      // end up smaller than the count read.
      int deniedPlatformsCount = in.readInt();
      for (int i = 0; i<deniedPlatformsCount; i++) {
         try {
            mDeniedPlatforms.add(DeniedPlatform.valueOf(in.readString()));
         } catch (IllegalArgumentException e) {
            // unsupported DeniedPlatform entries are dropped
            ItvLog.d(TAG, "Ignore unsupported DeniedPlatform", e);
         }
      }

      mIsWatched = in.readByte() != 0;
      mEndCreditsDuration = in.readInt();
   }

   /**
    * Resources and denied platforms are taken only when impl is a PlayableImpl. The resource list
    * is a new list of the same elements, but the denied set is the same Set instance, so changes
    * through one object show in the other. The start time is not taken from impl and stays 0.
    */
   public PlayableImpl(PlayableUnit impl) {
      this.mPosition = impl.getPosition();
      this.mPlayableId = impl.getPlayableId();
      this.mTrickplayAllowed = impl.isTrickplayAllowed();
      this.mAnalyticsObjectId = impl.getAnalyticsObjectId();
      if (impl instanceof PlayableImpl) {
         this.mPlayableResources = new ArrayList<>(((PlayableImpl)impl).mPlayableResources);
         this.mDeniedPlatforms = ((PlayableImpl) impl).mDeniedPlatforms;
      }
      this.mPlaybackDuration = impl.getDuration();
      this.mIsWatched = impl.isWatched();
      this.mEndCreditsDuration = impl.getEndCreditsDuration();
   }

   public PlayableImpl(ResponseDataMapper map, ItvJSONParser<?> parser, JSONObject playableObj) {
      this.mPosition = map.valueFor(parser, playableObj, "PlayableUnit.bookmark_position", 0);
      this.mIsWatched = map.valueFor(parser, playableObj, "PlayableUnit.is_watched", false);
      // A nonzero bookmark_position wins; the plain position is used only when the bookmark is
      // absent or 0. For example, bookmark 0 and position 120 give 120.
      if (mPosition == 0) {
         this.mPosition= map.valueFor(parser, playableObj, "PlayableUnit.position", 0);
      }
      this.mPlayableId = map.valueFor(parser, playableObj, "PlayableUnit.playable_id", "");
      this.mTrickplayAllowed = map.valueFor(parser, playableObj, "PlayableUnit.trickplay_allowed", true);
      this.mAnalyticsObjectId = map.valueFor(parser, playableObj, "PlayableUnit.analytics_object_id", "");

      // With the array key present, each element becomes a resource. Elements that throw
      // JSONException or IllegalArgumentException are skipped, so the list can be shorter than the
      // array.
      if (map.has(parser, playableObj, "PlayableUnit.multiple_playback_resources")) {
         JSONArray playResources = map.valueFor(parser, playableObj, "PlayableUnit.multiple_playback_resources", ResponseDataMapper.DEFAULT_JSON_ARRAY);
         for (int i = 0; i < playResources.length(); i++) {
            try {
               this.mPlayableResources.add(new PlayableResourceImpl(map, parser, playResources.getJSONObject(i)));
            } catch (JSONException e) {
               e.printStackTrace();
            } catch (IllegalArgumentException e) {
               // unknown playable types are skipped
               ItvLog.w(TAG, "unknown playable type " + e.toString());
            }
         }
      } else {
         // Without the array, a single HLS resource is built from the flat playback_url, but only
         // when that url contains ".m3u8".
         String playbackUrl = map.valueFor(parser, playableObj, "PlayableResource.playback_url", "");
         if (!playbackUrl.contains(".m3u8")) {
            // Returning here also skips the denied-platform and end-credits mapping. Such an
            // object has no resources, an empty denied set and an end-credits duration of 0.
            return;
         }
         // The encrypted flag and the encryption type stay null when their keys are absent. "None"
         // is only the valueFor default once the encryption key is known to exist.
         Boolean resourceEncrypted = null;
         if (map.has(parser, playableObj, "PlayableResource.resource_encrypted")) {
            resourceEncrypted = map.valueFor(parser, playableObj, "PlayableResource.resource_encrypted", false);
         }
         String resourceAnalyticsSubObjectId = "";
         if (map.has(parser, playableObj, "PlayableResource.resource_analytics_sub_object_id")) {
            resourceAnalyticsSubObjectId =
                    map.valueFor(parser, playableObj, "PlayableResource.resource_analytics_sub_object_id", "");
         }
         String resourceEncryptionType = null;
         if (map.has(parser, playableObj, "PlayableResource.resource_encryption")) {
            resourceEncryptionType =
                    map.valueFor(parser, playableObj, "PlayableResource.resource_encryption", "None");
         }
         this.mPlayableResources.add(new PlayableResourceImpl(resourceEncrypted,
               PlayableResource.Protocol.HLS, playbackUrl, resourceAnalyticsSubObjectId, resourceEncryptionType));
      }

      if (map.has(parser, playableObj, "PlayableUnit.denied_platforms")) {
         JSONArray deniedPlatforms = map.valueFor(parser, playableObj, "PlayableUnit.denied_platforms", ResponseDataMapper.DEFAULT_JSON_ARRAY);
         for (int i = 0; i < deniedPlatforms.length(); i++) {
            try {
               // Each entry must be an object whose device_type names a DeniedPlatform constant.
               // Any other entry is logged and skipped.
               this.mDeniedPlatforms.add(DeniedPlatform.valueOf(deniedPlatforms.getJSONObject(i).getString("device_type")));
            } catch (IllegalArgumentException e) {
               // unsupported DeniedPlatform entries are dropped
               ItvLog.d(TAG, "Ignore unsupported DeniedPlatform", e);
            } catch (JSONException e) {
               ItvLog.e(TAG, "Error parsing playback_blocking_rule", e);
            }
         }
      }

      // The limit is clamped to at least MIN_BINGE_POSITION_SECS: 10 becomes 15 and 40 stays 40.
      // Without the key the duration stays 0.
      if (map.has(parser, playableObj, "PlayableUnit.end_credits_limit")) {
         this.mEndCreditsDuration = Math.max(MIN_BINGE_POSITION_SECS,
            map.valueFor(parser, playableObj, "PlayableUnit.end_credits_limit", 0));
      }
   }

   @Override
   public void setPosition(int position) {
      mPosition = position;
   }

   @Override
   public int getPosition() {
      return mPosition;
   }

   @Override
   public String getPlayableId() {
      return mPlayableId;
   }

   @Override
   public boolean isTrickplayAllowed() {
      return mTrickplayAllowed;
   }

   @Override
   public String getAnalyticsObjectId() {
      return this.mAnalyticsObjectId;
   }

   @Override
   public boolean isTechnicallyPlayable() {
      // True whenever a default HLS resource exists. isPlayableDirectly also requires that
      // resource to report a playback url.
      boolean isTechPlayable =  getDefaultPlayableResource() != null;
      return isTechPlayable;
   }

   @Override
   public boolean isPlayableDirectly() {
      return (getDefaultPlayableResource() != null && getDefaultPlayableResource().hasPlaybackUrl());
   }

   @Override
   public boolean isPlaybackDenied(DeniedPlatform platformType) {
      return this.mDeniedPlatforms.contains(platformType);
   }

   @Override
   public ArrayList<PlayableResource> getMultiplePlayableResources() {
      // Returns the live internal list, not a copy.
      return this.mPlayableResources;
   }

   @Override
   public PlayableResource getDefaultPlayableResource() {
      // Only a non-null result is cached, so a null lookup is repeated on every call. A found
      // resource stays cached even if the list changes later.
      if (mDefaultPlaybackResource == null) {
         mDefaultPlaybackResource = getDefaultPlayableResource(mPlayableResources);
      }
      return mDefaultPlaybackResource;
   }

   public static  PlayableResource getDefaultPlayableResource(ArrayList<PlayableResource> resources) {
      // The default is HLS with priority 3: an encrypted stream is preferred and a clear one is
      // the fallback.
      return getPlayableResource(PlayableResource.Protocol.HLS, resources, 3);
   }

   /**
    * Encryption priority:
    *  1 - encrypted only
    *  2 - non-encrypted only
    *  3 - encrypted first, then non-encrypted
    */
   public static PlayableResource getPlayableResource(PlayableResource.Protocol format,
                                                      ArrayList<PlayableResource> resources,
                                                      int encryptionPriority) {
      // A null or empty list returns null for every format and priority.
      if (resources == null || resources.size() == 0) {
         return null;
      }
      PlayableResource defaultResource = null;

      // Priority 3 runs as two passes: a full encrypted-only search, then the loop below running
      // as non-encrypted only.
      if (encryptionPriority == 3) {
         PlayableResource encryptedResource = getPlayableResource(format, resources, 1);
         if (encryptedResource != null) {
            return encryptedResource;
         }
         encryptionPriority = 2;
      }
      for (PlayableResource resource : resources) {
         if (!format.equals(resource.getPlayableProtocol())) {
            continue;
         }
         Boolean encrypted = resource.getEncrypted();
         // Encrypted maps to 1 and clear maps to 2, so the result compares directly with the
         // requested priority.
         int encryptedPriority = encrypted ? 1 : 2;
         if (encryptedPriority == encryptionPriority) {
            // A url containing the predefined pattern returns at once; otherwise the first match
            // in list order is remembered. For example, with an HLS list [encrypted A, encrypted
            // B], priority 1 and the pattern only in B's url, the result is B; with the pattern in
            // neither url, the result is A.
            if (resource.getPlaybackUrl().contains(STREAM_PRIORITY_PREDEFINED_PATTERN)) {
               return resource;
            }
            // otherwise return the first match
            if (defaultResource == null) {
               defaultResource = resource;
            }
         }
      }
      return defaultResource;
   }

   /**
    * Returns the resource used for casting: DASH Paseo first, then DASH,
    * then non-encrypted HLS.
    */
   public static PlayableResource getCastPlayableResource(Playable playable) {
      PlayableResource paseoDash = playable.getPlayableResource(PlayableResource.Protocol.DASH_PASEO, 3);
      PlayableResource regularDash = null;
      if (paseoDash == null) {
         // When WIDEVINE_BASE_URL is null, only clear DASH is accepted. Otherwise encrypted DASH
         // is tried first, then clear DASH.
         int encryptedPriority = ItvEdgeManager.WIDEVINE_BASE_URL == null ? 2 : 3;
         regularDash = playable.getPlayableResource(PlayableResource.Protocol.DASH, encryptedPriority);
      }
      PlayableResource playableResource = paseoDash != null ? paseoDash : regularDash;
      if (playableResource == null) {
         // The HLS fallback accepts only non-encrypted streams.
         playableResource = playable.getPlayableResource(PlayableResource.Protocol.HLS, 2);
      }
      return playableResource;
   }

   @Override
   public PlayableResource getPlayableResource(PlayableResource.Protocol format,
                                               int encryptionPriority) {
      // Applies the static lookup to this instance's own list, without the caching that
      // getDefaultPlayableResource does.
      return getPlayableResource(format, mPlayableResources, encryptionPriority);
   }

   @Override
   public boolean isWatched() {
      return mIsWatched;
   }

   @Override
   public void setIsWatched(boolean isWatched) {
      this.mIsWatched = isWatched;
   }

   @Override
   public int getEndCreditsDuration() {
      return mEndCreditsDuration;
   }

   @Override
   public int getDuration() {
      return mPlaybackDuration;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      // This write order is the read order of the Parcel constructor.
      dest.writeInt(mPosition);
      dest.writeString(mPlayableId);
      dest.writeByte((byte)(mTrickplayAllowed ? 1 : 0));
      dest.writeLong(this.mPlaybackStartTime);
      dest.writeInt(this.mPlaybackDuration);
      dest.writeString(this.mAnalyticsObjectId);


      dest.writeInt(mPlayableResources.size());
      for (PlayableResource resource : mPlayableResources) {
         // Each resource is written with flags 0, whatever flags this method receives.
         dest.writeParcelable(resource, 0);
      }

      dest.writeInt(mDeniedPlatforms.size());
      for (DeniedPlatform platform : mDeniedPlatforms) {
         // Platforms are written with toString and read back through valueOf. A string that
         // valueOf does not accept is dropped on read.
         dest.writeString(platform.toString());
      }
      dest.writeByte((byte)(mIsWatched ? 1 : 0));
      dest.writeInt(mEndCreditsDuration);
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Deprecated
   @Override
   public boolean isBookmarkSupported() {
      return false;
   }

   @Deprecated
   @Override
   public Playable clone() {
      return null;
   }

   @Override
   public void setPlayable(Playable playable) {
   }

   public static final Parcelable.Creator<PlayableImpl> CREATOR = new Parcelable.Creator<PlayableImpl>() {
      @Override
      public PlayableImpl createFromParcel(Parcel source) {
         return new PlayableImpl(source);
      }

      @Override
      public PlayableImpl[] newArray(int size) {
         return new PlayableImpl[size];
      }
   };
}
