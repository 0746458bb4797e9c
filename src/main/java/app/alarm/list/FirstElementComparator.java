package app.alarm.list;

import java.util.Comparator;

// Compares long arrays by their first element
public class FirstElementComparator implements Comparator<long[]>{

        public FirstElementComparator(NapHistoryAdapter f){
            //Do-nothing Constructor
        }

        @Override
        public int compare(long[] a, long[] b) {
            // Only element 0 is read, so both arrays must be non-empty.
            return a[0] == b[0] ? 0 : a[0] == -1 ? 1 : b[0] == -1 ? -1 : a[0] < b[0] ? -1 : 1;
        }
    }
