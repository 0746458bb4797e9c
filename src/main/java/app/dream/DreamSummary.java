/*
 * Holds one night's summary: date key, durations per sleep stage, counts and quality, set once by
 * the constructor and read through getters. SleepDebtTask matches dateOfNight against a session's
 * creationDate with dots turned into underscores, and takes sleepQuality of the match as its
 * scaling mode: 1 keeps 95% of a segment, 2 keeps 90%, any other value keeps it whole.
 */
package app.dream;

public class DreamSummary {
    public long id = 0, duration = 0, deepMs = 0, lightMs = 0, remMs = 0;
    public int numberOfNaps = 0, dreamsRecalled = 0, sleepQuality = 0, includeNight = 0, numberOfCycles = 0;
    public String timestamp = "", dateOfNight = "", daytimeActivities = "", detailA = "", detailB = "", detailC = "";

    /**
     * title, dayComment, cycleOnsets and awakeMs are accepted but
     * not stored.
     */
    public DreamSummary(long id, String timestamp, String dateOfNight, int includeNight, long duration, int numberOfNaps, int dreamsRecalled, String title, String dayComment, String daytimeActivities, String cycleOnsets, long deepMs, long lightMs, long remMs, long awakeMs, int sleepQuality, int numberOfCycles)
    {
        // The parameters share the fields' names, so each assignment needs this. to reach the
        // field instead of the parameter.
        this.id = id;
        this.timestamp = timestamp;
        this.dateOfNight = dateOfNight;
        this.includeNight = includeNight;
        this.duration = duration;
        this.numberOfNaps = numberOfNaps;
        this.dreamsRecalled = dreamsRecalled;
        this.daytimeActivities = daytimeActivities;
        this.detailA = detailA;
        this.detailB = detailB;
        this.detailC = detailC;
        this.deepMs = deepMs;
        this.lightMs = lightMs;
        this.remMs = remMs;
        this.sleepQuality = sleepQuality;
        this.numberOfCycles = numberOfCycles;
        // A negative numberOfCycles is clamped to 0.
        this.numberOfCycles = Math.max(0, numberOfCycles);
    }

    /**
     * timestamp is returned as the string passed in; nothing here parses it.
     */
    public String getTimestamp()
    {
        return timestamp;
    }

    public void setAlias(String alias)
    {
    }

    public int getNumberOfCycles()
    {
        return numberOfCycles;
    }

    /**
     * duration is stored as given; the constructor does not check it against deepMs, lightMs and
     * remMs.
     */
    public long getDuration()
    {
        return duration;
    }

    public String getDateOfNight()
    {
        return dateOfNight;
    }

    public String getDaytimeActivities()
    {
        return daytimeActivities;
    }

    public int getNumberOfNaps()
    {
        return numberOfNaps;
    }

    public long getDeepMs() {
        return deepMs;
    }

    public long getLightMs() {
        return lightMs;
    }

    public long getRemMs() {
        return remMs;
    }

    public int getDreamsRecalled()
    {
        return dreamsRecalled;
    }
}
