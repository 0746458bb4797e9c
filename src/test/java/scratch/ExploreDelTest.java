package scratch;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import androidx.recyclerview.widget.RecyclerView;
import app.activities.NapHistoryFragment;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w400dp-h3000dp")
public class ExploreDelTest {
    @Before public void reset() { SleepStore._object = null; ShadowPausedAsyncTask.overrideExecutor(Runnable::run); }

    static void press(RecyclerView rv, int pos) {
        View child = rv.getLayoutManager().findViewByPosition(pos);
        float x = child.getX() + child.getWidth() / 2f, y = child.getY() + child.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        rv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1000, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }
    static void print(String w) {
        System.out.println("== " + w);
        for (DreamDetail d : SleepStore.getInstance().sessions) System.out.println(" s " + d.path + " lvl " + d.level + " rank " + d.rank);
        for (app.dream.DreamSummary n : SleepStore.getInstance().nightSummaries) System.out.println(" n " + n.tag + " incl " + n.rank + " naps " + n.count + " dreams " + n.depth);
        System.out.println(" rows " + NapHistoryAdapter.napList.size() + " selIdx " + SleepStore.getInstance().sessionIndex + " cnt " + SleepStore.getInstance().sessionCount);
    }

    @Test public void del() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        long day = 86400000L, h = 3600000L, now = System.currentTimeMillis();
        long a = now - 3 * day;
        NapHistoryFragment.saveManualNap(ctx, a, a + 2 * h, 20, 25);
        NapHistoryFragment.saveManualNap(ctx, a + 3 * h, a + 4 * h, 20, 25);
        NapHistoryFragment.saveManualNap(ctx, a + 5 * h, a + 6 * h, 20, 25);
        NapHistoryFragment.saveManualNap(ctx, now - 2 * day, now - 2 * day + 7 * h, 20, 25);
        NapHistoryFragment.saveManualNap(ctx, now - day, now - day + 7 * h, 20, 25);
        Thread.sleep(300);
        SleepStore._object = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        MainActivity.viewPager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        RecyclerView rv = NapHistoryFragment.napListView;
        print("start");
        press(rv, 3);
        print("pressed row 2");
        main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.menu_exclude_night));
        SleepStore.getInstance().loadNightSummaries(ctx);
        print("excluded");
        press(rv, 3);
        main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.menu_delete_one));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        print("deleted one");
        press(rv, 2);
        main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.menu_delete_all_of_day));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        print("deleted all");
        System.out.println("children " + rv.getChildCount());
        for (int i = 0; i < rv.getChildCount(); i++) System.out.println(" child " + ((NapHistoryAdapter.NapViewHolder) rv.getChildViewHolder(rv.getChildAt(i))).nap.path + " pos " + rv.getChildAdapterPosition(rv.getChildAt(i)));
    }
}
