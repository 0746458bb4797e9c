package scratch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.activities.ActivitiesFragment;
import app.alarm.list.ActivityListAdapter;
import app.database.SleepDatabase;
import app.dream.RankedDream;
import app.sleep.alarm.SleepStore;
import com.briteria.activities.ActivityConfigurationActivity;
import com.briteria.activities.MainActivity;
import com.briteria.pro.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowActivity;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w400dp-h3000dp", shadows = app.activities.ShadowIconNames.class)
public class ExploreActTest {
    @Before public void reset() { SleepStore._object = null; }

    static void rows(RecyclerView rv) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            ActivityListAdapter.ActivityViewHolder h = (ActivityListAdapter.ActivityViewHolder) rv.getChildViewHolder(rv.getChildAt(i));
            System.out.println(" row " + h.typeView.getText() + " / " + h.titleView.getText() + " / " + h.priorityView.getText() + " hdr " + h.headerLayout.getVisibility() + " cb " + h.selectedCheckBox.getVisibility() + " " + h.selectedCheckBox.isChecked());
        }
    }

    @Test public void acts() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        SleepDatabase.getInstance(ctx).insertActivity(0, "Coffee", "late coffee", "", "ic_ac_unit_white_36dp", 3);
        SleepDatabase.getInstance(ctx).insertActivity(2, "Fly", "lucid flight", "fly", "ic_ac_unit_white_36dp", 7);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        MainActivity.viewPager.setCurrentItem(5);
        ShadowLooper.idleMainLooper();
        RecyclerView rv = ActivitiesFragment.activityList;
        System.out.println("items " + rv.getAdapter().getItemCount() + " children " + rv.getChildCount());
        rows(rv);
        ActivitiesFragment.addButton.performClick();
        ShadowActivity.IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
        System.out.println("started " + r.intent.getComponent().getShortClassName() + " req " + r.requestCode + " new " + r.intent.getIntExtra("new", -1));
        ActivityController<ActivityConfigurationActivity> ac = Robolectric.buildActivity(ActivityConfigurationActivity.class, r.intent).setup();
        ActivityConfigurationActivity conf = ac.get();
        conf.activityTypeSpinner.setSelection(1);
        conf.titleInput.setText("Teeth");
        conf.keywordsInput.setText("teeth, tooth");
        RecyclerView icons = conf.iconList;
        icons.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        icons.layout(0, 0, 1000, 500);
        System.out.println("icons " + icons.getAdapter().getItemCount() + " children " + icons.getChildCount());
        icons.getChildAt(2).performClick();
        System.out.println("icon " + conf.iconName);
        conf.saveButton.performClick();
        System.out.println("finishing " + conf.isFinishing() + " result " + shadowOf(conf).getResultCode());
        shadowOf(main).receiveResult(r.intent, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();
        System.out.println("items " + rv.getAdapter().getItemCount());
        rows(rv);
        // long press on row 0 -> edit
        press(rv, 0, true);
        System.out.println("selectedIndex " + ActivitiesFragment.selectedIndex + " -> " + SleepStore.getInstance().logs.get(ActivitiesFragment.selectedIndex).title);
        main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.menu_edit_activity));
        r = shadowOf(main).getNextStartedActivityForResult();
        System.out.println("edit started " + r.intent.getIntExtra("new", -1) + " idx " + r.intent.getIntExtra("activityIndex", -1));
        // dream pick
        MainActivity.viewPager.setCurrentItem(3);
        ShadowLooper.idleMainLooper();
        app.activities.DreamConfigFragment f = (app.activities.DreamConfigFragment) MainActivity.viewPager.getAdapter().instantiateItem(MainActivity.viewPager, 3);
        f.selectActivitiesButton.performClick();
        ShadowLooper.idleMainLooper();
        System.out.println("tab " + MainActivity.viewPager.getCurrentItem() + " items " + rv.getAdapter().getItemCount() + " rv same " + (rv == ActivitiesFragment.activityList));
        rv = ActivitiesFragment.activityList;
        rows(rv);
        press(rv, 0, false);
        ShadowLooper.idleMainLooper();
        System.out.println("keyword " + SleepStore.getInstance().keyword);
        rows(rv);
        ActivitiesFragment.addButton.performClick();
        ShadowLooper.idleMainLooper();
        System.out.println("tab " + MainActivity.viewPager.getCurrentItem() + " filter '" + SleepStore.getInstance().typeFilter + "' items " + rv.getAdapter().getItemCount());
    }

    static void press(RecyclerView rv, int pos, boolean longPress) {
        View child = rv.getLayoutManager().findViewByPosition(pos);
        int[] loc = new int[2];
        rv.getLocationOnScreen(loc);
        float x = loc[0] + child.getX() + child.getWidth() / 2f, y = loc[1] + child.getY() + child.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        rv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 60, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }
}
