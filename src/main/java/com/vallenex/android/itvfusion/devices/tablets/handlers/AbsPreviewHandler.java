/*
 * Drives the tablet preview popup. A handler inflates the shared preview frame into a dialog, puts
 * the subclass's layout into the frame's content stub, and starts a details request whose result
 * switches the dialog between its progress, error and content views. Subclasses supply the dialog
 * size and the content layout, and decide how details are drawn or cleared. New handlers are built
 * from an existing one and share its theme context and data managers. present() opens a fresh
 * dialog; morph() hands the current dialog to a two-pane handler and marks the old handler
 * superseded.
 */
package com.vallenex.android.itvfusion.devices.tablets.handlers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.vallenex.android.ItvSession;
import com.vallenex.android.MinervaActivity;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.utils.VideoDetailsTask;
import com.vallenex.android.itvfusion.devices.tablets.MainActivity;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.ItvLog;

public abstract class AbsPreviewHandler implements DialogInterface.OnDismissListener {
    private static final String TAG = AbsPreviewHandler.class.getSimpleName();
    
    /**
     * Current dialog. It is set by setDisplayedDialog and reset to null in onDismiss, and the task
     * callbacks check it before touching any views.
     */
    Dialog previewDialog = null;
    
    /**
     * Popup-themed wrapper around the activity given to the first constructor; getActivity() reads
     * that activity back from the wrapper's base context.
     */
    final ContextThemeWrapper mContext;
    
    DetailedInfoProvider mInfoProvider;
    
    /**
     * Running details request, or null. It is replaced on each fetch and cancelled through
     * stopTaskIfRunning.
     */
    AsyncTask<?, ?, ?> task = null;

    /**
     * Set by morph() once another handler owns the dialog, so that this handler's cancelled
     * request skips onCommError.
     */
    private boolean superseded = false;
    
    /**
     * Item the user navigated from; subclasses use it to preselect an entry in their lists.
     */
    CommonInfo preNavigation = null;

    final SessionDataManager sessionDataManager;

    private final ItvEdgeManager edgeManager;

    @Nullable
    final EpgDataManager epgDataManager;

    @Nullable
    final VodDataManager vodDataManager;

    @Nullable
    final RecordingsDataManager recordingsDataManager;

    /**
     * True only when the popup theme resolves isLightTheme to a non-zero value.
     */
    final boolean mLightTheme;

    AbsPreviewHandler(MinervaActivity activity, SessionDataManager sessionDataManager, ItvEdgeManager edgeManager, @NonNull EpgDataManager epgDataManager, @NonNull VodDataManager vodDataManager, @NonNull RecordingsDataManager recordingsDataManager) {
        mContext = new ContextThemeWrapper(activity, R.style.Minerva_Popup);
        this.sessionDataManager = sessionDataManager;
        this.edgeManager = edgeManager;
        this.epgDataManager = epgDataManager;
        this.vodDataManager = vodDataManager;
        this.recordingsDataManager = recordingsDataManager;

        final TypedValue tv = new TypedValue();
        // resolveAttribute returns false when the theme lacks the attribute, so the flag then
        // stays false.
        mLightTheme = mContext.getTheme().resolveAttribute(R.attr.isLightTheme, tv, true) && tv.data != 0;
    }

    /**
     * Shares the context, the managers and the theme flag with previous. mInfoProvider and the
     * dialog are not copied here; setViewToDialog sets them. A null commonInfo only builds the
     * handler and leaves the caller to attach a dialog.
     */
    AbsPreviewHandler(AbsPreviewHandler previous, CommonInfo commonInfo) {
        mContext = previous.mContext;
        this.sessionDataManager = previous.sessionDataManager;
        this.edgeManager = previous.edgeManager;
        this.epgDataManager = previous.epgDataManager;
        this.vodDataManager = previous.vodDataManager;
        this.recordingsDataManager = previous.recordingsDataManager;
        this.mLightTheme = previous.mLightTheme;
        if (commonInfo != null) {
            setViewToDialog(previous.previewDialog, commonInfo);
        }
    }

    /**
     * Returns the activity given to the first constructor; callers below cast it further to
     * MainActivity.
     */
    final MinervaActivity getActivity() {
        if (mContext != null) {
            return (MinervaActivity) mContext.getBaseContext();
        } else {
            return null;
        }
    }
    
