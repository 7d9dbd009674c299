package com.vallenex.android.itvfusion.devices.shared.fragments;

import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.SearchDataManager;
import com.vallenex.android.analytics.AnalyticsDataManager;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.recommendations.MXRecommendationManager;
import com.vallenex.android.backoffice.recommendations.PromoDataManager;
import com.vallenex.android.backoffice.recommendations.RecommendationsDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.vod.VodCategoriesManager;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.fragments.ItvFragment;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.interfaces.SizeChangedListener;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.views.FragmentLayout;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that represents one view and it's contents.
 * Holds a list of parent objects (1 or more items) it was created from.
 *
 * @param <T> type of list of objects this Fragment is selected from
 */
public abstract class SharedFragment<T> extends Fragment implements Promise.Hopeful {
    private static final String TAG = SharedFragment.class.getSimpleName();
    public static final String SEARCH_QUERY = "search_query";
    protected String actionBarTitle;
    private List<? extends T> parentList;
    protected T parentObject;
    private float animationStartTop;
    private float animationStartLeft;
    private int animationItemWidth;
    private int animationItemHeight;
    private boolean isSharedElementAnimated;
    /**
     * Fragments start in fullscreen mode.
     */
    protected boolean fullscreen = true;
    private boolean addAnalyticsNavigationEvents = false;

    protected boolean isFullScreenPlayback = false;

