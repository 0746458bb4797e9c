/*
 * Turns a night of per-epoch activity values into sleep cycles, one stage per epoch, a drawn
 * hypnogram and per-stage durations, then hands the result to the requesting service. A caller
 * builds a SleepInput and runs the task. doInBackground then merges earlier cycle onsets read from
 * SleepDatabase with an onset detected in this session. It smooths the activity over two window
 * sizes, predicts later onsets, and assigns the stage codes -1 (awake), 0 (REM), 1 (N1), 2 (N2)
 * and 3 (N3), which become Path segments and totals. The onsets go back out as an "index,time;"
 * string in the same layout the database string is parsed from, and onPostExecute passes the
 * SleepResult to the service's processEpoch.
 */
package app.badge;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Path;
import android.os.AsyncTask;

import app.database.SleepDatabase;
import app.sleep.alarm.SleepStore;

import com.briteria.customviews.SleepDataView;
import com.briteria.services.ActigraphService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

public class SleepStagingTask extends AsyncTask<SleepStagingTask.SleepInput, Void, SleepStagingTask.SleepResult> {



    /**
     * Holds no state, so nothing carries over between runs; every input arrives in the SleepInput
     * passed to execute.
     */
    public SleepStagingTask(){

    }


    /**
     * Runs on the AsyncTask worker thread and reads only params[0]. Returns null for fewer than
     * two activity values. Otherwise each smoothed list and the stage list built here get exactly
     * one entry per epoch, while the onset lists get one entry per cycle.
     */
    @Override
    public SleepResult doInBackground(SleepInput... params) {
        ArrayList<Float> activityValues = params[0].getActivityValues();
        String storedEvents = params[0].getStoredEvents();
        float sampleRate = params[0].getSampleRate();
        float epochLength = params[0].getEpochLength();
        float SCALE_FACTOR = params[0].getPixelsPerEpoch();
        float threshold = params[0].getThreshold();
        float cap = params[0].getActivityCap();
        int windowSize = params[0].getWindowSize();
        int height = params[0].getHeight();
        Context context = params[0].getContext();
        long startTime = params[0].getStartTime();
        long endTime = params[0].getEndTime();
        // Density scale taken from SleepDataView, used below to turn the dp offsets of the stage
        // levels into pixels.
        float dpScale = (SleepDataView.dpScale);

        // A single epoch gives nothing to smooth or stage; the empty case is caught two lines
        // further down, and both end with a null result.
        if (activityValues.size() == 1) return null;

        Locale l = Resources.getSystem().getConfiguration().locale;

        if (activityValues.size() == 0) return null;


        // stored onsets come as "index,time;" pairs
        String onsetJSON = SleepDatabase.getInstance(context).getCycleOnsets(startTime);

        // tempCycleOnsetTimes stays index-aligned with cycleOnsets, while gapTracker holds only
        // this session's onsets, which match the tail of cycleOnsets.
        ArrayList<Long> tempCycleOnsetTimes = new ArrayList<Long>();
        ArrayList<Integer> cycleOnsets = new ArrayList<Integer>();
        ArrayList<Float> postOnsetActivityValues = new ArrayList<Float>();
        ArrayList<Float> movingAverageValues = new ArrayList<Float>();

        ArrayList<Integer> gapTracker = new ArrayList<>();
        ArrayList<Integer> durations = new ArrayList<>();
        // An empty string means no earlier cycles. Each ';'-separated record must hold an int
        // index and a long time separated by a comma, or parseInt/parseLong or the array access
        // throws out of doInBackground.
        if (!onsetJSON.equals("")) {
            String[] splitString = onsetJSON.split(";");


            ArrayList<Integer> cycleOnsetsTemp = new ArrayList<Integer>();
            ArrayList<Long> cycleOnsetsTimesTemp = new ArrayList<Long>();

            for (int i=0 ; i<splitString.length;i++){
                String[] onsetSplit = splitString[i].split(",");
                cycleOnsetsTemp.add(Integer.parseInt(onsetSplit[0]));
                cycleOnsetsTimesTemp.add(Long.parseLong(onsetSplit[1]));

            }


            // Only onsets timed before this session's start are kept, each paired by position with
            // its time.
            cycleOnsets.clear();
            for (int i=0; i<cycleOnsetsTimesTemp.size(); i++){
                if (cycleOnsetsTimesTemp.get(i)<startTime) {
                    cycleOnsets.add(cycleOnsetsTemp.get(i));
                    tempCycleOnsetTimes.add(cycleOnsetsTimesTemp.get(i));
                }
            }

        }


        long sleepDuration = endTime - startTime;
        // Whole seconds of the session, truncated; compared with 3600 below and scaled back to
        // milliseconds for the wake total.
        long sleepTime = sleepDuration/ 1000 * 1;


        float total=0;
        for (int i=0;i<activityValues.size();i++){
            total=total+activityValues.get(i);
        }

        // Session mean, used as the medium level of every epoch before the onset.
        float averageActivityValue = total/activityValues.size();


        Path remPath = new Path();
        Path nremPath = new Path();

        // Epoch counts for ten and fifteen minutes: 10 and 15 with 60000 ms epochs; with 45000 ms
        // epochs tenMinutes is ceil(13.33) = 14 and fifteenMinutes is 20.
        int tenMinutes = (int) Math.ceil(600000/epochLength);


        int fifteenMinutes = Math.round(15*60*1000/epochLength);

        postOnsetActivityValues.clear();
        movingAverageValues.clear();

        gapTracker.clear();
        // More earlier cycles make the quiet test looser and its window shorter: alpha rises 0.07
        // per onset up to 1.4, and beta falls to a floor of 0.65. With no onsets alpha = 1.2 and
        // beta = 0.7; with two, alpha = 1.34 and beta = max(0.65, 0.56) = 0.65.
        float alpha=(float) Math.min(1.4, 1.2f + 0.07*cycleOnsets.size());
        float beta=(float) Math.max(.65, .7 - 0.07*cycleOnsets.size());


        // The last slot of cycleOnsets is the onset to detect in this session. A -1 placeholder is
        // appended when none exist; otherwise the newest stored onset is overwritten with -1, and
        // gapTracker starts with that same slot.
        if (cycleOnsets.size()==0){
            cycleOnsets.add(-1);
            tempCycleOnsetTimes.add(System.currentTimeMillis());
        }
        cycleOnsets.set(cycleOnsets.size()-1,-1);
        gapTracker.add(-1);
        tempCycleOnsetTimes.set(cycleOnsets.size()-1,System.currentTimeMillis());


        // Index of the onset the staging pass waits for; it moves forward each time the pass
        // crosses an onset.
        int cycleCounter=cycleOnsets.size()-1;

        // A single pass both searches for this session's onset and fills movingAverageValues.
        for(int i=0; i <activityValues.size(); i++){
            // Once the onset slot leaves -1, later epochs are collected as post-onset values
            // instead of being searched.
            if (cycleOnsets.get(cycleOnsets.size()-1)==-1) {


                // The quiet-window search runs only over the first 80% of epochs, and only while a
                // full window of ceil(tenMinutes*beta) epochs fits at i.
                if (i<Math.round(activityValues.size() * .8f)) {
                    if (activityValues.size() - 1 >= Math.ceil(tenMinutes * beta) + i) {


                        float localTotal=0;
                        int localCount=0;
                        // The reference mean covers every epoch from 0 to the end of the window,
                        // not only the window itself.
                        for (int k = 0; k < (int) Math.ceil(tenMinutes * beta)+ i; k++){
                            localTotal=localTotal+activityValues.get(k);
                            localCount++;
                        }


                        float localMeanActivityValue = localTotal / localCount;
                        int quietCounter = 0;


                        for (int k = i; k < (int) Math.ceil(tenMinutes * beta) + i ; k++){
                            if (activityValues.get(k)<alpha*localMeanActivityValue) {
                                quietCounter++;
                                // The counter reaches the window length only if every epoch in the
                                // window is below alpha times the mean. The onset is then set back
                                // from the window's last epoch k by (k-1)/4 in integer division: a
                                // window of 7 starting at i = 20 has k = 26, so the onset is 26 -
                                // 6 = 20.
                                if (quietCounter==(int) Math.ceil(tenMinutes * beta)) {
                                    cycleOnsets.set(cycleOnsets.size() - 1,  (k) - ((k-1)/4) );
                                    gapTracker.set(0, cycleOnsets.get(cycleOnsets.size() - 1));
                                    // Onset times are startTime plus index times epochLength;
                                    // predicted onsets below use the same conversion.
                                    tempCycleOnsetTimes.set(cycleOnsets.size()-1, startTime+(long) (cycleOnsets.get((cycleOnsets.size()-1))*epochLength/1));

                                }
                            }
                        }
                    }
                }
                else if (sleepTime > 3600) {
                    // no quiet onset found early enough: start the cycle at this epoch
                    cycleOnsets.set(cycleOnsets.size()-1, i);
                    // Past the 80% mark this fallback applies only to sessions over an hour;
                    // shorter ones keep -1 in the slot, which later stages every epoch as awake.
                    gapTracker.set(0, i);
                    tempCycleOnsetTimes.set(cycleOnsets.size()-1, startTime+(long) (i*epochLength/1));
                    postOnsetActivityValues.clear();
                }
            }
            else postOnsetActivityValues.add(activityValues.get(i));


            // Interior epochs get a centred mean of 2*(fifteenMinutes-1)+1 values: 29 epochs, i-14
            // to i+14, with 60000 ms epochs.
            if(i>=fifteenMinutes-1 && i < activityValues.size()-(fifteenMinutes)){
                float sum = 0.0f;
                for (int k = 0; k < (fifteenMinutes-1)*2+1 ; k++){
                    sum = sum + activityValues.get((i-(fifteenMinutes-1))+k);
                }
                sum = sum/((fifteenMinutes-1)*2+1);
                movingAverageValues.add(sum);
            }
            else if(i<fifteenMinutes - 1){
                // Near the start the window shrinks symmetrically to the first 2i+1 epochs, and
                // epoch 0 uses its own value clipped at cap. This branch is tested before the tail
                // branch, so a short recording uses it for every i below fifteenMinutes-1.
                if (i==0){
                    movingAverageValues.add(Math.min(cap,activityValues.get(0)));
                }
                else {
                    float sum = 0.0f;
                    for(int k = 0; k < Math.min(activityValues.size(),2*i+1); k++){
                        sum = sum + activityValues.get(k);
                    }
                    sum = sum/(Math.min(activityValues.size(),2*i+1));
                    movingAverageValues.add(sum);
                }
            }
            else if(i>=activityValues.size()-fifteenMinutes){
                // The tail mirrors the head: the last epoch is clipped at cap, and other tail
                // epochs average the final (size-1-i)*2+1 epochs.
                if (i == activityValues.size()-1){
                    movingAverageValues.add(Math.min(cap,activityValues.get(activityValues.size()-1)));
                }
                else {
                    float sum = 0.0f;
                    for (int k = 0; k < (activityValues.size()-1-i)*2+1; k++){
                        sum = sum + activityValues.get(activityValues.size()-1-k);
                    }
                    sum = sum/((activityValues.size()-1-i)*2+1);
                    movingAverageValues.add(sum);
                }
            }
        }

        Collections.sort(postOnsetActivityValues);

        int preOnsetCounter = 0;
        ArrayList<Float> mediumActivityValues = new ArrayList<Float>();

        // Epochs in 90 minutes; each post-onset epoch averages capped values over
        // 2*overallWindow+1 epochs, which is 181 for 60000 ms epochs.
        int overallWindow = (int) Math.round(1000*60*90/epochLength);

        for (int i = 0; i < activityValues.size(); i ++) {
            // Epochs from size minus the post-onset count onward are post-onset; earlier ones get
            // the session mean and are counted in preOnsetCounter.
            if(i>=activityValues.size()-postOnsetActivityValues.size()){
                mediumActivityValues.add(0.0f);
                // backOff stretches the window forward by the epochs lost at the onset boundary,
                // and forwardOff stretches it backward near the end, so the width holds when the
                // data are long enough. With 60000 ms epochs and the onset at P, epoch P averages
                // P..P+180, and an epoch far from both edges averages i-90..i+90.
                int backOff = Math.max((int) (0), overallWindow - (i-preOnsetCounter));
                int forwardOff = Math.max((int) (0), i - (activityValues.size()-(overallWindow+1)));

                int starting = Math.max(activityValues.size()-postOnsetActivityValues.size(),i-(forwardOff+overallWindow));
                int ending = Math.min(activityValues.size(), i+overallWindow+1+backOff);
                int counter = 0;
                for (int k = starting; k < ending; k++){
                    mediumActivityValues.set(i,mediumActivityValues.get(i)+Math.min(cap, activityValues.get(k)));
                    counter++;
                }
                mediumActivityValues.set(i,mediumActivityValues.get(i)/counter);
            }
            else {
                mediumActivityValues.add(averageActivityValue);
                preOnsetCounter++;

            }
        }

        // length in minutes of each quiet run, recorded where the run starts growing
        int epochIndex = 0;

        // counter is the run of consecutive epochs from epochIndex below cap/4. Inside a run each
        // later start sees a shorter run, so only a run's first epoch beats the previous counter:
        // quiet epochs 10..19 with 60000 ms epochs give durations[10] = 10 and zeros for 11..19.
        int maxDifference = 0;
        while (epochIndex < activityValues.size()) {
            int counter=0;
            for (int k = epochIndex; k<activityValues.size();k++){
                if (activityValues.get(k) < cap / 4){
                    counter++;
                } else {
                    break;
                }
            }


            if (counter>maxDifference){
                durations.add(Math.round(counter*(epochLength)/(1000*60)));
            }
            else {
                durations.add(0);
            }
            maxDifference = counter;
            epochIndex++;

        }



        // Cycle spacing limits in epochs: 50 and 115 for the first cycle, and 65, 120 and 60 for
        // later ones, with 60000 ms epochs.
        int MIN_FIRSTONSET_DELAY = (int) Math.floor(50*60*1000/epochLength);
        int MAX_FIRSTONSET_DELAY= (int) Math.ceil(115*60*1000/epochLength);

        int MIN_ONSET_DELAY = (int) Math.floor(65*60*1000/epochLength);
        int MAX_MIDONSET_DELAY = (int) Math.ceil(120*60*1000/epochLength);
        int MID_ONSET_DELAY = (int) Math.floor(60*60*1000/epochLength);


        // Set when the first prediction from the session onset used a spacing shorter than
        // MIN_ONSET_DELAY and still fit in the data; staging then uses a quarter of the wake
        // window before the last real onset.
        boolean superExtended = false;

        // predict the following cycle onsets from the last known one
        onsetLoop:
        for (int i=cycleOnsets.size()-1; ; i++) {

            // Starts at the session onset and appends one predicted onset per pass, each pass
            // starting from the one just added, until the next minimum spacing reaches past the
            // last epoch. The spacing is MIN_FIRSTONSET_DELAY after index 0, MID_ONSET_DELAY when
            // the data left after the onset is between MID and MIN_ONSET epochs, and
            // MIN_ONSET_DELAY otherwise.
            int gap = movingAverageValues.size()-cycleOnsets.get(i);
            if (movingAverageValues.size() <= cycleOnsets.get(i)+(i==0?MIN_FIRSTONSET_DELAY:(gap>=MID_ONSET_DELAY&&gap<MIN_ONSET_DELAY?MID_ONSET_DELAY:MIN_ONSET_DELAY))) {
                break;

            }
            else if (i == cycleOnsets.size() - 1 && movingAverageValues.size() <= cycleOnsets.get(i) + MIN_ONSET_DELAY) {
                superExtended = true;
            }

            // The new onset starts at the minimum spacing and is recorded in all three lists
            // before the search below moves it.
            cycleOnsets.add((cycleOnsets.get(i)+(i==0?MIN_FIRSTONSET_DELAY:(gap>=MID_ONSET_DELAY&&gap<MIN_ONSET_DELAY?MID_ONSET_DELAY:MIN_ONSET_DELAY))));
            tempCycleOnsetTimes.add(startTime + (long) ((cycleOnsets.get(i)+(i==0?MIN_FIRSTONSET_DELAY:(gap>=MID_ONSET_DELAY&&gap<MIN_ONSET_DELAY?MID_ONSET_DELAY:MIN_ONSET_DELAY)))*epochLength/1));
            gapTracker.add(cycleOnsets.get(i)+(i==0?MIN_FIRSTONSET_DELAY:(gap>=MID_ONSET_DELAY&&gap<MIN_ONSET_DELAY?MID_ONSET_DELAY:MIN_ONSET_DELAY)));

            // Looks from the minimum to the maximum spacing, or the last epoch, for the highest
            // score, and a strict > keeps the earliest tie. The score is the moving average times
            // 1 + cos(2π(k - centre)/(3*fifteenMinutes))/0.9, or /1.1 after the first cycle, times
            // 1 + durations[k]/5. The centre is 75 or 90 minutes past the onset. For a first cycle
            // with 60000 ms epochs, k at the centre and a 10-minute quiet run starting at k give
            // factors 2.11 and 3.
            for (int k = cycleOnsets.get(i)+(i==0?MIN_FIRSTONSET_DELAY:(gap>=MID_ONSET_DELAY&&gap<MIN_ONSET_DELAY?MID_ONSET_DELAY:MIN_ONSET_DELAY)); k < Math.min(movingAverageValues.size(),cycleOnsets.get(i)+(i==0?MAX_FIRSTONSET_DELAY:MAX_MIDONSET_DELAY));k++){

                double original = (movingAverageValues.get(k))*(1+Math.cos(2*Math.PI*(k-(cycleOnsets.get(i) + (i==0?75*1000*60/epochLength:90*1000*60/epochLength)))/(double) (fifteenMinutes*3))/(i==0?.9f:1.1f)) *(1+durations.get(k)/5.0f);
                double compare = (movingAverageValues.get(cycleOnsets.get(i+1)))*(1+Math.cos(2*Math.PI*(cycleOnsets.get(i+1)-(cycleOnsets.get(i) + (i==0?75*1000*60/epochLength:90*1000*60/epochLength)))/(double) (fifteenMinutes*3))/(i==0?.9f:1.1f))*(1+durations.get(cycleOnsets.get(i+1))/5.0f);

                if (original>compare){
                    cycleOnsets.set(i+1,k);
                    gapTracker.set(gapTracker.size()-1,cycleOnsets.get(i+1));
                    tempCycleOnsetTimes.set(i+1,startTime+(long) (k*epochLength/1));
                }
            }



            // Pushes the onset forward one epoch at a time. It stops when activity drops below
            // half its medium level, when the moving average falls under 90% of its onset value,
            // after more than 20 added minutes, or when the cycle would exceed 110 minutes. The
            // onset then lands one epoch before the stop. Reaching the last epoch first leaves the
            // onset where the search put it.
            int FORWARD_OFFSET = 0;
            while (true) {
                if (cycleOnsets.get(i+1)+FORWARD_OFFSET+1 >= movingAverageValues.size()) {
                    continue onsetLoop;
                }
                FORWARD_OFFSET++;

                if (activityValues.get(cycleOnsets.get(i+1)+FORWARD_OFFSET) < mediumActivityValues.get(cycleOnsets.get(i+1)+FORWARD_OFFSET)/2) break;
                if (movingAverageValues.get(cycleOnsets.get(i+1)+FORWARD_OFFSET)<movingAverageValues.get(cycleOnsets.get(i+1))*.9) break;
                if (FORWARD_OFFSET*(epochLength/(1000*60))>20)break;
                if ((cycleOnsets.get(i+1)+FORWARD_OFFSET-cycleOnsets.get(i)) * (epochLength/(1000*60))>90+20) break;
            }
            cycleOnsets.set(i+1,(cycleOnsets.get(i+1)+FORWARD_OFFSET-1));
            gapTracker.set(gapTracker.size()-1,cycleOnsets.get(i+1));
            tempCycleOnsetTimes.set(i+1,startTime+(long) (cycleOnsets.get(i+1)*epochLength/1));



        }


        // The 90th percentile of the moving averages, taken from a sorted copy so
        // movingAverageValues keeps epoch order; with 100 values it is the element at index 90.
        ArrayList<Float> tempMovingAvgValues = new ArrayList<Float>();

        for (int i=0; i<movingAverageValues.size(); i++) {
            tempMovingAvgValues.add(movingAverageValues.get(i));
        }
        float movingAvgSleepThreshold;


        if (tempMovingAvgValues.size() > 0) {
            Collections.sort(tempMovingAvgValues);
            movingAvgSleepThreshold = tempMovingAvgValues.get(Math.min(tempMovingAvgValues.size()-1, (int) Math.floor(.9*tempMovingAvgValues.size())));
        } else {
            movingAvgSleepThreshold = 100;
        }

        // Stage levels in dp up from the bottom of a view of this height. Android y grows
        // downward, so awake is drawn highest, then REM, N1, N2, and N3 lowest.
        float thresholdY = height-(int) ((41)*dpScale);
        float remThresholdY = height-(int) ((59)*dpScale);
        float nremThresholdY = height-(int) ((23)*dpScale);
        float n3ThresholdY = height-(int) ((5)*dpScale);
        float awakeThresholdY = height-(int) ((77)*dpScale);

        remPath.moveTo(0.0f,awakeThresholdY);



        int stageCounter = 0;                        //Current stage count


        // Hour of the session start in the default time zone. sizes turns it into a minimum index
        // for the per-cycle tables, so some start hours skip the first entries.
        Calendar calendarInstance = Calendar.getInstance();
        calendarInstance.setTimeInMillis(startTime);
        int currentHour = calendarInstance.get(Calendar.HOUR_OF_DAY);
        int[] sizes = new int [] {0,0,1,2,2,3,3,3,2,2,2,2,1,1,2,2,2,1,1,0,0,0,0,0};


        // minutes of wake allowed before a cycle onset, indexed by cycle
        int[] n3durations = new int[]{15,19,24,30,37};

        // n3starts, n3end and n3ratios share the index max(sizes[hour], min(4, cycleCounter-1));
        // later entries give lower N3 ratios and shorter N3 limits.
        int[] n3starts = new int[]{30,35,45,45,45};

        int[] n3end = new int[]{50,40,30,20,15};
        float[] n3ratios = new float[]{.99f,.93f,.88f,.83f,.79f};


        int start_minute_temp = (int) Math.floor(movingAverageValues.size()*.04f);

        while (start_minute_temp<Math.ceil(movingAverageValues.size()*.98)) {

            float now=movingAverageValues.get(start_minute_temp);
            start_minute_temp++;

        }

        int endT=movingAverageValues.size();


        int cyclesCounter;


        // The last onset is clamped to 0 so a -1 slot still yields an end; endSleep defaults to 90
        // minutes after it.
        int lastmincyclecheck=Math.max(0,cycleOnsets.get(cycleOnsets.size()-1));

        float epochMinutes = epochLength/60000f;

        final long alarmTime;
        final long wakeTime;
        final long sleepTime2;
        final long timesleep;
        final boolean estimatedAlarm;
        int endSleep = lastmincyclecheck+(int)(90f/(epochLength/60000f));

        // The estimate needs a detected onset and at least one prediction. Within 115 minutes of
        // the second-to-last onset, that cycle counts as current and estimatedAlarm is set; later,
        // the last onset is used.
        if (cycleOnsets.size()>1&&cycleOnsets.get(cycleOnsets.size()-1)!=-1&&gapTracker.size()>1) {
            if (System.currentTimeMillis()<tempCycleOnsetTimes.get(tempCycleOnsetTimes.size()-2)+(115*60*1000)) {

                // The differences telescope, so avg = (gapTracker[size-2] - gapTracker[0]) /
                // (size-2). For 20, 110, 200 this is 90, so with 60000 ms epochs the base lands 90
                // minutes after the second-to-last onset.
                if (gapTracker.size()>2) {
                    float avg=0;
                    int c=0;

                    for (int i=gapTracker.size()-2; i>0; i--) {
                        c++;
                        avg=avg+(gapTracker.get(i)-gapTracker.get(i-1));

                    }
                    avg=avg/c;
                    // Midpoint of (second-to-last onset + avg) and (last onset + 90 minutes):
                    // onsets 110 and 200 with avg 90 and 60000 ms epochs give round((90 + 290 +
                    // 110) / 2) = 245.
                    endSleep=Math.round((avg+endSleep+cycleOnsets.get(cycleOnsets.size()-2))/2f);
                    timesleep=(long)(avg*epochLength/1)+tempCycleOnsetTimes.get(tempCycleOnsetTimes.size()-2);
                } else {
                    // With a single prediction there is no spacing to average, so a 90-minute
                    // cycle after the second-to-last onset is assumed.
                    endSleep = Math.max(0,cycleOnsets.get(cycleOnsets.size()-2))+(int)(90f/(epochLength/60000f));
                    timesleep=90*60*1000+tempCycleOnsetTimes.get(tempCycleOnsetTimes.size()-2);
                }
                sleepTime2=tempCycleOnsetTimes.get(tempCycleOnsetTimes.size()-2)+(115*60*1000);
                wakeTime=tempCycleOnsetTimes.get(tempCycleOnsetTimes.size()-2)+(85*60*1000);
                int gaptracker=cycleOnsets.size()-1;
                cyclesCounter=gaptracker;
                estimatedAlarm=true;

            } else {
                float avg=0;
                int c=0;

                // Here the last spacing is included too: for 20, 110, 200 the sum is 180 over 2
                // gaps, again 90.
                for (int i=gapTracker.size()-1; i>0; i--) {
                    c++;
                    avg=avg+(gapTracker.get(i)-gapTracker.get(i-1));

                }
                avg=avg/c;
                endSleep=Math.round((avg+endSleep+cycleOnsets.get(cycleOnsets.size()-1))/2f);
                timesleep=(long)(avg*epochLength/1)+tempCycleOnsetTimes.get(tempCycleOnsetTimes.size()-1);
                sleepTime2=tempCycleOnsetTimes.get(tempCycleOnsetTimes.size()-1)+(115*60*1000);
                wakeTime=tempCycleOnsetTimes.get(tempCycleOnsetTimes.size()-1)+(85*60*1000);
                int gaptracker=cycleOnsets.size();
                cyclesCounter=gaptracker;
                estimatedAlarm=false;
            }



        } else {

            // Without a detected onset or any prediction the base is 82 minutes after the last
            // onset time, which is the moment the task ran while the slot holds -1.
            endSleep = Math.max(0,cycleOnsets.get(cycleOnsets.size()-1))+(int)(90f/(epochLength/60000f));
            timesleep=82*60*1000+tempCycleOnsetTimes.get(tempCycleOnsetTimes.size()-1);
            sleepTime2=tempCycleOnsetTimes.get(tempCycleOnsetTimes.size()-1)+(115*60*1000);
            wakeTime=tempCycleOnsetTimes.get(tempCycleOnsetTimes.size()-1)+(85*60*1000);
            int gaptracker=cycleOnsets.size();
            cyclesCounter=gaptracker;
            estimatedAlarm=false;
        }


        // Sleep start and alarm sit 2 minutes either side of the base.
        long sleepStartTime=timesleep+2*60*1000;
        alarmTime=timesleep-2*60*1000;



        // A start hour of 3 gives sizes[3] = 2, so the index is at least 2 and at least 24 minutes
        // are subtracted.
        long bedtime = alarmTime-(n3durations[Math.max(sizes[currentHour],Math.min(4,Math.max(0,cycleCounter-1)))])*60*1000/1;

        // A temporary end entry gives the staging pass an onset after the last real one; it is
        // removed after drawing.
        cycleOnsets.add(endSleep);

        // first epoch of the wake window before the next onset
        int wakeUp = endSleep-(int)(n3durations[0]/epochMinutes);

        // Epoch counts for 420 s and 180 s, which are 7 and 3 with 60000 ms epochs. The first lets
        // an N3 run continue regardless of activity; the second sets how many N1 or N2 epochs are
        // drawn before a deeper stage.
        int overallWindow_minutes_temp=(int) Math.round(420*1000/epochLength);
        int n2threshold_temp=(int) Math.round(180*1000/epochLength);
        ArrayList<Integer> stages = new ArrayList<>();
        boolean wakeup=false;
        boolean overboard=false;
        int n2n3counter=0;
        boolean wasAwake=false;
        int n3counter=0;
        int cyclesPassed=0;
        String sleepSwitch="Awake";
        for (int i=0; i<activityValues.size(); i++) {
            stageCounter++;
            // Minutes into the current cycle; stageCounter restarts at each crossing.
            int minuteCounter=(int) (stageCounter*epochMinutes);


            int WAKE_WINDOW_minutes = (int) ((activityValues.size()-1-i)*epochMinutes);
            // Awake comes first: before any cycle has begun, on activity above 4.5 times the
            // medium level, when no onset was detected, or in the final cycle with under 12
            // minutes both since its start and to the last epoch.
            if (cyclesPassed==0 || activityValues.get(i) > mediumActivityValues.get(i)*4.5f
                    || gapTracker.get(0) == -1 || cycleOnsets.get(cycleOnsets.size()-1-1) == -1
                    || (cyclesPassed>=2 && cycleCounter+1==cycleOnsets.size() && minuteCounter<12 && WAKE_WINDOW_minutes<12)) {

                stages.add(-1);
                wasAwake=true;

            }
            else if (wakeup || wasAwake && i<wakeUp || minuteCounter<=3) {

                // N1 covers the first epoch of a new cycle, the epoch after an awake one while
                // before the wake window, and the first 3 minutes of a cycle. continue skips the
                // crossing check, so a crossing on an N1 epoch is taken at the next epoch that is
                // not N1.
                stages.add(1);
                wasAwake=false;
                wakeup=false;
                continue;
            }
            else if (i>=wakeUp && minuteCounter>25 && (cyclesPassed<2 || !estimatedAlarm || cycleCounter+1!=cycleOnsets.size())) {

                // REM fills the wake window once the cycle is over 25 minutes old, except in the
                // final cycle of an estimated alarm after two or more crossings.
                stages.add(0);
            }
            else if (((n2n3counter>0&&n2n3counter<overallWindow_minutes_temp) || (activityValues.get(i)<cap/2&&movingAverageValues.get(i)<mediumActivityValues.get(i)*n3ratios[Math.max(sizes[currentHour],Math.min(4,cycleCounter-1))]))
                    && i<wakeUp-(int) Math.floor(n3starts[Math.max(sizes[currentHour],Math.min(4,cycleCounter-1))]*.25f/epochMinutes) && !overboard
                    || minuteCounter<=15&&activityValues.get(i)<mediumActivityValues.get(i)*.25f*n3ratios[Math.max(sizes[currentHour],Math.min(4,cycleCounter-1))]) {

                // N3 needs low activity and a moving average under the cycle's ratio of the medium
                // level, or an N3 run still shorter than the 420 s count. It must fall a quarter
                // of n3starts minutes before the wake window and not be overboard. Very low
                // activity in a cycle's first 15 minutes gives N3 regardless.
                stages.add(3);
                n3counter++;
                // With 60000 ms epochs and index 0, overboard is set after 65 N3 epochs (50 * 1.3)
                // and holds until the next crossing.
                if ((int) (n3counter * epochMinutes) >= (int) (n3end[Math.max(sizes[currentHour],Math.min(4,cycleCounter-1))] * epochMinutes * 1.3f)) {
                    overboard = true;

                }

                n2n3counter++;
            }
            else {
                // Any other epoch is N2, which ends the current N3 run.
                stages.add(2);
                n2n3counter=0;
            }

            // crossed into the next cycle
            if (cycleOnsets.size()>cycleCounter+1&&i+1>=cycleOnsets.get(cycleCounter)) {
                // When the next epoch reaches the awaited onset, the pass moves to the following
                // onset. The wake window is placed n3durations minutes before it, or a quarter of
                // that before the last real onset when superExtended is set.
                cycleCounter++;
                cyclesPassed++;
                if (cycleOnsets.get(cycleOnsets.size()-1-1)!=-1) {
                    wakeUp=cycleOnsets.get(cycleCounter)-(int)(n3durations[Math.max(sizes[currentHour],Math.min(4,cycleCounter-1))]/(cycleOnsets.size()-2==cycleCounter&&superExtended?4:1)/epochMinutes);

                    int backwardOff=0;

                    // move the wake window back while activity stays low before it
                    while (cyclesPassed>1 && cycleCounter!=cycleOnsets.size()-1) {
                        // From the second crossing on, except before the end entry, the window
                        // start slides earlier while activity stays below 0.3 times the medium
                        // level, for up to 1.25 times the window. The final start keeps 80% of the
                        // slide plus one epoch: 1-minute epochs, a 19-minute window, onset 200 and
                        // a slide of 5 give 200 - 4 - 19 - 1 = 176.
                        if (!(activityValues.get(cycleOnsets.get(cycleCounter)-backwardOff-(int) (n3durations[Math.max(sizes[currentHour],Math.min(4,cycleCounter-1))]/(cycleOnsets.size()-2==cycleCounter&&superExtended?4:1)/epochMinutes))<mediumActivityValues.get(cycleOnsets.get(cycleCounter)-backwardOff-(int) (n3durations[Math.max(sizes[currentHour],Math.min(4,cycleCounter-1))]/(cycleOnsets.size()-2==cycleCounter&&superExtended?4:1)/epochMinutes))*.3)) {
                            break;
                        }
                        backwardOff++;
                        if (backwardOff>(int) (n3durations[Math.max(sizes[currentHour],Math.min(4,cycleCounter-1))]*1.25f)/(cycleOnsets.size()-2==cycleCounter&&superExtended?4:1)/epochMinutes) {
                            break;
                        }
                    }
                    if (backwardOff>0) wakeUp=cycleOnsets.get(cycleCounter)+-(int)(backwardOff*.8f)-(int)(n3durations[Math.max(sizes[currentHour],Math.min(4,cycleCounter-1))]/(cycleOnsets.size()-2==cycleCounter&&superExtended?4:1)/epochMinutes)-1;
                }
                else {
                    // With no detected onset the wake window is measured back from endSleep.
                    wakeUp=endSleep-(int)(n3durations[Math.max(sizes[currentHour],Math.min(4,cycleCounter-1))]/(cycleOnsets.size()-2==cycleCounter&&superExtended?4:1)/epochMinutes);
                }

                // These resets start the new cycle: the next epoch is forced to N1, and the N3
                // limits start over.
                wakeup=true;
                overboard=false;
                n3counter=0;
                stageCounter=0;
            }
        }

        int nremdurationCounter=0;
        int remDuration=0;


        int deepSleepCount = 0;

        int n3ThresholdCounter=0;
        int nremthresholdcounter=0;

        // Draws and totals the stages, rewriting a few entries of stages in place.
        for (int i = 0; i < stages.size(); i++) {

            // An N2 epoch between N1 and REM or awake becomes N1.
            if (i>0&&stages.size()>i+1&& stages.get(i)==2 && stages.get(i-1)==1 && stages.get(i+1)<1) {
                stages.set(i, 1);
            }


            // The last epoch repeats the stage before it, and becomes awake when that stage is N1,
            // REM or awake and no alarm is enabled in SleepStore.
            if (stages.size()>0&&i==stages.size()-1&&stages.get(i)>stages.get(i)-1) {
                stages.set(i,stages.get(i-1));
                if (!SleepStore.getInstance().alarmEnabled&&stages.get(i)<=1) stages.set(i,-1);
            }
            int temp;
            // The drawn stage is capped without changing stages. After awake or REM, epochs draw
            // as at most N1 until n2threshold_temp N1 epochs are drawn; after N1 they draw as at
            // most N2 for that many N2 epochs. With 60000 ms epochs, N3 right after REM draws as 3
            // N1, then 3 N2, then N3.
            if (n3ThresholdCounter > 0) temp = Math.min(1, stages.get(i));
            else if (nremthresholdcounter > 0) temp = Math.min(2, stages.get(i));
            else temp = stages.get(i);


            switch (temp) {
                case -1:
                    // Each epoch adds a flat segment one SCALE_FACTOR wide at its level; lineTo
                    // from the previous point also draws the vertical step between stages.
                    remPath.lineTo(0.0f + (i + ((0.0f) * 1)) * SCALE_FACTOR, awakeThresholdY);
                    remPath.lineTo(0.0f + ((i + 1) + ((0.0f) * 1)) * SCALE_FACTOR, awakeThresholdY);
                    // After the loop sleepSwitch names the stage drawn for the final epoch.
                    sleepSwitch="Awake";
                    n3ThresholdCounter=n2threshold_temp;
                    break;
                case 3:
                    remPath.lineTo(0.0f + (i + ((0.0f) * 1)) * SCALE_FACTOR, n3ThresholdY);
                    remPath.lineTo(0.0f + ((i + 1) + ((0.0f) * 1)) * SCALE_FACTOR, n3ThresholdY);
                    deepSleepCount++;
                    sleepSwitch="N3";
                    break;
                case 2:
                    remPath.lineTo(0.0f + (i + ((0.0f) * 1)) * SCALE_FACTOR, nremThresholdY);
                    remPath.lineTo(0.0f + ((i + 1) + ((0.0f) * 1)) * SCALE_FACTOR, nremThresholdY);
                    if (nremthresholdcounter>0) nremthresholdcounter--;
                    nremdurationCounter++;
                    sleepSwitch="N2";
                    break;
                case 1:
                    remPath.lineTo(0.0f + (i + ((0.0f) * 1)) * SCALE_FACTOR, thresholdY);
                    remPath.lineTo(0.0f + ((i + 1) + ((0.0f) * 1)) * SCALE_FACTOR, thresholdY);
                    if (n3ThresholdCounter>0) n3ThresholdCounter--;
                    nremdurationCounter++;
                    sleepSwitch="N1";
                    nremthresholdcounter=n2threshold_temp;
                    break;
                case 0:
                    remPath.lineTo(0.0f + (i + ((0.0f) * 1)) * SCALE_FACTOR, remThresholdY);
                    remPath.lineTo(0.0f + ((i + 1) + ((0.0f) * 1)) * SCALE_FACTOR, remThresholdY);
                    sleepSwitch="REM";
                    remDuration++;
                    n3ThresholdCounter=n2threshold_temp;
                    break;
            }
        }


        cycleOnsets.remove(cycleOnsets.size()-1);


        // Totals follow the drawn stages, so capped epochs count as N1 or N2, and N1 and N2 share
        // lightMillis; wake is what remains of the whole-second session length.
        long remMillis = (int) Math.floor((remDuration*(epochLength/1)));

        long lightMillis = (int) Math.floor((nremdurationCounter*(epochLength/1)));
        long deepMillis = (int) Math.floor(deepSleepCount*(epochLength/1));
        long wake = 1000L*sleepTime-remMillis-lightMillis-deepMillis;

        // Ratio of the final epoch's activity to its medium level.
        float lastEpoch=activityValues.get(activityValues.size()-1)/mediumActivityValues.get(activityValues.size()-1);


        String markTemp="";
        ArrayList<Integer>cycleMarkers=new ArrayList<Integer>();
        // Writes this session's onsets newest first as "index,time;" records, pairing gapTracker
        // from its end with the newest onset times; cycleMarkers lists those onsets' positions in
        // cycleOnsets, oldest first.
        for (int i=0; i<gapTracker.size(); i++) {
            markTemp=markTemp+String.valueOf(gapTracker.get(gapTracker.size()-1-i))+","+String.valueOf(tempCycleOnsetTimes.get(tempCycleOnsetTimes.size()-1-i))+";";
            cycleMarkers.add(cycleOnsets.size()-gapTracker.size()+i);
        }


        SleepResult result = new SleepResult(cycleMarkers,cyclesCounter,sleepDuration,remMillis,lightMillis,wake,deepMillis,bedtime,sleepSwitch,wakeTime,sleepTime2,lastEpoch,movingAvgSleepThreshold,remPath,nremPath,endSleep,sleepStartTime,cycleOnsets,gapTracker,markTemp,tempCycleOnsetTimes,movingAverageValues, params[0].getService());
        return result;
    }


