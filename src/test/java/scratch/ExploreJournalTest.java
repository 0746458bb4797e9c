package scratch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import app.activities.DreamConfigFragment;
import app.alarm.list.DreamJournalAdapter;
import app.database.SleepDatabase;
import app.dream.DreamSorter;
import app.sleep.alarm.SleepStore;
import com.briteria.activities.DreamJournalActivity;
import com.briteria.activities.MainActivity;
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
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w400dp-h3000dp", shadows = app.activities.ShadowIconNames.class)
public class ExploreJournalTest {
    @Before public void reset() { SleepStore._object = null; }

    static void titles(String w) {
        StringBuilder b = new StringBuilder(w + ":");
        for (DreamSorter d : DreamJournalAdapter.entries) b.append(" ").append(d.title);
        System.out.println(b);
    }

    @Test public void journal() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        long day = 86400000L, now = System.currentTimeMillis();
        SleepDatabase db = SleepDatabase.getInstance(ctx);
        db.insertDream(0, "Sea", "swimming in the sea", "", "", "", 10, 50, 30, 20, 40, 90, now - 3 * day);
        db.insertDream(0, "House", "an old house", "", "", "", 40, 10, 80, 60, 20, 10, now - 2 * day);
        db.insertDream(0, "Sky", "flying over the sea", "", "", "", 20, 90, 50, 90, 70, 50, now - day);
        File img = new File(ctx.getFilesDir(), "bg.png");
        Bitmap bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        try (FileOutputStream o = new FileOutputStream(img)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, o); }
        ctx.getSharedPreferences("sleep", 0).edit().putString("backgroundImage", "mine:::" + img.getAbsolutePath()).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        MainActivity.viewPager.setCurrentItem(3);
        ShadowLooper.idleMainLooper();
        DreamConfigFragment f = (DreamConfigFragment) MainActivity.viewPager.getAdapter().instantiateItem(MainActivity.viewPager, 3);
        f.journalButton.performClick();
        ShadowActivity.IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
        DreamJournalActivity j = Robolectric.buildActivity(DreamJournalActivity.class, r.intent).setup().visible().get();
        for (int i = 0; i < 50 && j.rootLayout.getBackground() == null; i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
        System.out.println("background " + j.rootLayout.getBackground());
        RecyclerView rv = j.recyclerView;
        titles("start");
        System.out.println("children " + rv.getChildCount());
        j.onQueryTextChange("sea");
        titles("search sea");
        j.onQueryTextChange("");
        titles("search ''");
        int[] ids = {R.id.rlTime, R.id.rlPleasantness, R.id.rlRecall, R.id.rlLucidity, R.id.rlControl, R.id.rlVividness, R.id.rlSubjectiveDuration};
        for (int id : ids) {
            j.popupView.findViewById(id).performClick();
            titles(SleepStore.getInstance().filter);
            j.popupView.findViewById(id).performClick();
            titles(SleepStore.getInstance().filter);
        }
        // pleasantness desc then tap 2nd entry -> page view
        j.popupView.findViewById(R.id.rlPleasantness).performClick();
        titles(SleepStore.getInstance().filter);
        ShadowLooper.idleMainLooper();
        DreamJournalAdapter.DreamViewHolder h = (DreamJournalAdapter.DreamViewHolder) rv.findViewHolderForAdapterPosition(1);
        h.mainLayout.performClick();
        ShadowLooper.idleMainLooper();
        System.out.println("asList " + DreamJournalActivity.showAsList + " page " + j.prefs.getLong("dreamJournalPage", -1) + " first visible " + j.layoutManager.findFirstVisibleItemPosition());
        j.onOptionsItemSelected(new RoboMenuItem(R.id.action_toggle_view));
        j.onOptionsItemSelected(new RoboMenuItem(R.id.action_toggle_view));
        ShadowLooper.idleMainLooper();
        System.out.println("asList " + DreamJournalActivity.showAsList + " first visible " + j.layoutManager.findFirstVisibleItemPosition() + " -> " + DreamJournalAdapter.entries.get(j.layoutManager.findFirstVisibleItemPosition()).title);
        h = (DreamJournalAdapter.DreamViewHolder) rv.findViewHolderForAdapterPosition(j.layoutManager.findFirstVisibleItemPosition());
        System.out.println("page shows " + h.titleView.getText() + " content " + h.contentView.getText() + " btns " + h.buttonsLayout.getVisibility());
        h.deleteButton.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        titles("after delete");
        System.out.println("db " + db.getDreams().size());
        h = (DreamJournalAdapter.DreamViewHolder) rv.findViewHolderForAdapterPosition(0);
        h.editButton.performClick();
        System.out.println("finishing " + j.isFinishing());
        shadowOf(main).receiveResult(r.intent, shadowOf(j).getResultCode(), shadowOf(j).getResultIntent());
        ShadowLooper.idleMainLooper();
        System.out.println("form " + f.titleEdit.getText() + " / " + f.contentEdit.getText() + " save " + f.saveButton.getText() + " date " + f.dateButton.getText());
    }
}
