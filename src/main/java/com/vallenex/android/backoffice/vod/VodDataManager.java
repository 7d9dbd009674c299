/*
 * Loads, parses and buys video-on-demand content through the edge manager, which supplies the VOD
 * root, detail JSON, bundle members and purchase calls. get fetches full details for a summary
 * item; parse builds an object from JSON already fetched, picking the class by its "contentType".
 * In both paths a bundle also gets its member list and its first playable asset, each from a
 * further edge call. purchase posts a purchase and then re-reads the item's details, and
 * getPurchasePromise runs the reuse-or-buy decision on the network layer, pairing the details with
 * something to play. The root reference lives from construction until cleanup clears it.
 */
package com.vallenex.android.backoffice.vod;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VodBundle;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public abstract interface to VOD interface
 */
public abstract class VodDataManager extends AbsDataManager {
    private static final String TAG = VodDataManager.class.getSimpleName();
    /**
     * Set once by the constructor and nulled by cleanup, so getRoot returns null after cleanup.
     */
    ItvRootObject rootObject;

    /**
     * Throws when the edge manager has no VOD root, so every constructed instance starts with a
     * non-null root.
     */
    VodDataManager(@NonNull ItvEdgeManager edgeManager) throws InstantiationException {
        super(edgeManager);
        rootObject = edgeManager.getRoot(ItvObjectType.VOD);
        if (rootObject == null) {
            throw new InstantiationException("Could not find VOD root object");
        }
    }

    /**
     * A null item returns null without contacting the edge; otherwise the result comes from
     * getDetailedAsset, which can also be null when reflective parsing fails.
     */
    @Override
    public VideoDetails get(CommonInfo commonInfo) throws EdgeCommException, IOException, InstantiationException {
        if (commonInfo != null) {
            return getDetailedAsset(commonInfo);
        }
        return null;
    }

    /**
     * A "contentType" that names no ItvObjectType makes valueOf throw IllegalArgumentException,
     * which is caught with the JSON, reflection and I/O failures, logged, and turned into a null
     * result. Types other than ASSET, TRAILER and BUNDLE also give null. Only EdgeCommException
     * and InstantiationException reach the caller.
     */
    @Override
    public CommonInfo parse(JSONObject jObject) throws EdgeCommException, InstantiationException {
        CommonInfo ret = null;
        try {
            ItvObjectType type = ItvObjectType.valueOf(jObject.getString("contentType"));
            switch (type) {
                case ASSET:
                    ret = ItvJSONParser.parse(ItvVodAssetObject.class, jObject);
                    break;
                case TRAILER:
                    ret = ItvJSONParser.parse(ItvTrailerObject.class, jObject);
                    break;
                case BUNDLE:
                    // The bundle's first playable entry is parsed as a plain VOD asset, whatever
                    // its own content type is.
                    ret = ItvJSONParser.parse(ItvVodBundleObject.class, jObject);
                    ((VodBundle)ret).setContents(getBundleContents(ret));
                    ((ItvVodBundleObject)ret).setPlayable(ItvJSONParser.parse(ItvVodAssetObject.class, edgeManager.getFirstPlayable(ret)));
                    break;
                default:
                    break;
            }
        } catch (JSONException | NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IOException | IllegalAccessException e) {
            ItvLog.w(TAG, e.toString());
        }
        return ret;
    }

    /**
     * The target class comes from the item's type via getDefaultClass, and the edge's detail JSON
     * is parsed into it. Reflection failures are logged and give null, while edge and I/O errors
     * propagate.
     */
    private VideoDetails getDetailedAsset(CommonInfo commonInfo) throws EdgeCommException, IOException, InstantiationException {
        VideoDetails ret = null;
        try {
            ret = (VideoDetails) ItvJSONParser.parse(commonInfo.getType().getDefaultClass(), edgeManager.getDetails(commonInfo));
            if (ret instanceof VodBundle) {
                ((VodBundle)ret).setContents(getBundleContents(ret));
                ((VodBundle)ret).setPlayable(ItvJSONParser.parse(ItvVodAssetObject.class, edgeManager.getFirstPlayable(ret)));
            }
        } catch (NoSuchMethodException e) {
            ItvLog.w(TAG, e.toString());
        }  catch (IllegalAccessException e) {
            ItvLog.w(TAG, e.toString());
        } catch (IllegalArgumentException e) {
            ItvLog.w(TAG, e.toString());
        } catch (InvocationTargetException e) {
            ItvLog.w(TAG, e.toString());
        }
        return ret;
    }

