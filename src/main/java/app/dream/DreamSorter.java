package app.dream;

import app.sleep.alarm.SleepStore;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Comparator whose order depends on the global SleepStore filter string, read again on every
 * comparison. Changing the filter during a sort gives an inconsistent order.
 */
public class DreamSorter implements Comparator {
    public long modifiedTime = 0;
    public String title = "";
    public String summary = "";
    public String getSummary()
    {
        return summary;
    }
    public long getModifiedTime()
    {
        return modifiedTime;
    }

    public int subjectiveDuration = 0;
    public String tagIdsSummary = "";
    public int lucidity = 0;

    public ArrayList<Integer> tagIds = new ArrayList<Integer>();
    public ArrayList<Integer> summaryTagIds = new ArrayList<Integer>();

    public long dreamId = 0;
    public String getTitle()
    {
        return title;
    }

    public long startTime = 0;
    public long getStartTime()
    {
        return startTime;
    }
    public long sleepTime = 0;
    public int recall = 0;
    public int vividness = 0;
    public int control = 0;
    public int pleasantness = 0;

    public DreamSorter()
    {
    }

    /**
     * tags and tagIdsSummary must be comma-separated integers without spaces; any other token
     * throws NumberFormatException. myTag, alertness_ and clarity are not stored.
     */
    public DreamSorter(long dreamId_, long startTime_, long modifiedTime_, String title_, String summary_, int preset, String myTag, String tagIdsSummary_, int lucidity_, int recall_, int vividness_, int control_, String tags, int pleasantness_, int alertness_, int clarity, long sleepTime_)
    {
        dreamId = dreamId_;
        title = title_;
        startTime = startTime_;
        sleepTime = sleepTime_;
        modifiedTime = modifiedTime_;
        summary = summary_;
        subjectiveDuration = preset;
        tagIdsSummary = tagIdsSummary_; // comma separated list of tag ids
        lucidity = lucidity_;
        recall = recall_;
        vividness = vividness_;
        control = control_;
        pleasantness = pleasantness_;
        // A null or empty tags string leaves tagIds empty instead of failing on parseInt.
        if(tags != null && !tags.equals("")) {
            String[] idList = tags.split(",");
            for(int a = 0; a < idList.length; ++a)
            tagIds.add(Integer.parseInt(idList[a]));
        }
        if(tagIdsSummary != null && !tagIdsSummary.equals(""))
        {
            String[] idList = tagIdsSummary.split(",");
            for (int i = 0; i < idList.length; i++)
                summaryTagIds.add(Integer.parseInt(idList[i]));
        }
    }

    @Override
    public int compare(Object o, Object t1)
    {
        DreamSorter opt1 = (DreamSorter) o;
        DreamSorter opt2 = (DreamSorter) t1;
        String order = SleepStore.getInstance().filter;
        long different = 0;
        switch(order)
        {
            case "dream_id_ascending":
                // Casting the long difference to int can overflow and flip the sign for ids more
                // than about 2^31 apart.
                return (int)(opt1.dreamId - opt2.dreamId);
            case "dream_id_descending":
                return (int)(opt2.dreamId - opt1.dreamId);
            case "time_ascending":
                different = opt1.sleepTime - opt2.sleepTime;
                break;
            case "time_descending":
                different = opt2.sleepTime - opt1.sleepTime;
                break;
            case "pleasantness_ascending":
                // The int subtractions can overflow only for values near the int limits.
                return opt1.pleasantness - opt2.pleasantness;
            case "pleasantness_descending":
                return opt2.pleasantness - opt1.pleasantness;
            case "recall_ascending":
                return opt1.recall - opt2.recall;
            case "recall_descending":
                return opt2.recall - opt1.recall;
            case "lucidity_ascending":
                return opt1.lucidity - opt2.lucidity;
            case "lucidity_descending":
                return opt2.lucidity - opt1.lucidity;
            case "control_ascending":
                return opt1.control - opt2.control;
            case "control_descending":
                return opt2.control - opt1.control;
            case "vividness_ascending":
                return opt1.vividness - opt2.vividness;
            case "vividness_descending":
                return opt2.vividness - opt1.vividness;
            case "subjective_duration_ascending":
                return opt1.subjectiveDuration - opt2.subjectiveDuration;
            case "subjective_duration_descending":
                return opt2.subjectiveDuration - opt1.subjectiveDuration;
            default:
                // By default the newest sleepTime comes first, and startTime settles ties.
                different = opt2.sleepTime - opt1.sleepTime;
                // The int cast treats differences that are exact multiples of 2^32 as ties.
                if((int)different == 0)
                    different = opt2.getStartTime() - opt1.getStartTime();
                break;
        }
        // signum keeps long differences from overflowing an int result.
        return Long.signum(different);
    }
}
