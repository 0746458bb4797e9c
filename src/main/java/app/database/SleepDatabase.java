/*
 * Keeps a sleep tracking app's data in one SQLite database through a single shared
 * SQLiteOpenHelper. It holds one table per recording with movement values, plus fixed tables for
 * night summaries, session overviews, dreams, daytime activities and alarms. Callers get the
 * helper from getInstance; most public methods lock on it, run one query or compiled statement on
 * the writable database, and close the cursor or statement afterwards. Session rows are inserted
 * by insertSleepData and then patched during a recording by fixStartTimes, fixFinishTimes,
 * updateSleepDataSummary and updateSleepDataNumber, the first two taking the session start from
 * SleepStore. Read methods turn each cursor row into a value object, in the query's sort order.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import app.dream.DreamDetail;
import app.dream.DreamRecord;
import app.dream.DreamSorter;
import app.dream.DreamSummary;
import app.dream.RankedDream;
import app.schema.TableColumns;
import app.sleep.alarm.SleepStore;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Schema version 9 is passed to the superclass in the constructor. SQLiteOpenHelper compares it
 * with the version stored in the file and, when it first opens the database, calls onCreate for a
 * new file or onUpgrade for an older one. Every query() call below takes its projection from a
 * TableColumns array, so column names read here must also be listed there.
 */
public class SleepDatabase extends SQLiteOpenHelper
{

//CONSTRUCTOR:
public SleepDatabase(Context context)
    {super(context,"sleepData.db", null, 9);}

//methods:
    //to instance
    public static SleepDatabase instance;
    //single shared instance of the database helper
    public static synchronized SleepDatabase getInstance(Context context){
        // Builds the one helper lazily on the first call. Because the method is static
        // synchronized, it locks the class, so two threads can't each create a helper. Later calls
        // return the same object whatever context they pass.
        if (instance == null){
            // The application context is stored instead of the caller's. The static field keeps
            // the helper alive for the whole process, so this way it doesn't keep a reference to
            // the Activity or Service that called first.
            instance = new SleepDatabase(context.getApplicationContext());
        }
        return instance;
    }

   // Creates the specified table name to insert into. Method for creating tables for each new data set -recording to be inserted
    public synchronized void createTable(String tableName)
    {
        // SQLite can't bind a table name as a parameter, so this '?' is a text marker that the
        // next line swaps for the name, not a bound value. Each recording table gets an integer id
        // that grows with inserts, a creation timestamp filled by SQLite, and one DOUBLE movement
        // value per row.
        String SQL = "CREATE TABLE ? (id INTEGER PRIMARY KEY,timestamp DATETIME DEFAULT CURRENT_TIMESTAMP,movement DOUBLE);";
        // String.replace swaps every '?' in the template. For example, createTable("rec_1")
        // produces CREATE TABLE rec_1 (...). The name goes into the SQL exactly as given, so it
        // must be a valid table identifier.
        SQL = SQL.replace("?",tableName);
        // Without IF NOT EXISTS, execSQL throws an SQLiteException when the table is already
        // there; tableExists answers that question beforehand.
        getWritableDatabase().execSQL(SQL);
    }
    public synchronized void setDaytimeActivities(String nightCode, String activities)
    {
        // Nights are matched by their text code rather than by id. Every NightOverview row with
        // that date_of_night is changed, and an unknown code changes nothing. insertNightIfAbsent
        // creates the row this relies on.
        String sql = "UPDATE NightOverview SET daytime_activities_that_day = ? WHERE date_of_night = ?";
        SQLiteStatement statement = getWritableDatabase().compileStatement(sql);
        // SQLiteStatement.bindString rejects null with an IllegalArgumentException, so both
        // activities and nightCode must be non-null.
        statement.bindString(1, activities);
        statement.bindString(2, nightCode);
        statement.executeUpdateDelete();
        statement.close();
    }

    /**
     * Returns the cycle_onsets text of the newest session (highest id) whose finish_time lies
     * strictly inside the three hours before date. It returns an empty string when no such row
     * exists.
     */
    public synchronized String getCycleOnsets(long date)
    {
        // Starting from an empty string means that a missing session and a session whose
        // cycle_onsets is NULL both return "".
        String s = "";
        //date = finish time; only entries finished within the three hours before it are searched
        long oneHour = 60*60*1000;
        // Both bounds are exclusive. Example: date = 20,000,000 gives minFinish = 20,000,000 - 3 *
        // 3,600,000 = 9,200,000, so a row finished exactly at 9,200,000 or at 20,000,000 is not
        // found.
        long maxFinish = date; long minFinish = maxFinish-3*oneHour;
        // The bounds are longs concatenated into the selection text. With id DESC and limit "1",
        // the following loop runs at most once, on the newest match.
        Cursor cursor = getWritableDatabase().query(false, "SleepDataOverview", TableColumns.sessionColumns, "finish_time > " + minFinish + " AND finish_time < " + maxFinish, null, null, null, "id DESC", "1");
        while (cursor.moveToNext()) if ( cursor.getString(cursor.getColumnIndex("cycle_onsets")) != null) s += cursor.getString(cursor.getColumnIndex("cycle_onsets"));
        cursor.close();
        return s;
    }

    /**
     * Sets the timestamp of the night with the given code
     * @param nightCode
     * @param timeStamp
     */
    public synchronized void setNightTimestamp(String nightCode, String timeStamp){
        // Writes the given text over the timestamp column of every night with that code, replacing
        // the CURRENT_TIMESTAMP value set at insert time; getNights hands it back as a String.
        SQLiteStatement statement = getWritableDatabase().compileStatement("UPDATE NightOverview SET timestamp = ? WHERE date_of_night = ?");
        statement.bindString(1,timeStamp);
        statement.bindString(2, nightCode);
        statement.executeUpdateDelete();
        statement.close();

    }

    /**
     * Reads only the newest SleepDataOverview row (id DESC, limit 1). If the table is empty, the
     * loop body never runs and nothing is updated. The start time comes from
     * SleepStore.sessionStart, not from the row or from ref.
     */
    public synchronized void fixStartTimes(long ref)
    {
        // Both this method and fixFinishTimes patch only the session with the highest id, that is,
        // whichever overview row was inserted last.
        Cursor cursor = getWritableDatabase().query(false, "SleepDataOverview", TableColumns.sessionColumns, null, null, null, null, "id DESC", "1");
        while (cursor.moveToNext())
        {
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            // This untruncated value is what ends up in start_time; only the duration below uses
            // minute-aligned ends.
            long start = SleepStore.getInstance().sessionStart;
            //truncate times to whole minutes
            long rs = (start - start % 60000);
            // Example: start = 90,000 gives rs = 60,000, and ref = 250,000 truncates to 240,000,
            // so duration = 180,000, three whole minutes. A ref earlier than the start gives a
            // negative duration.
            long duration = (ref - ref % 60000) - rs;
            // SleepStore's lastMovementTime is set to the same minute-truncated duration that is
            // written to sleep_duration, so the two stay in step.
            SleepStore.getInstance().setLastMovementTime(duration);
            SQLiteStatement statement = getWritableDatabase().compileStatement("UPDATE SleepDataOverview SET start_time = ? ,start_time_utc = ? ,sleep_duration = ? WHERE id = ?");
            // start_time keeps the untruncated start, so start_time plus sleep_duration need not
            // equal ref.
            statement.bindLong(1, start);
            // The UTC value subtracts the default time zone's offset at the moment of this call,
            // not at the session start. Example: in a UTC+1 zone the offset is 3,600,000, so a
            // start of 7,200,000 is stored as 3,600,000.
            statement.bindLong(2, start - TimeZone.getDefault().getOffset(System.currentTimeMillis()));
            statement.bindLong(3, duration);
            statement.bindLong(4, id);
            statement.executeUpdateDelete();
            statement.close();

        }cursor.close();
    }

