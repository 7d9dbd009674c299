/*
 * Builds the phone home screen: a rotating promo image above tiles for live TV, on-demand,
 * recordings and the app library, each shown or hidden from what the session and data managers
 * report. getContentView creates and starts a PromoHandler when promos exist, and the handler then
 * drives itself by posting messages to its own queue, alternating between requesting a promo image
 * and showing the returned bitmap. Tile clicks go through one shared listener that opens the
 * matching section fragment. saveState stops the handler and drops it, so a later getContentView
 * builds a fresh rotation starting from the first promo.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.recommendations.PromoDataManager;
import com.vallenex.android.cachers.ImageRequest;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.utils.ItvLog;

public class MainFragment extends ItvFragment<ItvRootObject> {
    private static final String TAG = MainFragment.class.getSimpleName();

    private PromoHandler promoHandler;

    /**
     * Runs the promo rotation on its own message queue. Every message it sends uses what 0, so one
     * removeMessages(0) in stop clears whatever is pending; mIndex is the promo currently shown
     * and mActive gates all handling.
     */
    private static class PromoHandler extends Handler  {
        private final ImageView mPromoView;
        private final PromoDataManager.Promoted[] mPromos;
        private final BrandingDataManager brandingDataManager;
        private int mIndex;
        private boolean mActive;
        private final ItvEdgeManager edgeManager;

        private PromoHandler(ImageView promoView, PromoDataManager.Promoted[] promos, BrandingDataManager brandingDataManager, ItvEdgeManager edgeManager) {
            this.mPromoView = promoView;
            this.edgeManager = edgeManager;
            // Promo images are stretched to fill the view; the null-obj branch switches to CENTER
            // for the logo and the Bitmap branch sets FIT_XY again.
            this.mPromoView.setScaleType(ImageView.ScaleType.FIT_XY);
            this.mPromos = promos;
            this.brandingDataManager = brandingDataManager;
            this.mIndex = 0;
            this.mActive = false;

        }

        /**
         * Posts the first promo at once; with an empty array nothing is sent and the handler stays
         * inactive, so no rotation begins with zero promos.
         */
        private void start() {
            if (mPromos.length > 0) {
                mActive = true;
                sendMessage(obtainMessage(0, mPromos[mIndex]));
            }
        }

        /**
         * Clearing mActive as well as the queue matters because a message attached to an image
         * request is not in the queue yet, so removeMessages cannot reach it; if it arrives after
         * stop, the mActive check in handleMessage drops it.
         */
        private void stop() {
            ItvLog.d(TAG, "Stopping promo handler");
            this.mActive = false;
            removeMessages(0);
        }

        @Override
        public void handleMessage(Message msg) {
            if (!this.mActive) return;
            // Three kinds of obj are handled: a Promoted item to fetch, a Bitmap to show, or null,
            // which shows the branding logo; any other obj falls through without posting anything
            // further.
            if (msg.obj instanceof PromoDataManager.Promoted) {
                PromoDataManager.Promoted promo = (PromoDataManager.Promoted) msg.obj;
                // The reply message carries the promo URL as obj and arg2 = 1, and it is attached
                // to the request built below, which is sized to the view's current width and
                // height.
                Message message = obtainMessage(0, 0, 1, promo.getUrl());

                ImageRequest request = new ImageRequest.Builder(edgeManager, this.mPromoView.getWidth(), this.mPromoView.getHeight())
                        .setHash(promo.getUrl())
                        .setMessage(message)
                        .build();

                ItvSession.getInstance().getImageManager().displayImage(request);

            } else if (msg.obj instanceof Bitmap) {
                Bitmap b = (Bitmap) msg.obj;
                mPromoView.setScaleType(ImageView.ScaleType.FIT_XY);
                if (b != null) {
                    this.mPromoView.setImageBitmap(b);
                }
                // The delay is the duration of the promo just shown. mIndex then advances and
                // wraps, so with 3 promos it runs 0, 1, 2, 0.
                int shown = mIndex;
                mIndex++;
                if (mIndex >= mPromos.length) {
                    mIndex = 0;
                }
                sendMessageDelayed(obtainMessage(0, mPromos[mIndex]), mPromos[shown].getDuration());
            } else if (msg.obj == null) {
                // Shows the branding logo centred, falling back to the bundled mm_logo drawable,
                // and still advances the rotation with the same timing as the Bitmap branch, so
                // the next promo is tried after the current one's duration.
                Bitmap b = brandingDataManager.getMainScreenLogo();
                this.mPromoView.setScaleType(ImageView.ScaleType.CENTER);
                if (b != null) {
                    mPromoView.setImageBitmap(b);
                } else {
                    mPromoView.setImageResource(R.drawable.mm_logo);
                }
                int shown = mIndex;
                mIndex++;
                if (mIndex >= mPromos.length) {
                    mIndex = 0;
                }
                sendMessageDelayed(obtainMessage(0, mPromos[mIndex]), mPromos[shown].getDuration());
            }

        }
    }

    @Override
    public boolean isHomeEnabled() {
        return false;
    }

    @Override
    public View getTitleView(ViewGroup parent) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the outer layout, paints it with the branded background colour and hands it to
        // the base class's presentView before returning it.
        RelativeLayout content = (RelativeLayout) inflater.inflate(R.layout.main_fragment, container, false);
        content.setBackgroundColor(brandingDataManager.getBackground());
        presentView(content);
        return content;
    }

    @Override
    public View getContentView(final ViewGroup parent) throws InstantiationException {
        LayoutInflater inflater =  LayoutInflater.from(getActivity());
        View content = inflater.inflate(R.layout.main_content, parent, false);
        // Promoted elements
        if (promoDataManager.getPromoted().length > 0) {
            final ImageView promoImage = content.findViewById(R.id.main_content_promo);
            // start posts the first promo at once; later promos follow after each one's duration.
            this.promoHandler = new PromoHandler(promoImage, promoDataManager.getPromoted(), brandingDataManager, edgeManager);
            this.promoHandler.start();

        } else if (brandingDataManager.getMainScreenLogo() != null) {
            final ImageView promoImage = content.findViewById(R.id.main_content_promo);
			promoImage.setImageBitmap(brandingDataManager.getMainScreenLogo());
        }

        final ItvObjectType liveTvType = ItvObjectType.LIVE_TV;
        edgeManager.getRoot(liveTvType);

        final ItvRootObject vodObject;
        final ItvObjectType vodType = ItvObjectType.VOD;
        // The VOD root is kept so the VOD tile can require it to be in this fragment's parent
        // list.
        vodObject = edgeManager.getRoot(vodType);

        // Each tile either gets the shared clickListener or is removed from layout with GONE; live
        // TV depends only on the session having live TV data.
        if (ItvSession.getInstance().hasLiveTvData()) {
            content.findViewById(R.id.main_content_live_tv).setOnClickListener(clickListener);
        } else {
            content.findViewById(R.id.main_content_live_tv).setVisibility(View.GONE);
        }

        // The VOD tile needs session VOD support, the VOD root in the parent list and a categories
        // manager; it is then shown if a storefront manager exists or there is at least one root
        // category. Example: no storefront and zero root categories hides it.
        if (sessionDataManager.hasVod() && getParentList().contains(vodObject) && vodCategoriesManager != null) {
            if (vodStorefrontManager != null || vodCategoriesManager.getAllRootCategories().length != 0) {
                content.findViewById(R.id.main_content_vod).setOnClickListener(clickListener);
            } else {
                content.findViewById(R.id.main_content_vod).setVisibility(View.GONE);
            }
        } else {
            content.findViewById(R.id.main_content_vod).setVisibility(View.GONE);
        }

        // Recordings and the app library each depend on one condition: a recordings manager being
        // present, and the enable_app_library boolean resource.
        if (recordingsDataManager != null) {
            content.findViewById(R.id.main_content_dvr).setOnClickListener(clickListener);
        } else {
            content.findViewById(R.id.main_content_dvr).setVisibility(View.GONE);
        }

        if (getContext().getResources().getBoolean(R.bool.enable_app_library)) {
            content.findViewById(R.id.main_content_app_library).setOnClickListener(clickListener);
        } else {
            content.findViewById(R.id.main_content_app_library).setVisibility(View.GONE);
        }

        // The branded title colour goes to the live TV, VOD and recordings titles, and each
        // thumbnail keeps its layout image unless the branding manager supplies an icon.
        int titleTextColor = brandingDataManager.getTitleTextColor();
        ((TextView)content.findViewById(R.id.main_content_live_tv_title)).setTextColor(titleTextColor);
        ((TextView)content.findViewById(R.id.main_content_vod_title)).setTextColor(titleTextColor);
        ((TextView)content.findViewById(R.id.main_content_dvr_title)).setTextColor(titleTextColor);

        if (brandingDataManager.getLiveTvIcon() != null) {
            ((ImageView) content.findViewById(R.id.main_content_live_tv_thumb)).setImageBitmap(brandingDataManager.getLiveTvIcon());
        }

        if (brandingDataManager.getVodIcon() != null) {
            ((ImageView) content.findViewById(R.id.main_content_vod_thumb)).setImageBitmap(brandingDataManager.getVodIcon());
        }

        if (brandingDataManager.getRecordingsIcon() != null) {
            ((ImageView) content.findViewById(R.id.main_content_dvr_thumb)).setImageBitmap(brandingDataManager.getRecordingsIcon());
        }
        return content;
    }

    /**
     * Shared by all four tiles and switched on the clicked view's id; a FragmentDetachedException
     * from any navigation call is only logged, so a tap while detached does nothing.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                switch (v.getId()) {
                    case R.id.main_content_live_tv:
                        getMainActivity().getAnalyticsListener().onTabEnter(ItvFragmentType.LIVE_TV.ordinal());

                        getMainActivity().presentNewFragment(ItvFragment.newInstance(LiveTvFragment.class, epgDataManager.getRoot())
                                .setActionBarTitle(getString(R.string.guide))
                                .setAnalyticsNavigationEnabled(true), ItvFragmentType.LIVE_TV.name());
                        break;
                    case R.id.main_content_vod:
                        getMainActivity().getAnalyticsListener().onTabEnter(ItvFragmentType.VOD.ordinal());

                        // A storefront manager takes priority: with one, VOD opens as a
                        // StripeFragment over its categories list; otherwise the phone VOD
                        // fragment opens on the categories root.
                        if(vodStorefrontManager != null) {
                            getMainActivity().presentNewFragment(ItvFragment.newListInstance(StripeFragment.class, vodStorefrontManager.getCategoriesList())
                                    .setActionBarTitle(getString(R.string.on_demand))
                                    .setAnalyticsNavigationEnabled(true), ItvFragmentType.VOD.name());
                        } else {
                            getMainActivity().presentNewFragment(VodPhoneFragment.newInstance(vodCategoriesManager.getRoot())
                                    .setActionBarTitle(getString(R.string.on_demand))
                                    .setAnalyticsNavigationEnabled(true), ItvFragmentType.VOD.name());
                        }

                        break;
                    case R.id.main_content_dvr:
                        getMainActivity().presentNewFragment(ItvFragment.newInstance(RecordingsCategoriesFragment.class, recordingsDataManager.getRoot())
                                .setActionBarTitle(getString(R.string.recordings))
                                .setAnalyticsNavigationEnabled(true), ItvFragmentType.VOD.name());
                        break;
                    case R.id.main_content_app_library:
                        getMainActivity().presentNewFragment(ItvFragment.newInstance(AppLibraryFragment.class, AppLibraryItem.getRoot(getMainActivity()))
                                .setActionBarTitle(getString(R.string.app_library))
                                .setAnalyticsNavigationEnabled(true), ItvFragmentType.APP_LIBRARY.name());
                        break;
                }
            } catch (FragmentDetachedException e) {
                ItvLog.d(TAG, e.getMessage());
            }
        }
    };

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.MAIN;
    }

    @Override
    public void restoreState(Bundle saved) {

    }

    /**
     * Stops the promo rotation and clears the field before returning an empty Bundle; nothing is
     * saved, matching the empty restoreState.
     */
    @Override
    public Bundle saveState() {
        if (this.promoHandler != null) {
            this.promoHandler.stop();
        }
        this.promoHandler = null;
        return new Bundle();
    }

    @Override
    public Bundle saveSettings() {
        return null;
    }
}
