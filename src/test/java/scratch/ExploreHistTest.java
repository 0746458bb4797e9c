package scratch;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.activities.NapHistoryFragment;
import app.alarm.list.NapHistoryAdapter;
import app.database.SleepDatabase;
import app.sleep.alarm.SleepStore;
import com.briteria.activities.MainActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w400dp-h3000dp")
public class ExploreHistTest {
    @Before public void reset() { SleepStore._object = null; ShadowPausedAsyncTask.overrideExecutor(Runnable::run); }

    static void dump(View v, String ind) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        try { if (v.getId() != View.NO_ID) id = v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { id = "" + v.getId(); }
        String t = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(ind + v.getClass().getSimpleName() + " #" + id + t);
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
    }

    static void tap(RecyclerView rv, View child) {
        float x = child.getX() + child.getWidth() / 2f, y = child.getY() + child.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test public void history() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        long day = 86400000L, now = System.currentTimeMillis();
        NapHistoryFragment.saveManualNap(ctx, now - 40 * day, now - 40 * day + 7 * 3600000L, 20, 25);
        NapHistoryFragment.saveManualNap(ctx, now - 3 * day, now - 3 * day + 7 * 3600000L, 20, 25);
        NapHistoryFragment.saveManualNap(ctx, now - 3 * day + 8 * 3600000L, now - 3 * day + 9 * 3600000L, 20, 25);
        NapHistoryFragment.saveManualNap(ctx, now - day, now - day + 7 * 3600000L, 20, 25);
        Thread.sleep(500);
        SleepStore._object = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        MainActivity.viewPager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        RecyclerView rv = NapHistoryFragment.napListView;
        ShadowLooper.idleMainLooper();
        System.out.println("rv h " + rv.getHeight() + " lm " + rv.getLayoutManager() + " suppressed " + rv.isLayoutSuppressed() + " parent " + rv.getParent());
        System.out.println("sessions " + SleepStore.getInstance().sessions.size() + " rows " + rv.getAdapter().getItemCount() + " children " + rv.getChildCount());
        for (int i = 0; i < SleepStore.getInstance().sessions.size(); i++) System.out.println(" s " + SleepStore.getInstance().sessions.get(i).path + " lvl " + SleepStore.getInstance().sessions.get(i).level + " kind " + SleepStore.getInstance().sessions.get(i).kind);
        for (int i = 0; i < NapHistoryAdapter.napList.size(); i++) System.out.println(" row " + NapHistoryAdapter.napList.get(i).path);
        ShadowLooper.idleMainLooper();for (int i = 0; i < rv.getChildCount(); i++) { System.out.println("--- child " + i + " h " + rv.getChildAt(i).getHeight()); dump(rv.getChildAt(i), "  "); TextView a = rv.getChildAt(i).findViewById(com.briteria.pro.R.id.tvAwakeBetweenNapsTime); System.out.println("awake lbl vis " + a.getVisibility() + " text " + a.getText()); }
        tap(rv, rv.getChildAt(1));
        ShadowLooper.idleMainLooper();
        System.out.println("after tap rows " + rv.getAdapter().getItemCount() + " sel " + SleepStore.getInstance().selectedLogIndex + " children " + rv.getChildCount());
        for (int i = 0; i < rv.getChildCount(); i++) { System.out.println("--- child " + i); dump(rv.getChildAt(i), "  "); }
        System.out.println("movements " + SleepDatabase.getInstance(ctx).getMovements(SleepStore.getInstance().sessions.get(0).path).size());
    }
}
