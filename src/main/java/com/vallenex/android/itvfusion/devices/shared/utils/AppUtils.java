/*
 * Static helpers shared by the device screens. They build selector drawables and color lists,
 * launch URLs and apps, fill the about screen and a blocking progress dialog, and remember and
 * auto-select a DVR. They also choose a details fragment, compose search footer text, create image
 * promises, render VOD filter chips and set the screen orientation. The only persisted state is
 * the preferred DVR id in the default shared preferences: setLastSelectedDvr writes it, and
 * autoSelectDvrAndSortDvrs reads it back. Most helpers read strings, colors and flags from app
 * resources through the Context they are given.
 */
package com.vallenex.android.itvfusion.devices.shared.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.android.cachers.ImageRequest;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Recorder;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.fragments.DetailsFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.ItvFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.MXDetailsInfoFragment;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.itvfusion.devices.shared.interfaces.OnFilterClickListener;
import com.vallenex.android.itvfusion.devices.shared.views.FlowLayout;
import com.vallenex.android.remotescheduler.Dvr;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.async.ImagePromise;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppUtils {

	public static final String ABOUT_PLAYER_NAME_AND_VERSION = "player";
	public static final String ABOUT_DRM_VERSION = "drmVersion";

	/**
	 * Opens the URL with an ACTION_VIEW intent started from the activity. If no installed app can
	 * handle it, the ActivityNotFoundException is caught and an error dialog built on the given
	 * context is shown instead.
	 */
	public static void goToExternalUrl(Activity activity, String url, Context context) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException anfe) {
			Resources r = activity.getResources();
			AlertDialog.Builder mErrorDialog = new AlertDialog.Builder(context);
			AlertDialog myDialog = mErrorDialog.create();
			myDialog.setTitle(r.getString(R.string.error));
			myDialog.setMessage(r.getString(R.string.unhandled_url_intent));
			// An empty handler is enough, because an AlertDialog button dismisses its dialog by
			// itself after the listener runs.
			myDialog.setButton(AlertDialog.BUTTON_POSITIVE, r.getString(R.string.dismiss), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			myDialog.show();
		}
	}

	/**
	 * @param ctx content context
	 * @param defaultResource default resource (can be null for transparent)
	 * @param pressedResource pressed resourcce (can be null for default)
	 * @param focusedResource focused resource (can be null for default)
	 * @return a state list drawable for the given resource with the rules <b>focused > pressed > default</b>.
	 */
	private static StateListDrawable makeSelector(Context ctx, Drawable defaultResource,
												 Drawable pressedResource, Drawable focusedResource) {
		StateListDrawable selector = new StateListDrawable();
		Resources res = ctx.getResources();

		// A null default becomes transparent. Null pressed and focused drawables fall back to the
		// shared list_pressed and list_focused drawables.
		if (defaultResource == null) {
			defaultResource = new ColorDrawable(Color.TRANSPARENT);
		}

		if (pressedResource == null) {
			pressedResource = ResourcesCompat.getDrawable(res,R.drawable.list_pressed_minerva,null);
		}

		if (focusedResource == null) {
			focusedResource = ResourcesCompat.getDrawable(res,R.drawable.list_focused_minerva,null);
		}

		int statesFocus[] = { android.R.attr.state_focused };
		int statesPressed[] = { android.R.attr.state_pressed };
		int stateDefault[] = {};

		// note: order is very important!
		selector.addState(statesFocus, focusedResource);
		// StateListDrawable uses the first entry whose states match. Focus must therefore be
		// registered before pressed, and the empty state set, which matches every state, must come
		// last or it would shadow both.
		selector.addState(statesPressed, pressedResource);
		selector.addState(stateDefault, defaultResource);

		return selector;
	}

	/**
	 * @param defaultColor or -1 for no color
	 * @param pressedColor or -1 for no color
	 * @return a newly built selector as described in {@link #makeSelector(Context, Drawable, Drawable, Drawable)}
	 */
	public static StateListDrawable makeSelector(Context ctx, int defaultColor, int pressedColor) {
		// -1 means "no color". For example, makeSelector(ctx, -1, 0xFF00FF00) gives a transparent
		// default, a green pressed state and the shared focused drawable. Because -1 equals
		// 0xFFFFFFFF, opaque white cannot be requested through this method.
		Drawable defaultResource = defaultColor == -1 ? null : new ColorDrawable(defaultColor);
		Drawable pressedResource = pressedColor == -1 ? null : new ColorDrawable(pressedColor);
		return makeSelector(ctx, defaultResource, pressedResource, null);
	}

	/**
	 * @param defaultColor or -1 for the theme's primary text color
	 * @param pressedColor or -1 to use the default color
	 * @return a new colorstate list for the given colors
	 */
	public static ColorStateList makeColorSelector(Context ctx, int defaultColor, int pressedColor) {
		// Colors are listed in the same order as states. A pressed view matches the first entry
		// and takes pressedColor, and any other enabled view takes defaultColor.
		int[][] states = new int[][] {
				new int[] { android.R.attr.state_pressed },
				new int[] { android.R.attr.state_enabled }
		};
		// A -1 default resolves to the theme's textColorPrimary, or black if the theme supplies
		// none. A -1 pressed color then copies whatever the default ended up as.
		if (defaultColor == -1) defaultColor = getColorForAttribute(ctx, android.R.attr.textColorPrimary, Color.BLACK);
		if (pressedColor == -1) pressedColor = defaultColor;
		int[] colors = {pressedColor,defaultColor};
        return new ColorStateList(states, colors);
	}

	/**
	 * @return the color defined by the theme for the given attribute, or the default value if none
	 */
	private static int getColorForAttribute(Context ctx, int attr, int defaultValue) {
		TypedValue outValue = new TypedValue();
		// With resolveRefs set to true, attribute references are followed to the final resource.
		// When that yields no resource id (0), the default value is returned rather than looking
		// up id 0.
		ctx.getTheme().resolveAttribute(attr, outValue, true);
		if (outValue.resourceId == 0) return defaultValue;
		return ResourcesCompat.getColor(ctx.getResources(), outValue.resourceId, null);
	}

	public static boolean isConnectedOrConnectingToInternet(Context context) {
		// The system service is fetched through the application context. A null active network
		// gives false.
		ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
		return isConnected;
	}

	/**Generates about fragment view*/
	@NonNull public static View getAboutFragmentView(LayoutInflater inflater, ViewGroup container, Pair<String, String> playerInfoPair, BrandingDataManager brandingDataManager) {
		// attachToRoot is false, so the container only supplies layout params and the caller
		// attaches the view.
		View view = inflater.inflate(R.layout.about_fragment, container, false);
		//find views
		TextView androidVersionTv = view.findViewById(R.id.fm_about_app_version_tv);
		TextView androidBuildTv = view.findViewById(R.id.fm_about_build_number_tv);
		TextView modelVersionTv = view.findViewById(R.id.fm_about_player_version_tv);
        TextView casDrmVersionTv = view.findViewById(R.id.fm_about_cas_drm_version_tv);
		TextView chromecastVersion = view.findViewById(R.id.fm_about_chromecast_version_tv);

		if (brandingDataManager != null) {
			view.setBackgroundColor(brandingDataManager.getBackground());
		}

		//get app version
		String fullAppVersion = "1.10.700-5691_d30390910";
		// The string is split on '-'. The first part becomes the app version and the second the
		// build number. With no '-' the array has one element and the build row is hidden; an
		// empty array hides both rows.
		String[] versionAccessArray = fullAppVersion.split("-");

        boolean isPlayerInfoEmpty = true;
        boolean isCASDrmEmpty = true;

        int arrayLength = versionAccessArray.length;

        if (arrayLength >= 2) {
            androidVersionTv.setText(versionAccessArray[0]);
            androidBuildTv.setText(versionAccessArray[1]);
        } else if (arrayLength == 1) {
            androidVersionTv.setText(versionAccessArray[0]);
            view.findViewById(R.id.fm_about_build_number_row).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.fm_about_app_version_row).setVisibility(View.GONE);
            view.findViewById(R.id.fm_about_build_number_row).setVisibility(View.GONE);
        }

        // A null pair, or an empty first or second entry, leaves the matching flag true. The
        // corresponding row is then hidden below instead of being shown blank.
        if (playerInfoPair != null) {
	        if (!TextUtils.isEmpty(playerInfoPair.first)) {
                //show and set text to media player info
                String playerInfo = view.getContext().getResources().getString(R.string.player_version_message, playerInfoPair.first);
                modelVersionTv.setText(playerInfo);
                isPlayerInfoEmpty = false;
            }
            if (!TextUtils.isEmpty(playerInfoPair.second)) {
	            //show and set version to cas drm
                casDrmVersionTv.setText(playerInfoPair.second);
                isCASDrmEmpty = false;
            }
        }
        if (isPlayerInfoEmpty) {
            view.findViewById(R.id.fm_about_player_version_row).setVisibility(View.GONE);
        }
        if (isCASDrmEmpty) {
            view.findViewById(R.id.fm_about_cas_drm_version_row).setVisibility(View.GONE);
        }

        // The Chromecast row shows a fixed literal; it is not read from any connected receiver.
        chromecastVersion.setText("17.0.0");

		return view;
	}

	/**
 	 * Generates a ProgressDialog with preset properties and
 	 * returns an instance of it to be showed and hidden when needed
 	 * @param context from which the ProgressDialog will be shown
 	 * @return an instance of ProgressDialog
 	 */
	@NonNull
	public static ProgressDialog getFiltersProgressDialog(@NonNull Context context) {
		Resources res = context.getResources();
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setIndeterminate(true);
		// The dialog is indeterminate and cannot be cancelled, so the back key does not close it.
		// The caller must dismiss it when the work finishes.
		progressDialog.setCancelable(false);
		progressDialog.setTitle(res.getString(R.string.ccl_loading));
		progressDialog.setMessage(res.getString(R.string.updating_content));
		return progressDialog;
	}

	/**
	 * Key under which the preferred DVR id is stored in the default SharedPreferences. The setter
	 * and getter below share it.
	 */
	private static final String PREFERRED_DVR_ID = "preferredDvrId";

	public static void setLastSelectedDvr(@NonNull Context context, String dvrId) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREFERRED_DVR_ID, dvrId);
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so an immediate read already sees the new id.
		editor.apply();
	}

	private static String getLastSelectedDvrIdFromSharedPrefs(@NonNull Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Returns an empty string when nothing was saved, and getDVRById then receives that empty
		// string as the lookup id.
		return prefs.getString(PREFERRED_DVR_ID, "");
	}

	/**
	 * Returns the id to select and reorders dvrList in place so that device comes first. The saved
	 * id wins if it names a running DVR. Otherwise the first running non-nDVR in list order wins,
	 * then the last running nDVR seen, and finally the saved id unchanged, even if empty or
	 * stopped. Example: saved id stopped, list [nA running nDVR, B stopped, nC running nDVR] gives
	 * nC.
	 */
	public static String autoSelectDvrAndSortDvrs(Context context, RecordingsDataManager recordings, ArrayList<Dvr> dvrList) {
		String selectedDeviceId = AppUtils.getLastSelectedDvrIdFromSharedPrefs(context.getApplicationContext());

		Recorder dvr = recordings.getDVRById(selectedDeviceId);

		boolean dvrFound = dvr != null && dvr.isRunning();

		if (!dvrFound) { //auto select the next available non-ndvr, else ndvr, else fall back to the original preference
			String backupId = null;
			for (Dvr device : dvrList) {
				if (!device.isNDVR() && device.isRunning()) {
					selectedDeviceId = device.getRSDeviceId();
					dvrFound = true;
					break;
				}
				// Only running devices update the backup. Since the loop breaks at the first
				// running non-nDVR, a backup that is actually used is always the last running nDVR
				// in the list.
				if (device.isRunning()) backupId = device.getRSDeviceId();
			}
			if (!dvrFound && backupId != null) selectedDeviceId = backupId;
		}

		String finalSelectedDeviceId = selectedDeviceId;
		//Sort with selected device first followed by the rest of the devices
		Collections.sort(dvrList, new Comparator<Dvr>() {
			@Override
			public int compare(Dvr dvr1, Dvr dvr2) {
				if (dvr1.getRSDeviceId().equals(finalSelectedDeviceId)) return -1;
				if (dvr2.getRSDeviceId().equals(finalSelectedDeviceId)) return 1;
				return 0;
			}
		});

		return selectedDeviceId;
	}

	public static void startApplication(Context context, String pkg) {
		// There is no launch intent when the package is not installed or has no launcher activity.
		// In that case a market URI for the package opens its store page.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
		if (intent == null) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + pkg));
		}
		// NEW_TASK lets this start from a non-activity context. If nothing handles the market URI,
		// the resulting exception is not caught here.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static boolean isUsingNewDetailsInfo(SharedFragment fragment) {
		return fragment.getType() == ItvFragmentType.MX_DETAILS_INFO;
	}

	public static ItvFragment getDetailsInfoFragment(Context context, CommonInfo commonInfo) {
		return getDetailsInfoFragment(context, commonInfo, null);
	}

	public static ItvFragment getDetailsInfoFragment(Context context, CommonInfo commonInfo, @Nullable View thumbnail) {
		// The MX details screen is used only when the edge API level is at least 4, the
		// support_vod_filters flag is set, and the item is an ASSET or a VOD_SERIES. Every other
		// case gets DetailsFragment, and the thumbnail is not passed to it.
		boolean useNewDetails = ItvEdgeManager.getApiLevel() >= 4 && context.getResources().getBoolean(R.bool.support_vod_filters);
		ItvFragment detailsFrag;
		if (useNewDetails && (commonInfo.getType() == ItvObjectType.ASSET || commonInfo.getType() == ItvObjectType.VOD_SERIES)) {
			detailsFrag = (ItvFragment) ItvFragment.newInstance(MXDetailsInfoFragment.class, commonInfo, thumbnail);
		} else {
			detailsFrag = (ItvFragment) ItvFragment.newInstance(DetailsFragment.class, commonInfo);
		}
		detailsFrag.setActionBarTitle(context.getString(R.string.details));
		return detailsFrag;
	}

	public static void printViewHierarchy(String debugTag, @NonNull View view) {
	}

	private static StringBuilder dumpViewHierarchy(@NonNull View v, StringBuilder buff, String padding) {
        Resources res = v.getContext().getResources();
        if (buff == null) {
            buff = new StringBuilder();
            writeView(v, 0, -1, buff, padding, res);
        }
        if (!(v instanceof ViewGroup)) {
            return buff;
        }
        ViewGroup parent = (ViewGroup) v;
        int childCnt = parent.getChildCount();
        for (int i = 0; i<childCnt; i++) {
            View kid = parent.getChildAt(i);
            writeView(kid, i, childCnt, buff, padding, res);
            dumpViewHierarchy(kid, buff, padding + "    ");
        }
        return buff;
    }

    private static void writeView(View v, int num, int count, StringBuilder buf, String padding, Resources res) {

        int id = v.getId();
        String resName = String.valueOf(id);
        if (id != 0 && id != -1) {
            try {
                resName = res.getResourceName(id);
            } catch (Resources.NotFoundException e) {
            }
        }
        buf.append(padding + " | [" + (num + 1) + "/" + count + "] " + v.getClass().getSimpleName() + " " + resName);
        buf.append('\n');
    }

	public static TextView makeTitleView(LayoutInflater inflater, ViewGroup group, @ColorInt int textColor) {
		// The view is inflated against the group so its layout attributes resolve, but it is not
		// attached. Its params are then replaced with MATCH_PARENT in both directions.
		TextView titleView = (TextView) inflater.inflate(R.layout.epg_day, group, false);
		titleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		titleView.setTextColor(textColor);
		return titleView;
	}

	public static String getSearchProviderString(Context context,
												 List<? extends CommonInfo> selectedFilters, String query, int resultCount) {
		// A null or empty query returns "" before the filters are touched.
		if (TextUtils.isEmpty(query)) return "";
		Resources res = context.getResources();
		String suggestionText;
		int contentRootResId = R.string.guide;
		// With one filter, LIVE_TV keeps the guide root and any other type switches to on_demand.
		// resultCount -1 picks search_footer, 0 picks no_search_results, and any other value picks
		// search_results. ##CONTENT_ROOT## is then filled in.
		if (selectedFilters.size() == 1) {
			switch (selectedFilters.get(0).getType()) {
				case LIVE_TV:
					break;
				default:
					contentRootResId = R.string.on_demand;
					break;
			}
			suggestionText = resultCount == -1 ? res.getString(R.string.search_footer)
					: resultCount == 0 ? res.getString(R.string.no_search_results)
					: res.getString(R.string.search_results);
			suggestionText = suggestionText.replace("##CONTENT_ROOT##",
					res.getString(contentRootResId));
		} else if (selectedFilters.size() == 2
				&& selectedFilters.contains(EpgDataManager.LIVE_CHANNELS_ROOT)) {
			// Two filters that include the live channels root always read as search results with
			// the guide root, whatever resultCount is. Every other size, including an empty list,
			// gets phone_search_title.
			suggestionText = res.getString(R.string.search_results);
			suggestionText = suggestionText.replace("##CONTENT_ROOT##",
					res.getString(contentRootResId));
		} else {
			suggestionText = res.getString(R.string.phone_search_title);
		}
		// Example: a single VOD filter, query "news" and resultCount 0 give the no_search_results
		// text, with the on_demand name in place of ##CONTENT_ROOT## and "news" in place of
		// ##QUERY##.
		String searchSentenceFooter = suggestionText.replace("##QUERY##", query);
		return searchSentenceFooter;
	}

	public static ImagePromise makeImagePromise(CommonInfo selectedItem, ImageUsage usage,
												int width, int height, boolean useDefaultImage) {
		ImageRequest.Builder requestBuilder = new ImageRequest.Builder(ItvSession.getInstance().getEdgeManager(),
				width, height)
				.setCommonInfo(selectedItem).setImageUsage(usage);

		// Types whose isStackOfPosters() is true request a stacked image; width and height go to
		// the builder as given.
		boolean isStackOfPosters = selectedItem.getType().isStackOfPosters();
		ImagePromise promise = new ImagePromise(requestBuilder.createStack(isStackOfPosters));
		promise.setUseDefaultImage(useDefaultImage);
		return promise;
	}

	public static void generateFilterView(FlowLayout genreContainer, final OnFilterClickListener filterClickListener, List<VodFilterItem> filters, long defaultFilterId) {
		// FlowLayout takes the chips as direct children. It is cleared first, so repeated calls
		// replace the chips instead of appending to them.
		genreContainer.removeAllViews();
		generateFilterList(genreContainer, filterClickListener, filters, defaultFilterId);
	}

	public static void generateFilterView(HorizontalScrollView genreContainer, final OnFilterClickListener filterClickListener, List<VodFilterItem> filters, long defaultFilterId) {
		// A HorizontalScrollView can host only one direct child, so the chips go into a new
		// horizontal LinearLayout. The previous one must be removed first, or adding the new one
		// would throw.
		genreContainer.removeAllViews();
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout containerHorizontal = new LinearLayout(genreContainer.getContext());
		containerHorizontal.setLayoutParams(layoutParams);
		generateFilterList(containerHorizontal, filterClickListener, filters, defaultFilterId);
		genreContainer.addView(containerHorizontal);
	}

	private static void generateFilterList(ViewGroup container, final OnFilterClickListener filterClickListener, List<VodFilterItem> filters, long defaultFilterId) {
		for (final VodFilterItem item : filters) {
			// Each filter gets its own inflated chip, and a click on it passes that item to the
			// listener.
			LinearLayout filterContainer = (LinearLayout) LayoutInflater.from(container.getContext()).
					inflate(R.layout.vod_filter_item, container, false);
			TextView filterName = filterContainer.findViewById(R.id.vod_filter_name);
			ImageView removeFilterIcon = filterContainer.findViewById(R.id.vod_filter_item_remove_iv);

			int textWhite = ContextCompat.getColor(container.getContext(), android.R.color.white);
			int textBlack = ContextCompat.getColor(container.getContext(), android.R.color.black);

			filterName.setText(item.getName());
			filterContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					filterClickListener.onFilterClicked(item);
				}
			});

			// The styling depends only on defaultFilterId, not on the item. Long.MIN_VALUE marks
			// every chip as applied: black text, the applied background and a visible remove icon.
			// Any other value gives every chip white text, the plain background and a hidden icon.
			if (defaultFilterId == Long.MIN_VALUE) {
				filterName.setTextColor(textBlack);
				filterContainer.setBackgroundResource(R.drawable.vod_filter_background_applied);
				removeFilterIcon.setVisibility(View.VISIBLE);
			} else {
				filterName.setTextColor(textWhite);
				filterContainer.setBackgroundResource(R.drawable.vod_filter_background);
				removeFilterIcon.setVisibility(View.GONE);
			}

			container.addView(filterContainer);
		}
	}

    public static boolean isSystemRotationAllowed (ContentResolver contentResolver) {
        // Reads the system auto-rotate setting. A missing setting counts as 0, meaning rotation is
        // off.
        return Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
	}

    public static void setTabletOrientation(ContentResolver contentResolver, Activity activity) {
		// With auto-rotate on, sensor landscape follows the device between both landscape
		// directions; otherwise the screen is fixed to standard landscape.
		activity.setRequestedOrientation(isSystemRotationAllowed(contentResolver) ?
				ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	public static void setOrientation (ContentResolver contentResolver, Activity activity) {
		// Tablets are kept in landscape and all other devices are locked to portrait.
		if (LayoutUtils.isTablet()) {
			setTabletOrientation(contentResolver, activity);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
}