    /**
     * Runs on the main thread after doInBackground; a null result from too few epochs is not
     * passed on.
     */
    @Override
    public void onPostExecute(SleepResult result) {
        super.onPostExecute(result);

        if (result!=null)result.listener.processEpoch(result);
    }


    /**
     * Being a non-static inner class, each instance keeps a reference to the task that built it;
     * it adds only the listener to the values SleepDataView.SleepAnalysis takes.
     */
    public class SleepResult extends SleepDataView.SleepAnalysis {
        public ActigraphService listener=null;
        public SleepResult(ArrayList<Integer> cycleMarkers, int cyclesCounter, long sleepTime, long remMillis, long lightMillis, long wake, long deepMillis, long bedtime, String sleepSwitch, long wakeTime, long sleepTime2, float lastEpoch, float movingAvgSleepThreshold, Path remPath, Path nremPath, int endSleep, long sleepStartTime, ArrayList<Integer> cycleOnsets, ArrayList<Integer> gapTracker, String markTemp, ArrayList<Long> tempCycleOnsetTimes, ArrayList<Float> movingAverageValues, ActigraphService listener) {
            super(cycleMarkers, cyclesCounter, sleepTime, remMillis, lightMillis, wake, deepMillis, bedtime, sleepSwitch, wakeTime, sleepTime2, lastEpoch, movingAvgSleepThreshold, remPath, nremPath, endSleep, sleepStartTime, cycleOnsets, gapTracker, markTemp, tempCycleOnsetTimes, movingAverageValues);
            this.listener=listener;
        }


    }

