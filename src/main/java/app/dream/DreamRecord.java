/*
 * Holds one alarm's settings: waking time, bedtime notification options, global switches and four
 * output channels (nature sound, bright light, ringtone, vibration) that each carry the same set
 * of fields. The constructor copies its arguments into public fields, substituting wakingTime for
 * a zero wakingTimeUtc and 9999 for a zero duration, and the getters return the fields unchanged.
 * Because the fields are public and not final, a value assigned after construction bypasses those
 * substitutions, so a later 0 stays 0.
 */
package app.dream;

/**
 * Flat record of one alarm, a row of the Wecker table. Its constructor receives more values than it keeps.
 */
public class DreamRecord {
    public long id;
    public String label;
    /**
     * wakingTime and wakingTimeUtc are longs copied as given; only wakingTimeUtc gets a fallback,
     * and nothing here checks that the two agree.
     */
    public long wakingTime;
    public long wakingTimeUtc;
    /**
     * The three bedtime notification settings are ints copied without range checks.
     */
    public int bedtimeNotification;
    public int bedtimeNotificationFullCycles;
    public int bedtimeNotificationPrepTime;
    /**
     * powerOn, alwaysOn, basisGlobal, timer, alarmExpansion and alarmExpert are stored as ints
     * exactly as passed, with no validation.
     */
    public int powerOn;
    public int alwaysOn;
    public int basisGlobal;
    public String repetition;
    public int timer;
    public int alarmExpansion;
    public int alarmExpert;
    /**
     * Nature sound channel: an on switch, offset, basis string, fade-in, duration, volume, sound
     * name, tolerance, sensitivity and a cycles string. The other three channels follow the same
     * layout, differing only in the level field (volume, brightness, intensity) and the source
     * field.
     */
    public int natureSoundOn;
    /**
     * natureSoundOffset and natureSoundFadeIn are ints stored as passed; only the duration field
     * gets a default.
     */
    public int natureSoundOffset;
    public String natureSoundBasis;
    public int natureSoundFadeIn;
    public int natureSoundDuration;
    public int natureSoundVolume;
    public String natureSound;
    public int natureSoundTolerance;
    public int natureSoundSensitivity;
    public String natureSoundCycles;
    /**
     * Bright light channel; its source is the brightlightImage string and its level is
     * brightlightBrightness.
     */
    public int brightlightOn;
    public int brightlightOffset;
    public String brightlightBasis;
    public int brightlightFadeIn;
    public int brightlightDuration;
    public int brightlightBrightness;
    public String brightlightImage;
    public int brightlightTolerance;
    public int brightlightSensitivity;
    public String brightlightCycles;
    /**
     * Ringtone channel; same layout as nature sound, with ringtone as its source string.
     */
    public int ringtoneOn;
    public int ringtoneOffset;
    public String ringtoneBasis;
    public int ringtoneFadeIn;
    public int ringtoneDuration;
    public int ringtoneVolume;
    public String ringtone;
    public int ringtoneTolerance;
    public int ringtoneSensitivity;
    public String ringtoneCycles;
    /**
     * Vibration channel; unlike the others its source is an int, vibrationType, and its level is
     * vibrationIntensity.
     */
    public int vibrationOn;
    public int vibrationOffset;
    public String vibrationBasis;
    public int vibrationFadeIn;
    public int vibrationDuration;
    public int vibrationIntensity;
    public int vibrationType;
    public int vibrationTolerance;
    public int vibrationSensitivity;
    public String vibrationCycles;

