package com.briteria.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;

import app.activities.DreamConfigFragment;
import app.alarm.list.DreamJournalAdapter;
import app.database.SleepDatabase;
import app.dream.DreamSorter;
import app.sleep.alarm.SleepStore;

import com.briteria.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

/** The dream journal opened from the dream tab: list and pages, search, sorting, delete, edit, background. */
@RunWith(RobolectricTestRunner.class)
public class DreamJournalTest {
    static final long DAY = 86400000L;
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        SleepStore._object = null;
        SleepDatabase.instance = null;
    }

    static String titles() {
        StringBuilder titles = new StringBuilder();
        for (DreamSorter entry : DreamJournalAdapter.entries) titles.append(entry.title).append(' ');
        return titles.toString().trim();
    }

    @Test
    public void theJournalListsSearchesSortsPagesDeletesAndHandsADreamToTheForm() throws Exception {
        long now = System.currentTimeMillis();
        SleepDatabase db = SleepDatabase.getInstance(context);
        // subjective duration, lucidity, recall, vividness, control, pleasantness
        db.insertDream(0, "Sea", "swimming in the sea", "", "", "", 10, 50, 30, 20, 40, 90, now - 3 * DAY);
        db.insertDream(0, "House", "an old house", "", "", "", 40, 10, 80, 60, 20, 10, now - 2 * DAY);
        db.insertDream(0, "Sky", "flying over the sea", "", "", "", 20, 90, 50, 90, 70, 50, now - DAY);
        File image = new File(context.getFilesDir(), "background.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        context.getSharedPreferences("sleep", 0).edit().putString("backgroundImage", "mine:::" + image.getAbsolutePath()).commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        MainActivity.viewPager.setCurrentItem(3);
        ShadowLooper.idleMainLooper();
        DreamConfigFragment form = (DreamConfigFragment) MainActivity.viewPager.getAdapter().instantiateItem(MainActivity.viewPager, 3);
        form.journalButton.performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        DreamJournalActivity journal = Robolectric.buildActivity(DreamJournalActivity.class, request.intent).setup().visible().get();

        assertTrue(DreamJournalActivity.showAsList);
        assertEquals("Sky House Sea", titles());
        for (int i = 0; i < 100 && journal.rootLayout.getBackground() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(journal.rootLayout.getBackground());

        journal.onQueryTextChange("SEA");
        assertEquals("Sky Sea", titles());
        journal.onQueryTextChange("");
        int[] criteria = {R.id.rlTime, R.id.rlPleasantness, R.id.rlRecall, R.id.rlLucidity, R.id.rlControl, R.id.rlVividness, R.id.rlSubjectiveDuration};
        String[] firstTap = {"Sea House Sky", "Sea Sky House", "House Sky Sea", "Sky Sea House", "Sky Sea House", "Sky House Sea", "House Sky Sea"};
        for (int i = 0; i < criteria.length; i++) {
            journal.popupView.findViewById(criteria[i]).performClick();
            assertEquals(firstTap[i], titles());
            journal.popupView.findViewById(criteria[i]).performClick();
            ArrayList<String> reversed = new ArrayList<>(java.util.Arrays.asList(firstTap[i].split(" ")));
            Collections.reverse(reversed);
            assertEquals(String.join(" ", reversed), titles());
        }

        // sorted by pleasantness (Sea Sky House): a tap on Sky opens its page, and it stays there
        journal.popupView.findViewById(R.id.rlPleasantness).performClick();
        ShadowLooper.idleMainLooper();
        ((DreamJournalAdapter.DreamViewHolder) journal.recyclerView.findViewHolderForAdapterPosition(1)).mainLayout.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(DreamJournalActivity.showAsList);
        journal.onOptionsItemSelected(new RoboMenuItem(R.id.action_toggle_view));
        journal.onOptionsItemSelected(new RoboMenuItem(R.id.action_toggle_view));
        ShadowLooper.idleMainLooper();
        int page = journal.layoutManager.findFirstVisibleItemPosition();
        DreamJournalAdapter.DreamViewHolder shown = (DreamJournalAdapter.DreamViewHolder) journal.recyclerView.findViewHolderForAdapterPosition(page);
        assertEquals("Sky", shown.titleView.getText().toString());
        assertEquals("flying over the sea", shown.contentView.getText().toString());

        // delete asks first; edit hands the dream to the form
        shown.deleteButton.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Sea House", titles());
        assertEquals(2, db.getDreams().size());
        ((DreamJournalAdapter.DreamViewHolder) journal.recyclerView.findViewHolderForAdapterPosition(1)).editButton.performClick();
        assertTrue(journal.isFinishing());
        shadowOf(main).receiveResult(request.intent, shadowOf(journal).getResultCode(), shadowOf(journal).getResultIntent());
        assertEquals("House", form.titleEdit.getText().toString());
        assertEquals(context.getString(R.string.str_edit), form.saveButton.getText().toString());
    }

    @Test
    public void dreamsSortNewestNightFirstAndTiesByEntryTime() {
        SleepStore.getInstance().filter = "";
        DreamSorter early = new DreamSorter(1, 100, 0, "early", "", 0, "", "", 0, 0, 0, 0, "", 0, 0, 0, 5000);
        DreamSorter late = new DreamSorter(2, 200, 0, "late", "", 0, "", "", 0, 0, 0, 0, "", 0, 0, 0, 5000);
        DreamSorter newer = new DreamSorter(3, 50, 0, "newer", "", 0, "", "", 0, 0, 0, 0, "", 0, 0, 0, 9000);
        ArrayList<DreamSorter> dreams = new ArrayList<>(java.util.Arrays.asList(early, newer, late));
        Collections.sort(dreams, new DreamSorter());
        assertEquals(newer, dreams.get(0));
        assertEquals(late, dreams.get(1));
        assertEquals(early, dreams.get(2));
    }
}
