/*
 * Drives each playlist screen through the jobs a user does with it, under Robolectric.
 * openFromLauncher installs Host, takes the AudioService and opens the screen by clicking its row
 * in Main, so the screen gets the intent the launcher really builds. Each action helper (tapRow,
 * click, menu, contextItem) does the user step and then calls Host.runStartedServices before the
 * assertions read the service and screen. The controller kept by open is what reopen, recreate and
 * the refresh test drive through the lifecycle, so screen must be read again after any of them.
 * Subclasses pass their activity class and may override the two check hooks.
 */
package com.mivoro.surahalbaqara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The jobs every playlist screen does, run as a user runs them: the screen is opened from the launcher, and the host
 * helper plays the device's part. A screen's test extends this with its class, and overrides a hook only where the
 * screen does a job in its own way.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenJobsTest {
    /**
     * The screen under test: its simple name is matched against the launcher row text, prefixes
     * the resource arrays and the saved playlist file, and builds the packaged asset folder.
     */
    private final Class<? extends ListActivity> screenClass;
    /**
     * Kept from the last open so reopen, recreate and the refresh test act on the same activity
     * instance.
     */
    private ActivityController<? extends ListActivity> controller;
    protected ListActivity screen;
    /**
     * Taken once per test before the first open; tests read its state as the record of what is
     * playing.
     */
    protected AudioService service;

    protected ScreenJobsTest(Class<? extends ListActivity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void openFromLauncher() {
        // Host is installed first so that the service lookup and the launcher below both run with
        // it.
        Host.install();
        service = Host.service(AudioService.class);
        open();
    }

    // ---- helpers ----

    /** Clicks the screen's row in the launcher and opens the activity that the click starts. */
    protected void open() {
        ListActivity main = Robolectric.buildActivity(Main.class).setup().get();
        ListAdapter rows = main.getListAdapter();
        // Walks rows from 0 until one's text equals the screen's simple name, since the launcher
        // lists screens by that name.
        int position = 0;
        while (!screenClass.getSimpleName().equals(rows.getItem(position).toString())) {
            position++;
        }
        // The click goes through the launcher's own item listener with no child view, and that
        // listener starts the screen's activity.
        main.getListView().performItemClick(null, position, position);
        Intent started = shadowOf(Host.app()).getNextStartedActivity();
        // Checks that the row led to this screen before building it, so a wrong launcher entry
        // fails here rather than later.
        assertEquals(screenClass.getName(), started.getComponent().getClassName());
        // Built from the started intent so the screen receives whatever extras the launcher put on
        // it.
        controller = Robolectric.buildActivity(screenClass, started).setup();
        screen = controller.get();
        Host.runStartedServices();
    }

    /** Leaves the screen as Back does, then opens it again from the launcher. */
    protected void reopen() {
        // Full teardown first, so only what the app stored survives into the new instance; the
        // shuffle and repeat test relies on this.
        controller.pause().stop().destroy();
        open();
    }

    protected int rows() {
        return screen.getListAdapter().getCount();
    }

    protected AudioItem item(int row) {
        return (AudioItem) screen.getListAdapter().getItem(row);
    }

    /** The first row whose track passes the test. */
    protected int row(Predicate<AudioItem> test) {
        // Returns the lowest matching position and throws instead of returning -1, so a screen
        // lacking such a track fails at the lookup.
        for (int i = 0; i < rows(); i++) {
            if (test.test(item(i))) {
                return i;
            }
        }
        throw new AssertionError("no such row");
    }

    protected int packagedRow() {
        return row(AudioItem::isAsset);
    }

    protected int liveStreamRow() {
        return row(item -> item.getTrackType().isLiveStream());
    }

    protected void tapRow(int row) {
        ListView list = screen.getListView();
        // performItemClick takes the child view, and children are counted from the first visible
        // row: row 5 with row 3 at the top is child 2.
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
        Host.runStartedServices();
    }

    protected void click(int viewId) {
        // performClick returns false when the view has no click listener, so this also asserts the
        // button is wired.
        assertTrue(screen.findViewById(viewId).performClick());
        Host.runStartedServices();
    }

    /** Picks an options-menu item, as the action bar or the overflow menu does. */
    protected boolean menu(int itemId) {
        // Goes through the window's options panel, so the item must exist in the menu the screen
        // built; false means no such item, which the refresh test uses.
        boolean handled = screen.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, itemId, 0);
        Host.runStartedServices();
        return handled;
    }

    /** Long-presses a row and picks the context-menu item of the given group; false when the menu lacks it. */
    protected boolean contextItem(int row, int group) {
        // A fresh menu is filled by calling the screen's own onCreateContextMenu with the row's
        // menu info, as a long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ListView list = screen.getListView();
        screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(row), row, row));
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Items are matched by group id: the tests use 1 to 3 for ringtone, notification and
            // alarm, 4 for share and 6 for track info.
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                Host.runStartedServices();
                return true;
            }
        }
        return false;
    }

    protected String text(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    /** The title of the row as the screen's adapter draws it in the screen's row layout. */
    protected TextView rowTitle(int row) {
        // getView with no view to reuse builds a new row, so its typeface shows how the adapter
        // styles that row right now.
        return (TextView) screen.getListAdapter().getView(row, null, screen.getListView()).findViewById(android.R.id.text1);
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected Intent startedActivity() {
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds, while background tasks (track info) finish. */
    protected static void waitFor(BooleanSupplier condition) {
        // At most 500 rounds of a 10 ms sleep and a looper idle, about five seconds, before the
        // final assertion fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            Host.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The shown track info dialog's text of the given view, or null when that line is hidden. */
    protected static String infoLine(int viewId) {
        // Reads the latest dialog, so it is only called after the info dialog has been waited for.
        View view = ShadowDialog.getLatestDialog().findViewById(viewId);
        // Hidden lines give null, which lets a test assert that a line such as the shoutcast one
        // is absent.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /**
     * Serves the live stream's 7.html status page on 127.0.0.1:8765 (3 listeners, online, peak 7, max 100, 5 unique,
     * 128 kbps, then the song), and returns the fields of the page that the port serves: this one's, or, while another
     * test run on this machine holds the port, that run's.
     */
    protected static String[] serveStatusPage(List<StatusPageServer> started) throws IOException {
        try {
            // The six numbers become the page's comma-separated statistics in this order: current
            // 3, status 1, peak 7, max 100, unique 5, bitrate 128, followed by the song.
            started.add(new StatusPageServer(8765, "Evening recital", 3, 1, 7, 100, 5, 128));
        } catch (BindException e) {
            // the other run's page is read below
        }
        // Reads from the port whichever run serves it, so callers compare the dialog with the
        // fields really served, not the constants above.
        try (InputStream in = new URL("http://127.0.0.1:8765/7.html").openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
            // Tags are stripped and the limit of 7 keeps any comma of the song in the last field:
            // "3,1,7,100,5,128,Evening recital" gives six numbers and the song.
            return page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        }
    }

    protected static int imageOf(ImageView view) {
        // Images are compared by the resource id that Robolectric records for the drawable.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    protected void playPackagedTrack() {
        tapRow(packagedRow());
        // Every test that needs a playing track asserts here that tapping the packaged row started
        // playback.
        assertEquals(PlayerState.Playing, service.getState());
    }

    // ---- hooks: a screen overrides one only where it does the job in its own way ----

    /** Go to current track, after the packaged track was tapped: this template only says so in a toast. */
    protected void checkGoToCurrentTrack() {
        // The toast is read right after the menu action, so the latest toast must be the one that
        // action showed.
        assertEquals(screen.getString(R.string.no_current_track), toast());
    }

    /** What a STATE_CHANGED broadcast without its STATE extra does: this template throws (no guard on valueOf). */
    protected void checkMissingStateExtra(Runnable deliver) {
        // deliver runs the looper that hands the broadcast to the screen's receiver, so the
        // exception surfaces from that call.
        assertThrows(NullPointerException.class, deliver::run);
    }

    // ---- one test a job ----

    @Test
    public void opensAndListsItsTracks() {
        // Both arrays are the screen's own, found by resource name; rows typed playlist are not
        // tracks and are left out of the expected titles.
        String[] titles = screen.getResources().getStringArray(resource("track_titles"));
        String[] types = screen.getResources().getStringArray(resource("track_types"));
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < rows(); i++) {
            listed.add(item(i).getTitle());
        }
        List<String> given = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            if (!"playlist".equals(types[i])) {
                given.add(titles[i]);
            }
        }
        assertTrue(listed.containsAll(given));
        // An expandable screen adds the tracks its playlist file lists, so only containment plus
        // extra rows is checked; otherwise rows must equal the titles in order.
        if (Playlist.isExpandable(screen, resource("track_types"), resource("track_files"))) {
            assertTrue("the manager adds the tracks its playlist file lists", rows() > given.size());
        } else {
            assertEquals(given, listed);
        }
    }

    @Test
    public void rowTapPlaysAndMovesTitleTimesAndSeekBar() {
        int row = packagedRow();
        tapRow(row);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals(item(row).getTitle(), text(R.id.track_title));
        // The playing row is drawn bold, and its neighbour normal or with no typeface set.
        assertEquals(Typeface.BOLD, rowTitle(row).getTypeface().getStyle());
        TextView next = rowTitle(row + 1);
        assertEquals(item(row + 1).getTitle(), next.getText().toString());
        assertTrue(next.getTypeface() == null || next.getTypeface().getStyle() == Typeface.NORMAL);
        // The packaged track is expected to last three seconds, shown as m:ss.
        assertEquals("0:03", text(R.id.time_total));
        // Moving the clock 1000 ms gives 0:01 and a seek bar progress of about 1000, which divided
        // by 1000 is 1.
        Host.advance(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals(1, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() / 1000);
    }

    @Test
    public void playAndPause() {
        // With nothing chosen yet, play starts the first row.
        click(R.id.play);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals(item(0).getTitle(), service.getCurrentItem().getTitle());
        playPackagedTrack();
        click(R.id.pause);
        assertEquals(PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void previousAndNext() {
        int row = packagedRow();
        tapRow(row);
        // next and prev move one row from the tapped track, so the packaged row must not be the
        // last row.
        click(R.id.next);
        assertEquals(item(row + 1).getTitle(), service.getCurrentItem().getTitle());
        click(R.id.prev);
        assertEquals(item(row).getTitle(), service.getCurrentItem().getTitle());
        assertEquals(item(row).getTitle(), text(R.id.track_title));
    }

    @Test
    public void stopFromMenu() {
        playPackagedTrack();
        Host.advance(1000);
        assertTrue(menu(R.id.stop));
        assertEquals(PlayerState.Stopped, service.getState());
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void seekWithTheSeekBar() {
        playPackagedTrack();
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // setProgress alone reports fromUser as false, so the listener is also called with true as
        // a drag would; 2000 ms puts the service at second 2.
        bar.setProgress(2000);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        Host.idle();
        assertEquals(2, service.getPosition() / 1000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatStaySetWhenOpenedAgain() {
        // One tap of each box turns shuffle on and repeat to the current song; the menu then moves
        // repeat to all tracks before the screen is reopened.
        click(R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), toast());
        click(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeating_current_song), toast());
        menu(R.id.repeat_mode_all);
        reopen();
        // After the reopen, the icons can only come from settings the app stored.
        assertEquals(R.drawable.ic_indicator_shuffle_on, imageOf((ImageView) screen.findViewById(R.id.indicator_shuffle)));
        assertEquals(R.drawable.ic_indicator_repeat_all, imageOf((ImageView) screen.findViewById(R.id.indicator_repeat)));
        menu(R.id.shuffle_mode_off);
        assertEquals(R.drawable.ic_indicator_shuffle_off, imageOf((ImageView) screen.findViewById(R.id.indicator_shuffle)));
        // Playing afterwards shows the service took the modes the screen set.
        playPackagedTrack();
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(PlayOrder.SEQUENTIAL, service.getPlayOrder());
    }

    @Test
    public void goToCurrentTrack() {
        playPackagedTrack();
        assertTrue(menu(R.id.goto_current_track));
        checkGoToCurrentTrack();
    }

    @Test
    public void trackInfoOfAPackagedTrack() throws IOException {
        int row = packagedRow();
        String name = screenClass.getSimpleName();
        // The asset folder is the class name, a fixed playlist prefix, and the name without its
        // first five characters, so the class name is expected to start with Audio.
        String folder = name + "/playlist_548378_495624_" + name.substring("Audio".length());
        // Tags are attached to the track's asset file so the dialog has artist, album and year to
        // show.
        Host.tagAsset(folder + "/" + item(row).getUri(), "A reciter", "An album", "2001");
        // Group 6 opens the track info dialog; the wait below lets its background read finish.
        assertTrue(contextItem(row, 6));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals(item(row).getTitle(), infoLine(R.id.title_text));
        assertEquals("A reciter", infoLine(R.id.artist_text));
        assertEquals("An album", infoLine(R.id.album_text));
        assertEquals("2001", infoLine(R.id.year_text));
        assertEquals(item(row).getDescription(), infoLine(R.id.description_text));
        // A packaged track shows no shoutcast line.
        assertNull(infoLine(R.id.shoutcast_text));
    }

    /** Turned while a packaged track's info is read: the new screen reads it again before its playlist is back. */
    @Test
    public void trackInfoReadAgainAfterTurning() {
        // A do-nothing executor keeps the info read from running, so the screen is recreated while
        // the read is still pending.
        ShadowPausedAsyncTask.overrideExecutor(read -> { });
        int row = packagedRow();
        assertTrue(contextItem(row, 6));
        // The dialog id is kept so the new instance can show the same dialog.
        int reading = shadowOf(screen).getLastShownDialogId();
        controller.recreate();
        screen = controller.get();
        // null restores the normal executor so the new screen's read does run.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Android shows the turned screen's dialogs again, Robolectric leaves that out
        screen.showDialog(reading);
        Host.runStartedServices();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals(item(row).getTitle(), infoLine(R.id.title_text));
    }

    @Test
    public void trackInfoOfTheLiveStream() throws Exception {
        int row = liveStreamRow();
        List<StatusPageServer> server = new ArrayList<>();
        String[] status;
        try {
            // Inside the try so the finally closes only a server this run started; the list stays
            // empty when another run held the port.
            status = serveStatusPage(server);
            assertTrue(contextItem(row, 6));
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        } finally {
            server.forEach(StatusPageServer::close);
        }
        // The first six fields are numbers: status shows online when nonzero, and current
        // listeners are shown together with unique listeners.
        int[] n = new int[6];
        for (int i = 0; i < n.length; i++) {
            n[i] = Integer.parseInt(status[i].trim());
        }
        String nl = System.getProperty("line.separator");
        // The title line is the row title, a blank line, then the song from the page.
        assertEquals(item(row).getTitle() + nl + nl + status[6], infoLine(R.id.title_text));
        assertEquals(String.join(nl, screen.getString(n[1] != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline),
                screen.getString(R.string.metadata_current_listeners, n[0], n[4]),
                screen.getString(R.string.metadata_peak_listeners, n[2]), screen.getString(R.string.metadata_max_listeners, n[3]),
                screen.getString(R.string.metadata_bitrate, n[5])), infoLine(R.id.shoutcast_text));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarm() {
        int row = packagedRow();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            // Groups 1 to 3 set ringtone, notification and alarm in that order, each checked
            // through its default uri.
            assertTrue(contextItem(row, i + 1));
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]));
        }
    }

    @Test
    public void liveStreamIsNotSetAsRingtone() {
        // Group 3 is the alarm item; a live stream is refused with a toast naming the alarm sound,
        // and no alarm uri is stored.
        assertTrue(contextItem(liveStreamRow(), 3));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), toast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareFromActionBarAndContextMenu() {
        int row = packagedRow();
        // Before any track plays, share still sends text that starts with listening_to formatted
        // with an empty title.
        assertTrue(menu(R.id.share));
        Intent shared = startedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith(screen.getString(R.string.listening_to, "")));
        playPackagedTrack();
        menu(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, item(row).getTitle()),
                startedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Group 4 shares from the context menu with the same text as the action bar.
        assertTrue(contextItem(row, 4));
        assertEquals(screen.getString(R.string.listening_to, item(row).getTitle()),
                startedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Refresh replaces the saved copy that an expandable screen loaded with a fresh expansion; elsewhere it is no item. */
    @Test
    public void refreshReplacesTheSavedCopy() throws IOException {
        // Screens whose playlist is not expandable have no refresh item, so the menu call returns
        // false.
        if (!Playlist.isExpandable(screen, resource("track_types"), resource("track_files"))) {
            assertFalse(menu(R.id.refresh));
            return;
        }
        String title = item(0).getTitle();
        // The screen is ended so the saved copy exists and is edited while no instance is open.
        controller.pause().stop().destroy();
        Host.runStartedServices();
        Path saved = screen.getFileStreamPath(screenClass.getSimpleName() + "_playlist.json").toPath();
        // The first row's title is replaced in the saved JSON, so the reopened screen shows
        // whether it loaded the saved copy.
        Files.write(saved, new String(Files.readAllBytes(saved), StandardCharsets.UTF_8).replace(title, "Changed title")
                .getBytes(StandardCharsets.UTF_8));
        open();
        assertEquals("Changed title", item(0).getTitle());
        // Refresh builds the list again from the playlist file, which brings the original title
        // back.
        assertTrue(menu(R.id.refresh));
        assertEquals(title, item(0).getTitle());
    }

    @Test
    public void about() {
        assertTrue(menu(R.id.about));
        // The cast expects the about item to show an AlertDialog.
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(screen.getString(R.string.about_dialog_title, screen.getString(R.string.app_name)),
                shadowOf(about).getTitle().toString());
    }

    @Test
    public void upReturnsToTheLauncher() {
        // Up arrives as the home item on the options panel.
        assertTrue(screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home)));
        assertTrue(screen.isFinishing());
    }

    // ---- branches the jobs rest on ----

    @Test
    public void broadcastForAnotherPlaylistIsIgnored() {
        playPackagedTrack();
        String title = text(R.id.track_title);
        // The service now holds a playlist with another id, so the screen is expected to drop both
        // broadcasts below as not its own.
        service.setPlaylist(new PlaylistBuilder(screen).setId("another/playlist").build());
        screen.sendBroadcast(new Intent(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(AudioService.EXTRA_NOW_PLAYING_TEXT, "Another screen's track"));
        screen.sendBroadcast(new Intent(AudioService.BROADCAST_STATE_CHANGED).putExtra(AudioService.EXTRA_STATE, "Stopped"));
        Host.idle();
        assertEquals(title, text(R.id.track_title));
        // Pause stays visible because the Stopped state was not applied.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void opensWithItsOwnTracksWhileAnotherPlaylistPlays() {
        String first = item(0).getTitle();
        // Reopening while another playlist sits in the service must still list this screen's own
        // tracks, not that one.
        service.setPlaylist(new PlaylistBuilder(screen).setId("another/playlist").addTracks(new String[] {"other.ogg"},
                new String[] {"Another screen's track"}, new String[] {""}, new String[] {"asset"}).build());
        reopen();
        assertEquals(first, item(0).getTitle());
    }

    @Test
    public void missingExtrasAreHandledAsTheCodeHandlesThem() {
        playPackagedTrack();
        Host.advance(1000);
        // Without the position extra the seek bar ends at 0, not the 1000 ms the clock reached.
        screen.sendBroadcast(new Intent(AudioService.BROADCAST_POSITION_CHANGED));
        Host.idle();
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        screen.sendBroadcast(new Intent(AudioService.BROADCAST_STATE_CHANGED));
        // The state broadcast is only delivered by the idle run inside the hook.
        checkMissingStateExtra(Host::idle);
    }

    private int resource(String array) {
        // Looks up the array named simple name, underscore, array in the app package;
        // getIdentifier gives 0 when no such array exists.
        return screen.getResources().getIdentifier(screenClass.getSimpleName() + "_" + array, "array", screen.getPackageName());
    }
}
