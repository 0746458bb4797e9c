package scratch;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.activities.DreamConfigFragment;
import app.activities.NapHistoryFragment;
import app.alarm.list.NapHistoryAdapter;
import app.database.SleepDatabase;
import app.dream.DreamSorter;
import app.sleep.alarm.SleepStore;
import com.briteria.activities.MainActivity;
import com.briteria.pro.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w400dp-h3000dp", shadows = app.activities.ShadowIconNames.class)
public class ExploreDreamTest {
    @Before public void reset() { SleepStore._object = null; ShadowPausedAsyncTask.overrideExecutor(Runnable::run); }

    static void tap(RecyclerView rv, int pos) {
        View child = rv.getLayoutManager().findViewByPosition(pos);
        float x = child.getX() + child.getWidth() / 2f, y = child.getY() + 5;
        long t = android.os.SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test public void dream() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        long day = 86400000L, h = 3600000L, now = System.currentTimeMillis();
        long a = now - 3 * day;
        NapHistoryFragment.saveManualNap(ctx, a, a + 2 * h, 20, 25);
        NapHistoryFragment.saveManualNap(ctx, a + 3 * h, a + 4 * h, 20, 25);
        NapHistoryFragment.saveManualNap(ctx, now - day, now - day + 7 * h, 20, 25);
        SleepDatabase.getInstance(ctx).insertActivity(1, "Flying", "I can fly", "fly, wings", "ic_ac_unit_white_36dp", 0);
        Thread.sleep(300);
        SleepStore._object = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        MainActivity.viewPager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        RecyclerView rv = NapHistoryFragment.napListView;
        tap(rv, 2);  // 2nd nap of day a
        ShadowLooper.idleMainLooper();
        NapHistoryAdapter.NapViewHolder vh = (NapHistoryAdapter.NapViewHolder) rv.getChildViewHolder(rv.getChildAt(0));
        System.out.println("detail nap " + vh.nap.path);
        vh.btAddNewDreamButton.performClick();
        ShadowLooper.idleMainLooper();
        DreamConfigFragment f = (DreamConfigFragment) MainActivity.viewPager.getAdapter().instantiateItem(MainActivity.viewPager, 3);
        System.out.println("tab " + MainActivity.viewPager.getCurrentItem() + " date " + f.dateButton.getText() + " nap " + f.napSpinner.getSelectedItem() + " of " + f.napSpinner.getCount());
        f.titleEdit.setText("I could fly");
        System.out.println("dialog " + ShadowAlertDialog.getLatestDialog());
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (d != null) { d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper(); }
        System.out.println("tag " + SleepStore.getInstance().keyword + " signs " + f.dreamsignsLayout.getChildCount());
        f.contentEdit.setText("with wings over the sea");
        f.saveButton.performClick();
        ShadowLooper.idleMainLooper();
        for (DreamSorter n : SleepDatabase.getInstance(ctx).getDreams()) System.out.println(" dream " + n.dreamId + " " + n.title + " nap " + n.modifiedTime + " tag " + n.tagIdsSummary + " assoc " + n.sleepTime);
        System.out.println("tag after " + SleepStore.getInstance().keyword + " title '" + f.titleEdit.getText() + "'");
        MainActivity.viewPager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        vh = (NapHistoryAdapter.NapViewHolder) rv.getChildViewHolder(rv.getChildAt(0));
        System.out.println("history detail dreams " + vh.linearLayoutDreams.getChildCount() + " nap " + vh.nap.path);
    }
}
