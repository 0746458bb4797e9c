package app.dream;

/**
 * Flat record of one dream entry. Its constructor receives more values than it keeps.
 */
public class DreamRecord {
    public long id;
    public String name;
    public long startTime;
    public long endTime;
    public int sleepLevel;
    public int deepLevel;
    public int remSize;
    public int awake;
    public int quality;
    public int score;
    public String notes;
    public int interruptions;
    public int heartRate;
    public int disruptions;
    public int sleepMinutes;
    public int clarityScore;
    public String tagList;
    public int maxLimit;
    public int distance;
    public int recallCount;
    public String description;
    public int clarity;
    public int repeatCount;
    public String category;
    public int pleasantness;
    public int latency;
    public String location;
    public int duration;
    public int durationLimit;
    public int startIndex;
    public String source;
    public int energy;
    public int cost;
    public String comment;
    public int control;
    public int limitMax;
    public String tagName;
    public int vividness;
    public int wakeLimit;
    public int ageCode;
    public String dreamText;
    public int wakeTime;
    public int bedtime;
    public String subtitle;
    public int sequence;
    public int rating;
    public String theme;
    public int order;
    public int minWake;
    public int flag;
    public int extra;
    public int emotion;
    public int extraValue;
    public String reservedText;

    /**
     * recordTime, reservedA, reservedB, extraText1 and extraText2 are accepted but not stored.
     */
    public DreamRecord(long id_, long recordTime, String name_, long startTime_, long endTime_, int sleepLevel_, int deepLevel_, int remSize_, int reservedA, int reservedB,
                       int awake_, int quality_, int score_, String extraText1, String extraText2, String notes_, int interruptions_, int heartRate_, int disruptions_,
                       int sleepMinutes_, int clarityScore_, String tagList_, int maxLimit_, int distance_, int recallCount_, String description_, int clarity_,
                       int repeatCount_, String category_, int pleasantness_, int latency_, String location_, int duration_, int durationLimit_, int startIndex_,
                       String source_, int energy_, int cost_, String comment_, int control_, int limitMax_, String tagName_, int vividness_, int wakeLimit_,
                       int ageCode_, String dreamText_, int wakeTime_, int bedtime_, String subtitle_, int sequence_, int rating_, String theme_, int order_,
                       int minWake_, int flag_, int extra_, int emotion_, int extraValue_, String reservedText_)
    {
        id = id_;
        name = name_;
        startTime = startTime_;
        // An endTime of 0 is replaced by startTime, so a record without an end spans zero time
        // instead of reaching back to 0.
        endTime = endTime_ != 0 ? endTime_ : startTime_;
        sleepLevel = sleepLevel_;
        deepLevel = deepLevel_;
        remSize = remSize_;
        awake = awake_;
        quality = quality_;
        score = score_;
        notes = notes_;
        interruptions = interruptions_;
        heartRate = heartRate_;
        disruptions = disruptions_;
        sleepMinutes = sleepMinutes_;
        clarityScore = clarityScore_;
        tagList = tagList_;
        maxLimit = maxLimit_;
        // a zero value falls back to 9999
        distance = distance_;
        // distance, durationLimit, wakeLimit and minWake all treat 0 as unset and fall back to
        // 9999, so a stored 0 cannot be told apart from 9999 after construction.
        if(distance == 0) distance = 9999;
        recallCount = recallCount_;
        description = description_;
        clarity = clarity_;
        repeatCount = repeatCount_;
        category = category_;
        pleasantness = pleasantness_;
        latency = latency_;
        location = location_;
        duration = duration_;
        durationLimit = durationLimit_;
        if(durationLimit == 0) durationLimit = 9999;
        startIndex = startIndex_;
        source = source_;
        energy = energy_;
        cost = cost_;
        comment = comment_;
        control = control_;
        limitMax = limitMax_;
        tagName = tagName_;
        vividness = vividness_;
        wakeLimit = wakeLimit_;
        if(wakeLimit == 0) wakeLimit = 9999;
        ageCode = ageCode_;
        dreamText = dreamText_;
        wakeTime = wakeTime_;
        bedtime = bedtime_;
        subtitle = subtitle_;
        sequence = sequence_;
        rating = rating_;
        theme = theme_;
        order = order_;
        minWake = minWake_;
        if(minWake == 0) minWake = 9999;
        flag = flag_;
        extra = extra_;
        emotion = emotion_;
        extraValue = extraValue_;
        reservedText = reservedText_;
    }

    public String getName() {
        return name;
    }
    public long getStartTime() {
        return startTime;
    }
    public long getEndTime() {
        return endTime;
    }
    public int getSleepLevel() {
        return sleepLevel;
    }
    public int getDeepLevel() {
        return deepLevel;
    }
    public int getRemSize() {
        return remSize;
    }
    public int getAwake() {
        return awake;
    }
    public int getQuality() {
        return quality;
    }
    public int getScore() {
        return score;
    }
    public String getNotes() {
        return notes;
    }
    public int getInterruptions() {
        return interruptions;
    }
    public int getHeartRate() {
        return heartRate;
    }
    public int getDisruptions() {
        return disruptions;
    }
    public int getSleepMinutes() {
        return sleepMinutes;
    }
    public int getClarityScore() {
        return clarityScore;
    }
    public String getTagList() {
        return tagList;
    }
    public int getMaxLimit() {
        return maxLimit;
    }
    public int getDistance() {
        return distance;
    }
    public int getRecallCount() {
        return recallCount;
    }
    public String getDescription() {
        return description;
    }
    public int getClarity() {
        return clarity;
    }
    public int getRepeatCount() {
        return repeatCount;
    }
    public String getCategory() {
        return category;
    }
    public int getPleasantness() {
        return pleasantness;
    }
    public int getLatency() {
        return latency;
    }
    public String getLocation() {
        return location;
    }
    public int getDuration() {
        return duration;
    }
    public int getDurationLimit() {
        return durationLimit;
    }
    public int getStartIndex() {
        return startIndex;
    }
    public String getSource() {
        return source;
    }
    public int getEnergy() {
        return energy;
    }
    public int getCost() {
        return cost;
    }
    public String getComment() {
        return comment;
    }
    public int getControl() {
        return control;
    }
    public int getLimitMax() {
        return limitMax;
    }
    public String getTagName() {
        return tagName;
    }
    public int getVividness() {
        return vividness;
    }
    public int getWakeLimit() {
        return wakeLimit;
    }
    public int getAgeCode() {
        return ageCode;
    }
    public String getDreamText() {
        return dreamText;
    }
    public int getWakeTime() {
        return wakeTime;
    }
    public int getBedtime() {
        return bedtime;
    }
    public String getSubtitle() {
        return subtitle;
    }
    public int getSequence() {
        return sequence;
    }
    public int getRating() {
        return rating;
    }
    public String getTheme() {
        return theme;
    }
    public int getOrder() {
        return order;
    }
    public int getMinWake() {
        return minWake;
    }
    public int getFlag() {
        return flag;
    }
    public int getExtra() {
        return extra;
    }
    public int getEmotion() {
        return emotion;
    }
    public int getExtraValue() {
        return extraValue;
    }
    public String getReservedText() {
        return reservedText;
    }
}
