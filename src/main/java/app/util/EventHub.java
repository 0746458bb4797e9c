package app.util;

import java.util.ArrayList;
import java.util.List;

public class EventHub {
    public interface LongListener {
        void onLongEvent(long id, long timestamp, long duration, short expansion, String tableName, String comment);
    }

    public interface IntListener {
        void onIntEvent(int arg1, int arg2, int arg3, int arg4);
    }

    public static List<LongListener> longListeners = new ArrayList<>();
    public static List<IntListener> intListeners = new ArrayList<>();

    public static void addLongListener(LongListener listener){
        longListeners.add(listener);
    }

    public static void notifyLongListeners(long id, long timestamp, long duration, short expansion, String tableName, String comment){
        for(LongListener listener : longListeners){
            listener.onLongEvent(id, timestamp, duration, expansion, tableName, comment);
        }
    }

    public static void notifyIntListeners(int volume, int volumeProgress, int durationSpan, int durationProgress){
        for(IntListener listener : intListeners) {
            listener.onIntEvent(volume, volumeProgress, durationSpan, durationProgress);
        }
    }
}
