package app.dream;

/**
 * Holds one summary row. Several of its fields are fixed by the constructor regardless of input.
 */
public class DreamSummary {
    public long id = 0, duration = 0, start = 0, end = 0, span = 0;
    public int count = 0, depth = 0, level = 0, rank = 0, priority = 0;
    public String title = "", tag = "", note = "", detailA = "", detailB = "", detailC = "";

    /**
     * value becomes rank. noteA, noteB, extra, timeExtra and the name-related strings beyond title
     * are not stored.
     */
    public DreamSummary(long id, String name, String tag, int value, long duration, int count, int depth, String noteA, String noteB, String noteC, String extra, long time1, long time2, long span, long timeExtra, int level, int priority)
    {
        this.id = id;
        title = name;
        this.tag = tag;
        this.rank = value;
        this.duration = duration;
        this.count = count;
        this.depth = depth;
        this.note = noteC;
        // These assign the fields to themselves, so detailA, detailB and detailC keep their
        // empty-string defaults.
        this.detailA = detailA;
        this.detailB = detailB;
        this.detailC = detailC;
        start = time1;
        end = time2;
        this.span = span;
        this.level = level;
        this.priority = priority;
        // A negative priority is clamped to 0.
        this.priority = Math.max(0, priority);
    }

    public String getTitle()
    {
        return title;
    }

    /**
     * Does nothing; the alias is discarded.
     */
    public void setAlias(String alias)
    {
    }

    public int getPriority()
    {
        return priority;
    }

    public long getDuration()
    {
        return duration;
    }

    public String getTag()
    {
        return tag;
    }

    public String getNote()
    {
        return note;
    }

    public int getCount()
    {
        return count;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public long getSpan() {
        return span;
    }

    public int getDepth()
    {
        return depth;
    }
}
