/*
 * A Cast mini controller that mirrors the CastManager parental status. UNLOCKED shows the media
 * title, subtitle, artwork and buttons; LOADING shows a loading title; LOCKED shows a restricted
 * title and a lock icon. The fragment is a parental consumer between onStart and onStop, and
 * onResume plus the UIController bound to the title, subtitle and three buttons re-apply the
 * status on session and media events. Artwork loads asynchronously through ImagePromise. Only the
 * request held in fetchBitmapTask may update the image, and iconUri remembers the last requested
 * URL so that an unchanged URL is not fetched again. A tap on the container opens the expanded
 * controller when unlocked, or else asks the host to unlock.
 */
package com.vallenex.android.itvfusion.devices.shared.cast.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.uicontroller.UIController;
import com.google.android.gms.cast.framework.media.widget.MiniControllerFragment;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.cast.CastManager;
import com.vallenex.android.itvfusion.devices.shared.cast.CastUtils;
import com.vallenex.android.itvfusion.devices.shared.cast.interfaces.CastManagerParentalUpdateListener;
import com.vallenex.android.itvfusion.devices.shared.utils.MediaMetadataFactory;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;

public class CastControllerMiniFragment extends MiniControllerFragment implements CastManagerParentalUpdateListener
{
    private static final String TAG = "CastControllerMiniFragment";
    /**
     * The only image request whose result updateImage accepts. Results from any other request are
     * dropped.
     */
    private ImagePromise fetchBitmapTask;
    /**
     * The last artwork URL requested. A matching URL skips a new fetch.
     */
    private Uri iconUri;
    private ImageView imageView;
    private CastManager castManager;
    /**
     * The clickable container, looked up once and then reused.
     */
    private RelativeLayout parentView = null;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        castManager = CastManager.getInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
        update();
    }

    /**
     * If a fetch was still pending, iconUri is cleared so that the next resume fetches the same
     * URL again instead of returning early on the equality check.
     */
    @Override
    public void onPause() {
        cancelImage();
        if (fetchBitmapTask != null)
            iconUri = null;
        fetchBitmapTask = null;
        super.onPause();
    }


    @Override
    public void onStart() {
        castManager.addParentalConsumers(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        castManager.removeParentalConsumers(this);
        super.onStop();
    }

    private void update(){
        // castManager is unset until onCreate, so calls made before then are ignored.
        if (castManager != null)
            updateParental(castManager.getCastParentalStatus());
    }

    private void bindUpdate(View view, @IdRes int viewId){
        getUIMediaController().bindViewToUIController(view.findViewById(viewId), mUIController);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
                bindUpdate(view, R.id.title_view);
                bindUpdate(view, R.id.subtitle_view);
                bindUpdate(view, R.id.button_0);
                bindUpdate(view, R.id.button_1);
                bindUpdate(view, R.id.button_2);
    }

    private UIController mUIController = new UIController() {

        @Override
        public void onSessionConnected(CastSession castSession) {
            super.onSessionConnected( castSession);
            update();
        }

        @Override
        public void onMediaStatusUpdated() {
            super.onMediaStatusUpdated();
            update();
        }

        @Override
        public void onSendingRemoteMediaRequest() {
            super.onSendingRemoteMediaRequest();
            update();
        }


    };

    @Override
    public void onParentalUpdate(CastManager.CastParentalStatus status) {
        updateParental(status);
    }

    private void updateParental(final CastManager.CastParentalStatus status){

        // Does nothing before the view exists. The click listener is replaced on every call so
        // that it captures the latest status.
        if(getView()!=null) {
            if (parentView == null)
                parentView = (RelativeLayout) getView().findViewById(R.id.container_current);
            parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onViewClick(status);
                }
            });
            setTitle(getView(), status);
            setImage(getView(), status);
            // INVISIBLE keeps the controls' layout space, so the title does not shift when the
            // content locks.
            setVisibility(getView(), status == CastManager.CastParentalStatus.UNLOCKED ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void setVisibility(View view, int visibility){
        view.findViewById(R.id.subtitle_view).setVisibility(visibility);
        view.findViewById(R.id.button_0).setVisibility(visibility);
        view.findViewById(R.id.button_1).setVisibility(visibility);
        view.findViewById(R.id.button_2).setVisibility(visibility);
    }

    private void setTitle(View view, CastManager.CastParentalStatus status){

        TextView title = (TextView) view.findViewById(R.id.title_view);
        TextView subTitle = (TextView) view.findViewById(R.id.subtitle_view);

        RemoteMediaClient remoteMediaClient;
        MediaInfo info;
        switch (status){

            // With no remote client or no media info, the previous texts stay unchanged.
            case UNLOCKED:
                if ((remoteMediaClient = getUIMediaController().getRemoteMediaClient()) != null
                        && (info = remoteMediaClient.getMediaInfo()) != null) {
                    Pair<String, String> metadata = MediaMetadataFactory.asPair(getActivity(), info.getMetadata());
                    title.setText(metadata.first);
                    subTitle.setText(metadata.second);

                }
                break;
            case LOADING:
                (title).setText(getString(R.string.ccl_loading));
                (subTitle).setText("");
                break;
            case LOCKED:
                (title).setText(getString(R.string.restricted));
                (subTitle).setText("");
                break;
        }

    }

    /**
     * Also stores the icon view in imageView, which updateImage relies on later.
     */
    private void setImage(View view, CastManager.CastParentalStatus status){
        imageView = view.findViewById(R.id.icon_view);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        RemoteMediaClient remoteMediaClient;
        MediaInfo info;
        switch (status){

            case UNLOCKED:
                if ((remoteMediaClient = getUIMediaController().getRemoteMediaClient()) != null
                        && (info = remoteMediaClient.getMediaInfo()) != null) {
                     Uri imageUri = getImageUri(info, 0);
                    // Returns when the URL is the same as the last one, so repeated status events
                    // do not restart the fetch.
                    if (iconUri != null && iconUri.equals(imageUri)) {
                        return;
                    }
                    iconUri = imageUri;
                    cancelImage();
                    if (iconUri != null) {
                        // Each callback passes its own promise, so updateImage can drop results
                        // from requests that were superseded. An error passes a null result, which
                        // shows the placeholder.
                        final ImagePromise promise = (fetchBitmapTask = ImagePromise.forURL(iconUri.toString()));
                        fetchBitmapTask.subscribe(new Promise.UICallback<ImagePromise.Result>(this){
                            @Override
                            protected void onArrival(final ImagePromise.Result item)
                            {
                                updateImage(promise, item);
                            }

                            @Override
                            protected void onError(Exception  e) {
                                updateImage(promise, null);
                            }
                        });
                    }

                }
                break;
            case LOADING:
                // Proceeds only when no fetch is pending. updateImage then reads the status from
                // castManager. Clearing iconUri makes the next UNLOCKED state fetch the artwork
                // again.
                updateImage(null, null);
                iconUri = null;
                break;
            case LOCKED:
                imageView.setVisibility(View.VISIBLE);
                (imageView).setImageResource(R.drawable.ic_action_locked);
                iconUri = null;
                break;
        }

    }

    /**
     * Unsubscribes before cancelling so that no callback from the old request runs. The field
     * itself is not cleared here.
     */
    private  void cancelImage()        {
        if (fetchBitmapTask != null) {
            fetchBitmapTask.unsubscribe(this);
            fetchBitmapTask.cancel();
        }
    }

    /**
     * Accepts only the current request and then releases it. The status from castManager decides
     * what is shown: lock icon, hidden while loading, placeholder for a null result, otherwise the
     * bitmap, or the drawable when there is no bitmap.
     */
    private void updateImage(ImagePromise p, ImagePromise.Result result) {

        if (fetchBitmapTask != p)
        {
            return;
        }
        fetchBitmapTask = null;

        (imageView).setVisibility(View.VISIBLE);
        if(castManager.getCastParentalStatus()== CastManager.CastParentalStatus.LOCKED)
            (imageView).setImageResource(R.drawable.ic_action_locked);
        else if(castManager.getCastParentalStatus()== CastManager.CastParentalStatus.LOADING)
            (imageView).setVisibility(View.INVISIBLE);
        else if (result == null)
        {
            (imageView).setImageResource(R.drawable.album_art_placeholder);
        }
        else if (result.bitmap != null)
        {
            (imageView).setImageBitmap(result.bitmap);
        }
        else
        {
            (imageView).setImageDrawable(result.drawable);
        }
    }

    /**
     * Unlocked opens the expanded controller with the current media bundled as the "media" extra.
     * LOCKED and LOADING instead ask the host activity to unlock, so the host must be a
     * SharedMain.
     */
    private void onViewClick(CastManager.CastParentalStatus status){
        if(!status.equals(CastManager.CastParentalStatus.LOCKED)&&!status.equals(CastManager.CastParentalStatus.LOADING)){
            castManager.setShowCastActivity(true);
            Intent intent =  new Intent(getContext(), CastControllerActivity.class);
            intent.putExtra("media", CastUtils.mediaInfoToBundle(getUIMediaController()
                    .getRemoteMediaClient().getMediaInfo()));
            getContext().startActivity(intent);
        }
        else
            ((SharedMain)getActivity()).showUnlockDialog();
    }
    /**
     * Returns the image URL at the given index, or null when there is no metadata or too few
     * images. For example, index 0 with an empty image list gives null.
     */
    private static Uri getImageUri(MediaInfo info, int index)
    {
        MediaMetadata metadata = info.getMetadata();
        return metadata != null && metadata.getImages().size() > index
                ? metadata.getImages().get(index).getUrl()
                : null;
    }
}