    /**
     * Holder of one run's inputs with public fields and getters; as a non-static inner class it is
     * created through a task instance, as task.new SleepInput(...).
     */
    public class SleepInput
    {
        public ArrayList<Float> activityValues;
        public String storedEvents;
        public int sampleRate;
        public float epochLength;
        public float pixelsPerEpoch;
        public int threshold;
        public float activityCap;
        public int windowSize;
        public int height;
        public Context context;
        public long startTime;
        public long endTime;
        public ActigraphService service;


        /**
         * Keeps the list and context by reference, so the activity list is read as it stands on
         * the worker thread while the task runs.
         */
        public SleepInput(ActigraphService service, ArrayList<Float> activityValues, String storedEvents, int sampleRate, float epochLength, float pixelsPerEpoch, int threshold, float activityCap, int windowSize, int height, Context context, long startTime, long endTime) {
            this.service=service;
            this.activityValues = activityValues;
            this.storedEvents = storedEvents;
            this.sampleRate = sampleRate;
            this.epochLength = epochLength;
            this.pixelsPerEpoch = pixelsPerEpoch;
            this.threshold = threshold;
            this.activityCap = activityCap;
            this.windowSize = windowSize;
            this.height = height;
            this. context = context;
            this.startTime = startTime;
            this.endTime = endTime;

        }

        public Context getContext() {
            return context;
        }

        public String getStoredEvents() {
            return storedEvents;
        }

        public ArrayList<Float> getActivityValues() {

            return activityValues;
        }


        public long getEndTime() {
            return endTime;
        }

        public int getHeight() {
            return height;
        }

        /**
         * Upper clip for activity in smoothing, and the base of the cap/2 and cap/4 thresholds
         * used in staging.
         */
        public float getActivityCap() {
            return activityCap;
        }

        /**
         * Epoch length in milliseconds; every minute-to-epoch conversion in doInBackground divides
         * by it.
         */
        public float getEpochLength() {
            return epochLength;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public int getThreshold() {
            return threshold;
        }

        public ActigraphService getService() {
            return service;
        }

        public float getPixelsPerEpoch() {
            // Width in pixels of one epoch on the hypnogram path.
            return pixelsPerEpoch;
        }

        public long getStartTime() {
            return startTime;
        }

        public int getWindowSize() {
            return windowSize;
        }


    }

}
