package app.activities;

import static app.activities.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;

import androidx.recyclerview.widget.RecyclerView;

import app.alarm.list.ActivityListAdapter.ActivityViewHolder;
import app.database.SleepDatabase;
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
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.Consumer;

/** The activities tab: daytime activities, dreamsigns and lucid goals, edited there and picked for a day or a dream. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class ActivitiesTest extends Screens {
    Context context = RuntimeEnvironment.getApplication();
    MainActivity main;

    @Before
    public void setUp() {
        SleepDatabase db = SleepDatabase.getInstance(context);
        db.insertActivity(0, "Coffee", "late coffee", "", "ic_ac_unit_white_36dp", 3);
        db.insertActivity(0, "Run", "evening run", "", "ic_ac_unit_white_36dp", 5);
        db.insertActivity(2, "Fly", "lucid flight", "fly", "ic_ac_unit_white_36dp", 7);
        db.insertActivity(1, "Teeth", "losing teeth", "teeth", "ic_ac_unit_white_36dp", 0);
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    }

    static ActivityViewHolder activity(RecyclerView list, int position) {
        return row(list, position);
    }

    static String titles(RecyclerView list) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) titles.append(activity(list, i).titleView.getText()).append(' ');
        return titles.toString().trim();
    }

    /** The editor the activities page started, filled by the given step, saved and its result handed back. */
    ActivityConfigurationActivity edit(Consumer<ActivityConfigurationActivity> step) {
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        ActivityConfigurationActivity editor = Robolectric.buildActivity(ActivityConfigurationActivity.class, request.intent).setup().get();
        step.accept(editor);
        editor.saveButton.performClick();
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();
        return editor;
    }

    @Test
    public void activitiesAreGroupedAndAddedEditedAndDeleted() {
        page(5);
        RecyclerView list = ActivitiesFragment.activityList;
        assertEquals("Fly Teeth Run Coffee", titles(list));
        assertEquals("7/10", activity(list, 0).priorityView.getText().toString());
        assertEquals(View.VISIBLE, activity(list, 2).headerLayout.getVisibility());
        assertEquals(View.GONE, activity(list, 3).headerLayout.getVisibility());

        // add a dreamsign with keywords and a picked icon
        ActivitiesFragment.addButton.performClick();
        ActivityConfigurationActivity added = edit(editor -> {
            editor.activityTypeSpinner.setSelection(1);
            editor.titleInput.setText("Falling");
            editor.keywordsInput.setText("fall, drop");
            editor.iconList.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            editor.iconList.layout(0, 0, 900, 300);
            editor.iconList.findViewHolderForAdapterPosition(2).itemView.performClick();
        });
        assertEquals("Fly Teeth Falling Run Coffee", titles(list));
        assertEquals(added.iconName, activity(list, 2).item.icon);
        assertEquals("fall, drop", activity(list, 2).keywordsView.getText().toString());

        // long press, "edit": the editor opens on that activity
        touch(list, 4, 1000);
        main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.menu_edit_activity));
        edit(editor -> {
            assertEquals("Coffee", editor.titleInput.getText().toString());
            editor.titleInput.setText("Espresso");
        });
        assertEquals("Fly Teeth Falling Run Espresso", titles(list));

        // long press, "delete", confirmed
        touch(list, 3, 1000);
        main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.menu_delete_one_activity));
        answer(android.R.id.button1);
        assertEquals("Fly Teeth Falling Espresso", titles(list));
        assertEquals(4, SleepDatabase.getInstance(context).getActivities().size());
    }

    @Test
    public void editingALucidGoalShowsItsPriority() {
        page(5);
        touch(ActivitiesFragment.activityList, 0, 1000);
        main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.menu_edit_activity));
        edit(editor -> assertEquals("7", editor.priorityValue.getText().toString()));
    }

    @Test
    public void pickingStoresTheDaysActivitiesAndAddsThemToTheDream() {
        // from the sleep tab: the day's activities
        MainActivity.viewPager.setCurrentItem(0);
        main.sleepFragment.activitiesButton.performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = ActivitiesFragment.activityList;
        assertEquals(5, MainActivity.viewPager.getCurrentItem());
        assertEquals("Run Coffee", titles(list));
        touch(list, 1, 50);
        assertTrue(activity(list, 1).selectedCheckBox.isChecked());
        assertEquals(String.valueOf(activity(list, 1).item.activityId), context.getSharedPreferences("sleep", 0).getString("daytimeActivities", ""));
        ActivitiesFragment.addButton.performClick();
        assertEquals(0, MainActivity.viewPager.getCurrentItem());
        assertEquals(1, main.sleepFragment.activityIconsLayout.getChildCount()); // its icon on the sleep tab

        // from the dream tab: the dream's dreamsigns and goals
        DreamConfigFragment form = (DreamConfigFragment) page(3);
        form.selectActivitiesButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Fly Teeth", titles(list));
        touch(list, 0, 50);
        long fly = activity(list, 0).item.activityId;
        touch(list, 1, 1000);
        assertEquals(String.valueOf(fly), SleepStore.getInstance().keyword);
        ActivitiesFragment.addButton.performClick();
        assertEquals(3, MainActivity.viewPager.getCurrentItem());
        assertEquals(1, form.lucidityGoalsLayout.getChildCount());
        form.titleEdit.setText("Over the hills");
        form.saveButton.performClick();
        assertEquals(String.valueOf(fly), SleepDatabase.getInstance(context).getDreams().get(0).dildTriggers);

        // picking is over: the page lists everything and its button adds again
        page(5);
        assertEquals(4, list.getAdapter().getItemCount());
        ActivitiesFragment.addButton.performClick();
        assertEquals(ActivityConfigurationActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // the day's pick stays on the sleep tab when the app starts again that day
        assertEquals(1, Robolectric.buildActivity(MainActivity.class).setup().get().sleepFragment.activityIconsLayout.getChildCount());
    }
}