    /**
     * Runs only when the database file is new. It builds all nine fixed tables in their full
     * version-9 layout, including the columns onUpgrade adds, so a fresh install never goes
     * through the upgrade steps. Recording tables aren't created here; createTable adds them one
     * at a time. A new column has to be added both here and as a new onUpgrade case, with the
     * constructor's version raised to match.
     */
    @Override
    public void onCreate(SQLiteDatabase db){
        //create night table overview:
        db.execSQL("CREATE TABLE NightOverview (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "timestamp DATETIME DEFAULT CURRENT_TIMESTAMP," +
                "date_of_night TEXT," +
                "include_night INTEGER DEFAULT 1," + //whether or not to include night in overall (weekly stats etc.)
                "number_of_naps INTEGER," +
                "number_of_cycles INTEGER," +
                "night_sleep_duration INTEGER," +
                "number_of_dreams_recalled INTEGER," +
                "title TEXT,"+
                "day_comment TEXT," +
                "daytime_activities_that_day TEXT," +
                "sleep_cycle_onsets_and_times TEXT," +
                "time_in_deep_sleep_per_night INTEGER," +
                "time_spent_in_light_sleep INTEGER," +
                "time_spent_in_rem_sleep INTEGER," +
                "time_spent_awake INTEGER," +
                "sleep_quality INTEGER);");
        //created night overview  table. ready to be used.

        //create sleep data table overview
        db.execSQL("CREATE TABLE SleepDataOverview (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "timestamp DATETIME DEFAULT CURRENT_TIMESTAMP," +
                "table_name TEXT," +
                "title TEXT," +
                "comment TEXT," +
                "date_of_creation TEXT," +
                "cycle_onsets TEXT," +
                "cur_cycle_onsets TEXT," +
                "number INTEGER," +
                "start_time INTEGER," +
                "start_time_utc INTEGER," +
                "finish_time INTEGER," +
                "finish_time_utc INTEGER," +
                "sleep_duration INTEGER," +
                "asleep_duration INTEGER," +
                "preview_data TEXT," +

                "deep_sleep_duration INTEGER,"+
                "rem_sleep_duration INTEGER,"+
                "light_sleep_duration INTEGER," +

                "awake_duration INTEGER," +
                "time_to_fall_asleep INTEGER," +
                "number_of_cycles INTEGER," +
                "sleep_refreshment INTEGER," +
                "time_making_sounds INTEGER," +
                "time_making_sounds_in_percent INTEGER," +
                "number_of_dreams INTEGER," +
                "attempted_lucidity INTEGER," +
                "lucidity_methods_attempted TEXT," +
                "attempt_successful INTEGER," +
                "wbtb_wake_time INTEGER);");
        //created sleep data overview  table. ready to be used.

        db.execSQL("CREATE TABLE Activities (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "timestamp DATETIME DEFAULT CURRENT_TIMESTAMP," +
                "daytime_activities_type INTEGER," +
                "daytime_activities_name TEXT," +
                "daytime_activity_description TEXT," +
                "daytime_activities_triggering_keywords TEXT," +
                "daytime_activity_icon TEXT," +
                "daytime_activity_default_duration INTEGER);");
        //created activities table. ready to be used.


        //create dreams table
        db.execSQL("CREATE TABLE Dreams (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "timestamp DATETIME DEFAULT CURRENT_TIMESTAMP," +
                "dream_nap_id INTEGER," +
                "dream_association INTEGER," +
                "dream_title TEXT," +
                "dream_report TEXT," +
                "subjective_dream_duration INTEGER," +
                "dream_sketch TEXT," +
                "lucidity_dild_trigger TEXT," +
                "lucidity INTEGER," +
                "dream_recall INTEGER," +
                "dream_vividness INTEGER," +
                "dream_control INTEGER," +
                "dream_signs TEXT," +
                "dream_pleasantness INTEGER," +
                "lucidity_method INTEGER," +
                "lucid INTEGER," +
                "lucidity_goals_achievements TEXT," +
                "waking_time_UTC INTEGER DEFAULT 0);");
        //created dreams table. ready to be used.

        db.execSQL("CREATE TABLE Dreamsigns (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "timestamp DATETIME DEFAULT CURRENT_TIMESTAMP," +
                "dream_sign_name TEXT," +
                "dream_sign_description TEXT," +
                "dream_sign_category INTEGER," +
                "dream_sign_pleasantness INTEGER," +
                "dream_sign_frequency INTEGER," +
                "dream_sign_lucidity_trigger INTEGER," +
                "dream_sign_KEYWORDS TEXT," +
                "dream_sign_icon TEXT," +
                "dream_sign_correlation_with_activities INTEGER);");
        //created dream signs table. ready to be used.

        db.execSQL("CREATE TABLE LucidityGoals (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "timestamp DATETIME DEFAULT CURRENT_TIMESTAMP," +
                "lucidity_achievement_titled TEXT," +
                "lucidity_achievement_description TEXT," +
                "lucidity_achievement_difficulty INTEGER," +
                "lucidity_achievement_timestamp INTEGER," +
                "lucidity_achievement_aspiration_timestamp INTEGER," +
                "lucidity_achievement_priority INTEGER," +
                "achieved_in_nap_id INTEGER," +
                "lucidity_achievements_attempts INTEGER);");
        //created lucidity goals table. ready to be used.

        db.execSQL("CREATE TABLE LucidityMethods (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "timestamp DATETIME DEFAULT CURRENT_TIMESTAMP," +
                "lucidity_method_name TEXT," +
                "lucidity_has_wbtb INTEGER," +
                "lucidity_difficulty INTEGER);");
        //created lucidity methods table. ready to be used.

        db.execSQL("CREATE TABLE Statistics (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "timestamp DATETIME DEFAULT CURRENT_TIMESTAMP," +
                "time_span_considered INTEGER," +
                "average_max_value INTEGER," +
                "average_min_value INTEGER," +
                "most_frequent_dream_signs TEXT," +
                "average_deep_sleep_per night INTEGER," +
                "average_amount_of_sleep_per_night INTEGER," +
                "average_time_making_sounds_in_percent INTEGER);");
        //created stats table. ready to be used.

        db.execSQL("CREATE TABLE Wecker (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "timestamp DATETIME DEFAULT CURRENT_TIMESTAMP," +
                "description TEXT," +

                "waking_time INTEGER," +
                "waking_time_UTC INTEGER," +

                "bedtime_notification INTEGER," +
                "bedtime_notification_full_cycles INTEGER," +
                "bedtime_notification_prep_time INTEGER," +

                "hour_of_day INTEGER," +
                "minute INTEGER," +
                "waking_state INTEGER," +
                "always INTEGER," +

                "weekdays TEXT," +
                "waking_date TEXT," +
                "repetition TEXT," +
                "timer INTEGER," +

                "alarm_expansion INTEGER," +
                "alarm_expert INTEGER," +

                "alarm_basis_global INTEGER," +
                "naturesound_switch INTEGER," +
                "naturesound_fade_in_duration INTEGER," +
                "naturesound_duration INTEGER," +
                "naturesound_volume INTEGER," +
                "naturesound TEXT," +
                "naturesound_offset INTEGER," +
                "naturesound_basis TEXT," +
                "naturesound_tolerance INTEGER," +
                "naturesound_sensitivity INTEGER," +
                "naturesound_cycles TEXT," +

                "brightlight_switch INTEGER," +
                "brightlight_fade_in_duration INTEGER," +
                "brightlight_duration INTEGER," +
                "brightlight_brightness INTEGER," +
                "brightlight TEXT," +
                "brightlight_offset INTEGER," +
                "brightlight_basis TEXT," +
                "brightlight_tolerance INTEGER," +
                "brightlight_sensitivity INTEGER," +
                "brightlight_cycles TEXT," +

                "ringtone_switch INTEGER," +
                "ringtone_fade_in_duration INTEGER," +
                "ringtone_duration INTEGER," +
                "ringtone_volume INTEGER," +
                "ringtone TEXT," +
                "ringtone_offset INTEGER," +
                "ringtone_basis TEXT," +
                "ringtone_tolerance INTEGER," +
                "ringtone_sensitivity INTEGER," +
                "ringtone_cycles TEXT," +

                "vibration_switch INTEGER," +
                "vibration_fade_in_duration INTEGER," +
                "vibration_duration INTEGER," +
                "vibration_intensity INTEGER," +
                "vibration_type INTEGER," +
                "vibration_offset INTEGER," +
                "vibration_basis TEXT," +
                "vibration_tolerance INTEGER," +
                "vibration_sensitivity INTEGER," +
                "vibration_cycles TEXT);");
        //created alarms table. ready to be used.

    }
    /**
     * Runs when the stored version is below the constructor's version. It applies each
     * intermediate step in turn, so a database several versions behind receives every ALTER it
     * missed, in order.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Example: oldVersion 5 and newVersion 9 visit upgradeTo 6, 7, 8 and 9. Each case only
        // adds columns, and each upgradeTo value runs once.
        for (int upgradeTo = oldVersion +1; upgradeTo <= newVersion; upgradeTo++) {
            // Values 1 to 3 have no case, so stepping to those versions changes nothing.
            switch (upgradeTo) {
                case 4:
                    // The try lets a failing ALTER, such as one for a column that already exists,
                    // be printed and skipped while the loop goes on to later steps.
                    try {
                        //alter alarm table to accept expansion column
                        db.execSQL("ALTER TABLE Wecker ADD COLUMN alarm_expansion INTEGER DEFAULT 0");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 5:
                    try {
                        //alter alarm table to accept basis global column
                        db.execSQL("ALTER TABLE Wecker ADD COLUMN alarm_basis_global INTEGER DEFAULT 0");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // The nine ALTERs of this step share one try. If one throws, the ones after it in
                // this block are skipped, but later steps still run.
                case 6:
                    try {
                        //alter alarm table (to accept wake time UTC)

                        db.execSQL("ALTER TABLE Wecker ADD COLUMN waking_time_UTC INTEGER DEFAULT 0");
                        //to accept bedtime notifications
                        db.execSQL("ALTER TABLE Wecker ADD COLUMN bedtime_notification INTEGER DEFAULT 0");
                        db.execSQL("ALTER TABLE Wecker ADD COLUMN bedtime_notification_full_cycles INTEGER DEFAULT 0");
                        db.execSQL("ALTER TABLE Wecker ADD COLUMN bedtime_notification_prep_time INTEGER DEFAULT 0");

                        //to accept hour of day and minute attributes
                        db.execSQL("ALTER TABLE Wecker ADD COLUMN hour_of_day INTEGER DEFAULT 0");
                        db.execSQL("ALTER TABLE Wecker ADD COLUMN minute INTEGER DEFAULT 0");
                        //to accept expert alarm boolean
                        db.execSQL("ALTER TABLE Wecker ADD COLUMN alarm_expert INTEGER DEFAULT 0");
                        //alter sleepdata table (start and finish time UTC)
                        db.execSQL("ALTER TABLE SleepDataOverview ADD COLUMN start_time_utc INTEGER DEFAULT 0");
                        // In this class, start_time_utc is written by insertSleepData and
                        // fixStartTimes, and finish_time_utc only by insertSleepData. Sessions
                        // that existed before this step keep 0 in both columns.
                        db.execSQL("ALTER TABLE SleepDataOverview ADD COLUMN finish_time_utc INTEGER DEFAULT 0");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // From this step on there is no try, so an exception from ALTER leaves onUpgrade
                // and the remaining steps do not run.
                case 7:
                    //alter dreams table to accept a waking time UTC column
                    db.execSQL("ALTER TABLE Dreams ADD COLUMN waking_time_UTC INTEGER DEFAULT 0");
                    break;

                // Adds the awake columns. getSleepData and getNights read them, and
                // updateSleepDataSummary and updateNight write them.
                case 8:
                    //alter sleep data and night tables to accept time spent awake
                    db.execSQL("ALTER TABLE SleepDataOverview ADD COLUMN awake_duration INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE NightOverview ADD COLUMN time_spent_awake INTEGER DEFAULT 0");
                    break;

                case 9:
                    // sleep_quality is written by updateNight and read by getNights; nights that
                    // already exist get 0.
                    db.execSQL("ALTER TABLE NightOverview ADD COLUMN sleep_quality INTEGER DEFAULT 0");
                    break;




            }
        }
    }



    // Adds a list entry to the spcified  table. Method to put data into sleep-session-tables
    public synchronized void insertMovement(float f, String tableName)
    {
        // "??" marks the table name and the lone "?" the bound movement value. Replacing the
        // double marker first leaves the single one for bindDouble. Example: tableName rec_1 gives
        // INSERT INTO rec_1 (movement) VALUES(?).
        String SQL = "INSERT INTO ?? (movement) VALUES(?)";
        SQL = SQL.replace("??", tableName);
        // Each call compiles and runs its own statement outside any transaction, so saveMovements
        // pays this cost once per value.
        SQLiteStatement statement = getWritableDatabase().compileStatement(SQL);
        // The float is widened to double to match the DOUBLE column; getMovements later reads it
        // back through getShort.
        statement.bindDouble(1,f);
        statement.executeInsert();
        statement.close();

    }

    /**
     * Returns every Wecker row as a DreamRecord, earliest waking_time first; an empty table yields
     * an empty list.
     */
    public synchronized ArrayList<DreamRecord> getAlarms()
    {
        ArrayList<DreamRecord> dreamRecords = new ArrayList<>();
        // Every column read below must be listed in TableColumns.alarmColumns, because
        // getColumnIndex returns -1 for a column outside the projection.
        Cursor cursor = getWritableDatabase().query(false, "Wecker", TableColumns.alarmColumns, null, null, null, null, "waking_time ASC", null);
        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex("id"));
            long timeStamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            String description = cursor.getString(cursor.getColumnIndex("description"));
            long wakingTime = cursor.getLong(cursor.getColumnIndex("waking_time"));
            long wakingTimeUTC = cursor.getLong(cursor.getColumnIndex("waking_time_UTC"));

