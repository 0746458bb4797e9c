package scratch;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = app.activities.ShadowIconNames.class)
public class IdTest {
    @Test public void ids() {
        Context c = RuntimeEnvironment.getApplication();
        System.out.println("pkg " + c.getPackageName());
        System.out.println("@ " + c.getResources().getIdentifier("@drawable/note", null, c.getPackageName()));
        System.out.println("plain " + c.getResources().getIdentifier("drawable/note", null, c.getPackageName()));
        System.out.println("name " + c.getResources().getIdentifier("note", "drawable", c.getPackageName()));
        System.out.println("full " + c.getResources().getIdentifier("com.briteria.pro:drawable/note", null, null));
        System.out.println("icon " + c.getResources().getIdentifier("@drawable/ic_ac_unit_white_36dp", null, c.getPackageName()));
    }
}
