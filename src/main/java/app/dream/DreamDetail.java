package app.dream;

/**
 * Holds one session or detail entry. count is -1 only when built with the no-argument constructor.
 */
public class DreamDetail {
    public long rank = 0;
    public long getRank()
    {
        return rank;
    }

    public String name = "";
    public String getName()
    {
        return name;
    }

    public String path = "";
    public String kind = "";
    public String getKind()
    {
        return kind;
    }

    public String extra = "";
    public int count = -1;
    public int level = 0;
    public int getCount()
    {
        return count;
    }

    @Override
    public String toString()
    {
        return name;
    }

    public long startMs = 0, endMs = 0, durationMs = 0, offsetMs = 0, sleepMs = 0, wakeMs = 0, recallMs = 0;
    public long getDurationMs()
    {
        return durationMs;
    }
    public long getWakeMs() {
        return wakeMs;
    }

    public long getStartMs() {
        return startMs;
    }

    public long getEndMs() {
        return endMs;
    }

    public long getUpdateMs() {
        return updateMs;
    }

    public long updateMs = 0;

    public DreamDetail()
    {
    }

    /**
     * label_, spanMs_ and postMax are accepted but not stored.
     */
    public DreamDetail(String path_, String label_, String name_, String kind_, String extra_, String naturalString, int level_, long startMs_, long endMs_, long durationMs_, long spanMs_, long offsetMs_, long rank_, long postMax, long sleepMs_, long wakeMs_, long recallMs_, long updateMs_)
    {
        name = name_;
        path = path_;
        kind = kind_;
        level = level_;
        startMs = startMs_;
        endMs = endMs_;
        durationMs = durationMs_;
        offsetMs = offsetMs_;
        rank = rank_;
        extra = extra_;
        count = 0;
        // A null naturalString leaves count at 0.
        if(naturalString != null)
        {
            // count of ";"-separated entries after the first
            count = naturalString.split(";").length - 1;
        }
        // Keeps count at least 0.
        count = Math.max(0, count);
        sleepMs = sleepMs_;
        wakeMs = wakeMs_;
        recallMs = recallMs_;
        updateMs = updateMs_;
    }
}
