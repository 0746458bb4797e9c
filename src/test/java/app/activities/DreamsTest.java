/*
 * Robolectric tests that work the dream form, reached as page 3 of MainActivity, together with the
 * history tab on page 2 and DreamJournalActivity, then check what SleepDatabase stored and what
 * the views show. The Screens helpers do the driving: nap stores a session, openHistory restarts
 * the store on the history tab, touch taps a row and answer presses a dialog button. JUnit runs
 * the inherited reset before setUp, so db is the fresh singleton. A result between activities is
 * passed by hand: the intent started from main is read, and the reply is fed back through
 * receiveResult.
 */
package app.activities;

import static app.activities.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.widget.TextView;

import app.alarm.list.DreamJournalAdapter;
import app.alarm.list.DreamJournalAdapter.DreamViewHolder;
import app.alarm.list.DreamMenuItemListener;
import app.alarm.list.NapHistoryAdapter.NapViewHolder;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

/** The dream tab (a dream or a comment on a night or a nap, edited, reset, its date) and the dream journal. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class DreamsTest extends Screens {
    Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance per test, so each test gets a controller nothing has created yet;
     * tests call setup themselves or through openHistory.
     */
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    /**
     * Taken before setup but the same object the controller drives later, so shadowOf(main) sees
     * the activities it starts and the results fed to it.
     */
    MainActivity main = controller.get();
    /**
     * 22:00 three days before today; Screens.night keys it by that same day, since 12 hours
     * earlier is 10:00.
     */
    long night = at(-3, 22);
    SleepDatabase db;

    @Before
    public void setUp() {
        db = SleepDatabase.getInstance(context);
        // The one activity the dream tests rely on: a title about flying is expected to raise a
        // dialog for it, and its id "1" to end up in dildTriggers.
        db.insertActivity(1, "Flying", "I can fly", "fly, wings", "ic_ac_unit_white_36dp", 0);
    }

    /** Two naps three nights ago; the app started anew, the second nap opened on the history tab. */
    NapViewHolder openSecondNap() throws Exception {
        nap(night, 420);
        // The second nap starts an hour after the first ends (05:00), so both share one night key.
        nap(night + 8 * HOUR, 60);
        // A 50 ms touch is a tap; row 1 is the second nap, and the tap leaves that nap's detail
        // card as the only row.
        touch(openHistory(controller), 1, 50);
        return row(NapHistoryFragment.napListView, 0);
    }

    @Test
    public void aDreamAddedOnANapIsSavedWithItsActivitiesAndShowsInHistoryAndJournal() throws Exception {
        NapViewHolder nap = openSecondNap();
        long napId = nap.nap.id;
        // The card's add button brings up the form; page(3) returns the fragment already shown,
        // not a new one.
        nap.btAddNewDreamButton.performClick();
        DreamConfigFragment form = (DreamConfigFragment) page(3);
        // The form starts on the opened nap's day, 06:00 two days ago, compared through the form's
        // own format applied to noon of that day.
        assertEquals(form.dateFormat.format(at(-2, 12)), form.dateButton.getText().toString());
        assertEquals("2", form.napSpinner.getSelectedItem());

        form.titleEdit.setText("I could fly");
        // The title raises a dialog offering the activity; yes adds it as the one dream sign
        // counted next.
        answer(android.R.id.button1);
        assertEquals(1, form.dreamsignsLayout.getChildCount());
        form.contentEdit.setText("over the sea");
        form.advancedToggleRow.performClick();
        form.recallBar.setProgress(55);
        form.saveButton.performClick();
        // The only dream: tied to the open nap, with the accepted activity's id and the bar's
        // recall; saving also empties the title.
        DreamSorter dream = db.getDreams().get(0);
        assertEquals(napId, dream.napId);
        assertEquals("1", dream.dildTriggers);
        assertEquals(55, dream.recall);
        assertEquals("", form.titleEdit.getText().toString());

        // the open nap card lists the dream, and so does the journal
        page(2);
        nap = row(NapHistoryFragment.napListView, 0);
        assertEquals("I could fly", ((TextView) nap.linearLayoutDreams.getChildAt(0)).getText().toString());
        // the dream's save reloaded the sessions: a comment saved next shows on the card too
        nap.btAddNewDreamButton.performClick();
        page(3);
        form.commentRadio.performClick();
        form.contentEdit.setText("woke up twice");
        form.saveButton.performClick();
        page(2);
        assertEquals("woke up twice", ((NapViewHolder) row(NapHistoryFragment.napListView, 0)).napComment.getText().toString());
        form.journalButton.performClick();
        // Robolectric only records the start, so the journal is built from the captured intent.
        Robolectric.buildActivity(DreamJournalActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
        assertEquals("I could fly", DreamJournalAdapter.entries.get(0).title);
    }

    @Test
    public void commentsAreSavedADreamIsEditedAndResetClearsTheForm() throws Exception {
        NapViewHolder nap = openSecondNap();
        nap.btAddNewDreamButton.performClick();
        DreamConfigFragment form = (DreamConfigFragment) page(3);
        form.commentRadio.performClick();
        form.contentEdit.setText("woke up twice");
        form.saveButton.performClick();
        // getSleepData lists newest first, so index 0 is the second nap, whose card was open.
        assertEquals("woke up twice", db.getSleepData().get(0).comment);
        page(2);
        assertEquals("woke up twice", ((NapViewHolder) row(NapHistoryFragment.napListView, 0)).napComment.getText().toString());
        // with no nap chosen the comment is the night's
        form.napSpinner.setSelection(0);
        ShadowLooper.idleMainLooper();
        form.contentEdit.setText("a calm day");
        form.saveButton.performClick();
        Cursor comment = db.getReadableDatabase().rawQuery("SELECT day_comment FROM NightOverview WHERE date_of_night = ?", new String[]{night(night)});
        assertTrue(comment.moveToFirst());
        assertEquals("a calm day", comment.getString(0));
        comment.close();

        // "edit" in the dream's menu on the nap card; an activity the dream has is not asked again
        form.dreamRadio.performClick();
        db.insertDream(nap.nap.id, "Sea", "swimming, flying", "", "", "1", 0, 0, 0, 0, 0, 0, nap.nap.startMs);
        SleepStore.getInstance().loadNotes(context);
        new DreamMenuItemListener(SleepStore.getInstance().notes.get(0).dreamId).onMenuItemClick(new RoboMenuItem(R.id.menu_edit_dream));
        ShadowLooper.idleMainLooper();
        // Edit mode fills the form from the stored dream, relabels save, keeps nap 2 and shows the
        // stored activity as its sign.
        assertEquals("swimming, flying", form.contentEdit.getText().toString());
        assertEquals(context.getString(R.string.str_edit), form.saveButton.getText().toString());
        assertEquals("2", form.napSpinner.getSelectedItem());
        assertEquals(1, form.dreamsignsLayout.getChildCount());
        form.titleEdit.setText("Deep sea, I could fly");
        // The new title mentions flying, but no dialog comes up since the dream already has that
        // activity.
        assertNull(ShadowDialog.getLatestDialog());
        form.saveButton.performClick();
        assertEquals(1, db.getDreams().size());
        assertEquals("Deep sea, I could fly", db.getDreams().get(0).title);
        assertEquals("1", db.getDreams().get(0).dildTriggers);

        form.titleEdit.setText("half a dream");
        form.resetButton.performClick();
        answer(android.R.id.button1);
        assertEquals("", form.titleEdit.getText().toString());
    }

    @Test
    public void aPickedDateKeepsItsLabelWhenTheScreenIsRecreated() {
        controller.setup().visible();
        DreamConfigFragment form = (DreamConfigFragment) page(3);
        // The date button starts the picker for a result; the test runs it from the captured
        // intent and hands its result back to main.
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

        // After recreation page(3) yields the new form, which must show the same label.
        controller.recreate();
        assertEquals(label, ((DreamConfigFragment) page(3)).dateButton.getText().toString());
    }

    @Test
    public void aDreamOfLastNightIsStoredOnLastNightWhenThePickerIsLeftUnset() {
        TimeZone zone = TimeZone.getDefault();
        // a zone where it is 6 in the morning: the form starts on last night
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", (42 - System.currentTimeMillis() / HOUR % 24) % 24 - 12)));
        try {
            controller.setup().visible();
            DreamConfigFragment form = (DreamConfigFragment) page(3);
            assertEquals(context.getString(R.string.str_last_night), form.dateButton.getText().toString());
            // The picker is opened but never answered, so the form keeps its starting date.
            form.dateButton.performClick();
            form.titleEdit.setText("An old house");
            form.saveButton.performClick();
            // Stored at yesterday's local midnight, the date the night began.
            assertEquals(at(-1, 0), db.getDreams().get(0).sleepTime);
        } finally {
            TimeZone.setDefault(zone);
            SleepFragment.dateFormat = null; // made in that zone, it would date the next test's naps
        }
    }

    @Test
    public void aDreamOfAWinterNightIsStoredAtThatNightsLocalMidnight() {
        TimeZone zone = TimeZone.getDefault();
        // Berlin keeps standard time in January, one hour ahead of UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            controller.setup().visible();
            DreamConfigFragment form = (DreamConfigFragment) page(3);
            form.dateButton.performClick();
            ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
            DialogStatisticsDreamsDatePicker picker = Robolectric.buildActivity(DialogStatisticsDreamsDatePicker.class, request.intent).setup().get();
            Calendar night = Calendar.getInstance();
            // Midnight starting 15 January last year, in the Berlin zone now default; a past year
            // keeps the date in the past.
            night.set(night.get(Calendar.YEAR) - 1, Calendar.JANUARY, 15, 0, 0, 0);
            night.set(Calendar.MILLISECOND, 0);
            // The picker gets the 16th, the morning after; the dream is expected at the midnight
            // starting the 15th.
            picker.datePicker.updateDate(night.get(Calendar.YEAR), Calendar.JANUARY, 16);
            picker.findViewById(R.id.btSet).performClick();
            shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
            form.titleEdit.setText("An old house");
            form.saveButton.performClick();
            assertEquals(night.getTimeInMillis(), db.getDreams().get(0).sleepTime);
        } finally {
            TimeZone.setDefault(zone);
            SleepFragment.dateFormat = null; // made in that zone, it would date the next test's naps
        }
    }

    /**
     * Journal titles in display order, one space apart; the trim drops the last space, so an empty
     * list gives "".
     */
    static String titles() {
        StringBuilder titles = new StringBuilder();
        for (DreamSorter entry : DreamJournalAdapter.entries) titles.append(entry.title).append(' ');
        return titles.toString().trim();
    }

    @Test
    public void theJournalListsSearchesSortsPagesDeletesAndHandsADreamToTheForm() throws Exception {
        long now = System.currentTimeMillis();
        // subjective duration, lucidity, recall, vividness, control, pleasantness
        db.insertDream(0, "Sea", "swimming in the sea", "", "", "", 10, 50, 30, 20, 40, 90, now - 3 * DAY);
        db.insertDream(0, "House", "an old house", "", "", "", 40, 10, 80, 60, 20, 10, now - 2 * DAY);
        db.insertDream(0, "Sky", "flying over the sea", "", "", "", 20, 90, 50, 90, 70, 50, now - DAY);
        // A 4x4 PNG named in the "backgroundImage" preference after a "mine:::" prefix, expected
        // to become the journal's background.
        File image = new File(context.getFilesDir(), "background.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        context.getSharedPreferences("sleep", 0).edit().putString("backgroundImage", "mine:::" + image.getAbsolutePath()).commit();

        controller.setup().visible();
        DreamConfigFragment form = (DreamConfigFragment) page(3);
        form.journalButton.performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        DreamJournalActivity journal = Robolectric.buildActivity(DreamJournalActivity.class, request.intent).setup().visible().get();

        assertEquals("Sky House Sea", titles());
        // The background arrives asynchronously: polled at most 100 times, 20 ms apart, about two
        // seconds.
        for (int i = 0; i < 100 && journal.rootLayout.getBackground() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(journal.rootLayout.getBackground());

        // The search ignores case and reads content too: Sky matches through "flying over the
        // sea", House drops out.
        journal.onQueryTextChange("SEA");
        assertEquals("Sky Sea", titles());
        journal.onQueryTextChange("");
        int[] criteria = {R.id.rlTime, R.id.rlPleasantness, R.id.rlRecall, R.id.rlLucidity, R.id.rlControl, R.id.rlVividness, R.id.rlSubjectiveDuration};
        // After a first tap, time goes oldest first and each rating highest first, e.g.
        // pleasantness 90, 50, 10 gives Sea Sky House; a second tap on the same criterion reverses
        // the order.
        String[] firstTap = {"Sea House Sky", "Sea Sky House", "House Sky Sea", "Sky Sea House", "Sky Sea House", "Sky House Sea", "House Sky Sea"};
        for (int i = 0; i < criteria.length; i++) {
            journal.popupView.findViewById(criteria[i]).performClick();
            assertEquals(firstTap[i], titles());
            journal.popupView.findViewById(criteria[i]).performClick();
            ArrayList<String> reversed = new ArrayList<>(Arrays.asList(firstTap[i].split(" ")));
            Collections.reverse(reversed);
            assertEquals(String.join(" ", reversed), titles());
        }

        // sorted by pleasantness (Sea Sky House): a tap on Sky opens its page, and it stays there
        journal.popupView.findViewById(R.id.rlPleasantness).performClick();
        ShadowLooper.idleMainLooper();
        ((DreamViewHolder) row(journal.recyclerView, 1)).mainLayout.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(DreamJournalActivity.showAsList);
        // Two toggles return to one dream per page, still on Sky.
        journal.onOptionsItemSelected(new RoboMenuItem(R.id.action_toggle_view));
        journal.onOptionsItemSelected(new RoboMenuItem(R.id.action_toggle_view));
        ShadowLooper.idleMainLooper();
        DreamViewHolder shown = row(journal.recyclerView, journal.layoutManager.findFirstVisibleItemPosition());
        assertEquals("Sky", shown.titleView.getText().toString());

        // delete asks first; edit hands the dream to the form
        shown.deleteButton.performClick();
        answer(android.R.id.button1);
        assertEquals("Sea House", titles());
        assertEquals(2, db.getDreams().size());
        ((DreamViewHolder) row(journal.recyclerView, 1)).editButton.performClick();
        shadowOf(main).receiveResult(request.intent, shadowOf(journal).getResultCode(), shadowOf(journal).getResultIntent());
        assertEquals("House", form.titleEdit.getText().toString());
    }

    @Test
    public void deletingADreamOfANapAfterMidnightRecountsItsNight() throws Exception {
        nap(night, 420);
        nap(night + 8 * HOUR, 60);
        long second = db.getSleepData().get(0).id;
        // Both dreams belong to the 06:00 nap, after midnight but on the night begun three days
        // ago.
        db.insertDream(second, "Sea", "", "", "", "", 0, 0, 0, 0, 0, 0, night + 8 * HOUR);
        db.insertDream(second, "Sky", "", "", "", "", 0, 0, 0, 0, 0, 0, night + 8 * HOUR);
        SleepStore.getInstance().loadNotes(context);
        SleepStore.getInstance().saveSessionStats(context, night(night), 1);
        DreamJournalActivity journal = Robolectric.buildActivity(DreamJournalActivity.class).setup().visible().get();
        ((DreamViewHolder) row(journal.recyclerView, 0)).deleteButton.performClick();
        answer(android.R.id.button1);
        // One of the two dreams is gone, so that night counts one recalled dream.
        assertEquals(1, db.getNights().get(0).dreamsRecalled);
    }

    @Test
    public void dreamsSortNewestNightFirstAndTiesByEntryTime() {
        SleepStore.getInstance().filter = "";
        DreamSorter early = new DreamSorter(1, 100, 0, "early", "", 0, "", "", 0, 0, 0, 0, "", 0, 0, 0, 5000);
        DreamSorter late = new DreamSorter(2, 200, 0, "late", "", 0, "", "", 0, 0, 0, 0, "", 0, 0, 0, 5000);
        DreamSorter newer = new DreamSorter(3, 50, 0, "newer", "", 0, "", "", 0, 0, 0, 0, "", 0, 0, 0, 9000);
        ArrayList<DreamSorter> dreams = new ArrayList<>(Arrays.asList(early, newer, late));
        Collections.sort(dreams, new DreamSorter());
        // The largest last argument comes first (9000 before 5000); on a tie the larger second
        // argument does (200 before 100).
        assertEquals(Arrays.asList(newer, late, early), dreams);
    }
}
