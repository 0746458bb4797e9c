/*
 * Holds one recorded sleep session: times in milliseconds, stage durations and text fields, filled
 * by the many-argument constructor and read through getters or public fields. SleepDebtTask reads
 * startMs, finishMs, getAwakeMs, number and creationDate from each session to sum sleep time, so
 * those fields feed its debt figure.
 */
package app.dream;

/**
 * Holds one session or detail entry. cycleCount is -1 only when built with the no-argument constructor.
 */
public class DreamDetail {
    public long id = 0;
    public long getId()
    {
        return id;
    }

    public String comment = "";
    public String getComment()
    {
        return comment;
    }

    public String path = "";
    public String creationDate = "";
    public String getCreationDate()
    {
        return creationDate;
    }

    public String cycleOnsets = "";
    public int cycleCount = -1;
    public int number = 0;
    public int getCycleCount()
    {
        return cycleCount;
    }

    @Override
    public String toString()
    {
        return comment;
    }

    /**
     * All stay 0 after the no-argument constructor; SleepDebtTask still counts such a session as
     * 1000 ms, since it takes the larger of 1000 and finishMs minus startMs minus awake time.
     */
    public long startMs = 0, startUtcMs = 0, finishMs = 0, sleepDurationMs = 0, remMs = 0, lightMs = 0, deepMs = 0;
    public long getFinishMs()
    {
        return finishMs;
    }
    public long getLightMs() {
        return lightMs;
    }

    public long getStartMs() {
        return startMs;
    }

    public long getStartUtcMs() {
        return startUtcMs;
    }

    public long getAwakeMs() {
        return awakeMs;
    }

    public long awakeMs = 0;

    public DreamDetail()
    {
    }

    /**
     * title_, finishUtcMs_ and asleepMs_ are accepted but not stored.
     */
    public DreamDetail(String path_, String title_, String comment_, String creationDate_, String cycleOnsets_, String curCycleOnsets, int number_, long startMs_, long startUtcMs_, long finishMs_, long finishUtcMs_, long sleepDurationMs_, long id_, long asleepMs_, long remMs_, long lightMs_, long deepMs_, long awakeMs_)
    {
        comment = comment_;
        path = path_;
        creationDate = creationDate_;
        number = number_;
        startMs = startMs_;
        startUtcMs = startUtcMs_;
        finishMs = finishMs_;
        sleepDurationMs = sleepDurationMs_;
        id = id_;
        cycleOnsets = cycleOnsets_;
        // Example: "a;b;c" splits into 3 parts, giving 2; ";" splits into an empty array, giving
        // -1, which the clamp below raises to 0.
        cycleCount = 0;
        // A null curCycleOnsets leaves cycleCount at 0.
        if(curCycleOnsets != null)
        {
            // count of ";"-separated entries after the first
            cycleCount = curCycleOnsets.split(";").length - 1;
        }
        // Keeps cycleCount at least 0.
        cycleCount = Math.max(0, cycleCount);
        remMs = remMs_;
        lightMs = lightMs_;
        deepMs = deepMs_;
        awakeMs = awakeMs_;
    }
}
