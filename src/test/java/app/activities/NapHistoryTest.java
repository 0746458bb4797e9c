package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.alarm.list.NapHistoryAdapter;
import app.database.SleepDatabase;
import app.dream.DreamDetail;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** The history tab: night and nap cards, month buttons, the nap's detail card, naps added and deleted by hand. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp", shadows = ShadowIconNames.class)
public class NapHistoryTest {
    static final long MIN = 60000L, HOUR = 3600000L, DAY = 86400000L;
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        SleepStore._object = null;
        SleepDatabase.instance = null;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Local midnight days from today, plus hours. */
    static long at(int days, int hours) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis() + hours * HOUR;
    }

    /** A nap as the app stores one without tracking; waits for its movement series. */
    void nap(long start, long minutes) throws InterruptedException {
        NapHistoryFragment.saveManualNap(context, start, start + minutes * MIN, 20, 25);
        awaitMovements(SleepStore.getInstance().sessionName);
    }

    void awaitMovements(String table) throws InterruptedException {
        for (int i = 0; i < 100 && SleepDatabase.getInstance(context).getMovements(table).size() == 0; i++) Thread.sleep(20);
    }

    static String day(long start) {
        return new SimpleDateFormat("dd_MM_yyyy", Locale.getDefault()).format(start - 12 * HOUR);
    }

    /** Starts the app anew (the naps above are from earlier runs) on the history tab. */
    RecyclerView openHistory(ActivityController<MainActivity> controller) {
        SleepStore._object = null;
        controller.setup().visible();
        MainActivity.viewPager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        return NapHistoryFragment.napListView;
    }

    static NapHistoryAdapter.NapViewHolder row(RecyclerView list, int position) {
        return (NapHistoryAdapter.NapViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    static void touch(RecyclerView list, int position, long holdMillis) {
        View child = list.getLayoutManager().findViewByPosition(position);
        float x = child.getX() + child.getWidth() / 2f, y = child.getY() + 5;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(holdMillis, TimeUnit.MILLISECONDS);
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMillis, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Long press on a row, then the context menu item, confirmed when it asks. */
    static void menu(MainActivity main, RecyclerView list, int position, int item) {
        touch(list, position, 1000);
        main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(item));
        if (item == R.id.menu_delete_one || item == R.id.menu_delete_all_of_day) {
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    int included(String night) {
        SleepStore.getInstance().loadNightSummaries(context);
        for (app.dream.DreamSummary summary : SleepStore.getInstance().nightSummaries) {
            if (summary.tag.equals(night)) return summary.rank;
        }
        return -1;
    }

    @Test
    public void historyShowsRecentNightsAndMonthsAndOpensANapOrAMonth() throws Exception {
        SleepDatabase.getInstance(context).insertActivity(0, "Coffee", "late coffee", "", "ic_ac_unit_white_36dp", 1);
        context.getSharedPreferences("sleep", 0).edit().putString("daytimeActivities", "1").commit();
        long old = at(-40, 22), night = at(-3, 22);
        nap(old, 420);
        nap(night, 420);
        nap(night + 8 * HOUR, 60);
        nap(at(-1, 23), 420);
        long napId = SleepDatabase.getInstance(context).getSleepData().get(2).rank;
        SleepDatabase.getInstance(context).insertDream(napId, "Sea", "swimming", "", "", "", 0, 0, 0, 0, 0, 0, night);
        context.getSharedPreferences("sleep", 0).edit().putLong("sleepAudioStartTime", night)
                .putInt("sleepAudioNumberOfAudioFiles", 1).putLong("sleepAudioDurationMinuteChange1", 5 * MIN).commit();
        Uri clip = Uri.parse(Environment.getExternalStorageDirectory().getAbsolutePath() + "/BriteRia/sleepAudio1.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, clip), new ShadowMediaPlayer.MediaInfo(300000, 0));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        RecyclerView list = openHistory(controller);

        // last night, the night three days ago (two naps, the first shown first) and one button for the old month
        assertEquals(4, list.getAdapter().getItemCount());
        assertTrue(row(list, 0).nightDateLabel.getText().toString().endsWith("Last night"));
        assertEquals("7:00", row(list, 0).totalTimeValue.getText().toString());
        assertTrue(row(list, 1).nightDateLabel.getText().toString().endsWith("2 days ago"));
        assertEquals(night, row(list, 1).nap.startMs);
        assertEquals("8:00", row(list, 1).totalTimeValue.getText().toString());
        assertEquals(1, row(list, 1).LinearLayoutActivities.getChildCount());
        assertEquals(2, row(list, 2).nap.level);
        assertEquals("\u21911 h 00 min\u2193", row(list, 2).awakeBetweenNapsLabel.getText().toString());
        Button month = (Button) row(list, 3).linearLayoutMain.findViewWithTag("button");
        assertEquals(new SimpleDateFormat("MMMM yy", Locale.getDefault()).format(old - 12 * HOUR).replace(" ", " '"), month.getText().toString());

        // a tap opens the nap's detail card with its shares, activities, dreams and sleep audio
        touch(list, 1, 50);
        assertEquals(1, list.getAdapter().getItemCount());
        NapHistoryAdapter.NapViewHolder detail = row(list, 0);
        assertEquals(night, detail.nap.startMs);
        assertEquals("1:24 (20%)", detail.deepTimeValue.getText().toString());
        assertEquals("Coffee", ((TextView) detail.LinearLayoutActivities.getChildAt(0).findViewById(R.id.tvActivityTitle)).getText().toString());
        assertEquals("Sea", ((TextView) detail.linearLayoutDreams.getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, detail.linearLayoutNewDream.getVisibility());
        assertEquals(View.VISIBLE, detail.audioLayout1.getVisibility());
        detail.playButton1.performClick();
        MediaPlayer player = ((NapHistoryAdapter) list.getAdapter()).mediaPlayer;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

        // back on the tab the overview returns; the month button opens that month
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(4, list.getAdapter().getItemCount());
        touch(list, 3, 50);
        assertTrue(SleepStore.getInstance().repeatDaily);
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.llMonthView).getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(old, row(list, 0).nap.startMs);
    }

    @Test
    public void aNapAddedByHandIsStoredWithItsMovementsAndShown() throws Exception {
        long end = at(-1, 23) + 7 * HOUR;
        nap(at(-1, 23), 420);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        RecyclerView list = openHistory(controller);

        NapHistoryFragment.addNapButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.sbAwakeTime)).setProgress(2);
        ((SeekBar) dialog.findViewById(R.id.sbNapDuration)).setProgress(6);
        ((SeekBar) dialog.findViewById(R.id.sbPercentageDeepSleep)).setProgress(30);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        ArrayList<DreamDetail> sessions = SleepDatabase.getInstance(context).getSleepData();
        assertEquals(2, sessions.size());
        DreamDetail added = sessions.get(0);
        long start = end / (15 * MIN) * 15 * MIN + 45 * MIN;
        assertEquals(start, added.startMs);
        assertEquals(start + 30 * MIN, added.durationMs);
        assertEquals(9 * MIN, added.recallMs);
        assertEquals(7 * MIN + 30000, added.sleepMs);
        awaitMovements(added.path);
        assertTrue(SleepDatabase.getInstance(context).getMovements(added.path).size() > 10);
        // the list opens on the new nap
        assertEquals(added.rank, row(list, 0).nap.rank);
        assertEquals(30, context.getSharedPreferences("sleep", 0).getInt("napDeepPercentage", 0));
    }

    @Test
    public void deletingNapsRenumbersTheNightAndAnExcludedNightStaysExcluded() throws Exception {
        long night = at(-3, 22);
        nap(night, 120);
        nap(night + 3 * HOUR, 60);
        nap(night + 5 * HOUR, 60);
        nap(at(-1, 23), 420);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity main = controller.get();
        RecyclerView list = openHistory(controller);
        String key = day(night);
        long thirdId = SleepDatabase.getInstance(context).getSleepData().get(1).rank;
        SleepDatabase.getInstance(context).insertDream(thirdId, "Sea", "", "", "", "", 0, 0, 0, 0, 0, 0, night);

        menu(main, list, 2, R.id.menu_exclude_night);
        assertEquals(0, included(key));

        // the second nap goes: the third becomes the second, with its movements and dream
        menu(main, list, 2, R.id.menu_delete_one);
        ArrayList<DreamDetail> sessions = SleepDatabase.getInstance(context).getSleepData();
        assertEquals(4 - 1, sessions.size());
        assertEquals("sd_" + key + "_2", sessions.get(1).path);
        assertEquals(2, sessions.get(1).level);
        assertEquals(thirdId, sessions.get(1).rank);
        assertTrue(SleepDatabase.getInstance(context).getMovements("sd_" + key + "_2").size() > 0);
        assertFalse(SleepDatabase.getInstance(context).tableExists("sd_" + key + "_3"));
        assertEquals(thirdId, SleepDatabase.getInstance(context).getDreams().get(0).modifiedTime);
        // the night's stats were recomputed, and it is still excluded
        assertEquals(0, included(key));
        menu(main, list, 1, R.id.menu_include_night);
        assertEquals(1, included(key));

        // deleting the whole night removes its two rows (1 and 2), not others
        final ArrayList<Integer> removed = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                removed.add(positionStart);
            }
        });
        menu(main, list, 2, R.id.menu_delete_all_of_day);
        assertEquals(1, SleepDatabase.getInstance(context).getSleepData().size());
        assertEquals(2, removed.size());
        assertEquals(1, (int) removed.get(0));
        assertEquals(1, (int) removed.get(1));
    }
    static DreamDetail session(long start, int level) {
        DreamDetail session = new DreamDetail();
        session.startMs = start;
        session.durationMs = start + HOUR;
        session.level = level;
        session.kind = day(start).replace("_", ".");
        return session;
    }

    /** 22:00 on a day of the month some months back. */
    static long monthsBack(int months, int day) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -months);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, 22);
        return c.getTimeInMillis();
    }

    @Test
    public void theLastEightDaysAreListedInFullAndOlderMonthsByOneNight() {
        ArrayList<DreamDetail> sessions = new ArrayList<>();
        sessions.add(session(at(-1, 23) + 2 * HOUR, 2));
        sessions.add(session(at(-1, 23), 1));
        sessions.add(session(at(-8, 22), 1));
        sessions.add(session(at(-9, 22), 1));
        sessions.add(session(monthsBack(3, 15), 1));
        sessions.add(session(monthsBack(3, 10), 1));
        sessions.add(session(monthsBack(5, 15), 1));
        SleepStore.getInstance().sessions = sessions;

        ArrayList<DreamDetail> rows = SleepStore.getInstance().getLogs(0L);
        assertEquals(6, rows.size());
        assertEquals(sessions.subList(0, 5), rows.subList(0, 5));
        assertEquals(sessions.get(6), rows.get(5));
        // a month lists its naps oldest first
        assertEquals(java.util.Arrays.asList(sessions.get(5), sessions.get(4)), SleepStore.getInstance().getLogs(monthsBack(3, 12)));
    }

    @Test
    public void deletingTheFirstNapRenumbersTheOthersAndTheLastNapTakesItsNight() throws Exception {
        long night = at(-3, 22), single = at(-1, 23);
        nap(night, 120);
        nap(night + 3 * HOUR, 60);
        nap(night + 5 * HOUR, 60);
        nap(single, 420);
        openHistory(Robolectric.buildActivity(MainActivity.class));
        ArrayList<DreamDetail> sessions = SleepStore.getInstance().sessions;
        long second = sessions.get(2).rank, third = sessions.get(1).rank;

        SleepStore.getInstance().sessionCount = 3;
        NapHistoryFragment.deleteSelectedNap(context, true);
        sessions = SleepDatabase.getInstance(context).getSleepData();
        assertEquals(second, sessions.get(2).rank);
        assertEquals("sd_" + day(night) + "_1", sessions.get(2).path);
        assertEquals(1, sessions.get(2).level);
        assertEquals(third, sessions.get(1).rank);
        assertEquals("sd_" + day(night) + "_2", sessions.get(1).path);
        assertEquals(2, sessions.get(1).level);
        SleepStore.getInstance().loadNightSummaries(context);
        assertEquals(2, SleepStore.getInstance().nightSummaries.get(1).count);

        SleepStore.getInstance().sessionCount = 0;
        NapHistoryFragment.deleteSelectedNap(context, true);
        assertEquals(-1, included(day(single)));
        assertEquals(1, included(day(night)));
    }
}
