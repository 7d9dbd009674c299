/*
 * Holds a standalone snapshot of another Playable's URI, position, analytics ids and default
 * stream details, and measures how long it has been played. setPlayable copies those values in.
 * startPlayback and stopPlayback add elapsed wall-clock time to a duration kept in milliseconds,
 * which getPlaybackDuration reports in whole seconds. getMultiplePlayableResources turns the
 * copied stream fields into a single HLS resource on first use. The static from method picks a
 * copy constructor that matches the source's concrete type.
 */
package com.vallenex.android;

import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.interfaces.impl.PlayableResourceImpl;
import com.vallenex.android.remotescheduler.RecAsset;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Simple standalone Playable copy.
 */
public class ItvPlayableObject extends ItvCommonObject implements PlayableCopy, Cloneable {
    /**
     * Positions that differ by less than this count as the same bookmark in bookmarkEquals.
     */
    private static final int BOOKMARK_THRESHOLD = 5;
    private String playbackUrl;
    private String playableId;
    private String title;
    /**
     * Accumulated playback time in milliseconds; getPlaybackDuration divides it by 1000.
     */
    private int duration;
    private boolean encrypted;
    private String encryptionType;
    private boolean trickplay;
    /**
     * Filled with one resource by getMultiplePlayableResources and never cleared in this class.
     */
    private final ArrayList<PlayableResource> mMultipleResources = new ArrayList<PlayableResource>();
    private int position;
    private String analyticsObjectId;
    private boolean bookmarkSupported;
    private String analyticsSubObjectId;
    /**
     * Wall-clock start of the running playback in milliseconds; stopPlayback treats any value not
     * above zero as no playback running.
     */
    private long startTime;

    @Override
    public int getDuration() {
        return duration;
    }

    @Override
    public int getEndCreditsDuration() {
        return 0;
    }

    public ItvPlayableObject(ItvJSONParser<?> parser, JSONObject json) {
        super(parser, json);
    }

    /**
     * @param type type constant of the object
     * @see ItvObjectType
     */
    public ItvPlayableObject(ItvObjectType type) {
        super(type);
    }

    public ItvPlayableObject(Playable playable) {
        setPlayable(playable);
    }

    @Override
    public PlayableUnit getPlayableUnit() {
        return null;
    }

    @Override
    public void setPlayableUnit(PlayableUnit playableUnit) {
    }

    @Override
    public boolean isPlayableDirectly() {
        return true;
    }

    @Override
    public boolean isPlaybackDenied(PlayableUnit.DeniedPlatform platform) {
        return false;
    }

    @Override
    public boolean isTechnicallyPlayable() {
        return true;
    }

    @Override
    public boolean isWatched() {
        return false;
    }

    @Override
    public void setIsWatched(boolean watched) {
    }

    /**
     * Two nulls are equal and a single null is not; otherwise the URIs must match and the
     * positions must differ by less than BOOKMARK_THRESHOLD, so 100 and 104 match but 100 and 105
     * do not.
     */
    public static boolean bookmarkEquals(Playable a, Playable b) {
        if (a == null && b == null) {
            return true;
        } else if (a == null || b == null) {
            return false;
        } else {
            return (Math.abs(a.getPosition() - b.getPosition()) < BOOKMARK_THRESHOLD) && a.getUri().equals(b.getUri());
        }
    }

    /**
     * Sets startTime to -1 so no playback counts as running, and allows trickplay by default.
     */
    public ItvPlayableObject(String url, int position) {
		this.setUri(url);
		this.position = position;
		trickplay = true;
        playableId = null;
        startTime = -1;
        duration = -1;
        analyticsObjectId = null;
        analyticsSubObjectId = null;
    }

	public void setPlaybackUrl(String playbackUrl) {
		this.playbackUrl = playbackUrl;
	}

	@Override
    public int getPosition() {
        return position;
    }

	@Override
    public String getPlayableId() {
        return playableId;
    }

