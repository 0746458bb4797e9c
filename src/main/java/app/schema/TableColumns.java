/*
 * Holds the column names of each database table as ordered string arrays, one public constant per
 * table, and has no other behavior. Each array starts with id and timestamp. The numbered comments
 * inside most arrays give the position of every name, so an entry's place in its array is its
 * column index. Adding, removing or moving a name shifts every later index, and those comments
 * must be updated to match.
 */
package app.schema;

public class TableColumns {

  /**
   * Only two columns: the row id at index 0 and the movement value at index 1.
   */
  public static final String[] movementColumns = {
      "id",
      "movement"
  };

  /**
   * Thirty names, at indices 0 to 29. The blank lines group identity, descriptive fields, timing,
   * sleep phase durations, sound recording and lucid dreaming fields, ending with wbtb_wake_time
   * at 29.
   */
  public static final String[] sessionColumns = {
      // 0. id
      // 1. timestamp
      // 2. table_name
      // 3. title
      // 4. comment
      // 5. date_of_creation
      // 6. cycle_onsets
      // 7. cur_cycle_onsets
      // 8. number
      // 9. start_time
      // 10. start_time_utc
      // 11. finish_time
      // 12. finish_time_utc
      // 13. sleep_duration
      // 14. asleep_duration
      // 15. preview_data
      // 16. deep_sleep_duration
      // 17. rem_sleep_duration
      // 18. light_sleep_duration
      // 19. awake_duration
      // 20. time_to_fall_asleep
      // 21. number_of_cycles
      // 22. sleep_refreshment
      // 23. time_making_sounds
      // 24. time_making_sounds_in_percent
      // 25. number_of_dreams
      // 26. attempted_lucidity
      // 27. lucidity_methods_attempted
      // 28. attempt_successful
      // 29. wbtb_wake_time

      "id",
      "timestamp",

      "table_name",
      "title",
      "comment",
      "date_of_creation",
      "cycle_onsets",
      "cur_cycle_onsets",

      "number",
      "start_time",
      "start_time_utc",
      "finish_time",
      "finish_time_utc",
      "sleep_duration",
      "asleep_duration",
      "preview_data",

      "deep_sleep_duration",
      "rem_sleep_duration",
      "light_sleep_duration",
      "awake_duration",
      "time_to_fall_asleep",
      "number_of_cycles",
      "sleep_refreshment",

      "time_making_sounds",
      "time_making_sounds_in_percent",

      "number_of_dreams",
      "attempted_lucidity",
      "lucidity_methods_attempted",
      "attempt_successful",

      "wbtb_wake_time"
  };

  /**
   * Eighteen names, at indices 0 to 17. They are grouped as identity, the dream's description and
   * sketch, lucidity trigger and level, the ratings from recall through pleasantness, and then the
   * lucidity method and outcome.
   */
  public static final String[] dreamColumns = {
      // 0. id
      // 1. timestamp
      // 2. dream_nap_id
      // 3. dream_association
      // 4. dream_title
      // 5. dream_report
      // 6. subjective_dream_duration
      // 7. dream_sketch
      // 8. lucidity_dild_trigger
      // 9. lucidity
      // 10. dream_recall
      // 11. dream_vividness
      // 12. dream_control
      // 13. dream_signs
      // 14. dream_pleasantness
      // 15. lucidity_method
      // 16. lucid
      // 17. lucidity_goals_achievements

      "id",
      "timestamp",

      "dream_nap_id",
      "dream_association",
      "dream_title",
      "dream_report",
      "subjective_dream_duration",
      "dream_sketch",

      "lucidity_dild_trigger",
      "lucidity",

      "dream_recall",
      "dream_vividness",
      "dream_control",
      "dream_signs",
      "dream_pleasantness",

      "lucidity_method",

      "lucid",
      "lucidity_goals_achievements"
  };

  /**
   * Seventeen names, at indices 0 to 16. Light sleep comes at 12 before REM sleep at 13, the
   * reverse of sessionColumns, where rem_sleep_duration at 17 precedes light_sleep_duration at 18.
   */
  public static final String[] nightColumns = {
      // 0. id
      // 1. timestamp
      // 2. date_of_night
      // 3. include_night
      // 4. number_of_naps
      // 5. night_sleep_duration
      // 6. number_of_dreams_recalled
      // 7. title
      // 8. day_comment
      // 9. daytime_activities_that_day
      // 10. sleep_cycle_onsets_and_times
      // 11. time_in_deep_sleep_per_night
      // 12. time_spent_in_light_sleep
      // 13. time_spent_in_rem_sleep
      // 14. time_spent_awake
      // 15. sleep_quality
      // 16. number_of_cycles

      "id",
      "timestamp",

      "date_of_night",
      "include_night",

      "number_of_naps",
      "night_sleep_duration",
      "number_of_dreams_recalled",

      "title",
      "day_comment",

      "daytime_activities_that_day",
      "sleep_cycle_onsets_and_times",
      "time_in_deep_sleep_per_night",
      "time_spent_in_light_sleep",
      "time_spent_in_rem_sleep",
      "time_spent_awake",
      "sleep_quality",
      "number_of_cycles"
  };

