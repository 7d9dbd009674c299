/*
 * Pairs a TV channel with a TvProgram schedule and presents the pair as one TvChannel that is also
 * a ChannelScheduleCarrier. Nearly every TvChannel method forwards to the wrapped channel, so its
 * units, position and playback data are read and changed on that same channel object. The schedule
 * and the channel themselves are handed out through getSchedule and getChannel. Duration,
 * end-credits duration and watched state are fixed in this class and not forwarded.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvObject;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.ChannelScheduleCarrier;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvChannelUnit;
import com.vallenex.android.interfaces.TvProgram;

import java.util.ArrayList;
import java.util.List;

public class ItvChannelWithSchedule extends ItvObject implements TvChannel, ChannelScheduleCarrier {

    /**
     * Held by reference, not copied. Changes made through this wrapper's setters land on the
     * channel that any other holder sees, and changes made elsewhere show up in this wrapper's
     * getters.
     */
    private final TvChannel mChannel;
    
    private final TvProgram mSchedule;

    /**
     * Neither argument is checked. A null channel makes the forwarding methods throw, and a null
     * schedule is simply returned by getSchedule.
     */
    public ItvChannelWithSchedule(TvChannel channel, TvProgram schedule) {
        super(null, null);
        this.mChannel = channel;
        this.mSchedule = schedule;
    }

    @Override
    public int getChannelId() {
        return mChannel.getChannelId();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public String getUri() {
        return mChannel.getUri();
    }

    @Override
    public String getThumbnail() {
        return mChannel.getThumbnail();
    }

    @Override
    public ItvCommonObject.Image getImage(ImageUsage usage) {
        return mChannel.getImage(usage);
    }

    @Override
    public String getTitle() {
        return mChannel.getTitle();
    }

    @Override
    public String getDescription() {
        return mChannel.getDescription();
    }

    @Override
    public ItvObjectType getType() {
        return mChannel.getType();
    }

    @Override
    public ParentalControlManager.Response getParentalResponseObject() {
        return mChannel.getParentalResponseObject();
    }

    @Override
    public boolean isRestricted() {
        return mChannel.isRestricted();
    }

    @Override
    public int getAdult() {
        return mChannel.getAdult();
    }

    @Override
    public String getContentId() {
        return mChannel.getContentId();
    }

    /**
     * Forwarded, not fixed, so the wrapper follows whatever default image usage the wrapped
     * channel chooses, for example the channel logo on an ItvChannelObject.
     */
    @Override
    public ImageUsage getDefaultImageUsage() {
        return mChannel.getDefaultImageUsage();
    }

    @Override
    public ItvCommonObject.Image getImage() {
        return mChannel.getImage();
    }

    @Override
    public boolean hasImage(ImageUsage usage) {
        return mChannel.hasImage(usage);
    }

    @Override
    public boolean hasDefaultImage() {
        return mChannel.hasDefaultImage();
    }

    @Override
    public String getChildren() {
        return mChannel.getChildren();
    }

    @Override
    public String getAnalyticsSubObjectId() {
        return mChannel.getAnalyticsSubObjectId();
    }

    @Override
    public String getCallSign() {
        return mChannel.getCallSign();
    }

    @Override
    public String getChannelNumber() {
        return mChannel.getChannelNumber();
    }

    @Override
    public int getChannelIntNumber() {
        return mChannel.getChannelIntNumber();
    }

    @Override
    public ParentalControlManager.AssetParentalData getRatingData() {
        return mChannel.getRatingData();
    }

    @Override
    public boolean isCatchupEnabled() {
        return mChannel.isCatchupEnabled();
    }

    @Override
    public boolean isNDVREnabled() {
        return mChannel.isNDVREnabled();
    }

    @Override
    public void setPosition(int position) {
        mChannel.setPosition(position);
    }

    @Override
    public int getPosition() {
        return mChannel.getPosition();
    }

    @Override
    public String getPlayableId() {
        return mChannel.getPlayableId();
    }

    @Override
    public void setPlayable(Playable playable) {
        mChannel.setPlayable(playable);
    }

    @Override
    public boolean isTrickplayAllowed() {
        return mChannel.isTrickplayAllowed();
    }

    /**
     * Requires the wrapped channel to also implement PlayableUnit; otherwise the cast throws
     * ClassCastException. The copy is made by the channel, not by this wrapper.
     */
    @Override
    public Playable clone() {
        return ((PlayableUnit)mChannel).clone();
    }

    @Override
    public String getAnalyticsObjectId() {
        return mChannel.getAnalyticsObjectId();
    }

    /**
     * Forwarded, so wrapping a back-office channel still reports the back-office source.
     */
    @Override
    public ExternalSourceType getExternalSourceType() {
        return mChannel.getExternalSourceType();
    }

    @Override
    public boolean isBookmarkSupported() {
        return mChannel.isBookmarkSupported();
    }

    @Override
    public boolean isTechnicallyPlayable() {
        return mChannel.isTechnicallyPlayable();
    }

    @Override
    public boolean isMarkedAsRestricted() {
        return mChannel.isMarkedAsRestricted();
    }

    @Override
    public String getRating() {
        return mChannel.getRating();
    }

    @Override
    public void setUri(String uri) {
        mChannel.setUri(uri);
    }

    @Override
    public void setTitle(String title) {
        mSchedule.setTitle(title);
    }

    @Override
    public void setImages(List<ItvCommonObject.Image> images) {
        mChannel.setImages(images);
    }

    @Override
    public List<ItvCommonObject.Image> getImages() {
        return mChannel.getImages();
    }

    /**
     * Fixed at -1 and not forwarded; an ItvChannelObject returns the same value.
     */
    @Override
    public int getDuration() {
        return -1;
    }

    @Override
    public boolean isTranscoderAvailable() {
        return mChannel.isTranscoderAvailable();
    }

    @Override
    public boolean isPlaybackDisabled() {
        return mChannel.isPlaybackDisabled();
    }

    @Override
    public boolean isDecryptionDisabled() {
        return mChannel.isDecryptionDisabled();
    }

    @Override
    public boolean isPlayableDirectly() {
        return mChannel.isPlayableDirectly();
    }

    @Override
    public boolean isPlaybackDenied(PlayableUnit.DeniedPlatform platform) {
        return mChannel.isPlaybackDenied(platform);
    }

    /**
     * getSchedule and getChannel hand out the wrapped objects themselves, not copies.
     */
    @Override
    public TvProgram getSchedule() {
        return mSchedule;
    }

    @Override
    public TvChannel getChannel() {
        return mChannel;
    }

    /**
     * All the unit getters and setters forward to the channel. Replacing a unit here replaces it
     * on the wrapped channel itself, which affects every other holder of that channel.
     */
    @Override
    public TvChannelUnit getTvChannelUnit() {
        return mChannel.getTvChannelUnit();
    }

    @Override
    public void setTvChannelUnit(TvChannelUnit unit) {
        mChannel.setTvChannelUnit(unit);
    }

    @Override
    public PlayableUnit getPlayableUnit() {
        return mChannel.getPlayableUnit();
    }

    @Override
    public void setPlayableUnit(PlayableUnit unit) {
        mChannel.setPlayableUnit(unit);
    }

    @Override
    public CommonInfoUnit getCommonInfoUnit() {
        return mChannel.getCommonInfoUnit();
    }

    @Override
    public void setCommonInfo(CommonInfoUnit unit) {
        mChannel.setCommonInfo(unit);
    }

    @Override
    public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
        return mChannel.getParentallyRestrictedUnit();
    }

    @Override
    public void setParentallyRestrictedUnit(ParentallyRestrictedUnit unit) {
        mChannel.setParentallyRestrictedUnit(unit);
    }

    /**
     * Fixed at 0 and not forwarded, so it can differ from what getEndCreditsDuration returns on
     * the wrapped channel.
     */
    @Override
    public int getEndCreditsDuration() {
        return 0;
    }

    /**
     * Uses the forwarded URI, so the wrapper and its channel yield the same unique id.
     */
    @Override
    protected String getUniqueId() {
        return getUri();
    }

    @Override
    public PlayableResource getDefaultPlayableResource() {
        return mChannel.getDefaultPlayableResource();
    }

    @Override
    public PlayableResource getPlayableResource(PlayableResource.Protocol protocol, int cdn) {
        return mChannel.getPlayableResource(protocol, cdn);
    }

    @Override
    public ArrayList<PlayableResource> getMultiplePlayableResources() {
        return mChannel.getMultiplePlayableResources();
    }

    /**
     * Always reports unwatched, and setIsWatched below ignores its argument. Watched state
     * therefore cannot be read or set through the wrapper, even when the wrapped channel tracks
     * it.
     */
    @Override
    public boolean isWatched() {
        return false;
    }

    @Override
    public void setIsWatched(boolean isWatched) {
    }
}
