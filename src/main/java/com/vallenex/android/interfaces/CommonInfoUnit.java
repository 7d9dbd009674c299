/*
 * Declares the parcelable contract for an item's shared descriptive data: URI, title, description,
 * thumbnail, images, child reference, content and analytics ids, playability flags and external
 * source type. It also holds string key constants, and its only setters are for the URI, the title
 * and the image list.
 */
package com.vallenex.android.interfaces;

import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;

import java.util.List;

/**
 * This Interface represents all CommonInfo object properties
 */
public interface CommonInfoUnit extends Parcelable {

    /**
     * Dotted key constants; the two playback keys near the end use a "CommonInfo." prefix rather
     * than "CommonInfoUnit.", so match them exactly.
     */
    String URI = "CommonInfoUnit.uri";
    String TITLE = "CommonInfoUnit.title";
    String DESCRIPTION = "CommonInfoUnit.description";
    String REDUCED_DESCRIPTION = "CommonInfoUnit.reduced_description";
    String THUMBNAIL = "CommonInfoUnit.thumbnail";
    String TECHNICALLY_PLAYABLE = "CommonInfoUnit.technically_playable";
    String CHILDREN = "CommonInfoUnit.children";

    String ANALYTICS_SUB_OBJECT_ID = "CommonInfoUnit.analytics_sub_object_id";
    String CONTENT_ID = "CommonInfoUnit.content_id";
    String IMAGES = "CommonInfoUnit.images";
    String MULTIPLE_PLAYBACK_RESOURCES = "CommonInfo.multiple_playback_resources";
    String MULTIPLE_PLAYBACK_PROTOCOL = "CommonInfo.multiple_playback_protocol";

    List<ItvCommonObject.Image> getImages();

    void setImages(List<ItvCommonObject.Image> images);

    String getThumbnail();

    String getUri();

    void setUri(String uri);

    String getDescription();

    boolean isTechnicallyPlayable();

    String getChildren();

    String getContentId();

    String getAnalyticsSubObjectId();

    /**
     * One image lookup takes no argument and one takes an ImageUsage; hasImage and hasDefaultImage
     * are the matching presence checks.
     */
    ItvCommonObject.Image getImage();

    String getTitle();

    void setTitle(String title);

    ImageUsage getDefaultImageUsage();

    ItvCommonObject.Image getImage(ImageUsage imageUsage);

    boolean hasImage(ImageUsage imageUsage);

    boolean hasDefaultImage();

    boolean isTranscoderAvailable();

    boolean isDecryptionDisabled();

    boolean isPlaybackDisabled();

    ExternalSourceType getExternalSourceType();
}
