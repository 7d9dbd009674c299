/*
 * Runs the recording scenarios from sign-in against a server that each test starts before it runs
 * and stops afterwards, with each scenario on a phone and with the TABLET qualifiers. The lower
 * half is a small UI driver that other tests reuse. find searches the showing dialogs newest first
 * and then the activity, depth first over shown views. waitView, waitText and waitRows retry it
 * through AppDriver.waitUntil. click climbs to a clickable view or list row and then idles the
 * main looper. tapGuide works out touch points from EpgView's private geometry. Recording state is
 * checked through the session's RecordingsDataManager, via recordings() and task().
 */
package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.vallenex.android.ItvSession;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.UIRecItem;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;
import com.vallenex.android.itvfusion.devices.shared.views.EpgView;
import com.vallenex.android.remotescheduler.RecordingsDataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import standin.server.StandInServer;

/**
 * The recordings jobs (schedule, cancel and enable, list and delete, play), each run from the app's
 * start on a phone and on a tablet, on a stand-in server of the test's own so that no other test's
 * recordings are on it.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
    /**
     * A tablet wide enough for the main screen's five tabs: at sw600dp-land the action bar folds them
     * into a list, which fails under Robolectric (ScrollingTabContainerView NPE).
     */
    static final String TABLET = "sw800dp-w1280dp-h800dp-land";

    /**
     * One server per test method; its address is what signIn and signInWithDvrLogin pass to the
     * login screen.
     */
    private StandInServer server;

    @Before
    public void startServer() throws IOException {
        server = new StandInServer(0).start();
    }

    @After
    public void stopServer() {
        // JUnit runs this even when the test fails, so each server is stopped.
        server.stop();
    }

    @Test
    public void phoneSchedulesASeriesOnTheChosenDvr() throws Exception {
        schedulesASeriesOnTheChosenDvr();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletSchedulesASeriesOnTheChosenDvr() throws Exception {
        schedulesASeriesOnTheChosenDvr();
    }

    @Test
    public void phoneWarnsOfTheQuotaBeforeRecordingOnTheNetworkDvr() throws Exception {
        warnsOfTheQuotaBeforeRecordingOnTheNetworkDvr();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletWarnsOfTheQuotaBeforeRecordingOnTheNetworkDvr() throws Exception {
        warnsOfTheQuotaBeforeRecordingOnTheNetworkDvr();
    }

    @Test
    public void phoneCancelsARecordingAndEnablesTheOneItBlocked() throws Exception {
        cancelsARecordingAndEnablesTheOneItBlocked();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletCancelsARecordingAndEnablesTheOneItBlocked() throws Exception {
        cancelsARecordingAndEnablesTheOneItBlocked();
    }

    @Test
    public void phoneListsSortsAndDeletesRecordingsWithTheQuota() throws Exception {
        listsSortsAndDeletesRecordingsWithTheQuota();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletListsSortsAndDeletesRecordingsWithTheQuota() throws Exception {
        listsSortsAndDeletesRecordingsWithTheQuota();
    }

    @Test
    public void phonePlaysARecording() throws Exception {
        playsARecording();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletPlaysARecording() throws Exception {
        playsARecording();
    }

    private void schedulesASeriesOnTheChosenDvr() throws Exception {
        Activity main = signIn("alice", "alice123");
        openGuide(main);
        openRecording(main, "Drama Plus");
        // Recording choices come in two steps, first the device and then single or series. The
        // confirmation text begins with the device name.
        click(main, "Network DVR");
        click(main, "Series");
        waitTextStarting(main, "On Network DVR");
        // getTasks groups the tasks. A series is one group with several children, and every child
        // must be a series on the chosen device.
        List<UIRecItem> groups = recordings().getTasks(System.currentTimeMillis());
        assertEquals(1, groups.size());
        assertTrue(groups.get(0).getRecChildren().size() > 1);
        for (UIRecItem task : groups.get(0).getRecChildren()) {
            assertTrue(task.isSeries());
            assertEquals("Network DVR", task.getDeviceName());
        }
    }

    private void warnsOfTheQuotaBeforeRecordingOnTheNetworkDvr() throws Exception {
        // Dave's network DVR is full.
        Activity main = signInWithDvrLogin(server.getAddress(), "dave", "dave123", "dave.rec", "tape42");
        openGuide(main);
        openRecording(main, "News 24");
        click(main, "Single");
        waitText(main, main.getString(R.string.insufficient_quota_warning_message));
        click(main, main.getString(R.string.increase_quota));
        // The increase-quota button starts an ACTION_VIEW intent to the configured link and
        // schedules nothing.
        Intent link = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(main.getString(R.string.ndvr_increase_quota_linkout), link.getDataString());
        assertTrue(recordings().getTasks(System.currentTimeMillis()).isEmpty());
        // The phone's warning closes with the link; the tablet's stays.
        if (find(main, text(main.getString(R.string.continue_btn))) == null) {
            click(main, "Single");
        }
        click(main, main.getString(R.string.continue_btn));
        waitTextStarting(main, "On Network DVR, ");
        assertEquals(1, recordings().getTasks(System.currentTimeMillis()).size());
    }

    private void cancelsARecordingAndEnablesTheOneItBlocked() throws Exception {
        Activity main = signIn("alice", "alice123");
        openGuide(main);
        // The home DVR has two tuners: a third recording at the same time is refused and kept disabled.
        for (String channel : new String[] {"News 24", "Sports Arena", "Kids Club"}) {
            openRecording(main, channel);
            click(main, "Living Room DVR");
            click(main, "Single");
            if (channel.equals("Kids Club")) {
                waitText(main, main.getString(R.string.recording_unhandled_error));
                ShadowDialog.getLatestDialog().dismiss();
            } else {
                waitTextStarting(main, "On Living Room DVR, ");
            }
            // Returns to the guide after each channel so that the next openRecording can tap it.
            closeProgramme(main);
        }

        openRecording(main, "Sports Arena");
        // An already scheduled programme shows its schedule item, and answering yes cancels that
        // recording.
        click(main, R.id.rec_schedule_item_button);
        click(main, main.getString(R.string.yes));
        // Back on the programme, unscheduled.
        AppDriver.waitUntil("the programme", () -> find(main, id(R.id.details_record_btn)) != null);
        assertNull(task("Sports Arena"));
        // Cancelling one recording does not by itself enable the blocked one; it must still be
        // disabled here.
        assertFalse(task("Kids Club").isEnabled());
        closeProgramme(main);

        openRecording(main, "Kids Club");
        click(main, R.id.rec_schedule_item_button);
        // Tapping the blocked recording's schedule item once a tuner is free enables it.
        AppDriver.waitUntil("the recording to be enabled", () -> task("Kids Club").isEnabled());
    }

    private void listsSortsAndDeletesRecordingsWithTheQuota() throws Exception {
        Activity main = signIn("alice", "alice123");
        openRecordings(main);
        // Accepts texts such as "3h 20m free of 20h" or "45m free of 20h ", where the trailing
        // space is optional.
        AppDriver.waitUntil("the quota", () -> text(main, R.id.ndvr_quota_values).matches("(\\d+h )?\\d+m free of 20h ?"));
        String quota = text(main, R.id.ndvr_quota_values);
        sortBy(main, "Channel");
        // Each sort is checked by reading two rows and comparing them with a case-insensitive sort
        // of themselves.
        assertSorted(waitRows(main, 2, R.id.recordings_item_channel));
        sortBy(main, "Title");
        List<String> titles = waitRows(main, 2, R.id.recordings_item_title);
        assertSorted(titles);

        // The delete button is on the first row. "No" must leave both rows, and "yes" must leave
        // only the second title, titles.subList(1, 2).
        View delete = ((ViewGroup) main.findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.recordings_item_management_btn);
        assertTrue(delete.performClick());
        click(main, main.getString(R.string.no));
        assertEquals(titles, waitRows(main, 2, R.id.recordings_item_title));
        assertTrue(delete.performClick());
        click(main, main.getString(R.string.yes));
        assertEquals(titles.subList(1, 2), waitRows(main, 1, R.id.recordings_item_title));
        // On a phone the back key leaves the list before the quota is read again; the tablet keeps
        // both on one screen.
        if (!isTablet(main)) {
            main.onBackPressed();
        }
        AppDriver.waitUntil("more free quota", () -> !quota.equals(text(main, R.id.ndvr_quota_values)));
    }

    private void playsARecording() throws Exception {
        Activity main = signIn("alice", "alice123");
        openRecordings(main);
        sortBy(main, "Date");
        // The first row after sorting by date is opened and played. The player must be in
        // recording mode with that title.
        String title = waitRows(main, 2, R.id.recordings_item_title).get(0);
        click(main, title);
        click(main, R.id.details_play_btn);
        MinervaPlayer player = ((SharedMain) main).getPlayer();
        AppDriver.waitUntil("the recording to play", () -> player != null && player.isActive());
        assertEquals(MinervaPlayer.PlayMode.RECORDING, player.getMode());
        assertEquals(title, player.getPlaybackCopy().getTitle());
    }

    // ------------------------------------------------------------------ how a user works the screens

    private Activity signIn(String user, String password) {
        // Signs in against this test's server, so scheduled recordings land there.
        return AppDriver.signIn(AppDriver.startToLogin(), server.getAddress(), user, password);
    }

    /** Signs in with a DVR login of its own, typed into the DVR sign-in form that follows. */
    static Activity signInWithDvrLogin(String address, String user, String password, String dvrUser, String dvrPassword) {
        Activity login = AppDriver.startToLogin();
        AppDriver.typeLogin(login, address, user, password);
        AppDriver.waitUntil("the DVR sign-in", () -> shown(login.findViewById(R.id.login_rs_user)));
        ((EditText) login.findViewById(R.id.login_rs_user)).setText(dvrUser);
        ((EditText) login.findViewById(R.id.login_rs_pass)).setText(dvrPassword);
        // A one-element array lets the wait lambda hand back the intent, since lambdas can only
        // capture effectively final locals.
        Intent[] started = new Intent[1];
        assertTrue(login.findViewById(R.id.login_rs_okbutton).performClick());
        AppDriver.waitUntil("the main screen", () -> (started[0] = Shadows.shadowOf(login).getNextStartedActivity()) != null);
        Activity main;
        try {
            // The main activity is built from the class the intent names, which is why one path
            // serves both the phone and the tablet main screens.
            main = Robolectric.buildActivity(
                    Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class), started[0]).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Idling runs the start-up work, after which the session must hold a recordings manager.
        ShadowLooper.idleMainLooper();
        assertNotNull(ItvSession.getInstance().getRecordings());
        return main;
    }

    static RecordingsDataManager recordings() {
        return ItvSession.getInstance().getRecordings();
    }

    /** The scheduled task on the channel, or null. */
    private static UIRecItem task(String channel) {
        // Returns the first task whose channel title matches and skips tasks without a channel. It
        // gives null once the recording is cancelled.
        for (UIRecItem task : recordings().getTasks(System.currentTimeMillis())) {
            if (task.getChannel() != null && channel.equals(task.getChannel().getTitle())) {
                return task;
            }
        }
        return null;
    }

    static boolean isTablet(Activity main) {
        return main instanceof com.vallenex.android.itvfusion.devices.tablets.MainActivity;
    }

    /** The phone's Live TV tile, the tablet's guide tab. */
    static void openGuide(Activity main) {
        if (isTablet(main)) {
            selectTab(main, main.getString(R.string.guide));
        } else {
            click(main, "Live TV");
        }
        // Returns only once an EpgView is shown, so callers can tap it straight away.
        guide(main);
    }

    /** The phone's Recordings tile, the tablet's Recordings tab. */
    private static void openRecordings(Activity main) {
        if (isTablet(main)) {
            selectTab(main, main.getString(R.string.recordings));
        } else {
            click(main, main.getString(R.string.recordings));
        }
    }

    static void selectTab(Activity main, String text) {
        ActionBar bar = ((AppCompatActivity) main).getSupportActionBar();
        // Retries until the action bar has a tab with that text, then selects the first match and
        // idles so that the tab's content is switched in.
        AppDriver.waitUntil("the tab " + text, () -> {
            for (int i = 0; i < bar.getTabCount(); i++) {
                if (text.contentEquals(bar.getTabAt(i).getText())) {
                    bar.getTabAt(i).select();
                    return true;
                }
            }
            return false;
        });
        ShadowLooper.idleMainLooper();
    }

    /** The phone's sort choice (from the list back on the choices), the tablet's sort toggle. */
    private static void sortBy(Activity main, String label) {
        // On a phone, an earlier sort left its list on screen, so the back key returns to the sort
        // choices first.
        if (!isTablet(main) && find(main, id(android.R.id.list)) != null) {
            main.onBackPressed();
        }
        click(main, label);
    }

    static EpgView guide(Activity main) {
        return (EpgView) waitView(main, "the guide", EpgView.class::isInstance);
    }

    /** Opens the channel's programme that starts later (phone: details, tablet: preview), and its recording choices. */
    private static void openRecording(Activity main, String channel) {
        openProgramme(main, channel);
        click(main, R.id.details_record_btn);
    }

    /**
     * Taps the channel's programme about 1h45 after the guide's left edge until it opens: its details
     * on a phone, its preview on a tablet.
     */
    static void openProgramme(Activity main, String channel) {
        AppDriver.waitUntil("a programme on " + channel, () -> {
            // Success is the record button becoming visible. Until then the guide is tapped only
            // when it is shown and no dialog is open, and each false answer makes waitUntil retry.
            if (find(main, id(R.id.details_record_btn)) != null) {
                return true;
            }
            Dialog latest = ShadowDialog.getLatestDialog();
            View guide = find(main, EpgView.class::isInstance);
            if (guide != null && (latest == null || !latest.isShowing())) {
                tapGuide((EpgView) guide, channel, 0.9f);
            }
            return false;
        });
    }

    /** Back to the guide: the phone's back key, the tablet's preview closed. */
    private static void closeProgramme(Activity main) {
        if (isTablet(main)) {
            // Cancels every dialog that is still showing, which closes the tablet preview and
            // anything opened over it.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    dialog.cancel();
                }
            }
            ShadowLooper.idleMainLooper();
        } else {
            // Presses back and idles, one step per attempt, until the guide is shown again.
            AppDriver.waitUntil("the guide", () -> {
                if (find(main, EpgView.class::isInstance) != null) {
                    return true;
                }
                main.onBackPressed();
                ShadowLooper.idleMainLooper();
                return false;
            });
        }
    }

    /**
     * Taps the guide on the channel's row: in its programmes at the fraction of the width, or on the
     * channel at 0. False when the guide is not laid out yet.
     */
    static boolean tapGuide(EpgView guide, String channel, float fraction) {
        TvChannel[] lineup = ItvSession.getInstance().getEpg().getChannelLineupForFilter(guide.getChannelFilter());
        int row = 0;
        // This is a linear search of the filtered lineup. A channel that is not in the lineup runs
        // past the end and throws ArrayIndexOutOfBoundsException.
        while (!lineup[row].getTitle().equals(channel)) {
            row++;
        }
        float channelWidth = field(guide, "mChannelWidth");
        float rowHeight = field(guide, "mChannelHeight");
        // With a channel width of 200, a guide width of 1000 and a fraction of 0.9, x = 200 + 0.9
        // × 800 = 920. A fraction of 0 gives 100, the middle of the channel cell.
        float x = fraction == 0 ? channelWidth / 2 : channelWidth + fraction * (guide.getWidth() - channelWidth);
        // The row's middle sits below the time-slot header, shifted up by the vertical scroll. A
        // header of 40, row 2 and a height of 60 give 40 + 120 + 30 = 190 minus the scroll.
        float y = (float) field(guide, "mTimeSlotHeight") + row * rowHeight + rowHeight / 2 - guide.getScrollPositions()[1];
        // Answers false while the guide has no width or the row lies below its visible height, so
        // the waiting callers try again.
        if (guide.getWidth() == 0 || y > guide.getHeight()) {
            return false;
        }
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart form a tap. Idling afterwards lets the
        // guide's click handling run.
        guide.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        guide.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        return true;
    }

    /** The guide's geometry, to know where a row is drawn. */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) {
        try {
            // Only fields declared on the object's own class are found; anything else becomes an
            // AssertionError. The value must match the caller's type, as tapGuide's float
            // assignments do.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for a shown view with the text (in a dialog or on the screen), then taps it (or its list row). */
    static void click(Activity main, String text) {
        click(waitView(main, "\"" + text + "\"", text(text)));
    }

    static void click(Activity main, int id) {
        // The id's resource entry name makes the wait's failure message readable.
        click(waitView(main, "view " + main.getResources().getResourceEntryName(id), id(id)));
    }

    private static void click(View view) {
        // Climbs from the matched view, often a label, to the first clickable ancestor or to a
        // direct child of an AdapterView. A row is clicked through its list with its position and
        // id.
        while (!view.isClickable() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            assertTrue(list.performItemClick(view, position, list.getItemIdAtPosition(position)));
        } else {
            // A toggle has no click listener: performClick answers false but toggles it.
            view.performClick();
        }
        // Idling runs the handlers the click posted before the next step looks at the screen.
        ShadowLooper.idleMainLooper();
    }

    static View waitText(Activity main, String text) {
        return waitView(main, "\"" + text + "\"", text(text));
    }

    static View waitTextStarting(Activity main, String start) {
        return waitView(main, "\"" + start + "...\"", v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(start));
    }

    static View waitView(Activity main, String what, Predicate<View> which) {
        View[] found = new View[1];
        // The array carries the found view out of the lambda.
        AppDriver.waitUntil(what, () -> (found[0] = find(main, which)) != null);
        return found[0];
    }

    static String text(Activity main, int id) {
        View view = find(main, id(id));
        // Gives an empty string while the view is not shown, rather than failing.
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    static Predicate<View> text(String text) {
        return v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text);
    }

    static Predicate<View> id(int id) {
        return v -> v.getId() == id;
    }

    /** Waits until the recordings list shows that many rows, and gives the texts of the view of each. */
    private static List<String> waitRows(Activity main, int count, int id) {
        List<String> texts = new ArrayList<>();
        // Each attempt clears and rereads the rows, so that texts reflects the latest pass. The
        // count must match exactly, and the last listing is added to the failure message.
        waitUntil(count + " rows", () -> {
            texts.clear();
            View list = find(main, id(android.R.id.list));
            for (int i = 0; list != null && i < ((ViewGroup) list).getChildCount(); i++) {
                texts.add(((TextView) ((ViewGroup) list).getChildAt(i).findViewById(id)).getText().toString());
            }
            return texts.size() == count;
        }, () -> "listed " + texts);
        return texts;
    }

    private static void assertSorted(List<String> texts) {
        List<String> sorted = new ArrayList<>(texts);
        // Case is ignored, so ["apple", "Banana"] counts as sorted.
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(sorted, texts);
    }

    static void waitUntil(String what, BooleanSupplier condition, Supplier<String> state) {
        try {
            AppDriver.waitUntil(what, condition);
        } catch (AssertionError e) {
            // The wait's message is rethrown with the current state appended, without the original
            // error as its cause.
            throw new AssertionError(e.getMessage() + ": " + state.get());
        }
    }

    static boolean shown(View view) {
        return view != null && view.isShown();
    }

    /** The first shown view that matches: in the dialogs on top, newest first, then on the screen. */
    static View find(Activity main, Predicate<View> what) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Shown dialogs are walked from the end of the list, which is newest first, and only those
        // still showing are searched.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                View found = find(dialogs.get(i).getWindow().getDecorView(), what);
                if (found != null) {
                    return found;
                }
            }
        }
        return find(main.getWindow().getDecorView(), what);
    }

    static View find(View view, Predicate<View> what) {
        // The search runs depth first with the parent tested before its children, and a hidden
        // view skips its whole subtree.
        if (!view.isShown()) {
            return null;
        }
        if (what.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), what);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
