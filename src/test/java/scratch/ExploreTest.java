package scratch;

import android.content.Intent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import app.activities.DreamConfigFragment;
import app.database.SleepDatabase;
import app.sleep.alarm.SleepStore;
import com.briteria.activities.DreamJournalActivity;
import com.briteria.activities.MainActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    @Before public void reset() { SleepStore._object = null; }

    @Test public void journal() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.viewPager.setCurrentItem(3);
        ShadowLooper.idleMainLooper();
        DreamConfigFragment f = (DreamConfigFragment) MainActivity.viewPager.getAdapter().instantiateItem(MainActivity.viewPager, 3);
        f.titleEdit.setText("Flying");
        f.contentEdit.setText("over the sea");
        f.saveButton.performClick();
        System.out.println("notes " + SleepStore.getInstance().notes.size());
        f.journalButton.performClick();
        Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
        System.out.println("started " + i.getComponent());
        DreamJournalActivity j = Robolectric.buildActivity(DreamJournalActivity.class, i).setup().get();
        System.out.println("journal items " + j.recyclerView.getAdapter().getItemCount());
    }
}
