/*
 * A static publish-subscribe hub. Listeners sit in two shared lists, and each notify method calls
 * every listener in its list in insertion order, on the caller's thread, with the given values.
 * IntListeners have no add method here, so they are added directly to the public intListeners
 * list.
 */
package app.util;

import java.util.ArrayList;
import java.util.List;

public class EventHub {
    public interface LongListener {
        void onLongEvent(long id, long timestamp, long duration, short expansion, String tableName, String comment);
    }

    public interface IntListener {
        void onIntEvent(int brightlightEvent, int natureSoundEvent, int vibrationEvent, int ringtoneEvent);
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

    public static void notifyIntListeners(int brightlightEvent, int natureSoundEvent, int vibrationEvent, int ringtoneEvent){
        for(IntListener listener : intListeners) {
            listener.onIntEvent(brightlightEvent, natureSoundEvent, vibrationEvent, ringtoneEvent);
        }
    }
}
