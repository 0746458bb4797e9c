/*
 * Writes one number per activity log from the shared SleepStore to SleepDatabase, on a background
 * thread. For each log the number depends on its category: a count of night summaries or of notes
 * whose comma-separated id list names the log's activityId, or a signed rank.
 */
package app.badge;

import android.content.Context;
import android.os.AsyncTask;

import app.database.SleepDatabase;
import app.sleep.alarm.SleepStore;

import java.util.Arrays;

/**
 * Computes a count or value for each activity and stores it in the database.
 */
public class BadgeCountTask extends AsyncTask {
    public Context context;

    @Override
    public Object doInBackground(Object[] params) {

        // The caller must pass a Context as the first execute() argument; the cast throws
        // otherwise.
        context = (Context) params[0];

        for (int x = 0; x < SleepStore.getInstance().logs.size(); x++) {
                // Tally resets for each log; a category other than 0, 1 or 2 writes 0.
                int tally = 0;
                int type = SleepStore.getInstance().logs.get(x).category;
                switch (type) {
                    case 0:
                        // number of goals that reference this activity
                        for (int y = 0; y < SleepStore.getInstance().nightSummaries.size(); y++) {

                            if (SleepStore.getInstance().nightSummaries.get(y).daytimeActivities != null) {
                                // Splitting on commas matches whole ids only, so "3,12" matches
                                // activity 12 but not 1 or 2.
                                if (Arrays.asList(SleepStore.getInstance().nightSummaries.get(y).daytimeActivities.split(",")).contains(String.valueOf(SleepStore.getInstance().logs.get(x).activityId))) {
                                    tally += 1;
                                }

                            }
                        }

                        break;
                    case 1:
                        // number of notes that reference this activity
                        for (int y = 0; y < SleepStore.getInstance().notes.size(); y++) {

                            if (SleepStore.getInstance().notes.get(y).dildTriggers != null) {
                                if (Arrays.asList(SleepStore.getInstance().notes.get(y).dildTriggers.split(",")).contains(String.valueOf(SleepStore.getInstance().logs.get(x).activityId))) {
                                    tally += 1;
                                }
                            }
                        }
                        break;
                    // Any note naming the activity makes the value the negated absolute rank, and
                    // later matches give the same value.
                    case 2:
                        for (int y = 0; y < SleepStore.getInstance().notes.size(); y++) {

                            if (SleepStore.getInstance().notes.get(y).dildTriggers != null) {
                                if (Arrays.asList(SleepStore.getInstance().notes.get(y).dildTriggers.split(",")).contains(String.valueOf(SleepStore.getInstance().logs.get(x).activityId))) {
                                    tally = (Math.abs(SleepStore.getInstance().logs.get(x).rank) * -1);
                                }

                            }
                        }
                        // A rank of 5 gives -5 when referenced and 5 when not; a rank of 0 gives 0
                        // either way.
                        if (tally == 0) {
                            //not active
                            tally = Math.abs(SleepStore.getInstance().logs.get(x).rank);

                        }
                        break;
                }
                // Each log gets exactly one write, keyed by its activityId.
                SleepDatabase.getInstance(context).setActivityDuration(SleepStore.getInstance().logs.get(x).activityId, tally);
        }

        return null;
    }
}