    /**
     * timestamp, hourOfDay, minute, weekdays and wakingDate are accepted but not stored.
     */
    public DreamRecord(long id_, long timestamp, String label_, long wakingTime_, long wakingTimeUtc_, int bedtimeNotification_, int bedtimeNotificationFullCycles_, int bedtimeNotificationPrepTime_, int hourOfDay, int minute,
                       int powerOn_, int alwaysOn_, int basisGlobal_, String weekdays, String wakingDate, String repetition_, int timer_, int alarmExpansion_, int alarmExpert_,
                       int natureSoundOn_, int natureSoundOffset_, String natureSoundBasis_, int natureSoundFadeIn_, int natureSoundDuration_, int natureSoundVolume_, String natureSound_, int natureSoundTolerance_,
                       int natureSoundSensitivity_, String natureSoundCycles_, int brightlightOn_, int brightlightOffset_, String brightlightBasis_, int brightlightFadeIn_, int brightlightDuration_, int brightlightBrightness_,
                       String brightlightImage_, int brightlightTolerance_, int brightlightSensitivity_, String brightlightCycles_, int ringtoneOn_, int ringtoneOffset_, String ringtoneBasis_, int ringtoneFadeIn_, int ringtoneDuration_,
                       int ringtoneVolume_, String ringtone_, int ringtoneTolerance_, int ringtoneSensitivity_, String ringtoneCycles_, int vibrationOn_, int vibrationOffset_, String vibrationBasis_, int vibrationFadeIn_,
                       int vibrationDuration_, int vibrationIntensity_, int vibrationType_, int vibrationTolerance_, int vibrationSensitivity_, String vibrationCycles_)
    {
        // Arguments are positional and many neighbours share a type, so swapping two int or String
        // arguments at a call site compiles and silently stores values in the wrong fields.
        id = id_;
        label = label_;
        // The fallback below reads the parameter wakingTime_, not this field, so the two
        // assignments could be reordered without changing the result.
        wakingTime = wakingTime_;
        // A wakingTimeUtc of 0 is replaced by wakingTime, so an alarm without a UTC waking time
        // uses its local one instead of 0.
        wakingTimeUtc = wakingTimeUtc_ != 0 ? wakingTimeUtc_ : wakingTime_;
        bedtimeNotification = bedtimeNotification_;
        bedtimeNotificationFullCycles = bedtimeNotificationFullCycles_;
        bedtimeNotificationPrepTime = bedtimeNotificationPrepTime_;
        powerOn = powerOn_;
        alwaysOn = alwaysOn_;
        basisGlobal = basisGlobal_;
        // repetition is a String kept as passed, null included; nothing here parses it.
        repetition = repetition_;
        timer = timer_;
        alarmExpansion = alarmExpansion_;
        alarmExpert = alarmExpert_;
        natureSoundOn = natureSoundOn_;
        natureSoundOffset = natureSoundOffset_;
        natureSoundBasis = natureSoundBasis_;
        natureSoundFadeIn = natureSoundFadeIn_;
        // a zero value falls back to 9999
        natureSoundDuration = natureSoundDuration_;
        // natureSoundDuration, brightlightDuration, ringtoneDuration and vibrationDuration all treat 0 as unset and fall back to
        // 9999, so a stored 0 cannot be told apart from 9999 after construction.
        if(natureSoundDuration == 0) natureSoundDuration = 9999;
        natureSoundVolume = natureSoundVolume_;
        natureSound = natureSound_;
        natureSoundTolerance = natureSoundTolerance_;
        natureSoundSensitivity = natureSoundSensitivity_;
        natureSoundCycles = natureSoundCycles_;
        brightlightOn = brightlightOn_;
        brightlightOffset = brightlightOffset_;
        brightlightBasis = brightlightBasis_;
        brightlightFadeIn = brightlightFadeIn_;
        // Same zero-to-9999 fallback as the nature sound duration: brightlightDuration_ 0 stores
        // 9999, while 30 stays 30.
        brightlightDuration = brightlightDuration_;
        if(brightlightDuration == 0) brightlightDuration = 9999;
        brightlightBrightness = brightlightBrightness_;
        brightlightImage = brightlightImage_;
        brightlightTolerance = brightlightTolerance_;
        brightlightSensitivity = brightlightSensitivity_;
        brightlightCycles = brightlightCycles_;
        ringtoneOn = ringtoneOn_;
        ringtoneOffset = ringtoneOffset_;
        ringtoneBasis = ringtoneBasis_;
        ringtoneFadeIn = ringtoneFadeIn_;
        ringtoneDuration = ringtoneDuration_;
        // Only exactly 0 triggers the fallback, so a negative ringtoneDuration_ is kept as is.
        if(ringtoneDuration == 0) ringtoneDuration = 9999;
        ringtoneVolume = ringtoneVolume_;
        ringtone = ringtone_;
        ringtoneTolerance = ringtoneTolerance_;
        ringtoneSensitivity = ringtoneSensitivity_;
        ringtoneCycles = ringtoneCycles_;
        vibrationOn = vibrationOn_;
        vibrationOffset = vibrationOffset_;
        vibrationBasis = vibrationBasis_;
        vibrationFadeIn = vibrationFadeIn_;
        vibrationDuration = vibrationDuration_;
        if(vibrationDuration == 0) vibrationDuration = 9999;
        vibrationIntensity = vibrationIntensity_;
        vibrationType = vibrationType_;
        vibrationTolerance = vibrationTolerance_;
        vibrationSensitivity = vibrationSensitivity_;
        vibrationCycles = vibrationCycles_;
    }