  /**
   * The array is a local variable of this static initializer, so it is built when the class loads
   * and then discarded. No field or method can reach it.
   */
  static
  {
    // Statistics columns (currently unused)
    String[] statisticsColumns = {
        "id",
        "timestamp",

        "time_span_considered",
        "average_max_value",
        "average_min_value",
        "most_frequent_dream_signs",

        "average_deep_sleep_per night",
        "average_amount_of_sleep_per_night",
        "average_time_making_sounds_in_percent"
    };
  }

  /**
   * Eight names, at indices 0 to 7, describing a daytime activity: its type, name, description,
   * triggering keywords, icon and default duration.
   */
  public static final String[] activityColumns = {
      // 0 id
      // 1 timestamp
      // 2 daytime_activities_type
      // 3 daytime_activities_name
      // 4 daytime_activity_description
      // 5 daytime_activities_triggering_keywords
      // 6 daytime_activity_icon
      // 7 daytime_activity_default_duration

      "id",
      "timestamp",

      "daytime_activities_type",
      "daytime_activities_name",

      "daytime_activity_description",
      "daytime_activities_triggering_keywords",

      "daytime_activity_icon",
      "daytime_activity_default_duration"
  };

/**
 * Fifty-nine names, at indices 0 to 58. After nineteen general fields at 0 to 18, the four outputs
 * (nature sound, bright light, ringtone, vibration) each take ten consecutive columns in the same
 * pattern: switch, fade-in duration, duration, level, chosen item, offset, basis, tolerance,
 * sensitivity, cycles. Output k (0 to 3) therefore starts at 19 + 10k, and field j of its block
 * sits at 19 + 10k + j. For example, the ringtone (k = 2) volume (j = 3) is at 19 + 20 + 3 = 42.
 * Adding a column to one block shifts every later block.
 */
public static final String[] alarmColumns =
  {
      // 0 id
      // 1 timestamp

      // 2 description
      // 3 waking_time
      // 4 waking_time_UTC
      // 5 bedtime_notification
      // 6 bedtime_notification_full_cycles
      // 7 bedtime_notification_prep_time

      // 8 hour_of_day
      // 9 minute
      // 10 waking_state
      // 11 always
      // 12 weekdays
      // 13 waking_date
      // 14 repetition
      // 15 timer
      // 16 alarm_expansion
      // 17 alarm_expert
      // 18 alarm_basis_global

      // 19 naturesound_switch
      // 20 naturesound_fade_in_duration
      // 21 naturesound_duration
      // 22 naturesound_volume
      // 23 naturesound
      // 24 naturesound_offset
      // 25 naturesound_basis
      // 26 naturesound_tolerance
      // 27 naturesound_sensitivity
      // 28 naturesound_cycles

      // 29 brightlight_switch
      // 30 brightlight_fade_in_duration
      // 31 brightlight_duration
      // 32 brightlight_brightness
      // 33 brightlight
      // 34 brightlight_offset
      // 35 brightlight_basis
      // 36 brightlight_tolerance
      // 37 brightlight_sensitivity
      // 38 brightlight_cycles

      // 39 ringtone_switch
      // 40 ringtone_fade_in_duration
      // 41 ringtone_duration
      // 42 ringtone_volume
      // 43 ringtone
      // 44 ringtone_offset
      // 45 ringtone_basis
      // 46 ringtone_tolerance
      // 47 ringtone_sensitivity
      // 48 ringtone_cycles

      // 49 vibration_switch
      // 50 vibration_fade_in_duration
      // 51 vibration_duration
      // 52 vibration_intensity
      // 53 vibration_type
      // 54 vibration_offset
      // 55 vibration_basis
      // 56 vibration_tolerance
      // 57 vibration_sensitivity
      // 58 vibration_cycles

      "id",
      "timestamp",

      "description",

      "waking_time",
      "waking_time_UTC",

      "bedtime_notification",
      "bedtime_notification_full_cycles",
      "bedtime_notification_prep_time",

      "hour_of_day",
      "minute",

      "waking_state",

      "always",
      "weekdays",
      "waking_date",
      "repetition",
      "timer",
      "alarm_expansion",
      "alarm_expert",
      "alarm_basis_global",

      "naturesound_switch",
      "naturesound_fade_in_duration",
      "naturesound_duration",
      "naturesound_volume",

      "naturesound",
      "naturesound_offset",
      "naturesound_basis",
      "naturesound_tolerance",
      "naturesound_sensitivity",
      "naturesound_cycles",

      "brightlight_switch",
      "brightlight_fade_in_duration",
      "brightlight_duration",
      "brightlight_brightness",

      "brightlight",
      "brightlight_offset",
      "brightlight_basis",
      "brightlight_tolerance",
      "brightlight_sensitivity",
      "brightlight_cycles",

      "ringtone_switch",
      "ringtone_fade_in_duration",
      "ringtone_duration",
      "ringtone_volume",

      "ringtone",
      "ringtone_offset",
      "ringtone_basis",
      "ringtone_tolerance",
      "ringtone_sensitivity",
      "ringtone_cycles",

      "vibration_switch",
      "vibration_fade_in_duration",
      "vibration_duration",
      "vibration_intensity",

      "vibration_type",
      "vibration_offset",
      "vibration_basis",
      "vibration_tolerance",
      "vibration_sensitivity",
      "vibration_cycles"
  };
}
