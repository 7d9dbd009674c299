/*
 * Describes one thumbnail load. A Builder gathers the source object, image usage, target size,
 * stack and blur flags, an optional target ImageView, the edge manager and an optional Message,
 * then build() freezes them into an immutable ImageRequest. When a source object is present the
 * edge manager derives the image hash; otherwise the hash is the string passed to setHash. The
 * view is held weakly, so a pending request does not keep a view alive.
 */
package com.vallenex.android.cachers;

import android.os.Message;
import android.widget.ImageView;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.Assert;

import java.lang.ref.WeakReference;

public class ImageRequest {
    private final CommonInfo itvObject;
    private final ImageUsage usage;
    private final int width;
    private final int height;
    private final boolean isStackOfPosters;
    private final boolean isBlurImageRequested;
    /**
     * Held weakly so the request never keeps the view reachable; readers must go through
     * getImageView and expect null.
     */
    private final WeakReference<ImageView> imageView;
    private final ItvEdgeManager edgeManager;
    private final Message message;
    private final String url;

    public static final class Builder {
        public CommonInfo itvObject;
        private ImageUsage usage;
        private int width;
        private int height;
        private boolean isStackOfPosters;
        private boolean isBlurImageRequested;
        private WeakReference<ImageView> imageView;
        private ItvEdgeManager edgeManager;
        private Message message;
        private String url;

        /**
         * Copies each field value, so the new builder starts with the same source object, view
         * reference and Message, but later setter calls on either builder do not affect the
         * other's fields.
         */
        public Builder(@NonNull Builder builder) {
            this.itvObject = builder.itvObject;
            this.usage = builder.usage;
            this.width = builder.width;
            this.height = builder.height;
            this.isStackOfPosters = builder.isStackOfPosters;
            this.imageView = builder.imageView;
            this.edgeManager = builder.edgeManager;
            this.isBlurImageRequested = builder.isBlurImageRequested;
            this.message = builder.message;
            this.url = builder.url;
        }

        /**
         * The size annotations are lint hints only: nothing here rejects zero or negative values,
         * which reach the hash computation unchanged. The edge manager goes through Assert before
         * it is stored.
         */
        public Builder(@NonNull ItvEdgeManager edgeManager, @IntRange(from = 1) int width, @IntRange(from = 1) int height) {
            Assert.assertNotNull(edgeManager);
            this.edgeManager = edgeManager;
            this.width = width;
            this.height = height;
        }

        public Builder setCommonInfo(CommonInfo itvObject) {
            this.itvObject = itvObject;
            return this;
        }

        public Builder setImageUsage(ImageUsage usage) {
            this.usage = usage;
            return this;
        }

        public Builder createStack(boolean isStackOfPosters) {
            this.isStackOfPosters = isStackOfPosters;
            return this;
        }

        public Builder blurImage(boolean isBlurred) {
            this.isBlurImageRequested = isBlurred;
            return this;
        }

        /**
         * Passing null still stores a WeakReference, and getImageView later returns null for it.
         */
        public Builder setImageView(ImageView imageView) {
            this.imageView = new WeakReference<>(imageView);
            return this;
        }

        public Builder setMessage(Message message) {
            this.message = message;
            return this;
        }

        public Builder setHash(String url) {
            this.url = url;
            return this;
        }

        /**
         * Returns only the value given to setHash; unlike ImageRequest.getHash it never derives a
         * hash from the source object.
         */
        public String getHash() {
            return this.url;
        }

        public ImageRequest build() {
            return new ImageRequest(this.itvObject, this.usage, this.width, this.height, this.isStackOfPosters, this.imageView, this.edgeManager, this.isBlurImageRequested, this.message, this.url);
        }

        public CommonInfo getItvObject(){
            return itvObject;
        }

        public ImageUsage getUsage() {
            return usage;
        }

        public boolean isBlurImageRequested() {
            return isBlurImageRequested;
        }
    }

    private ImageRequest(CommonInfo itvObject, ImageUsage usage, int width, int height, boolean isStackOfPosters, WeakReference<ImageView> imageView, ItvEdgeManager edgeManager, boolean isBlurredImageRequested, Message message, String url) {
        this.itvObject = itvObject;
        // With no explicit usage, the request falls back to the source object's default usage; if
        // both are null the usage stays null.
        this.usage = (usage == null && itvObject != null) ? itvObject.getDefaultImageUsage() : usage;
        this.width = width;
        this.height = height;
        this.isStackOfPosters = isStackOfPosters;
        this.imageView = imageView;
        this.edgeManager = edgeManager;
        this.isBlurImageRequested = isBlurredImageRequested;
        this.message = message;
        this.url = url;
    }

    public CommonInfo getItvObject() {
        return this.itvObject;
    }

    public ImageUsage getUsage() {
        return this.usage;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public boolean isStackOfPosters() {
        return this.isStackOfPosters;
    }

    public ImageView getImageView() {
        // Null both when no view was set and when the view has since been garbage-collected.
        return this.imageView != null ? this.imageView.get() : null;
    }

    public ItvEdgeManager getEdgeManager() {
        return this.edgeManager;
    }

    public boolean isBlurImageRequested() {
        return this.isBlurImageRequested;
    }

    public Message getMessage() {
        return this.message;
    }

    /**
     * Example: a request built with setHash("a") and no CommonInfo returns "a"; once a CommonInfo
     * is set, the setHash value is ignored and the hash comes from the object, usage, size, stack
     * flag and blur flag.
     */
    public String getHash() {
        if(itvObject == null) {
            return url;
        } else {
            // the hash API takes the stack flag as an int (1/0)
            int stack = isStackOfPosters ? 1 : 0;
            return ItvEdgeManager.getThumbnailHash(itvObject, usage, width, height, stack, stack, isBlurImageRequested);
        }
    }
}