    /**
     * Opens a new untitled dialog in the popup style and fills it through setViewToDialog.
     */
    AbsPreviewHandler showDialog(CommonInfo commonInfo) {
        final Dialog dialog = new Dialog(mContext, R.style.PopupDialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return setViewToDialog(dialog, commonInfo);
    }
    
    /**
     * Requires the activity to be a MainActivity, since the cast below fails otherwise. Returns
     * null when there is no activity and this handler otherwise.
     */
    private AbsPreviewHandler setViewToDialog(Dialog dialog, CommonInfo commonInfo) {
        final MainActivity activity = (MainActivity)getActivity();
        if (activity == null) {
            return null;
        }
        final long currentPlaybackDateTime = activity.getCurrentPlaybackDateTime();
        mInfoProvider = sessionDataManager.getInfoProvider();
        ItvLog.d(TAG, "received playback position " + currentPlaybackDateTime);

        final View view = LayoutInflater.from(mContext).inflate(R.layout.preview,  null);
        final ViewStub contentStub = (ViewStub) view.findViewById(R.id.preview_content);
        // The stub's layout must be set before the stub is inflated below; this is how each
        // subclass puts its own content into the shared frame.
        contentStub.setLayoutResource(getDialogContentLayoutResource());
        // Registers this handler as the dismiss listener, replacing any listener that an earlier
        // handler set on a reused dialog.
        setDisplayedDialog(dialog);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        view.setLayoutParams(getDialogLayoutParams());
        ((ViewStub) view.findViewById(R.id.preview_content)).inflate();
        // Started only after the content is inflated, because the task's onPreExecute clears
        // details inside that content.
        task = new GetDetailedInfoTask().exec(commonInfo);
        return this;
    }
    
    private void setDisplayedDialog(Dialog dialog) {
        previewDialog = dialog;
        previewDialog.setOnDismissListener(this);
    }

    CommonInfo commonInfo;

    public CommonInfo getCommonInfo() {
        return commonInfo;
    }

    AbsPreviewHandler setPreNavigation(CommonInfo pre) {
        preNavigation = pre;
        return this;
    }
    
    /**
     * cancel(true) makes the task end in onCancelled instead of onPostExecute.
     */
    void stopTaskIfRunning() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    /**
     * Opens a new dialog with a fresh handler chosen by type: schedules, assets, bundles and
     * recordings get one pane, and movies and seasons get two. Any other type shows nothing and
     * returns this handler.
     */
    public final AbsPreviewHandler present(CommonInfo commonInfo) {
        switch (commonInfo.getType()) {
            case TV_SCHEDULE:
            case ASSET:
            case BUNDLE:
            case RECORDING:
                return new SinglePanePreviewHandler(this, null).showDialog(commonInfo);
            case MOVIE:
            case SEASON:
                return new TwoPanePreviewHandler(this, null).showDialog(commonInfo);
        }
        return this;
    }
    
    /**
     * For movies, seasons and episodes, reuses the open dialog for a two-pane handler that
     * remembers forNavigation; other types are ignored. superseded is set before the cancel so
     * that onCancelled already sees it.
     */
    final void morph(CommonInfo infoToPresent, CommonInfo forNavigation) {
        switch (infoToPresent.getType()) {
            case MOVIE:
            case SEASON:
            case EPISODE:
                superseded = true;
                stopTaskIfRunning();
                new TwoPanePreviewHandler(this, null).setPreNavigation(forNavigation).setViewToDialog(previewDialog, infoToPresent);
                break;
        }
    }

    public final void dismiss() {
        if (previewDialog != null) {
            previewDialog.dismiss();
        }
    }

    final void showSpinner() {
        previewDialog.findViewById(R.id.preview_progress).setVisibility(View.VISIBLE);
        previewDialog.findViewById(R.id.preview_error).setVisibility(View.INVISIBLE);
        previewDialog.findViewById(R.id.preview_content).setVisibility(View.INVISIBLE);
    }

    /**
     * The cast connection counts only when the session has cast integration; otherwise false is
     * passed. Relies on mInfoProvider, which setViewToDialog sets.
     */
    boolean isTechnicallyPlayable(Playable playable) {
        boolean castConnected = false;
        if (ItvSession.getInstance().getSessionData().hasCastIntegration()) {
            final CastContext castContext = CastContext.getSharedInstance(mContext);
            final SessionManager sessionManager = castContext.getSessionManager();
            final CastSession castSession = sessionManager.getCurrentCastSession();
            castConnected = castSession != null && castSession.isConnected();
        }
        return mInfoProvider.isCompanionDeviceCapableOfPlaying(playable, castConnected);
    }

    protected abstract FrameLayout.LayoutParams getDialogLayoutParams();
    
    protected abstract int getDialogContentLayoutResource();

    protected abstract void showDetails(VideoDetails vd, ViewGroup contentHolder);
    
    protected abstract void clearDetails(ViewGroup contentHolder);
    
    class GetDetailedInfoTask extends VideoDetailsTask {
        
        GetDetailedInfoTask() {
            super(edgeManager);
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            final View contentHolder = previewDialog.findViewById(R.id.preview_content);
            clearDetails((ViewGroup)contentHolder);
        }

        @Override
        protected void onPostExecute(VideoDetails details) {
            // A null result shows the error view instead of the content.
            if (details == null) {
                onCommError();
                return;
            }
            if (previewDialog == null) {
                // dialog was dismissed while the request was running
                return;
            }
            previewDialog.findViewById(R.id.preview_progress).setVisibility(View.INVISIBLE);
            previewDialog.findViewById(R.id.preview_error).setVisibility(View.INVISIBLE);
            previewDialog.findViewById(R.id.preview_content).setVisibility(View.VISIBLE);
            final View holder = previewDialog.findViewById(R.id.preview_content);
            AbsPreviewHandler.this.showDetails(details, (ViewGroup)holder);
        }
        
        @Override
        protected void onCancelled() {
            // Reached both on explicit cancel and on dismissal. After morph() the dialog belongs to
            // the new handler, so nothing is changed.
            if (!superseded) {
                onCommError();
            }
        }
        
        private void onCommError() {
            if (previewDialog != null) {
                previewDialog.findViewById(R.id.preview_progress).setVisibility(View.INVISIBLE);
                previewDialog.findViewById(R.id.preview_content).setVisibility(View.INVISIBLE);
                previewDialog.findViewById(R.id.preview_error).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The reference is cleared before cancelling, so the onCancelled that follows finds no dialog
     * and changes nothing.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        previewDialog = null;
        stopTaskIfRunning();
    }
}
