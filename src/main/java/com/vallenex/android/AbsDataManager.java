/*
 * Base for data managers that turn edge JSON into CommonInfo objects and request thumbnails for
 * them. Static get resolves a URI through an ItvEdgeManager, reads its contentType and lets that
 * type's default data manager parse the JSON. The putThumbnail overloads build an ImageRequest and
 * hand it to the session's image manager. Subclasses report changes through notifyForUpdate, which
 * reaches the single process-wide listener on the UI thread.
 */
package com.vallenex.android;

import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.cachers.ImageRequest;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

public abstract class AbsDataManager extends MultithreadedExecutor {
    /**
     * Static and weakly held, so every manager shares one listener without keeping it alive; once
     * it is collected, notifications throw IllegalStateException, which is caught and logged.
     */
    private static WeakReference<DataUpdateListener> dataUpdater = new WeakReference<>(null);
    protected final ItvEdgeManager edgeManager;

    /**
     * Subclasses turn a JSON object into their CommonInfo type; static get calls this on the
     * manager returned by getDefaultDataManager.
     */
    protected abstract <T extends CommonInfo> T parse(JSONObject jSONObject) throws EdgeCommException, InstantiationException;

    protected AbsDataManager(@NonNull ItvEdgeManager edgeManager) {
        this.edgeManager = edgeManager;
    }

    /**
     * Uses the item's own default image usage.
     */
    public final void putThumbnail(CommonInfo commonInfo, int width, int height, ImageView imageView) {
        putThumbnail(commonInfo, commonInfo.getDefaultImageUsage(), width, height, imageView);
    }

    public final void putThumbnail(CommonInfo commonInfo, ImageUsage imageUsage, int width, int height, ImageView imageView) {
        ItvSession.getInstance().getImageManager().displayImage(new ImageRequest.Builder(this.edgeManager, width, height).setCommonInfo(commonInfo).setImageUsage(imageUsage).setImageView(imageView).build());
    }

    public final void putThumbnail(CommonInfo commonInfo, ImageUsage imageUsage, int width, int height, ImageView imageView, boolean blurImage) {
        ImageRequest imageRequest = new ImageRequest.Builder(this.edgeManager, width, height).setCommonInfo(commonInfo).setImageView(imageView).setImageUsage(imageUsage).blurImage(blurImage).build();
        ItvSession.getInstance().getImageManager().displayImage(imageRequest);
    }

    /**
     * Static variant: it takes the edge manager from the session instead of this instance, and it
     * can set createStack.
     */
    public static void putThumbnail(CommonInfo commonInfo, ImageUsage imageUsage, int width, int height, boolean shouldCreateStack, ImageView imageView) {
        ItvSession itvSession = ItvSession.getInstance();
        ImageRequest imageRequest = new ImageRequest.Builder(itvSession.getEdgeManager(), width, height).setCommonInfo(commonInfo).setImageUsage(imageUsage).createStack(shouldCreateStack).setImageView(imageView).build();
        itvSession.getImageManager().displayImage(imageRequest);
    }

    public abstract <T extends CommonInfo> T get(CommonInfo commonInfo) throws EdgeCommException, IOException, InstantiationException;

    public boolean isRootCategory(CommonInfo commonInfo) {
        return false;
    }

    public static <T extends CommonInfo> T get(String commonInfoUri) throws EdgeCommException, IOException, InstantiationException {
        return get(commonInfoUri, ItvSession.getInstance().getEdgeManager());
    }

    /**
     * Returns null when the JSON has no contentType; a contentType that is not an ItvObjectType
     * constant makes valueOf throw IllegalArgumentException.
     */
    public static <T extends CommonInfo> T get(String commonInfoUri, ItvEdgeManager edgeManager) throws EdgeCommException, IOException, InstantiationException {
        T commonInfo = null;
        if (edgeManager == null) {
            throw new InstantiationException("ItvEdgeManager is missing");
        }
        JSONObject cinfoJo = edgeManager.parseUri(commonInfoUri);
        String contentType = cinfoJo.optString("contentType", null);
        if (contentType != null) {
            commonInfo = ItvObjectType.valueOf(contentType).getDefaultDataManager().parse(cinfoJo);
        }
        return commonInfo;
    }

    /**
     * Passing null clears the current reference instead of replacing it, so later notifications
     * find no listener.
     */
    public static void setDataUpdateListener(DataUpdateListener listener) {
        if (listener != null) {
            dataUpdater = new WeakReference<>(listener);
        } else {
            dataUpdater.clear();
        }
    }

    protected void notifyForUpdate(final CommonInfo commonInfo, final Exception e) {
        // The listener is looked up when the runnable runs, not when it is posted, so a listener
        // set or cleared in between decides who is notified.
        ItvSession.getInstance().postOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AbsDataManager.this.getDataUpdateListener().onDataManagerUpdate(AbsDataManager.this, commonInfo, e);
                } catch (IllegalStateException e) {
                    ItvLog.e(getClass().getSimpleName(), "Failed notifyForUpdate()", e);
                }
            }
        });
    }

    private DataUpdateListener getDataUpdateListener() throws IllegalStateException {
        DataUpdateListener dataUpdateListener = dataUpdater.get();
        if (dataUpdateListener != null) {
            return dataUpdateListener;
        }
        throw new IllegalStateException("No activity set");
    }
}
