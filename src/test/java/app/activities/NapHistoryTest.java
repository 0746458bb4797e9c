/*
 * Robolectric tests of the history tab. Most store naps through Screens.nap, restart the app on
 * page 2 and read, tap or long-press its rows; others call SleepStore.getLogs or
 * NapHistoryFragment.deleteSelectedNap directly and check SleepDatabase. menu turns a long press
 * and a context menu item into one step, confirming deletes, and included reads a night's include
 * flag by its key. The time-zone test restores the default zone in finally.
 */
package app.activities;

import static app.activities.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.alarm.list.NapHistoryAdapter.NapViewHolder;
import app.database.SleepDatabase;
import app.dream.DreamDetail;
import app.dream.DreamSummary;
import app.sleep.alarm.SleepStore;

import com.briteria.activities.MainActivity;
import com.briteria.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The history tab: night and nap cards, month buttons, a nap's detail card, naps added and deleted by hand. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class NapHistoryTest extends Screens {
    Context context = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    SleepDatabase db;

    @Before
    public void setUp() {
        db = SleepDatabase.getInstance(context);
        // the rating prompt (asked after three nights) is the sleep tab's job, not the history's
        context.getSharedPreferences("sleep", 0).edit().putBoolean("completeOptOut", true).commit();
    }

    /** Long press on a row, then an item of its context menu, confirmed when asked. */
    void menu(RecyclerView list, int position, int item) {
        // Held a second, the touch is a long press that opens the row's context menu; the chosen
        // item then goes to the activity.
        touch(list, position, 1000);
        controller.get().onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(item));
        // Only the two delete items ask for confirmation.
        if (item == R.id.menu_delete_one || item == R.id.menu_delete_all_of_day) answer(android.R.id.button1);
    }

    int included(String night) {
        // -1 when no summary has the key, as once a night's last nap is gone.
        for (DreamSummary summary : db.getNights()) if (summary.dateOfNight.equals(night)) return summary.includeNight;
        return -1;
    }

    @Test
    public void historyShowsRecentNightsAndMonthsAndOpensANapOrAMonth() throws Exception {
        // The detail card is expected to list this Coffee activity; the sleep-audio keys describe
        // one five-minute clip from 22:00 three days ago.
        db.insertActivity(0, "Coffee", "late coffee", "", "ic_ac_unit_white_36dp", 1);
        context.getSharedPreferences("sleep", 0).edit().putString("daytimeActivities", "1").putLong("sleepAudioStartTime", at(-3, 22))
                .putInt("sleepAudioNumberOfAudioFiles", 1).putLong("sleepAudioDurationMinuteChange1", 5 * MIN).commit();
        // Four naps: one 40 days back, two on the night three days ago (22:00 to 05:00, 06:00 to
        // 07:00), one last night from 23:00.
        long old = at(-40, 22), night = at(-3, 22);
        nap(old, 420);
        nap(night, 420);
        nap(night + 8 * HOUR, 60);
        nap(at(-1, 23), 420);
        // Newest first, so index 2 is the first nap three nights back.
        db.insertDream(db.getSleepData().get(2).id, "Sea", "swimming", "", "", "", 0, 0, 0, 0, 0, 0, night);
        Uri clip = Uri.parse(Environment.getExternalStorageDirectory().getAbsolutePath() + "/BriteRia/sleepAudio1.mp3");
        // Registers a 300000 ms clip at the path played from, so Robolectric's media player can
        // play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, clip), new ShadowMediaPlayer.MediaInfo(300000, 0));
        RecyclerView list = openHistory(controller);

        // last night, the two naps three nights ago (the first shown first), one button for the old month
        assertEquals(4, list.getAdapter().getItemCount());
        NapViewHolder lastNight = row(list, 0), first = row(list, 1), second = row(list, 2);
        assertTrue(lastNight.nightDateLabel.getText().toString().endsWith("Last night"));
        assertTrue(first.nightDateLabel.getText().toString().endsWith("2 days ago"));
        // 7 h plus 1 h gives the night's 8:00, drawn as one bar per nap.
        assertEquals("8:00", first.totalTimeValue.getText().toString());
        assertEquals(2, first.cvSleepPatternRepresentation.bars.size());
        // The first nap ends at 05:00 and the second starts at 06:00: one hour awake.
        assertEquals("\u21911 h 00 min\u2193", second.awakeBetweenNapsLabel.getText().toString());
        Button month = (Button) ((NapViewHolder) row(list, 3)).linearLayoutMain.findViewWithTag("button");
        // The month comes from the night's date, 12 hours before the start; the space becomes " '"
        // so the year carries an apostrophe.
        assertEquals(new SimpleDateFormat("MMMM yy", Locale.getDefault()).format(old - 12 * HOUR).replace(" ", " '"), month.getText());

        // a tap opens the nap's card: shares, activities, dreams and sleep audio that plays
        touch(list, 1, 50);
        assertEquals(1, list.getAdapter().getItemCount());
        NapViewHolder detail = row(list, 0);
        // Screens.nap saves 20 percent deep sleep: 20% of 420 minutes is 84, shown as 1:24.
        assertEquals("1:24 (20%)", detail.deepTimeValue.getText().toString());
        assertEquals("Coffee", ((TextView) detail.LinearLayoutActivities.getChildAt(0).findViewById(R.id.tvActivityTitle)).getText());
        assertEquals("Sea", ((TextView) detail.linearLayoutDreams.getChildAt(0)).getText().toString());
        detail.playButton1.performClick();
        assertTrue(((app.alarm.list.NapHistoryAdapter) list.getAdapter()).mediaPlayer.isPlaying());

        // the back link returns to the overview, the month button opens that month, the back link leaves it
        View back = controller.get().findViewById(R.id.llPath);
        back.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(4, list.getAdapter().getItemCount());
        // Row 3 is the month button; tapping it lists that month's one nap.
        touch(list, 3, 50);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(old, ((NapViewHolder) row(list, 0)).nap.startMs);
        back.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void aNapBeforeNoonIsDatedByTheZonesOffsetOutsideDaylightSaving() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        int month = Calendar.getInstance().get(Calendar.MONTH);
        // a zone that saves an hour of daylight, but not this month
        TimeZone.setDefault(new SimpleTimeZone(0, "later summer", (month + 6) % 12, 1, 0, 0, (month + 7) % 12, 1, 0, 0, 3600000));
        try {
            nap(at(-1, 11) + 30 * MIN, 20);
            RecyclerView list = openHistory(controller);
            assertTrue(((NapViewHolder) row(list, 0)).nightDateLabel.getText().toString().endsWith("1 day ago"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void sleepAudioWhoseFileIsMissingKeepsItsPlayButton() throws Exception {
        // Five clips are announced but no file is registered with the media player.
        context.getSharedPreferences("sleep", 0).edit().putLong("sleepAudioStartTime", at(-1, 23))
                .putInt("sleepAudioNumberOfAudioFiles", 5).putLong("sleepAudioDurationMinuteChange1", 5 * MIN).commit();
        nap(at(-1, 23), 420);
        RecyclerView list = openHistory(controller);
        touch(list, 0, 50);
        NapViewHolder detail = row(list, 0);
        // no sleepAudio file to play: the first and the fifth button stay play buttons
        detail.playButton1.performClick();
        assertEquals(R.drawable.button_play, shadowOf(detail.playButton1.getBackground()).getCreatedFromResId());
        detail.playButton5.performClick();
        assertEquals(R.drawable.button_play, shadowOf(detail.playButton5.getBackground()).getCreatedFromResId());
    }

    @Test
    public void aNightOfTenAndAHalfHoursShowsItsLength() throws Exception {
        nap(at(-1, 23), 630);
        RecyclerView list = openHistory(controller);
        // 630 minutes is 10 h 30 min.
        assertEquals("10 h 30 min", ((NapViewHolder) row(list, 0)).cvNapGraph.durationLabel);
    }

    @Test
    public void aNapAddedByHandIsStoredWithItsMovementsAndShown() throws Exception {
        nap(at(-1, 23), 420);
        RecyclerView list = openHistory(controller);
        NapHistoryFragment.addNapButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.sbAwakeTime)).setProgress(2);
        ((SeekBar) dialog.findViewById(R.id.sbNapDuration)).setProgress(6);
        ((SeekBar) dialog.findViewById(R.id.sbPercentageDeepSleep)).setProgress(30);
        answer(android.R.id.button1);

        DreamDetail added = db.getSleepData().get(0);
        // Last night's nap ends at 23:00 + 7 h = 06:00, already on a quarter hour after rounding
        // down; with the awake bar at 2 the nap is expected 45 minutes later, at 06:45.
        long start = (at(-1, 23) + 7 * HOUR) / (15 * MIN) * 15 * MIN + 45 * MIN;
        assertEquals(start, added.startMs);
        // With the deep bar at 30, deep sleep is expected to be 9 minutes.
        assertEquals(9 * MIN, added.deepMs);
        awaitMovements(added.path);
        assertTrue(db.getMovements(added.path).size() > 10);
        assertEquals(added.id, ((NapViewHolder) row(list, 0)).nap.id);
    }

    @Test
    public void aNapAddedWithTheDurationBarAtZeroLastsItsShortestStep() throws Exception {
        nap(at(-1, 23), 420);
        openHistory(controller);
        NapHistoryFragment.addNapButton.performClick();
        ((SeekBar) ShadowAlertDialog.getLatestDialog().findViewById(R.id.sbNapDuration)).setProgress(0);
        answer(android.R.id.button1);
        DreamDetail added = db.getSleepData().get(0);
        assertEquals(5 * MIN, added.finishMs - added.startMs);
        // The new nap joins last night, which now has two naps.
        assertEquals(2, db.getNights().get(0).numberOfNaps);
    }

    @Test
    public void deletingNapsRenumbersTheNightAndAnExcludedNightStaysExcluded() throws Exception {
        long night = at(-3, 22);
        // Three naps in one night: 22:00 to 00:00, 01:00 to 02:00, 03:00 to 04:00; rows 1 to 3
        // show them in order.
        nap(night, 120);
        nap(night + 3 * HOUR, 60);
        nap(night + 5 * HOUR, 60);
        nap(at(-1, 23), 420);
        RecyclerView list = openHistory(controller);
        String key = night(night);
        // Newest first, so index 1 is the third nap.
        long thirdId = db.getSleepData().get(1).id;

        menu(list, 2, R.id.menu_exclude_night);
        assertEquals(0, included(key));
        // the second nap goes: the third becomes the second, with its movements; the night stays excluded
        menu(list, 2, R.id.menu_delete_one);
        DreamDetail third = db.getSleepData().get(1);
        assertEquals(thirdId, third.id);
        assertEquals("sd_" + key + "_2", third.path);
        assertEquals(2, third.number);
        assertTrue(db.getMovements(third.path).size() > 0);
        assertFalse(db.tableExists("sd_" + key + "_3"));
        assertEquals(0, included(key));
        // Row 1 still belongs to the night, so it includes the night again.
        menu(list, 1, R.id.menu_include_night);
        assertEquals(1, included(key));

        // deleting the whole night removes its two rows, 1 and 2
        final ArrayList<Integer> removed = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                removed.add(positionStart);
            }
        });
        menu(list, 2, R.id.menu_delete_all_of_day);
        assertEquals(1, db.getSleepData().size());
        // Two removals, each at position 1: the night's two rows go one after the other, the
        // second sliding into the first's place.
        assertEquals(Arrays.asList(1, 1), removed);
    }

    static DreamDetail session(long start, int level) {
        DreamDetail session = new DreamDetail();
        session.startMs = start;
        session.number = level;
        return session;
    }

    /** 22:00 on a day of a month some months back. */
    static long monthsBack(int months, int day) {
        // Current minutes and seconds stay; only month, day and hour change, so the day must exist
        // in that month.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -months);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, 22);
        return c.getTimeInMillis();
    }

    @Test
    public void theLastEightDaysAreListedInFullAndOlderMonthsByOneNight() {
        // Newest first: last night's two sessions (01:00, number 2, before 23:00), 8 and 9 days
        // back, the 15th and 10th three months back, and one five months back.
        ArrayList<DreamDetail> sessions = new ArrayList<>(Arrays.asList(session(at(-1, 23) + 2 * HOUR, 2), session(at(-1, 23), 1),
                session(at(-8, 22), 1), session(at(-9, 22), 1), session(monthsBack(3, 15), 1), session(monthsBack(3, 10), 1),
                session(monthsBack(5, 15), 1)));
        SleepStore.getInstance().sessions = sessions;
        ArrayList<DreamDetail> rows = SleepStore.getInstance().getLogs(0L);
        // The first five come in order, then the five-month-old one; the 10th is left out, its
        // month already having the 15th.
        assertEquals(6, rows.size());
        assertEquals(sessions.subList(0, 5), rows.subList(0, 5));
        assertEquals(sessions.get(6), rows.get(5));
        // a month lists its naps oldest first
        assertEquals(Arrays.asList(sessions.get(5), sessions.get(4)), SleepStore.getInstance().getLogs(monthsBack(3, 12)));
    }

    @Test
    public void deletingTheFirstNapRenumbersTheOthersAndTheLastNapTakesItsNight() throws Exception {
        long night = at(-3, 22), single = at(-1, 23);
        nap(night, 120);
        nap(night + 3 * HOUR, 60);
        nap(night + 5 * HOUR, 60);
        nap(single, 420);
        openHistory(controller);
        long second = db.getSleepData().get(2).id;

        // Newest first, index 3 is the first nap of the three-nap night; the expectations show it
        // deleted.
        SleepStore.getInstance().sessionCount = 3;
        NapHistoryFragment.deleteSelectedNap(context, true);
        ArrayList<DreamDetail> sessions = db.getSleepData();
        // The second nap keeps its id and becomes _1, the third becomes _2, and the night counts
        // two naps.
        assertEquals(second, sessions.get(2).id);
        assertEquals("sd_" + night(night) + "_1", sessions.get(2).path);
        assertEquals("sd_" + night(night) + "_2", sessions.get(1).path);
        assertEquals(2, db.getNights().get(1).numberOfNaps);

        // Index 0 is last night's only nap: deleting it removes that night's summary, while the
        // other night stays included.
        SleepStore.getInstance().sessionCount = 0;
        NapHistoryFragment.deleteSelectedNap(context, true);
        assertEquals(-1, included(night(single)));
        assertEquals(1, included(night(night)));
    }
}