            int bedtimeNotification = cursor.getInt(cursor.getColumnIndex("bedtime_notification"));
            int bedtimeNotificationFullCycles = cursor.getInt(cursor.getColumnIndex("bedtime_notification_full_cycles"));
            int bedtimeNotificationPrepTime = cursor.getInt(cursor.getColumnIndex("bedtime_notification_prep_time"));

            int hourOfDay = cursor.getInt(cursor.getColumnIndex("hour_of_day"));
            int minute = cursor.getInt(cursor.getColumnIndex("minute"));

            // waking_state holds the value that insertAlarm and updateAlarm receive as active;
            // setAlarmWakingState changes this column on its own.
            int wakingState = cursor.getInt(cursor.getColumnIndex("waking_state"));
            // always is written by insertAlarm, updateAlarm and setAlarmAlways.
            int always = cursor.getInt(cursor.getColumnIndex("always"));
            int alarmBasisGlobal = cursor.getInt(cursor.getColumnIndex("alarm_basis_global"));
            // No insert or update in this class writes weekdays or waking_date, so rows created by
            // insertAlarm read NULL for them here.
            String weekdays = cursor.getString(cursor.getColumnIndex("weekdays"));
            String waking_date = cursor.getString(cursor.getColumnIndex("waking_date"));
            String repetition = cursor.getString(cursor.getColumnIndex("repetition"));
            int timer = cursor.getInt(cursor.getColumnIndex("timer"));
            // In this class only setAlarmExpansion writes alarm_expansion; insertAlarm and
            // updateAlarm leave it out.
            int alarmExpansion = cursor.getInt(cursor.getColumnIndex("alarm_expansion"));
            int alarmExpert = cursor.getInt(cursor.getColumnIndex("alarm_expert"));

            int naturesound_switch = cursor.getInt(cursor.getColumnIndex("naturesound_switch"));
            int naturesound_offset = cursor.getInt(cursor.getColumnIndex("naturesound_offset"));
            String naturesound_basis = cursor.getString(cursor.getColumnIndex("naturesound_basis"));
            int naturesound_fadeInDuration = cursor.getInt(cursor.getColumnIndex("naturesound_fade_in_duration"));
            int naturesound_duration = cursor.getInt(cursor.getColumnIndex("naturesound_duration"));
            int naturesound_volume = cursor.getInt(cursor.getColumnIndex("naturesound_volume"));
            String naturesound = cursor.getString(cursor.getColumnIndex("naturesound"));
            int naturesound_tolerance = cursor.getInt(cursor.getColumnIndex("naturesound_tolerance"));
            int naturesound_sensitivity = cursor.getInt(cursor.getColumnIndex("naturesound_sensitivity"));
            String naturesound_cycles = cursor.getString(cursor.getColumnIndex("naturesound_cycles"));

            int brightlight_switch = cursor.getInt(cursor.getColumnIndex("brightlight_switch"));
            int brightlight_offset = cursor.getInt(cursor.getColumnIndex("brightlight_offset"));
            String brightlight_basis = cursor.getString(cursor.getColumnIndex("brightlight_basis"));
            int brightlight_fadeInDuration = cursor.getInt(cursor.getColumnIndex("brightlight_fade_in_duration"));
            int brightlight_duration = cursor.getInt(cursor.getColumnIndex("brightlight_duration"));
            int brightlight_brightness = cursor.getInt(cursor.getColumnIndex("brightlight_brightness"));
            String brightlight = cursor.getString(cursor.getColumnIndex("brightlight"));
            int brightlight_tolerance = cursor.getInt(cursor.getColumnIndex("brightlight_tolerance"));
            int brightlight_sensitivity = cursor.getInt(cursor.getColumnIndex("brightlight_sensitivity"));
            String brightlight_cycles = cursor.getString(cursor.getColumnIndex("brightlight_cycles"));

            int ringtoneSwitch = cursor.getInt(cursor.getColumnIndex("ringtone_switch"));
            int ringtoneOffset = cursor.getInt(cursor.getColumnIndex("ringtone_offset"));
            String ringtoneBasis = cursor.getString(cursor.getColumnIndex("ringtone_basis"));
            int ringtone_fadeInDuration = cursor.getInt(cursor.getColumnIndex("ringtone_fade_in_duration"));
            int ringtone_duration = cursor.getInt(cursor.getColumnIndex("ringtone_duration"));
            int ringtone_volume = cursor.getInt(cursor.getColumnIndex("ringtone_volume"));
            String ringtone = cursor.getString(cursor.getColumnIndex("ringtone"));
            int ringtone_tolerance = cursor.getInt(cursor.getColumnIndex("ringtone_tolerance"));
            int ringtone_sensitivity = cursor.getInt(cursor.getColumnIndex("ringtone_sensitivity"));
            String ringtone_cycles = cursor.getString(cursor.getColumnIndex("ringtone_cycles"));

            int  vibration_switch = cursor.getInt(cursor.getColumnIndex("vibration_switch"));
            int vibration_offset = cursor.getInt(cursor.getColumnIndex("vibration_offset"));
            String vibration_basis = cursor.getString(cursor.getColumnIndex("vibration_basis"));
            int vibration_fadeInDuration = cursor.getInt(cursor.getColumnIndex("vibration_fade_in_duration"));
            int vibration_duration = cursor.getInt(cursor.getColumnIndex("vibration_duration"));
            int vibration_intensity = cursor.getInt(cursor.getColumnIndex("vibration_intensity"));
            int vibration_type = cursor.getInt(cursor.getColumnIndex("vibration_type"));
            int vibration_tolerance = cursor.getInt(cursor.getColumnIndex("vibration_tolerance"));
            int vibration_sensitivity = cursor.getInt(cursor.getColumnIndex("vibration_sensitivity"));
            String vibration_cycles = cursor.getString(cursor.getColumnIndex("vibration_cycles"));

