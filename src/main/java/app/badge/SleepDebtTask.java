package app.badge;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import app.util.text.TextBuilder;
import app.sleep.alarm.SleepStore;

/**
 * Background task that derives sleep debt from the sessions in SleepStore, writes the results to
 * SharedPreferences and returns the debt in milliseconds.
 */
public class SleepDebtTask extends AsyncTask {
    public SharedPreferences prefs = null;
    public SleepDebtListener listener = null;

    public SleepDebtTask(SleepDebtListener listener_)
    {
        listener = listener_;
    }

    public SleepDebtTask()
    {
    }

    public boolean pendingScan = true;
    public long debtBuffer = 0;
    public int stageMode = 0;
    public long accumulatedDebt = 0;

    // moves the buffered segment into the total, scaled down by the stage mode
    public final void commitSegment()
    {
        pendingScan = true;
        switch(stageMode)
        {
            case 0:
                break;
            case 1:
                // Compound assignment casts the float product back to long, dropping any fraction.
                debtBuffer *= 0.95f;
                break;
            case 2:
                debtBuffer *= 0.9f;
                break;
        }
        accumulatedDebt += debtBuffer;
        debtBuffer = 0;
        stageMode = 0;
    }

    @Override
    public Object doInBackground(Object[] objects)
    {
        prefs = (SharedPreferences) objects[0];
        // get the start time of the sleep debt tracking
        long epoch = prefs.getLong("sleepDebtStartTime", 0);
        // A missing start time returns -1 and skips every write below.
        if(epoch == 0)
            return (long)-1;
        // A negative stored start time is read as its magnitude.
        if(epoch < 0)
            epoch = Math.abs(epoch);

        // compute sleep debt
        long elapsedMillis = System.currentTimeMillis() - epoch;
        for(int m = 0; m < SleepStore.getInstance().sessions.size(); ++m)
        {
            // A session starting more than 10 seconds before the epoch whose finishMs exceeds
            // the epoch adds the part past the epoch, commits and ends the scan.
            if(SleepStore.getInstance().sessions.get(m).startMs < epoch - 10 * 1000
                    && SleepStore.getInstance().sessions.get(m).finishMs > epoch)
            {
                accumulatedDebt += SleepStore.getInstance().sessions.get(m).finishMs - epoch;
                commitSegment();
                break;
            }
            else if(SleepStore.getInstance().sessions.get(m).finishMs < epoch) {
                commitSegment();
                break;
            } else {
                // Each remaining session adds at least 1000 ms to the buffer, even when the
                // difference is zero or negative.
                debtBuffer +=
                        Math.max(1000, SleepStore.getInstance().sessions.get(m).finishMs
                        - SleepStore.getInstance().sessions.get(m).startMs
                        - SleepStore.getInstance().sessions.get(m).getAwakeMs());
                // Only the first session of a segment looks up its stage, matching the nights' dateOfNight
                // against the session creationDate with dots turned into underscores.
                if (pendingScan) {
                    pendingScan = false;
                    for (int m2 = 0; m2 < SleepStore.getInstance().nightSummaries.size(); ++m2) {
                        if (SleepStore.getInstance().nightSummaries.get(m2).dateOfNight.equals(SleepStore.getInstance().sessions.get(m).creationDate.replace(".", "_"))) {
                            stageMode = SleepStore.getInstance().nightSummaries.get(m2).sleepQuality;
                            break;
                        }
                    }
                }
                // A session with number 1 closes the current segment.
                if (SleepStore.getInstance().sessions.get(m).number == 1) {
                    commitSegment();
                }
            }
        }
        commitSegment();
        if(SleepStore.getInstance().alarmEnabled)
        {
            accumulatedDebt += SleepStore.getInstance().lastMovementTime;
        }
        // Example with requiredSleepHours 8: ratio is 8/16 = 0.5, so 10 h awake and 4 h slept
        // gives a debt of 4 - 5 = -1 h.
        long accuWakeMillis = elapsedMillis - accumulatedDebt;
        float wakefulnessRatio = (prefs.getFloat("requiredSleepHours", 8f)
                / (24f - prefs.getFloat("requiredSleepHours", 8f)));
        long sleepDebtMillis = accumulatedDebt - (long)(accuWakeMillis * wakefulnessRatio);
        // accuSleepMillis is stored only when the alarm is off, so it never includes the
        // lastMovementTime (the running session so far) added above.
        if(!SleepStore.getInstance().alarmEnabled)
            prefs.edit().putLong("accuSleepMillis", accumulatedDebt).apply();
        TextBuilder.putLong(prefs, "accuWakeMillis", accuWakeMillis);
        TextBuilder.putLong(prefs, "sleepDebtMillis", sleepDebtMillis);
        prefs.edit().putLong("lastSleepDebtTaskTime", System.currentTimeMillis()).apply();
        prefs.edit().putLong("wakefulnessMillis", (long)(sleepDebtMillis / wakefulnessRatio)).apply();

        // Percent of one required night: -1 h against 8 h gives (100 * -3600000) / 28800000 = -12
        // after truncation.
        int percent = (int)(((float)(100 * sleepDebtMillis)) / (long)(prefs.getFloat("requiredSleepHours", 8f) * 3600000f));
        prefs.edit().putInt("wakefulnessPercent", percent).apply();
        return sleepDebtMillis;
    }

    @Override
    public void onPostExecute(Object o)
    {
        // Throws NullPointerException on unboxing if doInBackground returned null; the -1 early
        // return still reaches this point and is stored as the total.
        Long result = (Long) o;
        super.onPostExecute(result);
        SleepStore.getInstance().totalSleepMillis = result;
        SleepStore.getInstance().setSensitivity((float) result.longValue());
        if(listener != null)
            listener.onDebtReady();
    }



    public interface SleepDebtListener
    {
        public void onDebtReady();
    }
}