    /**
     * Members are parsed only as generic common objects, so a caller needing playable data must
     * fetch each one again with get.
     */
    private ItvList<CommonInfo> getBundleContents(CommonInfo commonInfo) throws EdgeCommException, IOException {
        ItvList<CommonInfo> ret = new ItvList<>();
        return ret.parseFromJSONArray(edgeManager.getAll(commonInfo), ItvCommonObject.class);
    }

    /**
     * The purchasable must also be a CommonInfo, or the cast throws ClassCastException. A null,
     * missing or empty URI sends nothing and returns null. The body has the shape {"purchase":
     * {"content": uri, "price": price as text, "share": session sharing flag}}.
     */
    public VideoDetails purchase(Purchasable purchasable) throws EdgeCommException, IOException, InstantiationException, JSONException {
        VideoDetails ret = null;
        CommonInfo cInfo = (CommonInfo) purchasable;
        if (cInfo != null && cInfo.getUri() != null && !cInfo.getUri().equals("")) {
            JSONObject purchaseItem = new JSONObject();
            JSONObject pinfo = new JSONObject();
            pinfo.put("content", cInfo.getUri());
            pinfo.put("price", String.valueOf(purchasable.getPrice()));
            pinfo.put("share", ItvSession.getInstance().getSessionData().isVodPurchaseShared());
            purchaseItem.put("purchase", pinfo);
            String resp = edgeManager.purchase(purchaseItem, cInfo.getType(),
                    purchasable.getPlayableId(), false, purchasable.getPrice());
            ItvLog.d(TAG, resp);
            // The parsed object is not kept; this only makes a reply that is not valid JSON throw
            // JSONException before any details are re-read.
            new JSONObject(resp);
            // Details come from a fresh detail request made after the purchase call, not from the
            // object passed in.
            ret = get(cInfo);
        }
        return ret;
    }

    /**
     * An item already purchased is used as its own details with no request, so it must also
     * implement VideoDetails. Otherwise it is bought when purchasing is globally allowed or the
     * item is free. In any other case the promise fails with a bare Exception. The resolved pair
     * can hold null in either slot.
     */
    public Promise<Pair<VideoDetails,Playable>> getPurchasePromise(final Purchasable purchasable) {
        return edgeManager.getNetwork().makePromise(new Callable<Promise<Pair<VideoDetails, Playable>>>() {
            @Override
            public Promise<Pair<VideoDetails, Playable>> call() throws Exception {
                VideoDetails details;
                if (purchasable.isPurchased()) {
                    details = (VideoDetails) purchasable;
                } else if (ItvEdgeManager.PURCHASE_ALLOWED || purchasable.isFree()) {
                    details = purchase(purchasable);
                }  else {
                    throw new Exception();
                }
                return Promise.forValue(Pair.create(details, getPlayable(details)));
            }
        });
    }

    /**
     * For a bundle, only the first member is fetched in full and used if it is playable; an empty
     * bundle or a null input gives null. A non-bundle is its own playable when it implements
     * Playable.
     */
    private Playable getPlayable(VideoDetails details) throws EdgeCommException, InstantiationException, IOException {
        Playable playable = null;
        if (details != null) {
            if (details instanceof VodBundle) {
                List<CommonInfo> bundleContents = ((VodBundle) details).getContents();
                if (!bundleContents.isEmpty()) {
                    VideoDetails playableDetails = get(bundleContents.get(0));
                    if (playableDetails instanceof Playable) {
                        playable = (Playable) playableDetails;
                    }
                }
            } else if (details instanceof Playable)
                playable = (Playable) details;
        }
        return playable;
    }

    public ItvRootObject getRoot() {
        return rootObject;
    }

    /**
     * Subclasses overriding this must call through, as CallSuper requires, or the root reference
     * stays held.
     */
    @Override
    @CallSuper
    public void cleanup() {
        rootObject = null;
    }

}
