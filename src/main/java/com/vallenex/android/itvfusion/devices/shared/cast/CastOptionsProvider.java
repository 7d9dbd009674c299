/*
 * Supplies the Cast framework's configuration: the receiver application id, the expanded
 * controller activity, null notification options, and an image picker that chooses among the media
 * metadata images. The receiver id comes from the cast_app_id string resource. It falls back to
 * the service package's CAST feature parameter, then to the copy of that parameter kept in shared
 * preferences. Two static helpers return a fixed list of notification action ids and a fixed
 * forward step value.
 */
package com.vallenex.android.itvfusion.devices.shared.cast;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.common.images.WebImage;
import com.vallenex.android.backoffice.session.ServicePackage;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.cast.ui.CastControllerActivity;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.List;

public class CastOptionsProvider implements OptionsProvider {
    private static final String TAG = CastOptionsProvider.class.getSimpleName();

    @Override
    public CastOptions getCastOptions(Context context) {
        return new CastOptions.Builder()
                .setReceiverApplicationId(getApplicationId(context))
                .setCastMediaOptions(getCastMediaOptions()).build();
    }

    private CastMediaOptions getCastMediaOptions() {
        return new CastMediaOptions.Builder()
                .setNotificationOptions(null)

                .setExpandedControllerActivityClassName(CastControllerActivity.class.getName())
                .setImagePicker(new ImagePicker() {
                    @Override
                    public WebImage onPickImage(MediaMetadata mediaMetadata, @NonNull ImageHints hints) {
                        // For the listed hint types the second image is used when there are at
                        // least two, so three images and type 2 give index 1. For type 4 the last
                        // image is used, which is index 2 in the same case. Any other type, or too
                        // few images, goes to the default picker.
                        List<WebImage> list = mediaMetadata.getImages();
                        final int type = hints.getType();
                        // image type ids as passed in by the cast framework
                        if (type == -1 || type == 0 ||
                                type == 1 || type == 2 || type == 3) {
                            if (list.size() > 1) {
                                return list.get(1);
                            }
                        } else if (type == 4) {
                            if (list.size() > 0) {
                                return list.get(list.size() - 1);
                            }
                        }
                        return super.onPickImage(mediaMetadata, hints);
                    }
                })
                .build();
    }

    private String getApplicationId(Context context) {

        String applicationId = context.getString(R.string.cast_app_id);
        // Each fallback runs only while the id is still null or empty; if all three sources are
        // empty, that value is returned as it is.
        if (TextUtils.isEmpty(applicationId)) {
            applicationId = ServicePackage.Feature.CAST.getParameter();
        }
        if (TextUtils.isEmpty(applicationId)) {
            applicationId = ServicePackage.getFeatureParamFromSharedPrefs(ServicePackage.Feature.CAST);
        }
        ItvLog.d(TAG, "getApplicationId() : " + applicationId);
        return applicationId;
    }

    public static List<Integer> getNotificationActions() {
        // A new list on each call, holding 4 then 1 in that order.
        List<Integer> notificationActions = new ArrayList<>();
        notificationActions.add(4);
        notificationActions.add(1);

        return notificationActions;
    }

    public static int getForwardStep() {
        return 30;
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }
}