    /**
     * Getters have no side effects and do no conversion, so they return the same values as the
     * public fields.
     */
    public String getLabel() {
        return label;
    }
    public long getWakingTime() {
        return wakingTime;
    }
    /**
     * Returns wakingTime when the constructor got 0 for the UTC value: wakingTime_ 1000 with
     * wakingTimeUtc_ 0 makes both getters return 1000.
     */
    public long getWakingTimeUtc() {
        return wakingTimeUtc;
    }
    public int getBedtimeNotification() {
        return bedtimeNotification;
    }
    public int getBedtimeNotificationFullCycles() {
        return bedtimeNotificationFullCycles;
    }
    public int getBedtimeNotificationPrepTime() {
        return bedtimeNotificationPrepTime;
    }
    public int getPowerOn() {
        return powerOn;
    }
    public int getAlwaysOn() {
        return alwaysOn;
    }
    public int getBasisGlobal() {
        return basisGlobal;
    }
    public String getRepetition() {
        return repetition;
    }
    public int getTimer() {
        return timer;
    }
    public int getAlarmExpansion() {
        return alarmExpansion;
    }
    public int getAlarmExpert() {
        return alarmExpert;
    }
    public int getNatureSoundOn() {
        return natureSoundOn;
    }
    public int getNatureSoundOffset() {
        return natureSoundOffset;
    }
    public String getNatureSoundBasis() {
        return natureSoundBasis;
    }
    public int getNatureSoundFadeIn() {
        return natureSoundFadeIn;
    }
    /**
     * Returns the value left by the constructor's fallback, or whatever was later assigned to the
     * public field, which may be 0.
     */
    public int getNatureSoundDuration() {
        return natureSoundDuration;
    }
    public int getNatureSoundVolume() {
        return natureSoundVolume;
    }
    /**
     * May return null, since the constructor copies a null argument unchanged; the same holds for
     * every String getter.
     */
    public String getNatureSound() {
        return natureSound;
    }
    public int getNatureSoundTolerance() {
        return natureSoundTolerance;
    }
    public int getNatureSoundSensitivity() {
        return natureSoundSensitivity;
    }
    public String getNatureSoundCycles() {
        return natureSoundCycles;
    }
    public int getBrightlightOn() {
        return brightlightOn;
    }
    public int getBrightlightOffset() {
        return brightlightOffset;
    }
    public String getBrightlightBasis() {
        return brightlightBasis;
    }
    public int getBrightlightFadeIn() {
        return brightlightFadeIn;
    }
    public int getBrightlightDuration() {
        return brightlightDuration;
    }
    public int getBrightlightBrightness() {
        return brightlightBrightness;
    }
    public String getBrightlightImage() {
        return brightlightImage;
    }
    public int getBrightlightTolerance() {
        return brightlightTolerance;
    }
    public int getBrightlightSensitivity() {
        return brightlightSensitivity;
    }
    public String getBrightlightCycles() {
        return brightlightCycles;
    }
    /**
     * Channel switches are returned as ints; this class does not interpret them.
     */
    public int getRingtoneOn() {
        return ringtoneOn;
    }
    public int getRingtoneOffset() {
        return ringtoneOffset;
    }
    public String getRingtoneBasis() {
        return ringtoneBasis;
    }
    public int getRingtoneFadeIn() {
        return ringtoneFadeIn;
    }
    public int getRingtoneDuration() {
        return ringtoneDuration;
    }
    public int getRingtoneVolume() {
        return ringtoneVolume;
    }
    public String getRingtone() {
        return ringtone;
    }
    public int getRingtoneTolerance() {
        return ringtoneTolerance;
    }
    public int getRingtoneSensitivity() {
        return ringtoneSensitivity;
    }
    /**
     * Cycles strings are returned unparsed; their format is left to callers.
     */
    public String getRingtoneCycles() {
        return ringtoneCycles;
    }
    public int getVibrationOn() {
        return vibrationOn;
    }
    public int getVibrationOffset() {
        return vibrationOffset;
    }
    public String getVibrationBasis() {
        return vibrationBasis;
    }
    public int getVibrationFadeIn() {
        return vibrationFadeIn;
    }
    public int getVibrationDuration() {
        return vibrationDuration;
    }
    public int getVibrationIntensity() {
        return vibrationIntensity;
    }
    /**
     * Returns an int code, not a string, unlike the source getters of the other channels.
     */
    public int getVibrationType() {
        return vibrationType;
    }
    public int getVibrationTolerance() {
        return vibrationTolerance;
    }
    public int getVibrationSensitivity() {
        return vibrationSensitivity;
    }
    public String getVibrationCycles() {
        return vibrationCycles;
    }
}