	/**
	 * Final because the Playable constructor calls it, so no subclass override can run on a partly
	 * built object. The stream URL and encryption are copied only when the source has a default
	 * resource; otherwise the current values stay. For a PlayableCopy the duration stays in
	 * milliseconds: it is copied raw from another ItvPlayableObject and otherwise converted from
	 * seconds, so 7 becomes 7000.
	 */
	@Override
    public final void setPlayable(Playable playable) {
		PlayableResource defaultResource = playable.getDefaultPlayableResource();
		setUri(playable.getUri());
		position = playable.getPosition();
		trickplay = playable.isTrickplayAllowed();
		playableId = playable.getPlayableId();
		setParentallyRestrictedUnit(playable.getParentallyRestrictedUnit());
		setTitle(playable.getTitle());
        analyticsObjectId = playable.getAnalyticsObjectId();
        analyticsSubObjectId = playable.getAnalyticsSubObjectId();

        if (defaultResource != null) {
            playbackUrl = defaultResource.getPlaybackUrl();
            encrypted = defaultResource.isEncrypted();
            encryptionType = defaultResource.getEncryptionType();
        }

        bookmarkSupported = playable.isBookmarkSupported();
        setExternalSourceType(playable.getExternalSourceType());
        if (playable instanceof PlayableCopy) {
            PlayableCopy playableCopy = (PlayableCopy) playable;
            startTime = playableCopy.getPlaybackStartTime();
            duration = playable instanceof ItvPlayableObject ? ((ItvPlayableObject) playable).duration
                    : playableCopy.getPlaybackDuration() * 1000;
        }
    }

	@Override
    public boolean isTrickplayAllowed() {
        return trickplay;
    }
    
	@Override
    public void setPosition(int pos) {
        ItvLog.d("Anal Playable" , "Object set position to " + pos);
		this.position = pos;
	}

    /**
     * Copies through the Playable constructor and setPlayable rather than Object.clone, so the
     * copy rebuilds its resource list from the copied fields on first use.
     */
    @Override
    public ItvPlayableObject clone() {
        return new ItvPlayableObject(this);
    }

    @Override
    public long getPlaybackStartTime() {
        return startTime;
    }

    @Override
    public int getPlaybackDuration() {
        // Integer division truncates, so 3,999 ms reports as 3 seconds.
        return duration / 1000;
    }

    @Override
    public void startPlayback() {
        startTime = System.currentTimeMillis();
        ItvLog.d("Anal_playable stop playback", "start called");
    }

    /**
     * Adds the time since startPlayback and resets startTime to -1, so a second stop without a new
     * start adds nothing; a start at 10,000 and a stop at 13,500 add 3,500 ms.
     */
    @Override
    public void stopPlayback() {
        if (startTime > 0) {
            long now = System.currentTimeMillis();
            duration += (int) (now - startTime);
            startTime = -1;
            ItvLog.d("Anal_playable stop playback", "stop called " + duration);
        } else {
            ItvLog.d("Anal_playable stop playback", "stop called without start");
        }
    }

    /**
     * False for both null and the empty string.
     */
    public boolean hasPlaybackUrl() {
		return playbackUrl != null && !playbackUrl.equals("");
	}

    @Override
    public String getAnalyticsObjectId() {
        return analyticsObjectId;
    }

    @Override
    public boolean isBookmarkSupported() {
        return bookmarkSupported;
    }

	@Override
    public String getAnalyticsSubObjectId() {
        return analyticsSubObjectId;
    }

	@Override
    public PlayableResource getDefaultPlayableResource () {
       return PlayableImpl.getDefaultPlayableResource(getMultiplePlayableResources());
    }

	@Override
    public PlayableResource getPlayableResource (PlayableResource.Protocol protocol, int bitRate) {
        return PlayableImpl.getPlayableResource(protocol, getMultiplePlayableResources(), bitRate);
    }

	/**
	 * Builds the resource from the current playbackUrl, encryption fields and analytics sub-object
	 * id only while the list is empty, so setters called after the first call no longer change
	 * what is returned. The internal list itself is returned.
	 */
	@Override
    public ArrayList<PlayableResource> getMultiplePlayableResources () {
        if (mMultipleResources.size() == 0) {
            PlayableResourceImpl rsrc = new PlayableResourceImpl(encrypted, PlayableResource.Protocol.HLS, playbackUrl, analyticsSubObjectId, encryptionType);
            mMultipleResources.add(rsrc);
        }
		
		return mMultipleResources;
	}

	/**
	 * Copies information from Playable into a new Playable of the matching type,
	 * falling back to ItvPlayableObject.
	 */
    public static Playable from (Playable from) {
        if (from instanceof ItvChannelObject) {
            return new ItvChannelObject((ItvChannelObject) from);
        }

        if (from instanceof ItvTvAssetObject) {
            return new ItvTvAssetObject((ItvTvAssetObject) from);
        }

        if (from instanceof ItvVodAssetObject) {
            return new ItvVodAssetObject((ItvVodAssetObject) from);
        }

        if (from instanceof RecAsset) {
            return new RecAsset((RecAsset) from);
        }

        return new ItvPlayableObject(from);
    }

	public void setEncryption(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public void setEncryptionType(String encryptionType) {
		this.encryptionType = encryptionType;
	}

}