            // Arguments are positional and follow DreamRecord's constructor, not the table or
            // insertAlarm. Within each device group the order is switch, offset, basis, fade-in,
            // duration, level, name, tolerance, sensitivity, cycles; for vibration, intensity and
            // type fill the level and name places. Reordering one side means reordering the other.
            dreamRecords.add(new DreamRecord(id,  timeStamp,  description,  wakingTime, wakingTimeUTC,
                    bedtimeNotification,  bedtimeNotificationFullCycles, bedtimeNotificationPrepTime,  hourOfDay, minute,
                    wakingState,always,alarmBasisGlobal, weekdays,  waking_date,  repetition,  timer,  alarmExpansion, alarmExpert,
                    naturesound_switch,  naturesound_offset,  naturesound_basis,  naturesound_fadeInDuration,  naturesound_duration,  naturesound_volume,  naturesound,  naturesound_tolerance,  naturesound_sensitivity,  naturesound_cycles,
                    brightlight_switch,  brightlight_offset,  brightlight_basis,  brightlight_fadeInDuration,  brightlight_duration,  brightlight_brightness,  brightlight,  brightlight_tolerance,  brightlight_sensitivity,  brightlight_cycles,
                    ringtoneSwitch,  ringtoneOffset,  ringtoneBasis,  ringtone_fadeInDuration,  ringtone_duration,  ringtone_volume,  ringtone,  ringtone_tolerance,  ringtone_sensitivity,   ringtone_cycles,
                    vibration_switch,  vibration_offset,  vibration_basis,  vibration_fadeInDuration,  vibration_duration,  vibration_intensity,  vibration_type,  vibration_tolerance,  vibration_sensitivity,  vibration_cycles));
        }
        cursor.close();
        return dreamRecords;
    }

    // Removes the specified table & data. Method to remove sleep-session-tables
    public synchronized void dropTable(String tableName)
    {
        // With IF EXISTS, dropping a table that is absent does nothing. As in createTable, the
        // name is spliced in as text because SQLite can't bind identifiers. Example:
        // dropTable("rec_1") runs DROP TABLE IF EXISTS rec_1.
        String SQL = "DROP TABLE IF EXISTS ?";
        SQL = SQL.replace("?",tableName);
        getWritableDatabase().execSQL(SQL);
    }

    /**
     * Unlike the other NightOverview setters, this one finds the night by row id, not by
     * date_of_night. updateNight later overwrites include_night with its own argument.
     */
    public  synchronized void setNightIncluded(final long id , final int includeNight){
        SQLiteStatement statement = getWritableDatabase().compileStatement("UPDATE NightOverview SET include_night = ? WHERE id = ?");
        statement.bindLong(1,includeNight);
        statement.bindLong(2, id);
        statement.executeUpdateDelete();
        statement.close();
    }


    //return list of night overview objects (night summary)
    public synchronized ArrayList<DreamSummary> getNights()
    {
        ArrayList<DreamSummary> alarmData = new ArrayList<>();
        // Newest nights first, by descending id; an empty table yields an empty list.
        Cursor cursor = getWritableDatabase().query(false, "NightOverview", TableColumns.nightColumns, null, null, null, null, "id DESC", null);
        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex("id"));
            // timestamp is read as text, the form stored both by SQLite's CURRENT_TIMESTAMP
            // default and by setNightTimestamp.
            String timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
            String dateOfNight = cursor.getString(cursor.getColumnIndex("date_of_night"));

            // include_night defaults to 1 in onCreate, so a new night is included until
            // setNightIncluded or updateNight writes another value.
            int includeNight = cursor.getInt(cursor.getColumnIndex("include_night"));
            long nightSleepDuration = cursor.getLong(cursor.getColumnIndex("night_sleep_duration"));
            int numberOfNaps = cursor.getInt(cursor.getColumnIndex("number_of_naps"));
            int numberOfDreamsRecalled = cursor.getInt(cursor.getColumnIndex("number_of_dreams_recalled"));

            String title = cursor.getString(cursor.getColumnIndex("title"));
            String dayComment = cursor.getString(cursor.getColumnIndex("day_comment"));
            String dayTimeActivitiesThatDay = cursor.getString(cursor.getColumnIndex("daytime_activities_that_day"));
            String cycleOnsetsAndTimes = cursor.getString(cursor.getColumnIndex("sleep_cycle_onsets_and_times"));
            long timeInDeepSleepPerNight = cursor.getLong(cursor.getColumnIndex("time_in_deep_sleep_per_night"));
            long timeSpentInLightSleep = cursor.getLong(cursor.getColumnIndex("time_spent_in_light_sleep"));
            long timeSpentInRemSleep = cursor.getLong(cursor.getColumnIndex("time_spent_in_rem_sleep"));
            long timeSpentAwake = cursor.getLong(cursor.getColumnIndex("time_spent_awake"));
            int sleepQuality = cursor.getInt(cursor.getColumnIndex("sleep_quality"));
            int numberOfCycles = cursor.getInt(cursor.getColumnIndex("number_of_cycles"));

                // The seventeen arguments are positional and must follow DreamSummary's
                // constructor order, which differs from the table order: sleep_quality and
                // number_of_cycles come last.
                alarmData.add(new DreamSummary( id,  timestamp,  dateOfNight,  includeNight,  nightSleepDuration,  numberOfNaps,  numberOfDreamsRecalled,  title,  dayComment,  dayTimeActivitiesThatDay,  cycleOnsetsAndTimes,  timeInDeepSleepPerNight,  timeSpentInLightSleep,  timeSpentInRemSleep,  timeSpentAwake,  sleepQuality,  numberOfCycles));
        }
        cursor.close();

        return alarmData;
    }
    // Deletes specified list-row. Method to delete single sleep-data-entries
    // if id == -1, last data id
    public synchronized void deleteRow(String table, long id)
    {
        // An id of -1 means the last row. The query finds the highest id in the table, or leaves
        // id at -1 when the table is empty; in that case the DELETE below matches no row unless
        // one has id -1.
        if (id == -1){
            // The table passed in must contain the columns in TableColumns.sessionColumns, because
            // they form this query's projection.
            Cursor cursor = getWritableDatabase().query(false, table, TableColumns.sessionColumns, null, null, null, null, "id DESC", "1");
            while (cursor.moveToNext()) {
                id = cursor.getLong(cursor.getColumnIndex("id"));
            }cursor.close();
        }
        // "??" is replaced by the table name first, then every remaining "?" by the id, so the id
        // is written into the SQL text instead of being bound. Example: deleteRow("Dreams", 7)
        // runs DELETE FROM Dreams WHERE id = 7.
        String SQL = "DELETE FROM ?? WHERE id = ?";
        SQL = SQL.replace("??",table).replace("?",String.valueOf(id));
        SQLiteStatement statement = getWritableDatabase().compileStatement(SQL);
        statement.executeUpdateDelete();
        statement.close();
    }

    //get dreams
    public synchronized ArrayList<DreamSorter> getDreams()
    {

        // Returns all dreams, newest id first. The local variables are declared once and
        // reassigned for each row.
        ArrayList<DreamSorter> dreamSorters= new ArrayList<>();
        long id,timestamp,dreamNapId ,dreamAssociation;
        String dreamTitle,dreamReport,dreamSketch,lucidityDildTrigger,dreamSigns,lucidityGoals;
        int subjectiveDreamDuration , lucidity,dreamRecall,dreamVividness , dreamControl , dreamPleasantness , lucidityMethod ,   lucid;

        Cursor cursor = getWritableDatabase().query(false, "Dreams", TableColumns.dreamColumns, null, null, null, null, "id DESC", null);
        while (cursor.moveToNext()) {
            id = cursor.getLong(cursor.getColumnIndex("id"));
            timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            // dream_nap_id is written by insertDream, updateDream and setDreamNapId.
            dreamNapId = cursor.getLong(cursor.getColumnIndex("dream_nap_id"));

            dreamTitle = cursor.getString(cursor.getColumnIndex("dream_title"));
            dreamReport = cursor.getString(cursor.getColumnIndex("dream_report"));

            subjectiveDreamDuration = cursor.getInt(cursor.getColumnIndex("subjective_dream_duration"));

            dreamSketch = cursor.getString(cursor.getColumnIndex("dream_sketch"));
            lucidityDildTrigger = cursor.getString(cursor.getColumnIndex("lucidity_dild_trigger"));
            lucidity = cursor.getInt(cursor.getColumnIndex("lucidity"));
            dreamRecall = cursor.getInt(cursor.getColumnIndex("dream_recall"));

            dreamVividness = cursor.getInt(cursor.getColumnIndex("dream_vividness"));
            dreamControl = cursor.getInt(cursor.getColumnIndex("dream_control"));

            dreamSigns = cursor.getString(cursor.getColumnIndex("dream_signs"));
            dreamPleasantness = cursor.getInt(cursor.getColumnIndex("dream_pleasantness"));
            lucidityMethod = cursor.getInt(cursor.getColumnIndex("lucidity_method"));
            lucid = cursor.getInt(cursor.getColumnIndex("lucid"));
            lucidityGoals = cursor.getString(cursor.getColumnIndex("lucidity_goals_achievements"));
            dreamAssociation = cursor.getLong(cursor.getColumnIndex("dream_association"));

            // Arguments are positional in DreamSorter's constructor order; dreamAssociation, read
            // last, is also passed last, after lucid.
            dreamSorters.add(new DreamSorter( id,timestamp,dreamNapId ,dreamTitle,dreamReport,subjectiveDreamDuration,dreamSketch,lucidityDildTrigger,lucidity,dreamRecall,dreamVividness,dreamControl,dreamSigns,dreamPleasantness,lucidityMethod,lucid,dreamAssociation));
        }
        cursor.close();
        return dreamSorters;
    }


    /**
     * Returns every session overview row, newest id first, as DreamDetail objects. The recording
     * tables themselves are read by getMovements.
     */
    public synchronized ArrayList<DreamDetail> getSleepData()
    {
        ArrayList<DreamDetail> listData = new ArrayList<>();
        // The projection TableColumns.sessionColumns must include every column read below.
        Cursor cursor = getWritableDatabase().query(false, "SleepDataOverview", TableColumns.sessionColumns, null, null, null, null, "id DESC, number DESC", null);
        while (cursor.moveToNext())
        {
            // table_name is set by insertSleepData and updateSleepDataNumber, and it is the key
            // that updateSleepDataSummary matches on.
            String name = cursor.getString(cursor.getColumnIndex("table_name"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String comment = cursor.getString(cursor.getColumnIndex("comment"));
            String creationDate = cursor.getString(cursor.getColumnIndex("date_of_creation"));


            String cycleOnsets = cursor.getString(cursor.getColumnIndex("cycle_onsets"));
            String curOnsets = cursor.getString(cursor.getColumnIndex("cur_cycle_onsets"));
            int number = cursor.getInt(cursor.getColumnIndex("number"));

            long startTime = cursor.getLong(cursor.getColumnIndex("start_time"));
            long startTimeUTC = cursor.getLong(cursor.getColumnIndex("start_time_utc"));
            long finishTime = cursor.getLong(cursor.getColumnIndex("finish_time"));
            long finishTimeUTC = cursor.getLong(cursor.getColumnIndex("finish_time_utc"));
            long sleepDuration = cursor.getLong(cursor.getColumnIndex("sleep_duration"));

            long id = cursor.getLong(cursor.getColumnIndex("id"));
            long asleepDuration = cursor.getLong(cursor.getColumnIndex("asleep_duration"));

            long awakeDuration = cursor.getLong(cursor.getColumnIndex("awake_duration"));
            long remSleep = cursor.getLong(cursor.getColumnIndex("rem_sleep_duration"));
            long lightSleep = cursor.getLong(cursor.getColumnIndex("light_sleep_duration"));
            long deepSleep = cursor.getLong(cursor.getColumnIndex("deep_sleep_duration"));

            // Arguments are positional in DreamDetail's constructor order, with id placed after
            // sleepDuration and awakeDuration last.
            listData.add(new DreamDetail( name, title, comment, creationDate, cycleOnsets,curOnsets, number, startTime, startTimeUTC, finishTime, finishTimeUTC, sleepDuration,  id,  asleepDuration, remSleep, lightSleep, deepSleep, awakeDuration));
        }
        cursor.close();
        // Closes the database this helper holds open. The next getWritableDatabase call from any
        // method opens it again.
        getWritableDatabase().close();
        return listData;
    }

    /**
     * Creates a session overview row with only the name, creation date, number and times filled.
     * The other summary columns stay NULL until updateSleepDataSummary, fixFinishTimes and the
     * setters fill them.
     */
    public synchronized void insertSleepData(String name, String creationDate, int number, long startTime, long finishTime )
    {
        SQLiteStatement statement = getWritableDatabase().compileStatement("INSERT INTO SleepDataOverview (table_name,date_of_creation,number,start_time,start_time_utc,finish_time,finish_time_utc) VALUES(?,?,?,?,?,?,?)");
        // bindString throws on null, so name and creationDate are required.
        statement.bindString(1,name);
        statement.bindString(2,creationDate);
        statement.bindLong(3,number);

        statement.bindLong(4,startTime);
        // Each UTC value subtracts the device zone's current default offset, read separately for
        // each column. Example: startTime 7,200,000 in a UTC+1 zone stores 3,600,000 as
        // start_time_utc.
        statement.bindLong(5,startTime-TimeZone.getDefault().getOffset(System.currentTimeMillis()));

        statement.bindLong(6,finishTime);
        // In this class, finish_time_utc is written only here; fixFinishTimes changes finish_time
        // but not this column.
        statement.bindLong(7,finishTime-TimeZone.getDefault().getOffset(System.currentTimeMillis()));

        statement.executeInsert();
        statement.close();
    }


//to insert night entry into night overview, if none present yet
    public synchronized void insertNightIfAbsent(String nightCode, String activitiesOfTheDay)
    {
        // The lookup and the insert run under the helper's lock, so two calls through the shared
        // instance can't both insert the same night code.
        boolean isStored = false;
        // The code is bound as a selection argument. Any matching row, even several, counts as
        // present.
        Cursor cursor = getWritableDatabase().query(false, "NightOverview", TableColumns.nightColumns, "date_of_night = ?", new String[]{nightCode}, null, null, "id", null);
        while (cursor.moveToNext())
        {
            isStored = true;
        }
        if(!isStored) {
            // A new night starts with number_of_naps 1 and include_night at its default of 1; the
            // other summary columns wait for updateNight.
            SQLiteStatement statement = getWritableDatabase().compileStatement("INSERT INTO NightOverview (date_of_night,number_of_naps,daytime_activities_that_day) VALUES(?,?,?)");
            statement.bindString(1,nightCode);
            statement.bindLong(2,1);
            // bindString requires both activitiesOfTheDay and nightCode to be non-null.
            statement.bindString(3,activitiesOfTheDay);
            statement.executeInsert();
            statement.close();
        }
        cursor.close();
    }

    //get movement data of the specified recording table
    public synchronized ArrayList<Short> getMovements(String tableName)
    {
        // Returns the movement values of one recording table in id order, which for these tables
        // is insertion order; a missing table gives an empty list.
        ArrayList<Short> listData = new ArrayList<>();
        // Any exception, such as the one query throws for a table that doesn't exist, is printed,
        // and the list built so far is returned.
        try{
            Cursor cursor = getWritableDatabase().query(false, tableName, TableColumns.movementColumns, null, null, null, null, "id", null);
            while (cursor.moveToNext())
            {
                // Values stored as DOUBLE are read through getShort, so callers get whole numbers
                // rather than the floats insertMovement wrote.
                short s = cursor.getShort(cursor.getColumnIndex("movement"));
                listData.add(s);
            }
            cursor.close();
        }catch (Exception e) {e.printStackTrace();}

        return listData;
    }
    // change active state of current wecker entry

    public synchronized void setAlarmWakingState(final long id, final int status)
    {
        // Changes only waking_state for one alarm id. insertAlarm and updateAlarm write the same
        // column through their active argument.
        SQLiteStatement statement = getWritableDatabase().compileStatement("UPDATE Wecker SET waking_state = ? WHERE id = ?");
        statement.bindLong(1,status);
        statement.bindLong(2, id);
        statement.executeUpdateDelete();
        statement.close();
    }
    // Checks Database for the specified table and returns if it exists or not
    public synchronized boolean tableExists(String tableName)
    {
        // sqlite_master lists each table and also its indexes and triggers under the same
        // tbl_name, hence DISTINCT. The name is bound here, not spliced into the SQL.
        Cursor cursor = getWritableDatabase().rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{tableName});
        // A non-empty result means the table exists; the cursor is closed on both paths before
        // returning.
        if(cursor!=null) {if(cursor.getCount()>0) {cursor.close();return true;}cursor.close();} return false;
    }

    public synchronized void fixFinishTimes(long ref)
    {
        // Like fixStartTimes, this patches only the newest SleepDataOverview row and does nothing
        // when the table is empty.
        Cursor cursor = getWritableDatabase().query(false, "SleepDataOverview", TableColumns.sessionColumns, null, null, null, null, "id DESC", "1");
        while (cursor.moveToNext())
        {
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            long start = SleepStore.getInstance().sessionStart;
            //truncate times to whole minutes
            long rS = (start-start%60000);
            // The local variable start is reused here to hold the duration, not a start time. Both
            // ends are minute-truncated first. Example: sessionStart 1000125000 and ref
            // 1000245000 give 120000.
            start = (ref - ref % 60000)-rS;
            SleepStore.getInstance().setLastMovementTime(start);
            SQLiteStatement statement = getWritableDatabase().compileStatement("UPDATE SleepDataOverview SET finish_time = ? ,sleep_duration = ? WHERE id = ?");
            // finish_time gets ref untruncated, while sleep_duration uses the minute-aligned ends.
            // finish_time_utc is left as insertSleepData wrote it.
            statement.bindLong(1, ref);
            statement.bindLong(2,start);
            statement.bindLong(3,id);
            statement.executeUpdateDelete();
            statement.close();

        }cursor.close();
    }

    /**
     * Rows are matched by table_name rather than id, so every overview row naming that recording
     * table is updated. This method writes the onset strings and sleep-stage totals; fixStartTimes
     * and fixFinishTimes handle the time columns.
     */
    public synchronized void updateSleepDataSummary(String tableName, String cycleOnsets,String currentCOnsets,  long asleep, long remSleep,long lightSleep,long awakeSleep,long deepSleep)
    {
        //batch update to correct summary times that fluctuate during recording
        SQLiteStatement statement = getWritableDatabase().compileStatement("UPDATE SleepDataOverview SET cycle_onsets = ?, cur_cycle_onsets =?, asleep_duration = ?, rem_sleep_duration = ?, light_sleep_duration = ?, awake_duration = ?, deep_sleep_duration = ? WHERE table_name = ?");
        // tableName, the first parameter, is bound last at index 8 for the WHERE clause; the other
        // parameters keep their order at indexes 1 to 7. Both onset strings must be non-null for
        // bindString.
        statement.bindString(1,cycleOnsets);
        statement.bindString(2,currentCOnsets);
        statement.bindLong(3,asleep);
        statement.bindLong(4,remSleep);

        statement.bindLong(5,lightSleep);
        statement.bindLong( 6,awakeSleep);
        statement.bindLong( 7,deepSleep);
        statement.bindString(8 ,tableName);
        statement.executeUpdateDelete();
        statement.close();
    }

    public synchronized void deleteAlarm(final long id)
    {
        SQLiteStatement statement = getWritableDatabase().compileStatement("DELETE FROM Wecker WHERE id = ?");
        statement.bindLong(1, id);
        statement.executeUpdateDelete();
        statement.close();
    }

    public synchronized void setDayComment(String comment, String nightcode)
    {
        // The parameter order here is comment first, then night code, the reverse of
        // setDaytimeActivities. Rows are matched by date_of_night.
        String sql = "UPDATE NightOverview SET day_comment = ? WHERE date_of_night = ?";
        SQLiteStatement statement = getWritableDatabase().compileStatement(sql);
        statement.bindString(1, comment);
        statement.bindString(2, nightcode);
        statement.executeUpdateDelete();
        statement.close();
    }
    /**
     * Rewrites a night's summary, matched by date_of_night, with the totals passed in.
     * include_night is overwritten too, so a choice made through setNightIncluded lasts only if
     * the caller passes it back here.
     */
    public synchronized void updateNight(String nightCode, int numberOfNaps,int numberOfCycles, String cycleOnsetsAndTimes,long nightSleepDuration, long timeInLightSleep,long timeSpentAwake,int sleepQuality,long deepSleepPerNight,long timeInRemSleep,final int dreamsRecalled,final int includeNight){
        // bindString rejects null, so a missing onset string is stored as empty text. The only
        // other String argument is nightCode, which must be non-null.
        if(cycleOnsetsAndTimes == null)cycleOnsetsAndTimes = "";
        SQLiteStatement statement = getWritableDatabase().compileStatement("UPDATE NightOverview SET sleep_cycle_onsets_and_times = ?, number_of_cycles = ?, night_sleep_duration = ?, time_spent_in_light_sleep = ?, time_in_deep_sleep_per_night = ?, time_spent_in_rem_sleep = ?, time_spent_awake = ?, sleep_quality = ?, number_of_dreams_recalled = ?, number_of_naps = ?, include_night = ? WHERE date_of_night = ?");

        // Binding follows the SET list, not the parameter order. deepSleepPerNight, the ninth
        // parameter, binds at 5; sleepQuality, the eighth, binds at 8; numberOfNaps, the second,
        // binds at 10.
        statement.bindString(1,cycleOnsetsAndTimes);
        statement.bindLong(2, numberOfCycles);
        statement.bindLong(3, nightSleepDuration);
        statement.bindLong(4,timeInLightSleep);
        statement.bindLong(5,deepSleepPerNight);

        statement.bindLong( 6,timeInRemSleep);
        statement.bindLong( 7,timeSpentAwake);
        statement.bindLong( 8,sleepQuality);

        statement.bindLong(9 ,dreamsRecalled);
        statement.bindLong(10,numberOfNaps);
        statement.bindLong(11,includeNight);

        statement.bindString(12,nightCode);
        statement.executeUpdateDelete();
        statement.close();
    }

    public synchronized void setActivityDuration(long id, int expDur){
        // getActivities sorts by this column in descending order, so changing it moves the
        // activity within that list.
        SQLiteStatement statement = getWritableDatabase().compileStatement("UPDATE Activities SET daytime_activity_default_duration = ? WHERE id = ?");
        statement.bindLong(1, expDur);
        statement.bindLong(2,id);
        statement.executeUpdateDelete();
        statement.close();
    }

    public synchronized void clearTable(String tableName)
    {
        // DELETE without WHERE removes every row but keeps the table; as in createTable, the name
        // is spliced in as text. Recording tables use a plain INTEGER PRIMARY KEY, so ids assigned
        // after clearing start again from 1. This keeps id order equal to insertion order for
        // getMovements.
        String SQL = "DELETE FROM ?";
        SQL = SQL.replace("?",tableName);
        getWritableDatabase().execSQL(SQL);

    }

    public synchronized void setSleepComment(String comment, long id)
    {
        // Sets the comment of one session overview row by id; bindString requires a non-null
        // comment.
        String sql = "UPDATE SleepDataOverview SET comment = ? WHERE id = ?";
        SQLiteStatement statement = getWritableDatabase().compileStatement(sql);
        statement.bindString(1,comment);
        statement.bindLong(2, id);
        statement.executeUpdateDelete();
        statement.close();
    }

    /* Replaces the contents of the specified table with the given movement values, on a background thread */
    public synchronized void saveMovements(final String tableName, final ArrayList<Float> movementList)
    {
       // The writes run on a new thread, so this method returns as soon as the thread starts and
       // holds the helper's lock only until then. clearTable and insertMovement each take the lock
       // again per call, so other calls can run between inserts. A read right after this returns
       // may find the table empty or only partly filled.
       final Runnable saveMovement = new Runnable()
       {
           @Override
           public void run()
           {
               // A failure to clear is ignored. If the table is missing, each insert below then
               // fails too and is skipped.
               try{
                   clearTable(tableName);}
               catch (Exception e) {}
               //save list to table
               for (int i = 0; i < movementList.size() ; i++)
               {
                   // Each value is inserted separately. An exception skips just that value and the
                   // loop goes on, so the table keeps list order minus any failed entries.
                   try{ //insert in table
                       insertMovement(movementList.get(i),tableName);
                   }
                   catch (Exception e){
                   }
               }
           }
       };
        // The new thread reads movementList directly rather than a copy, so changing the list
        // after this call changes what gets saved.
        new Thread(saveMovement).start();
    }

    // if id == -1, the oldest of the six most recent entries is used
    public synchronized void updateSleepDataNumber(final int n, long id, String tableName)
    {
        // The loop keeps the id of the last row returned by a query limited to six rows. Example:
        // with ids 10 down to 1 it ends on 5; with only ids 3, 2 and 1 it uses 1; an empty table
        // leaves -1 and the update matches no row.
        if (id == -1){
            Cursor cursor = getWritableDatabase().query(false, "SleepDataOverview", TableColumns.sessionColumns, null, null, null, null, "id DESC", "6");
            while (cursor.moveToNext()) {
                id = cursor.getLong(cursor.getColumnIndex("id"));
            }cursor.close();
        }
        // Sets number and table_name together; getSleepData uses number as its secondary sort key.
        SQLiteStatement statement = getWritableDatabase().compileStatement("UPDATE SleepDataOverview SET number = ? ,table_name = ? WHERE id = ?");
        statement.bindLong(1,n);
        statement.bindString(2,tableName);
        statement.bindLong(3,id);
        statement.executeUpdateDelete();
        statement.close();
    }
    // renames a table

    public synchronized void renameTable(String oldName, String newName)
    {
        // "??" is replaced by oldName first, then every remaining "?" by newName, so the order of
        // the two replace calls matters. Example: renameTable("a", "b") runs ALTER TABLE a RENAME
        // TO b;.
        String SQL = "ALTER TABLE ?? RENAME TO ?;";
        SQL = SQL.replace("??",oldName).replace("?",newName);
        // SQLite rejects the statement if oldName doesn't exist or newName is already taken.
        // Overview rows keep the old table_name unless updateSleepDataNumber changes it.
        getWritableDatabase().execSQL(SQL);
    }

    /**
     * Changes alarm_expansion for one alarm id and nothing else.
     */
    public synchronized void setAlarmExpansion(final long id,final int status){
        SQLiteStatement statement = getWritableDatabase().compileStatement("UPDATE Wecker SET alarm_expansion = ? WHERE id = ?");
        statement.bindLong(1,status);
        statement.bindLong(2,id);
        statement.executeUpdateDelete();
        statement.close();
    }

    /**
     * The second argument, dreamId, is written to dream_nap_id of the dream whose id is the first
     * argument.
     */
    public synchronized void setDreamNapId(long id, long dreamId){
        String sql = "UPDATE Dreams SET dream_nap_id = ? WHERE id = ?";
        SQLiteStatement statement = getWritableDatabase().compileStatement(sql);
        statement.bindLong(1, dreamId);
        statement.bindLong(2, id);
        statement.executeUpdateDelete();
        statement.close();
    }
    public synchronized void setAlarmWakingTime( long id , long time)
    {
        // Only waking_time changes; waking_time_UTC, hour_of_day and minute keep their old values,
        // which updateAlarm can rewrite.
        SQLiteStatement statement = getWritableDatabase().compileStatement("UPDATE Wecker SET waking_time = ? WHERE id = ?");
        statement.bindLong( 1, time );
        statement.bindLong( 2,id );
        statement.executeUpdateDelete();
        statement.close();
    }

    /**
     * Adds a dream with thirteen columns set. lucidity_method, lucid and
     * lucidity_goals_achievements stay NULL, and waking_time_UTC takes its default of 0.
     */
    public synchronized void insertDream(long napId, String dreamTitle, String dreamReport, String dreamSketch, String dreamSigns, String lucidityDild, int subjSleepDuration, int lucidity, int dreamRecall, int dreamVivid, int dreamControl, int dreamPleasantness, long dreamAssociation){
        SQLiteStatement statement = getWritableDatabase().compileStatement("INSERT INTO Dreams (dream_nap_id,dream_title,dream_report,dream_sketch,dream_signs,lucidity_dild_trigger,subjective_dream_duration,lucidity,dream_recall,dream_vividness,dream_control,dream_pleasantness,dream_association) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)");
        statement.bindLong(1,napId);
        // All five strings go through bindString and must be non-null.
        statement.bindString(2,dreamTitle);
        statement.bindString( 3,dreamReport );
        statement.bindString(4,dreamSketch);
        statement.bindString(5,dreamSigns);

        statement.bindString(6,lucidityDild );
        // subjSleepDuration fills the subjective_dream_duration column.
        statement.bindLong(7,subjSleepDuration );
        statement.bindLong(8,lucidity );
        statement.bindLong(9,dreamRecall );

        statement.bindLong(10,dreamVivid );
        statement.bindLong(11,dreamControl );
        statement.bindLong(12,dreamPleasantness );

        statement.bindLong(13,dreamAssociation);
        statement.executeInsert();
        statement.close();
    }

    public synchronized void deleteActivity(long id){
        SQLiteStatement statement = getWritableDatabase().compileStatement("DELETE FROM Activities WHERE id = ?");
        statement.bindLong(1, id);
        statement.executeUpdateDelete();
        statement.close();
    }

    public synchronized void updateDream(long dreamID, long napId, String dreamTitle, String dreamReport, String dreamSketch, String dreamSigns, String lucidityDild, int subjSleepDuration, int lucidity, int dreamRecall, int dreamVivid, int dreamControl,int dreamPleasantness, long dreamAssociation){
        // Rewrites the same thirteen columns that insertDream sets, matched by dreamID bound last
        // at index 14. Columns that insertDream leaves out are untouched here too.
        SQLiteStatement statement = getWritableDatabase().compileStatement("UPDATE Dreams SET dream_nap_id = ?, dream_title = ?, dream_report = ?, dream_sketch = ?, dream_signs = ?, lucidity_dild_trigger = ?, subjective_dream_duration = ?, lucidity = ?, dream_recall = ?, dream_vividness = ?, dream_control = ?, dream_pleasantness = ?, dream_association = ? WHERE id = ?");
        statement.bindLong(1,napId);

        statement.bindString(2,dreamTitle);
        statement.bindString( 3,dreamReport );

        statement.bindString(4,dreamSketch);
        statement.bindString(5,dreamSigns);

        statement.bindString(6,lucidityDild );
        statement.bindLong(7,subjSleepDuration );
        statement.bindLong(8,lucidity );
        statement.bindLong(9,dreamRecall );

        statement.bindLong(10,dreamVivid );
        statement.bindLong(11,dreamControl );
        statement.bindLong(12,dreamPleasantness );

        statement.bindLong(13,dreamAssociation);
        statement.bindLong(14, dreamID);

        statement.executeUpdateDelete();
        statement.close();
    }

    public synchronized void deleteDream(final long id)
    {
        SQLiteStatement statement = getWritableDatabase().compileStatement("DELETE FROM Dreams WHERE id = ?");
        statement.bindLong(1, id);
        statement.executeUpdateDelete();
        statement.close();
    }

    /**
     * Adds one alarm. The 54 parameters map, in order, to the 54 listed columns and placeholders.
     * Devices are grouped as bright light, nature sound, vibration, ringtone, which differs from
     * both the table and getAlarms. weekdays, waking_date and alarm_expansion are not written.
     */
    public synchronized void insertAlarm(String description, long wakingTime, long wakingTimeUTC,
                                         int bedtimeNotification, int bedtimeNotificationFullCycles, int bedtimeNotificationPrepTime,int hourOfDay, int minute,
                                         int timer, String repetition, int active, int always, int alarmBasisGlobal,
                                         int brightlightSwitch,  String brightlight, int brightlightBrightness, int brightlightFadeIn, int brightlight_duration,
                                         int brightlightOffset, String brightlightBasis,int  brightlightTolerance,int brightlightSensitivity, String brightlightCycles,
                                         int naturesoundSwitch,  String naturesound, int naturesoundVolume, int naturesoundFadeIn, int naturesound_duration,
                                         int naturesoundOffset, String naturesoundBasis, int naturesoundTolerance,int naturesoundSensitivity, String naturesoundCycles,
                                         int vibrationSwitch,  int vibrationType, int vibrationIntensity, int vibrationFadeIn, int vibration_duration,
                                         int vibrationOffset, String vibrationBasis, int vibrationTolerance,  int vibrationSensitivity, String vibrationCycles,
                                         int ringtoneSwitch,  String ringtone,  int ringtoneVolume,  int ringtoneFadeIn, int ringtoneDuration,
                                         int ringtoneOffset,  String ringtoneBasis, int ringtoneTolerance, int ringtoneSensitivity, String ringtoneCycles,
                                         int alarmExpert){
        // The placeholders come in five rows of ten plus four, 54 in all, matching bind indices 1
        // to 54 and the 54 listed columns.
        String sql = "INSERT INTO Wecker (description,waking_time,waking_time_UTC,bedtime_notification,bedtime_notification_full_cycles,bedtime_notification_prep_time,hour_of_day,minute,timer,repetition, waking_state, always, alarm_basis_global,"+
                " brightlight_switch, brightlight, brightlight_brightness, brightlight_fade_in_duration, brightlight_duration, brightlight_offset, brightlight_basis, brightlight_tolerance, brightlight_sensitivity, brightlight_cycles,"+
                " naturesound_switch, naturesound, naturesound_volume, naturesound_fade_in_duration, naturesound_duration, naturesound_offset, naturesound_basis, naturesound_tolerance, naturesound_sensitivity, naturesound_cycles,"+
                " vibration_switch, vibration_type, vibration_intensity, vibration_fade_in_duration, vibration_duration, vibration_offset, vibration_basis, vibration_tolerance, vibration_sensitivity, vibration_cycles,"+
                " ringtone_switch, ringtone, ringtone_volume, ringtone_fade_in_duration, ringtone_duration, ringtone_offset, ringtone_basis, ringtone_tolerance, ringtone_sensitivity, ringtone_cycles,alarm_expert) VALUES("+
                "?,?,?,?,?,?,?,?,?,?,"+
                "?,?,?,?,?,?,?,?,?,?,"+
                "?,?,?,?,?,?,?,?,?,?,"+
                "?,?,?,?,?,?,?,?,?,?,"+
                "?,?,?,?,?,?,?,?,?,?,"+
                "?,?,?,?)";
        SQLiteStatement statement = getWritableDatabase().compileStatement(sql);
        // bindString throws on null, so every String argument (description, repetition, and each
        // device's name, basis and cycles text) must be non-null.
        statement.bindString(1,description);
        statement.bindLong(2,wakingTime);
        statement.bindLong(3,wakingTimeUTC);

        statement.bindLong(4,bedtimeNotification);
        statement.bindLong(5,bedtimeNotificationFullCycles);
        statement.bindLong(6,bedtimeNotificationPrepTime);

        statement.bindLong(7,hourOfDay);
        statement.bindLong(8,minute);

        statement.bindLong(9,timer);
        statement.bindString(10,repetition);
        // active lands in waking_state, the column that setAlarmWakingState changes.
        statement.bindLong(11,active);
        statement.bindLong(12,always);
        statement.bindLong(13,alarmBasisGlobal);

        statement.bindLong(14,brightlightSwitch);
        statement.bindString(15,brightlight);
        statement.bindLong(16,brightlightBrightness);
        statement.bindLong(17,brightlightFadeIn);
        statement.bindLong(18,brightlight_duration);
        statement.bindLong(19,brightlightOffset);
        statement.bindString(20,brightlightBasis);
        statement.bindLong(21,brightlightTolerance);
        statement.bindLong(22,brightlightSensitivity);
        statement.bindString(23,brightlightCycles);

        statement.bindLong(24,naturesoundSwitch);
        statement.bindString(25,naturesound);
        statement.bindLong(26,naturesoundVolume);
        statement.bindLong(27,naturesoundFadeIn);
        statement.bindLong(28,naturesound_duration);
        statement.bindLong(29,naturesoundOffset);
        statement.bindString(30, naturesoundBasis);
        statement.bindLong(31, naturesoundTolerance);
        statement.bindLong(32,naturesoundSensitivity);
        statement.bindString(33, naturesoundCycles);

        statement.bindLong(34,  vibrationSwitch);
        statement.bindLong(35,  vibrationType);
        statement.bindLong(36,  vibrationIntensity);
        statement.bindLong(37,  vibrationFadeIn);
        statement.bindLong(38, vibration_duration);
        statement.bindLong(39,  vibrationOffset);
        statement.bindString(40,  vibrationBasis);
        statement.bindLong(41, vibrationTolerance);
        statement.bindLong(42,  vibrationSensitivity);
        statement.bindString(43,   vibrationCycles);

        statement.bindLong(44, ringtoneSwitch);
        statement.bindString(45, ringtone);
        statement.bindLong(46, ringtoneVolume);
        statement.bindLong(47, ringtoneFadeIn);
        statement.bindLong(48,ringtoneDuration);
        statement.bindLong(49, ringtoneOffset);
        statement.bindString(50, ringtoneBasis);
        statement.bindLong(51, ringtoneTolerance);
        statement.bindLong(52, ringtoneSensitivity);
        statement.bindString(53, ringtoneCycles);

        statement.bindLong(54,alarmExpert);
        statement.executeInsert();
        statement.close();
    }

    /**
     * Overwrites every column that insertAlarm sets for the alarm with this id, so callers must
     * pass the current values of fields they mean to keep. alarm_expansion, weekdays and
     * waking_date stay as they were.
     */
    public synchronized void updateAlarm(final long id,
                                         String description, long wakingTime, long wakingTimeUtc,
                                         int bedtimeNotification, int bedtimeNotificationFullCycles, int bedtimeNotificationPrepTime,int hourOfDay, int minute,
                                         int timer, String repetition, int active, int always, int alarmBasisGlobal,
                                         int brightlightSwitch,  String brightlight, int brightlightBrightness, int brightlightFadeIn, int brightlight_duration,
                                         int brightlightOffset, String brightlightBasis,int  brightlightTolerance,int brightlightSensitivity, String brightlightCycles,
                                         int naturesoundSwitch,  String naturesound, int naturesoundVolume, int naturesoundFadeIn, int naturesound_duration,
                                         int naturesoundOffset, String naturesoundBasis, int naturesoundTolerance,int naturesoundSensitivity, String naturesoundCycles,
                                         int vibrationSwitch,  int vibrationType, int vibrationIntensity, int vibrationFadeIn, int vibration_duration,
                                         int vibrationOffset, String vibrationBasis, int vibrationTolerance,  int vibrationSensitivity, String vibrationCycles,
                                         int ringtoneSwitch,  String ringtone,  int ringtoneVolume,  int ringtoneFadeIn, int ringtoneDuration,
                                         int ringtoneOffset,  String ringtoneBasis, int ringtoneTolerance, int ringtoneSensitivity, String ringtoneCycles, int alarm_expert){
        // Uses the same column order as insertAlarm's list, with id bound at index 55 for the
        // WHERE clause.
        String sql = "UPDATE Wecker SET description = ? ,waking_time = ? ,waking_time_UTC = ? ,bedtime_notification = ? ,bedtime_notification_full_cycles = ? ,bedtime_notification_prep_time = ? ,hour_of_day = ? ,minute = ? ,timer = ? ,repetition = ? ,waking_state = ? ,always = ? ,alarm_basis_global = ? ,brightlight_switch = ? ,brightlight = ? ,brightlight_brightness = ? ,brightlight_fade_in_duration = ? ,brightlight_duration = ? ,brightlight_offset = ? ,brightlight_basis = ? ,brightlight_tolerance = ? ,brightlight_sensitivity = ? ,brightlight_cycles = ? ,naturesound_switch = ? ,naturesound = ? ,naturesound_volume = ? ,naturesound_fade_in_duration = ? ,naturesound_duration = ? ,naturesound_offset = ? ,naturesound_basis = ? ,naturesound_tolerance = ? ,naturesound_sensitivity = ? ,naturesound_cycles = ? ,vibration_switch = ? ,vibration_type = ? ,vibration_intensity = ? ,vibration_fade_in_duration = ? ,vibration_duration = ? ,vibration_offset = ? ,vibration_basis = ? ,vibration_tolerance = ? ,vibration_sensitivity = ? ,vibration_cycles = ?" +
                " ,ringtone_switch = ? ,ringtone = ? ,ringtone_volume = ? ,ringtone_fade_in_duration = ? ,ringtone_duration = ? ,ringtone_offset = ? ,ringtone_basis = ? ,ringtone_tolerance = ? ,ringtone_sensitivity = ? ,ringtone_cycles = ? ,alarm_expert = ? WHERE id = ?";
        SQLiteStatement statement = getWritableDatabase().compileStatement(sql);
        statement.bindString(1,description);
        statement.bindLong(2,wakingTime);
        statement.bindLong(3,wakingTimeUtc);

        statement.bindLong(4,bedtimeNotification);
        statement.bindLong(5,bedtimeNotificationFullCycles);
        statement.bindLong(6,bedtimeNotificationPrepTime);

        statement.bindLong(7,hourOfDay);
        statement.bindLong(8,minute);

        statement.bindLong(9,timer);
        statement.bindString(10,repetition);
        // As in insertAlarm, active goes to waking_state.
        statement.bindLong(11,active);
        statement.bindLong(12,always);
        statement.bindLong(13,alarmBasisGlobal);

        statement.bindLong(14,brightlightSwitch);
        statement.bindString(15,brightlight);
        statement.bindLong(16,brightlightBrightness);
        statement.bindLong(17,brightlightFadeIn);
        statement.bindLong(18,brightlight_duration);
        statement.bindLong(19,brightlightOffset);
        statement.bindString(20,brightlightBasis);
        statement.bindLong(21,brightlightTolerance);
        statement.bindLong(22,brightlightSensitivity);
        statement.bindString(23,brightlightCycles);

        statement.bindLong(24,naturesoundSwitch);
        statement.bindString(25,naturesound);
        statement.bindLong(26,naturesoundVolume);
        statement.bindLong(27,naturesoundFadeIn);
        statement.bindLong(28,naturesound_duration);
        statement.bindLong(29,naturesoundOffset);
        statement.bindString(30, naturesoundBasis);
        statement.bindLong(31, naturesoundTolerance);
        statement.bindLong(32,naturesoundSensitivity);
        statement.bindString(33, naturesoundCycles);

        statement.bindLong(34,  vibrationSwitch);
        statement.bindLong(35,  vibrationType);
        statement.bindLong(36,  vibrationIntensity);
        statement.bindLong(37,  vibrationFadeIn);
        statement.bindLong(38,vibration_duration);
        statement.bindLong(39,  vibrationOffset);
        statement.bindString(40,  vibrationBasis);
        statement.bindLong(41, vibrationTolerance);
        statement.bindLong(42,  vibrationSensitivity);
        statement.bindString(43,   vibrationCycles);

        statement.bindLong(44, ringtoneSwitch);
        statement.bindString(45, ringtone);
        statement.bindLong(46, ringtoneVolume);
        statement.bindLong(47, ringtoneFadeIn);
        statement.bindLong(48,ringtoneDuration);
        statement.bindLong(49, ringtoneOffset);
        statement.bindString(50, ringtoneBasis);
        statement.bindLong(51, ringtoneTolerance);
        statement.bindLong(52, ringtoneSensitivity);
        statement.bindString(53, ringtoneCycles);

        statement.bindLong(54,alarm_expert);
        statement.bindLong(55,id);
        statement.executeUpdateDelete();
        statement.close();

    }


    /**
     * Changes only the always column for one alarm id.
     */
    public synchronized void setAlarmAlways(final long id, final int status){
        SQLiteStatement statement = getWritableDatabase().compileStatement("UPDATE Wecker SET always = ? WHERE id = ?");
        statement.bindLong(1,status);
        statement.bindLong(2,id);
        statement.executeUpdateDelete();
        statement.close();
    }
    //activities table
    public synchronized void insertActivity(int exp, String actName, String dayComment,String triggeringKeywords,String activityIcon,int defaultDuration)
    {
        // exp fills daytime_activities_type and dayComment fills daytime_activity_description; all
        // four strings must be non-null for bindString.
        String sql = "INSERT INTO Activities (daytime_activities_type,daytime_activities_name,daytime_activity_description, daytime_activities_triggering_keywords, daytime_activity_icon, daytime_activity_default_duration) VALUES(?,?,?,?,?,?)";
        SQLiteStatement statement = getWritableDatabase().compileStatement(sql);
        statement.bindLong(1,exp);
        statement.bindString(2, actName);
        statement.bindString(3, dayComment);
        statement.bindString(4, triggeringKeywords);
        statement.bindString(5, activityIcon);

        statement.bindLong(6,defaultDuration);
        statement.executeInsert();
        statement.close();
    }

    public synchronized void updateActivity(long id, int experience, String activityTitle, String activityDescription, String triggeringKeywords, String actvityImageIcon,int defaultDuration)
    {
        // Uses the same column mapping as insertActivity, keyed by id bound at index 7; experience
        // fills daytime_activities_type.
        String sql = "UPDATE Activities SET daytime_activities_type = ? ,daytime_activities_name = ? ,daytime_activity_description = ? ,daytime_activities_triggering_keywords = ? ,daytime_activity_icon = ? ,daytime_activity_default_duration = ? WHERE id = ?";
        SQLiteStatement statement = getWritableDatabase().compileStatement(sql);
        statement.bindLong(1, experience);
        statement.bindString(2, activityTitle);
        statement.bindString(3, activityDescription);
        statement.bindString(4, triggeringKeywords);
        statement.bindString(5, actvityImageIcon);

        statement.bindLong(6,defaultDuration);
        statement.bindLong(7,id);
        statement.executeUpdateDelete();
        statement.close();
    }
    /**
     * Returns every activity, longest default duration first; an empty table yields an empty list.
     */
    public synchronized ArrayList<RankedDream> getActivities()
    {
        ArrayList<RankedDream> dayActs;
        // Besides the instance lock taken through synchronized, this block takes the class lock
        // used by the static synchronized getInstance, so getInstance waits while this read runs.
        synchronized (SleepDatabase.class)
        {
            dayActs = new ArrayList<>();
            // The order comes from daytime_activity_default_duration DESC, which
            // setActivityDuration and updateActivity change.
            Cursor cursor = getWritableDatabase().query(false, "Activities", TableColumns.activityColumns, null, null, null, null, "daytime_activity_default_duration DESC", null);
            while (cursor.moveToNext())
            {
                long id = cursor.getLong(cursor.getColumnIndex("id"));
                long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                int type = cursor.getInt(cursor.getColumnIndex("daytime_activities_type"));
                String  name = cursor.getString(cursor.getColumnIndex("daytime_activities_name"));
                String descr =cursor.getString(cursor.getColumnIndex("daytime_activity_description"));
                String icon = cursor.getString(cursor.getColumnIndex("daytime_activity_icon"));
                String keywords =cursor.getString(cursor.getColumnIndex("daytime_activities_triggering_keywords"));
                int defaultDuration = cursor.getInt(cursor.getColumnIndex("daytime_activity_default_duration"));
                // Arguments are positional in RankedDream's constructor order, with icon before
                // keywords, the reverse of the table, where the keywords column comes first.
                dayActs.add(new RankedDream(id,timestamp,type,name,descr,icon,keywords,defaultDuration));
            }
            cursor.close();
        }
        return dayActs;
    }


}
