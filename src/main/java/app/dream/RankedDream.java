/*
 * Holds one activity entry and also serves as a Comparator that puts higher categories first and,
 * within a category, higher ranks first. Equality and hashing use activityId alone, so two entries
 * with the same id but different titles count as the same in sets and maps.
 */
package app.dream;

import java.util.Comparator;

public class RankedDream implements Comparator {
    public long activityId;
    public String title;

    public int category;
    public String detail;
    public String icon;
    public String keywords;
    public int rank;

    public RankedDream()
    {
    }

    /**
     * timestamp is accepted but never stored.
     */
    public RankedDream(long activityId, long timestamp, int category, String title, String detail, String icon, String keywords, int rank)
    {
        this.activityId = activityId;
        this.category = category;
        this.title = title;
        this.detail = detail;
        this.icon = icon;
        this.keywords = keywords;
        this.rank = rank;
    }

    public String getTitle()
    {
        return title;
    }

    public long getActivityId()
    {
        return activityId;
    }

    @Override
    public boolean equals(Object other)
    {
        if(other instanceof RankedDream == false)
            return false;
        else
        {
            RankedDream u = (RankedDream) other;
            return activityId == u.activityId;
        }
    }

    @Override
    public int hashCode()
    {
        // Folds the 64-bit id into an int by XOR of its high and low halves; for example, id 5
        // gives 5.
        return (int) (activityId ^ (activityId >>> 32));
    }

    @Override
    public int compare(Object o, Object t1) {
        RankedDream opt1 = (RankedDream) o;
        RankedDream opt2 = (RankedDream) t1;
        // Only categories 0, 1 and 2 reach the rank comparison; two entries sharing another
        // category fall to the else branch and compare as equal whatever their ranks.
        if(opt1.category == 2 && opt2.category == 2
                || opt1.category == 1 && opt2.category == 1
                || opt1.category == 0 && opt2.category == 0)
        {
            // When both ranks are negative, the larger magnitude comes first: -5 sorts before -2.
            if(opt1.rank < 0 && opt2.rank < 0)
            {
                if(Math.abs(opt1.rank) > Math.abs(opt2.rank))
                    return -1;
                else if(Math.abs(opt1.rank) < Math.abs(opt2.rank))
                    return 1;
                else
                    return 0;
            }
            else
            {
                // Otherwise the higher rank comes first, so with mixed signs 3 sorts before -4,
                // and a non-negative rank always precedes a negative one.
                if(opt1.rank > opt2.rank)
                    return -1;
                else if(opt1.rank < opt2.rank)
                    return 1;
                else
                    return 0;
            }
        }
        else {
            // category may be equal or not
            if(opt1.category > opt2.category)
                return -1;
            else if(opt1.category < opt2.category)
                return 1;
            else
                return 0;
        }
    }
}
