package app.activities;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import app.database.SleepDatabase;
import app.sleep.alarm.SleepStore;

import com.briteria.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** Drives the app in tests: a fresh store and database, naps stored as the app stores them, pages, touches, dialogs. */
public class Screens {
    public static final long MIN = 60000L, HOUR = 3600000L, DAY = 86400000L;

    @Before
    @After
    public void resetStatics() {
        reset();
    }

    /** Before and after each test: the store and the database are static and outlive a test. */
    public static void reset() {
        if (SleepDatabase.instance != null) SleepDatabase.instance.close();
        SleepStore._object = null;
        SleepDatabase.instance = null;
        MainActivity.screenMode = 0;
        SleepFragment.showUnlockPrompt = false;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Local midnight some days from today, plus hours. */
    public static long at(int days, int hours) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis() + hours * HOUR;
    }

    /** The key of the night a nap starting then belongs to. */
    public static String night(long start) {
        return new SimpleDateFormat("dd_MM_yyyy", Locale.getDefault()).format(start - 12 * HOUR);
    }

    /** A nap stored as the app stores one without tracking, with its movement series. */
    public static void nap(long start, long minutes) throws InterruptedException {
        NapHistoryFragment.saveManualNap(context(), start, start + minutes * MIN, 20, 25);
        awaitMovements(SleepStore.getInstance().sessionName);
    }

    /** The app writes a movement series on a thread of its own: waits until the table stops growing. */
    public static void awaitMovements(String table) throws InterruptedException {
        for (int i = 0, seen = -1, rows; i < 200; i++, seen = rows) {
            rows = SleepDatabase.getInstance(context()).getMovements(table).size();
            if (rows > 0 && rows == seen) return;
            Thread.sleep(20);
        }
    }

    /** Starts the app anew (the naps stored before are from earlier nights) on the history tab. */
    public static RecyclerView openHistory(ActivityController<MainActivity> controller) {
        SleepStore._object = null;
        controller.setup().visible();
        page(2);
        return NapHistoryFragment.napListView;
    }

    public static Object page(int tab) {
        MainActivity.viewPager.setCurrentItem(tab);
        ShadowLooper.idleMainLooper();
        return MainActivity.viewPager.getAdapter().instantiateItem(MainActivity.viewPager, tab);
    }

    @SuppressWarnings("unchecked")
    public static <T> T row(RecyclerView list, int position) {
        return (T) list.findViewHolderForAdapterPosition(position);
    }

    /** A finger on a row for the given time, in screen coordinates as a device sends them. */
    public static void touch(RecyclerView list, int position, long holdMillis) {
        View child = list.getLayoutManager().findViewByPosition(position);
        int[] origin = new int[2];
        list.getLocationOnScreen(origin);
        float x = child.getX() + child.getWidth() / 2f, y = child.getY() + Math.min(20, child.getHeight() / 2f);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            if (action == MotionEvent.ACTION_UP) ShadowLooper.idleMainLooper(holdMillis, TimeUnit.MILLISECONDS);
            MotionEvent event = MotionEvent.obtain(t, t + (action == MotionEvent.ACTION_UP ? holdMillis : 0), action, origin[0] + x, origin[1] + y, 0);
            event.offsetLocation(-origin[0], -origin[1]);
            list.dispatchTouchEvent(event);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Presses a button of the dialog shown last: android.R.id.button1 is yes, button2 is no. */
    public static void answer(int button) {
        ((Button) ShadowDialog.getLatestDialog().findViewById(button)).performClick();
        ShadowLooper.idleMainLooper();
    }
}
