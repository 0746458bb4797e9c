/*
 * Serves both as one dream journal entry, whose constructor parses dream sign and trigger ID
 * lists, and as a Comparator over such entries. compare reads the global sort key from
 * SleepStore.getInstance().filter on every call and orders by ID, sleep time or one of the rating
 * fields, ascending or descending; unknown keys fall back to newest sleep time first. An instance
 * used as a comparator ignores its own fields and compares only its two arguments.
 */
package app.dream;

import app.sleep.alarm.SleepStore;
import java.util.ArrayList;
import java.util.Comparator;

public class DreamSorter implements Comparator {
    public long napId = 0;
    public String title = "";
    public String summary = "";
    public String getSummary()
    {
        return summary;
    }
    public long getNapId()
    {
        return napId;
    }

    public int subjectiveDuration = 0;
    public String dildTriggers = "";
    public int lucidity = 0;

    /**
     * Both lists start empty and stay empty unless the matching constructor string is non-empty.
     */
    public ArrayList<Integer> dreamSignIds = new ArrayList<Integer>();
    public ArrayList<Integer> dildTriggerIds = new ArrayList<Integer>();

    public long dreamId = 0;
    public String getTitle()
    {
        return title;
    }

    public long timestamp = 0;
    public long getTimestamp()
    {
        return timestamp;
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
     * dreamSigns_ and dildTriggers must be comma-separated integers without spaces; any other token
     * throws NumberFormatException. dreamSketch_, lucidityMethod_ and lucid_ are not stored.
     */
    public DreamSorter(long dreamId_, long timestamp_, long napId_, String title_, String summary_, int subjectiveDuration_, String dreamSketch_, String dildTriggers_, int lucidity_, int recall_, int vividness_, int control_, String dreamSigns_, int pleasantness_, int lucidityMethod_, int lucid_, long sleepTime_)
    {
        dreamId = dreamId_;
        title = title_;
        timestamp = timestamp_;
        sleepTime = sleepTime_;
        napId = napId_;
        summary = summary_;
        subjectiveDuration = subjectiveDuration_;
        dildTriggers = dildTriggers_; // comma separated list of activity ids
        lucidity = lucidity_;
        recall = recall_;
        vividness = vividness_;
        control = control_;
        pleasantness = pleasantness_;
        // A null or empty dreamSigns_ string leaves dreamSignIds empty instead of failing on parseInt.
        if(dreamSigns_ != null && !dreamSigns_.equals("")) {
            // Example: "3,7,12" yields dreamSignIds 3, 7 and 12, in that order.
            String[] idList = dreamSigns_.split(",");
            for(int a = 0; a < idList.length; ++a)
            dreamSignIds.add(Integer.parseInt(idList[a]));
        }
        // Parses the field assigned above rather than the parameter, which holds the same string
        // at this point.
        if(dildTriggers != null && !dildTriggers.equals(""))
        {
            String[] idList = dildTriggers.split(",");
            for (int i = 0; i < idList.length; i++)
                dildTriggerIds.add(Integer.parseInt(idList[i]));
        }
    }

    @Override
    public int compare(Object o, Object t1)
    {
        DreamSorter opt1 = (DreamSorter) o;
        DreamSorter opt2 = (DreamSorter) t1;
        // Read on every comparison, so the filter must stay the same for the whole sort; a null
        // filter makes the string switch throw NullPointerException.
        String order = SleepStore.getInstance().filter;
        long different = 0;
        switch(order)
        {
            case "dream_id_ascending":
                return (int)(opt1.dreamId - opt2.dreamId);
            case "dream_id_descending":
                return (int)(opt2.dreamId - opt1.dreamId);
            case "time_ascending":
                // The two time keys keep the long difference and return only its sign below, so
                // large gaps still give -1, 0 or 1: with sleepTime 5000 and 3000, time_descending
                // gives 3000 - 5000 = -2000, returning -1 and placing the 5000 entry first.
                different = opt1.sleepTime - opt2.sleepTime;
                break;
            case "time_descending":
                different = opt2.sleepTime - opt1.sleepTime;
                break;
            case "pleasantness_ascending":
                // Rating keys return the raw int difference: recall 4 against 2 under
                // recall_ascending gives 2, so the first entry sorts after the second.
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
                // By default the newest sleepTime comes first, and timestamp settles ties.
                different = opt2.sleepTime - opt1.sleepTime;
                if((int)different == 0)
                    different = opt2.getTimestamp() - opt1.getTimestamp();
                break;
        }
        // Reached only by the two time keys and the default; every other case returns above.
        return Long.signum(different);
    }
}
