/*
 * Fetches a JSON array of promo entries from a URL through the edge manager and keeps them as
 * Promoted items, each with a "uri" and a scaled "duration". A failed load is logged and keeps
 * whatever list was held before.
 */
package com.vallenex.android.backoffice.recommendations;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads and holds the list of playable promo entries.
 */
public class PromoDataManager implements Singleton {
    private static final String TAG = "PromoDataManager";
    private static final String PROMO_URL_TAG = "uri";
    private static final String PROMO_DURATION_TAG = "duration";

    /**
     * Starts empty, so hasPromos is false and getPromoted returns a zero-length array until a load
     * succeeds.
     */
    private Promoted[] mPromos = new Promoted[0];
    private static PromoDataManager mInstance;


    public void load(String promoUrl, ItvEdgeManager edgeManager) {
        try {
            JSONArray promos = edgeManager.parseList(new URL(promoUrl));
            int count = promos.length();
            // Entries go into a local array that replaces mPromos only after every one parses; one
            // entry missing "uri" or with a non-integer "duration" leaves the previous promos
            // unchanged.
            Promoted[] loaded = new Promoted[count];
            for (int i = 0; i < count; i++) {
                JSONObject promo = promos.getJSONObject(i);
                loaded[i] = new Promoted(promo.getString(PROMO_URL_TAG), promo.getInt(PROMO_DURATION_TAG));
            }
            mPromos = loaded;
        } catch (JSONException | EdgeCommException | MalformedURLException e) {
            ItvLog.d(TAG, "Unable to load promo", e);
        }
    }

    public static PromoDataManager getInstance() {
        return mInstance;
    }

    public static boolean isInstantiated() {
        return mInstance != null;
    }

    public boolean hasPromos() {
        return mPromos.length > 0;
    }

    public Promoted[] getPromoted() {
        // Returns the held array itself, not a copy.
        return mPromos;
    }

    @Override
    public Class<? extends Singleton> hashClass() {
        return getClass();
    }

    @Override
    public void cleanup() {
    }

    public static class Promoted {
        private final String mUrl;
        private final long mDuration;

        public Promoted(String url, int duration) {
            mUrl = url;
            // The stored value is the JSON duration times 100, computed in long, e.g. 50 becomes
            // 5000.
            mDuration = duration * 100L;
        }

        public String getUrl() {
            return mUrl;
        }

        public long getDuration() {
            return mDuration;
        }
    }

}