    protected final Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));
    /** Provider of edge configuration */
    @NonNull
    protected final ItvEdgeManager edgeManager;
    /** Provider of session data */
    @NonNull
    protected final SessionDataManager sessionDataManager;
    /** Provider of parental control through session */
    @NonNull
    protected final ParentalControlManager parentalControlManager;
    /** Provider of Branding configuration */
    @NonNull
    protected final BrandingDataManager brandingDataManager;
    /** Provider of Searching capabilities */
    @NonNull
    protected final SearchDataManager searchDataManager;
    @NonNull
    protected final AnalyticsDataManager analyticsDataManager;
    /** Provider of user data */
    @NonNull
    protected final UsersDataManager usersDataManager;
    /** Provider of promo data */
    @NonNull
    protected final PromoDataManager promoDataManager;
    /** Provider of tv data. May be null. */
    @Nullable
    protected final EpgDataManager epgDataManager;
    /** Provider of vod categories data. May be null. */
    @Nullable
    protected final VodCategoriesManager vodCategoriesManager;
    /** Provider of vod info data. May be null. */
    @Nullable
    protected final VodStorefrontManager vodStorefrontManager;
    /** Provider of PVR data. May be null. */
    @Nullable
    protected final RecordingsDataManager recordingsDataManager;
    /** Provider of recommendations. May be null. */
    @Nullable
    protected final RecommendationsDataManager recommendationsDataManager;
    /** Provider of MX recommendations. May be null. */
    @Nullable
    protected final MXRecommendationManager mxRecommendationManager;

    protected SharedFragment() {
        ItvSession session = ItvSession.getInstance();
        this.edgeManager = session.getEdgeManager();
        this.sessionDataManager = session.getSessionData();
        this.parentalControlManager = session.getParental();
        this.brandingDataManager = session.getBranding();
        this.searchDataManager = session.getSearchManager();
        this.analyticsDataManager = session.getAnalytics();
        this.usersDataManager = session.getUsers();
        this.promoDataManager = session.getPromo();
        this.epgDataManager = session.getEpg();
        this.vodCategoriesManager = session.getVodCategoriesManager();
        this.vodStorefrontManager = session.getVodStorefrontManager();
        this.recordingsDataManager = session.getRecordings();
        this.recommendationsDataManager = session.getRecommendations();
        this.mxRecommendationManager = session.getMxRecommendations();
    }

    protected static <T, I> T newInstance(Class<T> clazz)
            throws java.lang.InstantiationException, IllegalAccessException {
        // Reflection needs an accessible no-argument constructor on the concrete class.
        @SuppressWarnings("UnnecessaryLocalVariable") T fragment = clazz.newInstance();
        return fragment;
    }

    /**
     * Creates new {@link SharedFragment} with list of parent objects.
     *
     * @param clazz         class of fragment to instantiate
     * @param parentObjects list of parent objects
     * @return new instance or null if creation failed
     */
    public static <T extends SharedFragment<I>, I, K extends I> T newListInstance(Class<T> clazz, List<K> parentObjects) {
        // Only the two reflective exceptions are caught; they are logged and the method returns
        // null, so callers must check the result.
        SharedFragment<I> fragment = null;
        try {
            fragment = newInstance(clazz);
            fragment.setRootList(parentObjects);
        } catch (java.lang.InstantiationException e) {
            ItvLog.e(TAG, "creation of " + clazz.getSimpleName() + " failed. " + e.toString());
        } catch (IllegalAccessException e) {
            ItvLog.e(TAG, "creation of " + clazz.getSimpleName() + " failed. " + e.toString());
        }
        //noinspection unchecked
        return (T) fragment;
    }

    /**
     * Creates new {@link SharedFragment} with concrete parent object.
     *
     * @param clazz        class of fragment to instantiate
     * @param parentObject parent object
     * @return new instance or null if creation failed
     */
    public static <T extends SharedFragment<I>, I, K extends I> T newInstance(Class<T> clazz, K parentObject) {
        SharedFragment<I> fragment = null;
        try {
            fragment = newInstance(clazz);
            fragment.setRootObject(parentObject);
        } catch (java.lang.InstantiationException e) {
            ItvLog.e(TAG, "creation of " + clazz.getSimpleName() + " failed. " + e.toString());
        } catch (IllegalAccessException e) {
            ItvLog.e(TAG, "creation of " + clazz.getSimpleName() + " failed. " + e.toString());
        }
        //noinspection unchecked
        return (T) fragment;
    }

    /**
     * Creates new {@link SharedFragment} with concrete parent object.
     *
     * @param clazz             class of fragment to instantiate
     * @param parentObject      parent object
     * @param sharedElementView view to apply enter/exit transition animation
     * @return new instance or null if creation failed
     */
    public static <T extends SharedFragment<I>, I, K extends I> T newInstance(Class<T> clazz, K parentObject, View sharedElementView) {
        SharedFragment<I> fragment = null;
        try {
            fragment = newInstance(clazz);
            fragment.setRootObject(parentObject);
            // The start rectangle is captured now, from the old fragment's view, so that view must
            // still be laid out when this is called. A null view leaves the entrance animation
            // off.
            fragment.setSharedElementFromOldFragment(sharedElementView);
        } catch (java.lang.InstantiationException e) {
            ItvLog.e(TAG, "creation of " + clazz.getSimpleName() + " failed. " + e.toString());
        } catch (IllegalAccessException e) {
            ItvLog.e(TAG, "creation of " + clazz.getSimpleName() + " failed. " + e.toString());
        }
        //noinspection unchecked
        return (T) fragment;
    }

    /**
     * Sets list of parent objects and clears the single parent object.
     *
     * @param objects list of SharedFragment objects
     */
    protected void setRootList(List<? extends T> objects) {
        this.parentObject = null;
        // The list is kept by reference, not copied, so later changes by the caller show through
        // here.
        this.parentList = objects;
    }

    /**
     * Sets single parent object, also as the only item of parent list.
     *
     * @param object SharedFragment object
     */
    public final void setRootObject(T object) {
        List<T> parent = new ArrayList<>(1);
        parent.add(object);
        // Order matters: setRootList clears parentObject, so the single object must be assigned
        // after it. Wrapping it in a one-item list lets getParentList and state saving work as
        // they do for list instances, even when the object is null.
        setRootList(parent);
        this.parentObject = object;
    }

    protected final void setSharedElementFromOldFragment(View sharedElementView) {
        if (sharedElementView != null) {
            isSharedElementAnimated = true;
            int[] location = new int[2];
            // Screen coordinates are stored so they can be compared with getLocationOnScreen of
            // the new content later.
            sharedElementView.getLocationOnScreen(location);
            animationStartLeft = location[0];
            animationStartTop = location[1];
            animationItemWidth = sharedElementView.getWidth();
            animationItemHeight = sharedElementView.getHeight();
        }
    }

    /**
     * Retrieves list of objects which is used in this Fragment.
     *
     * @return object list or null
     */
    @SuppressWarnings("unchecked")
    public List<T> getParentList() {
        // Unchecked cast of the stored wildcard list; the result is null until a root is set.
        return (List<T>) parentList;
    }

    /**
     * Retrieves a object if only 1 object is in list.
     *
     * @return object or null
     */
    public T getParentObject() {
        // An explicit parent object wins. Otherwise a list of exactly one item yields that item,
        // and an empty or longer list yields null.
        if (parentObject != null) {
            return parentObject;
        } else if (parentList != null && parentList.size() == 1) {
            // return the only object if it exists
            return parentList.get(0);
        } else {
            return null;
        }
    }

    /**
     * Retrieves {@link Bundle} which represents contents of {@link Fragment} which can be restored through {@link #restoreState(Bundle)}. Subclasses can override {@link #saveSettings()}.
     *
     * @return {@link Bundle} if some settings must be restored after orientation change
     * @see #restoreState(Bundle)
     */
    public Bundle saveState() {
        return saveSettings();
    }

    /**
     * Restores {@link Fragment} from {@link #saveSettings()}
     *
     * @param args previously saved {@link Bundle}
     */
    public abstract void restoreState(Bundle args);

    /**
     * Refreshes whole {@link Fragment}.
     * Subclasses MUST invalidate their data lists and everything that is related to presented data.
     */
    public abstract void refresh();

    /**
     * Method is called on communication error.
     * <p>By defaults this method replaces content {@link ViewGroup} in {@link Fragment}'s root layout
     * with {@link TextView} which holds the default error message.</p>
     *
     * @throws FragmentDetachedException whenever Fragment is detached
     * @see #getDefaultCommErrorMessage()
     */
    public void onCommError() throws FragmentDetachedException {
        onCommError(getDefaultCommErrorMessage());
    }

    /**
     * Method is called on communication error.
     * <p>By defaults this method replaces content {@link ViewGroup} in {@link Fragment}'s root layout
     * with {@link TextView} which holds error message.</p>
     *
     * @param messageId message to show
     * @throws FragmentDetachedException whenever Fragment is detached
     * @see #getDefaultCommErrorMessage()
     */
    public void onCommError(@StringRes int messageId) throws FragmentDetachedException {
        if (getView() != null) {
            // Assumes R.id.content is a FrameLayout; any content already there is replaced by the
            // error text. Nothing happens when there is no view.
            FrameLayout content = (FrameLayout) getView().findViewById(R.id.content);
            content.removeAllViews();
            // Throws FragmentDetachedException when the activity is gone.
            TextView errorMessage = (TextView) LayoutInflater.from(getMainActivity()).inflate(R.layout.comm_error, content, false);
            errorMessage.setText(messageId);
            content.addView(errorMessage);
        }
    }

    /**
     * Default error message resource. Override this method if needed.
     * Default value is {@link com.vallenex.android.itvfusion.R.string#comm_error}
     *
     * @return error message as string resource
     */
    @StringRes
    public int getDefaultCommErrorMessage() {
        return R.string.comm_error;
    }

    /**
     * Retrieves if home is enabled for this fragment.
     *
     * @return true by default
     */
    public boolean isHomeEnabled() {
        return true;
    }

    /**
     * Retrieves type of {@link Fragment} as declared in {@link ItvFragmentType}.
     *
     * @return type of fragment
     */
    public abstract ItvFragmentType getType();

    /**
     * Sets title of action bar.
     *
     * @param actionBarTitle text of title
     * @return this fragment
     */
    public <O extends SharedFragment<T>> O setActionBarTitle(String actionBarTitle) {
        this.actionBarTitle = actionBarTitle;
        // Unchecked cast to the caller's inferred type to allow chained calls; the inferred type
        // must match the real class or a ClassCastException follows at the call site.
        return (O) this;
    }

    /**
     * Gets current {@link ActionBar}.
     *
     * @return current {@link ActionBar}
     * @throws FragmentDetachedException thrown when fragment is detached
     */
    protected ActionBar getActionBar() throws FragmentDetachedException {
        return getMainActivity().getSupportActionBar();
    }

    /**
     * Sets enabling of analytics navigation events.
     *
     * @param addAnalyticsNavigationEvents enabling or disabling
     * @return this fragment
     */
    public <O extends SharedFragment<T>> O setAnalyticsNavigationEnabled(boolean addAnalyticsNavigationEvents) {
        this.addAnalyticsNavigationEvents = addAnalyticsNavigationEvents;
        return (O) this;
    }

    /**
     * Creates the main content view of this fragment.
     *
     * @param container content container
     * @return content view
     */
    protected abstract View getContentView(ViewGroup container) throws java.lang.InstantiationException;

    protected abstract View getTitleView(ViewGroup container);

    /**
     * Starts playback of given media.
     *
     * @param media playback media object
     */
    protected void startPlaybackOf(CommonInfo media) throws FragmentDetachedException {
        getMainActivity().startPlaybackOf(media, false);
    }

    /**
     * Method is called when layout size is changed.
     *
     * @param fullscreen true if layout is now fullscreen
     */
    public void notifyLayoutChanged(boolean fullscreen) {
        if (getView() != null) {
            LinearLayout controller = (LinearLayout) getView().findViewById(R.id.fragment_controller);
            if (controller != null) {
                // The first child of the controller row is assumed to be an ImageView. Without a
                // view, a controller or a child, this does nothing.
                ImageView switchButton = (ImageView) controller.getChildAt(0);
                if (switchButton != null) {
                    if (!fullscreen) {
                        switchButton.setImageResource(R.drawable.btn_fullscreen_up);
                    } else {
                        switchButton.setImageResource(R.drawable.btn_fullscreen_dn);
                    }
                }
            }
        }
    }

    /**
     * When {@link Fragment} is in fullscreen mode, it might not want playback to take over whole screen.
     *
     * @return true if would like to have fullscreen playback
     */
    public boolean wantsFullscreenPlayback() {
        return false;
    }

    /**
     * Exposes the flag set through setAnalyticsNavigationEnabled; it is off by default.
     */
    protected boolean isAnalyticsNavigationEnabled() {
        return addAnalyticsNavigationEvents;
    }

    public void setSizeChangedListener(SizeChangedListener listener) {
        // Must be called only while the view exists and the root is a FragmentLayout; otherwise it
        // fails.
        FragmentLayout layout = (FragmentLayout) getView();
        layout.setSizeChangedListener(listener);
    }

    protected void switchSize() throws FragmentDetachedException {
        getMainActivity().switchFragmentSize();
    }

    protected SharedMain getMainActivity() throws FragmentDetachedException {
        // Detachment surfaces as an exception rather than a null activity, so every caller either
        // declares or handles it.
        if (getActivity() == null) {
            throw new FragmentDetachedException("Fragment is detached!");
        }
        return (SharedMain) getActivity();
    }

    protected boolean isFullscreen() throws FragmentDetachedException {
        return getMainActivity().isFragmentFullscreen();
    }

    @Override
    public void onStart() {
        ItvLog.d(TAG, getClass().getSimpleName() + " starting");
        super.onStart();
    }

    @Override
    public void onPause() {
        ItvLog.d(TAG, getClass().getSimpleName() + " pausing");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        ItvLog.d(TAG, getClass().getSimpleName() + " destroyed");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Promises held through hope() are dropped when the view goes away, not in onDestroy, so
        // they are tied to the view's lifetime.
        this.hopes.drop();
        super.onDestroyView();
    }

    /**
     * Notifies Fragment that Parental control state has changed, eq. user entered or exited parental
     * control.
     */
    public void notifyParentalLockChanged() {
        // Deferred through postRefresh, so nothing is refreshed while there is no view.
        postRefresh();
    }

    protected final void presentView(View rootView) {
        presentView(rootView, true);
    }

    protected final void presentView(View rootView, boolean rearrangeChildren) {
        ViewGroup content = (ViewGroup) rootView.findViewById(R.id.content);
        ViewGroup extraContent = (ViewGroup) rootView.findViewById(R.id.title);

        if (content != null && extraContent != null) {
            try {
                // The content view is built before either container is cleared, so if
                // getContentView throws InstantiationException the old views stay in place and
                // nothing is swapped in.
                View contentView = getContentView(content);
                View extraContentView = getTitleView(extraContent);

                content.removeAllViews();
                extraContent.removeAllViews();

                content.addView(contentView);
                View rowsEditButtonLayout = rootView.findViewById(R.id.fragment_controller);
                if (extraContentView != null) {
                    // The controller row is toggled only for ItvFragment instances: shown when a
                    // title view exists and hidden when it does not.
                    if (rowsEditButtonLayout != null && this instanceof ItvFragment) {
                        rowsEditButtonLayout.setVisibility(View.VISIBLE);
                    }
                    extraContent.addView(extraContentView);
                } else if (rowsEditButtonLayout != null && this instanceof ItvFragment) {
                    rowsEditButtonLayout.setVisibility(View.GONE);
                }

                // Callers pass false to rebuild the content without replaying the entrance
                // animation.
                if (rearrangeChildren) {
                    performSharedElementEntranceTransition(content);
                }
            } catch (java.lang.InstantiationException e) {
                // content view could not be created, view is left as it is
            }
        }
    }

    private void performSharedElementEntranceTransition(ViewGroup parent) {
        if (isSharedElementAnimated && parent != null) {
            final ViewGroup contentGroup = parent;
            // Runs after layout but before the first draw, so the content can be moved onto the
            // shared element's rectangle before it is ever shown. The listener removes itself at
            // once, so the setup happens only once per presentView.
            parent.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            contentGroup.getViewTreeObserver().removeOnPreDrawListener(this);
                            // The view can be gone by the time the frame draws; the draw still
                            // proceeds.
                            if (getView() == null) {
                                return true;
                            }
                            View contentView = getView().findViewById(R.id.content);
                            // Figure out where the contentView is on screen
                            int[] contentLocation = new int[2];
                            contentView.getLocationOnScreen(contentLocation);

                            int left = contentLocation[0];
                            int top = contentLocation[1];

                            // Screen-space offsets from the content's final place back to the
                            // shared element. For example, a start left of 100 with content left
                            // at 0 gives a translation of 100.
                            int leftDelta = (int) (animationStartLeft - left);
                            int topDelta = (int) (animationStartTop - top);

                            int width = contentView.getWidth();
                            int height = contentView.getHeight();

                            // Ratio of the shared element's size to the content's. For example, a
                            // 300 px wide item over a 1200 px wide content gives a scale of 0.25.
                            float widthScale = (float) animationItemWidth / width;
                            float heightScale = (float) animationItemHeight / height;

                            // Start from the shared element's size and position
                            contentView.setPivotX(0);
                            contentView.setPivotY(0);
                            contentView.setScaleX(widthScale);
                            contentView.setScaleY(heightScale);
                            contentView.setTranslationX(leftDelta);
                            contentView.setTranslationY(topDelta);

                            // The ViewPropertyAnimator starts on its own on the next frame; it
                            // eases the view back to its laid-out size and place.
                            contentView.animate().scaleX(1).scaleY(1).translationX(0)
                                    .translationY(0)
                                    .setInterpolator(new DecelerateInterpolator());

                            // Returning true lets this frame draw with the start transform already
                            // applied.
                            return true;
                        }
                    });
        }
    }

    /**
     * performs exit transition even if fragment is detached from activity
     */
    public void performSharedElementExitTransition(final AnimatorListenerAdapter listenerAdapter) {
        if (getView() == null) {
            // there is nothing more to do
            listenerAdapter.onAnimationEnd(null);
        } else {
            View contentView = getView().findViewById(R.id.content);
            View fragmentControllerLayout = getView().findViewById(R.id.fragment_controller);
            // Figure out where the contentView is on screen
            int[] contentLocation = new int[2];
            contentView.getLocationOnScreen(contentLocation);

            int left = contentLocation[0];
            int top = contentLocation[1];
            int toolbarHeight = fragmentControllerLayout != null ? fragmentControllerLayout.getHeight() : 0;

            int leftDelta = (int) (animationStartLeft - left);
            // The controller row's height is added so the content shrinks to just below it. For
            // example, a start top of 200, a toolbar of 48 and a content top of 80 give 168.
            int topDelta = (int) ((animationStartTop + toolbarHeight) - top);

            int width = contentView.getWidth();
            int height = contentView.getHeight();

            float widthScale = (float) animationItemWidth / width;
            float heightScale = (float) animationItemHeight / height;

            // Scale down the content view
            contentView.animate().scaleX(widthScale).scaleY(heightScale).x(leftDelta)
                    .y(topDelta)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setListener(listenerAdapter);
        }
    }

    /**
     * posts refresh of {@link Fragment} view and it's dependencies
     * to be executed on next rendering cycle. Use this if there
     * is possibility that view might not yet been rendered, eq.
     * it is in {@link Fragment#onViewStateRestored(Bundle)} method.
     */
    protected final void postRefresh() {
        View view = getView();
        if (view != null) {
            // refresh runs later on the UI thread, after the current pass, so it also works while
            // the view is still being restored.
            view.post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    }

    public final boolean isSharedElementAnimated() {
        return isSharedElementAnimated;
    }

    public void onFullScreenPlaybackStarted() {
        isFullScreenPlayback = true;
    }

    public void onFullScreenPlaybackStopped() {
        isFullScreenPlayback = false;
    }

    /**
     * Returns {@link Bundle} of current selections.
     *
     * @return bundle representing state
     */
    protected abstract Bundle saveSettings();

    /**
     * Method is called when data is changed and {@link Fragment} is notified of those changes.
     *
     * @param source  data manager which changed
     * @param content changed content or null
     * @param error   {@link Exception} thrown while executing query or null
     */
    public void notifyDataChanged(AbsDataManager source, @Nullable CommonInfo content, @Nullable Exception error) {
    }

    /**
     * Notifies Fragment that playback state has changed.
     *
     * @param currentObject object that is being played.
     */
    public void notifyPlaybackChanged(CommonInfo currentObject) {
    }

    @Override
    public <T, P extends Promise<T>> P hope(P promise) {
        // Every promise passed here goes into hopes, so onDestroyView can drop it.
        return this.hopes.hold(promise);
    }

    protected void setSearchQuery(String query) {
        // The query is also written into the arguments, when there are any, so it is still
        // available after recreation.
        this.searchDataManager.setQuery(query);
        Bundle args = getArguments();
        if (args != null) {
            args.putString(SEARCH_QUERY, query);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save parent objects
        List<T> parent = getParentList();
        if (parent != null && parent.size() > 0) {
            // Only the first element is checked, and it decides for the whole list. A null or
            // empty list, or a non-Parcelable one, saves nothing, so after recreation
            // getParentList returns null unless the subclass restores it some other way.
            if (parent.get(0) instanceof Parcelable) {
                //this is parcelable so it saves itself to state.
                outState.putParcelableArrayList("ITV_PARENT_LIST", new ArrayList<Parcelable>((List<? extends Parcelable>) parent));
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // A restored list replaces whatever the constructor path set and clears parentObject.
            // getParentObject then falls back to the list's item when it holds exactly one. The
            // key must match the one used in onSaveInstanceState.
            ArrayList savedParent = savedInstanceState.getParcelableArrayList("ITV_PARENT_LIST");
            if (savedParent != null) {
                setRootList(savedParent);
            }
        }
    }
}
