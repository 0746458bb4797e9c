package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.alarm.list.DreamJournalAdapter;
import app.alarm.list.DreamMenuItemListener;
import app.alarm.list.NapHistoryAdapter;
import app.database.SleepDatabase;
import app.dream.DreamSorter;
import app.sleep.alarm.SleepStore;

import com.briteria.activities.DreamJournalActivity;
import com.briteria.activities.MainActivity;
import com.briteria.dialogs.DialogStatisticsDreamsDatePicker;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;

/** The dream tab: a dream or a comment entered on a night or a nap, edited, reset, and its date. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp", shadows = ShadowIconNames.class)
public class DreamEntryTest {
    Context context = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    MainActivity main = controller.get();
    long night = NapHistoryTest.at(-3, 22);

    @Before
    public void reset() {
        SleepStore._object = null;
        SleepDatabase.instance = null;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Two naps three nights ago, then the app started anew on the history tab, the second nap opened. */
    NapHistoryAdapter.NapViewHolder openSecondNap() throws Exception {
        NapHistoryTest history = new NapHistoryTest();
        history.nap(night, 420);
        history.nap(night + 8 * NapHistoryTest.HOUR, 60);
        RecyclerView list = history.openHistory(controller);
        NapHistoryTest.touch(list, 1, 50);
        return NapHistoryTest.row(list, 0);
    }

    DreamConfigFragment form() {
        MainActivity.viewPager.setCurrentItem(3);
        ShadowLooper.idleMainLooper();
        return (DreamConfigFragment) MainActivity.viewPager.getAdapter().instantiateItem(MainActivity.viewPager, 3);
    }

    static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aDreamAddedOnANapIsSavedWithItsActivitiesAndShowsInHistoryAndJournal() throws Exception {
        SleepDatabase.getInstance(context).insertActivity(1, "Flying", "I can fly", "fly, wings", "ic_ac_unit_white_36dp", 0);
        NapHistoryAdapter.NapViewHolder nap = openSecondNap();
        long napId = nap.nap.rank;

        nap.btAddNewDreamButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, MainActivity.viewPager.getCurrentItem());
        DreamConfigFragment form = form();
        assertEquals(form.dateFormat.format(NapHistoryTest.at(-2, 12)), form.dateButton.getText().toString());
        assertEquals("2", form.napSpinner.getSelectedItem());

        form.titleEdit.setText("I could fly");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, form.dreamsignsLayout.getChildCount());
        form.contentEdit.setText("over the sea");
        form.advancedToggleRow.performClick();
        form.recallBar.setProgress(55);
        form.durationBar.setProgress(20);
        form.saveButton.performClick();
        ShadowLooper.idleMainLooper();

        DreamSorter dream = SleepDatabase.getInstance(context).getDreams().get(0);
        assertEquals("I could fly", dream.title);
        assertEquals("over the sea", dream.summary);
        assertEquals(napId, dream.modifiedTime);
        assertEquals("1", dream.tagIdsSummary);
        assertEquals(55, dream.recall);
        assertEquals(20, dream.subjectiveDuration);
        assertEquals("", form.titleEdit.getText().toString());

        // the open nap card lists the dream, and so does the journal
        MainActivity.viewPager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        nap = NapHistoryTest.row(NapHistoryFragment.napListView, 0);
        assertEquals("I could fly", ((TextView) nap.linearLayoutDreams.getChildAt(0)).getText().toString());
        form.journalButton.performClick();
        ShadowActivity.IntentForResult journal = shadowOf(main).getNextStartedActivityForResult();
        Robolectric.buildActivity(DreamJournalActivity.class, journal.intent).setup();
        assertEquals("I could fly", DreamJournalAdapter.entries.get(0).title);
    }

    @Test
    public void commentsAreSavedADreamIsEditedAndResetClearsTheForm() throws Exception {
        NapHistoryAdapter.NapViewHolder nap = openSecondNap();
        long napId = nap.nap.rank;

        // a comment on the nap shows on its card; one with no nap goes to the night
        nap.btAddNewDreamButton.performClick();
        DreamConfigFragment form = form();
        form.commentRadio.performClick();
        form.contentEdit.setText("woke up twice");
        form.saveButton.performClick();
        assertEquals("woke up twice", SleepDatabase.getInstance(context).getSleepData().get(0).name);
        MainActivity.viewPager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals("woke up twice", NapHistoryTest.row(NapHistoryFragment.napListView, 0).napComment.getText().toString());
        form.napSpinner.setSelection(0);
        ShadowLooper.idleMainLooper();
        form.contentEdit.setText("a calm day");
        form.saveButton.performClick();
        Cursor night = SleepDatabase.getInstance(context).getReadableDatabase()
                .rawQuery("SELECT day_comment FROM NightOverview WHERE date_of_night = ?", new String[]{NapHistoryTest.day(this.night)});
        assertTrue(night.moveToFirst());
        assertEquals("a calm day", night.getString(0));
        night.close();

        // "edit" in the dream's menu on the nap card
        form.dreamRadio.performClick();
        SleepDatabase.getInstance(context).insertDream(napId, "Sea", "swimming", "", "", "", 0, 0, 0, 0, 0, 0, nap.nap.startMs);
        SleepStore.getInstance().loadNotes(context);
        new DreamMenuItemListener(SleepStore.getInstance().notes.get(0).dreamId).onMenuItemClick(new RoboMenuItem(R.id.menu_edit_dream));
        ShadowLooper.idleMainLooper();
        assertEquals("Sea", form.titleEdit.getText().toString());
        assertEquals("swimming", form.contentEdit.getText().toString());
        assertEquals(context.getString(R.string.str_edit), form.saveButton.getText().toString());
        assertEquals("2", form.napSpinner.getSelectedItem());
        form.titleEdit.setText("Deep sea");
        form.saveButton.performClick();
        assertEquals(1, SleepDatabase.getInstance(context).getDreams().size());
        assertEquals("Deep sea", SleepDatabase.getInstance(context).getDreams().get(0).title);

        form.titleEdit.setText("half a dream");
        form.resetButton.performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", form.titleEdit.getText().toString());
        assertEquals(1, SleepDatabase.getInstance(context).getDreams().size());
    }

    @Test
    public void aPickedDateKeepsItsLabelWhenTheScreenIsRecreated() {
        controller.setup().visible();
        DreamConfigFragment form = form();
        form.dateButton.performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        DialogStatisticsDreamsDatePicker picker = Robolectric.buildActivity(DialogStatisticsDreamsDatePicker.class, request.intent).setup().get();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -5);
        picker.datePicker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.findViewById(R.id.btSet).performClick();
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        String label = form.dateFormat.format(day.getTime());
        assertEquals(label, form.dateButton.getText().toString());

        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals(label, form().dateButton.getText().toString());
    }
}
