/*
 * Draws one sleep session as a filled line graph of smoothed movement values, with start, end and
 * duration labels and hour markers, and, when no live session is shown or a log is selected, a
 * stage panel (awake, REM, N1, N2, N3) with cycle numbers computed by analyzeSleep. setSleepData
 * takes raw values, has SleepStore smooth them and set the value range, gets per-point time and
 * spacing from computePointScale, may run analyzeSleep, then buildPaths turns valueList into
 * fillPath and linePath. setAnalysis instead takes paths and scales prepared elsewhere. Both
 * setters, buildPaths and onDraw share baselineY, xStep, pointMillis, minValue, maxValue,
 * startTime and startHour. initPaints runs in every constructor and must come first, since it
 * creates the date formats the setters use.
 */
package com.briteria.customviews;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.sleep.alarm.SleepStore;
import app.database.SleepDatabase;

import com.briteria.pro.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * View that draws the movement graph of a single sleep session, its time
 * labels and, when available, the sleep-stage graph computed by analyzeSleep.
 */

public class SleepDataView extends View{

    /*---- CUSTOM VARIABLES --------------------------------------------------*/

    /**Pairs of x position and hour for the hour labels along the graph.*/
    public ArrayList<Float> timeMarkers = new ArrayList<>();

    /**Value range used to scale the graph vertically.*/
    public float minValue = 0, maxValue = 1;

    public ArrayList<Float> scratchValues = new ArrayList<>();

    /**Values plotted on the graph.*/
    public ArrayList<Float> valueList = new ArrayList<>();

    /**Stroke scale from the screen density; points at or above the
     * threshold height extend a run.*/
    public float densityScale = 0, threshold;

    /**Horizontal spacing in pixels between adjacent points.*/
    public float xStep;

    /**Start time, end time and duration of the session shown under the
     * graph.*/
    public String startLabel = "", endLabel = "", durationLabel = "";

    /**
     * Times are epoch milliseconds. Despite its name, durationMillis holds whole seconds after
     * setSleepData ((endTime - startTime) / 1000) but the raw cycleLength argument after
     * setAnalysis; sleepTotalMillis keeps the sleep duration passed to setSleepData.
     */
    public long startTime = 0, endTime = 0, durationMillis = 0,
            sleepTotalMillis = 0;

    /**
     * Hour of day (0 to 23) of the session start in the default time zone; buildPaths adds the
     * number of hours crossed to it for each hour label. setAnalysis overwrites it with its
     * tranisitionPoints argument.
     */
    public int startHour = 0;

    /**
     * Set to true by setSleepData when currentValue is not -1 and by setAnalysis; no shown code
     * sets it back to false. It stops setSleepData from running analyzeSleep and, with
     * SleepStore's selectedLogIndex, decides whether onDraw draws the stage panel.
     */
    public boolean hasSession = false;

    /**
     * The "sleep" preferences, read in onDraw to place audio markers for the session whose start
     * matches the stored audio start time.
     */
    public SharedPreferences prefs = null;

    /**Y position of the graph's baseline.*/
    public int baselineY = 0;

    /**
     * Width divided by height, used by onMeasure; with the default 4/3 an exact width of 400 and
     * no height limit gives a height of 300.
     */
    public double aspectRatio = (double) 4 / 3;

    /**
     * timeFormat follows the phone's 12 or 24 hour setting for the start and end labels;
     * durationFormat turns a span in milliseconds into "H h m min"; minuteFormat yields the minute
     * of the hour, which buildPaths parses to find hour crossings.
     */
    public SimpleDateFormat timeFormat = null, durationFormat = null,
            minuteFormat = null;

    /**
     * Static, so every instance and the static analyzeSleep share the value from the most recent
     * initPaints: display density times 0.8, e.g. density 2 gives 1.6, so 18 * dpScale text is
     * 28.8 px.
     */
    public static float dpScale;

    /**
     * Paints are created lazily: most in initPaints, overlayPaint, topBarPaint and fadePaint in
     * onLayout or setAnalysis, each guarded by a null check so repeated calls keep the existing
     * objects.
     */
    public Paint cursorPaint = null, fillPaint, linePaint, topBarPaint,
            fadePaint, overlayPaint, outlinePaint, centerTextPaint,
            bigTextPaint, rightTextPaint, leftTextPaint, labelPaint;

    /**
     * Lower left corner rectangle, 80 * dpScale wide and 90 * dpScale tall, that initFadeShader
     * sets up for the fade mask.
     */
    public Rect fadeRect;

    /**
     * fillPath is the closed area under the graph and linePath the open curve along its top; both
     * are rebuilt by buildPaths or replaced wholesale by setAnalysis.
     */
    public Path fillPath, linePath, topBarPath;

    /**
     * buildPaths counts consecutive points at or above the threshold height in runLength;
     * runLength is reset only when a run ends, so an unfinished run carries into the next
     * buildPaths call.
     */
    public int minRunLength, runLength;

    /**
     * Loaded once from assets in initPaints and shared by all text paints except labelPaint.
     */
    public Typeface typeface = null;

    /**
     * When true and hasSession is set, onDraw shows currentValue in large text at the top left.
     */
    public boolean showCurrentValue = false;

    /**
     * Value shown in the top left corner; -2 is drawn as an ellipsis instead of a number.
     */
    public int currentValue = 0;

    /**
     * Result of analyzeSleep, or null when fewer than two values were analysed or no analysis ran;
     * onDraw then draws a flat line on the awake row instead of the stage graph.
     */
    public SleepAnalysis analysis = null;

    /**
     * Number of plotted points; buildPaths makes it at least 1.
     */
    public int pointCount;

    /**
     * Milliseconds of session time between adjacent points, from computePointScale or setAnalysis.
     */
    public float pointMillis;

    /**
     * Runs from every constructor. In the layout editor it stops after loading prefs, dpScale and
     * the typeface, leaving the formats and paints null. Otherwise it builds the three date
     * formats on each call but creates each paint only if still null, so calling it again keeps
     * existing paints.
     */
    public final void initPaints() {
        prefs = getContext().getSharedPreferences("sleep", Context.MODE_PRIVATE);
        // Scaling factor required to draw our graph properly
        dpScale = getResources().getDisplayMetrics().density * 0.8f;

        typeface = Typeface.createFromAsset(getContext().getAssets(),
                "fonts/FuturaStd-Light.otf");
        // The editor preview stops here; buildPaths also returns early in edit mode, so no code
        // path needs the formats there.
        if (isInEditMode()) {
            return;
        }

        // A View with no background may skip onDraw; this makes sure onDraw runs.
        setWillNotDraw(false);

        // We want the 24-hour time format or the 12-hour time format depending
        // on what the user has selected on their phone
        if (DateFormat.is24HourFormat(getContext()))
            timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        else
            timeFormat = new SimpleDateFormat("hh:mm aa", Locale.getDefault());

        // Two-digit minute of the hour, e.g. 23:07 gives "07", parsed to 7 by buildPaths.
        minuteFormat = new SimpleDateFormat("mm", Locale.getDefault());

        // We want the duration of sleep time to display as x h y min
        durationFormat = new SimpleDateFormat("H' h 'm' min'");
        // The duration is formatted as if it were a moment in UTC, so no zone offset shifts the
        // hours; because H is the hour of the day, a span of 27 hours would print as "3 h 0 min".
        durationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Density bucket ratio, e.g. 320 dpi gives 2, so linePaint's stroke is 10 px and
        // cursorPaint's 6 px.
        densityScale = getContext().getResources()
                .getDisplayMetrics().densityDpi / 160f;

        int currentEdge = getWidth();


        if (cursorPaint == null) {
            cursorPaint = new Paint();
            // ContextCompat.getColor is used from Marshmallow on; older releases fall back to
            // Resources.getColor, which takes no theme.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                cursorPaint.setColor(ContextCompat.getColor(getContext(), R.color.highlight));
            } else {
                cursorPaint.setColor(getContext().getResources().getColor(R.color.highlight));
            }
            cursorPaint.setStrokeWidth(densityScale * 3);
            cursorPaint.setStyle(Paint.Style.STROKE);
        }

        if (outlinePaint == null) {
            outlinePaint = new Paint();
            outlinePaint.setColor(Color.BLACK);
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setStrokeJoin(Paint.Join.ROUND);
            outlinePaint.setStrokeWidth(densityScale);
        }

        if (fillPaint == null) {
            fillPaint = new Paint();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                fillPaint.setColor(ContextCompat.getColor(getContext(), R.color.under_the_graph));
            } else {
                fillPaint.setColor(getContext().getResources().getColor(R.color.under_the_graph));
            }
            fillPaint.setStrokeWidth(densityScale * 1);
            fillPaint.setDither(true);                    // set the dither to true
            fillPaint.setStyle(Paint.Style.STROKE);       // set to STOKE
            fillPaint.setStrokeJoin(Paint.Join.ROUND);    // set the join to round you want
            fillPaint.setStrokeCap(Paint.Cap.ROUND);      // set the paint cap to round too
            // The corner effect rounds each joint of the path with a 90 px radius, so the polyline
            // of points draws as a smooth curve.
            fillPaint.setPathEffect(new CornerPathEffect(90));
            fillPaint.setAntiAlias(true);                 // set anti alias so it smooths
            // The FILL style set last replaces the STROKE style set above, so fillPath is painted
            // as a solid area.
            fillPaint.setStyle(Paint.Style.FILL);
        }

        if (linePaint == null) {
            linePaint = new Paint();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                linePaint.setColor(ContextCompat.getColor(getContext(), R.color.highlight));
            } else {
                linePaint.setColor(getContext().getResources().getColor(R.color.highlight));
            }
            // Thicker than the fill's stroke so the curve along the top stays visible over the
            // filled area.
            linePaint.setStrokeWidth(densityScale * 5);
            linePaint.setDither(true);                    // set the dither to true
            linePaint.setStyle(Paint.Style.STROKE);       // set to STOKE
            linePaint.setStrokeJoin(Paint.Join.ROUND);    // set the join to round you want
            linePaint.setStrokeCap(Paint.Cap.ROUND);      // set the paint cap to round too
            linePaint.setPathEffect(new CornerPathEffect(90));
            linePaint.setAntiAlias(true);                 // set anti alias so it smooths
        }
        if (centerTextPaint == null) {
            centerTextPaint = new Paint();
            centerTextPaint.setColor(Color.WHITE);
            centerTextPaint.setTextSize(18 * dpScale);
            centerTextPaint.setAntiAlias(true);
            centerTextPaint.setTextAlign(Paint.Align.CENTER);
            centerTextPaint.setTypeface(typeface);
        }
        if (leftTextPaint == null) {
            leftTextPaint = new Paint();
            leftTextPaint.setColor(Color.WHITE);
            leftTextPaint.setTextSize(18 * dpScale);
            leftTextPaint.setAntiAlias(true);
            leftTextPaint.setTextAlign(Paint.Align.LEFT);
            leftTextPaint.setTypeface(typeface);
        }
        if (bigTextPaint == null) {
            bigTextPaint = new Paint();
            bigTextPaint.setColor(Color.WHITE);
            bigTextPaint.setTextSize(30 * dpScale);
            bigTextPaint.setAntiAlias(true);
            bigTextPaint.setTextAlign(Paint.Align.LEFT);
            bigTextPaint.setTypeface(typeface);
        }
        if (rightTextPaint == null) {
            rightTextPaint = new Paint();
            rightTextPaint.setColor(Color.WHITE);
            rightTextPaint.setTextSize(18 * dpScale);
            rightTextPaint.setAntiAlias(true);
            rightTextPaint.setTextAlign(Paint.Align.RIGHT);
            rightTextPaint.setTypeface(typeface);
        }
        // Smaller grey text for hour labels and cycle numbers; it keeps the default typeface.
        if (labelPaint == null) {
            labelPaint = new Paint();
            labelPaint.setColor(Color.LTGRAY);
            labelPaint.setTextSize(12 * dpScale);
            labelPaint.setAntiAlias(true);
            labelPaint.setTextAlign(Paint.Align.CENTER);
        }
    }

    /**
     * Needs baselineY, minValue, maxValue, pointMillis, startTime, startHour and the laid out
     * width; callers set these first. It maps every value to a y position, adds hour markers when
     * a new hour starts, counts runs for segmentTypes and builds both paths.
     */
    public final void buildPaths() {
        if (isInEditMode()) {
            return;
        }
        fillPath = new Path();
        // Both paths start 20 px left of the view on the baseline so the left end of the curve and
        // the fill edge fall outside the visible area.
        fillPath.moveTo(-20, baselineY);

        linePath = new Path();
        linePath.moveTo(-20, baselineY);

        // Markers are rebuilt from scratch as flat pairs: x position, then hour.
        timeMarkers.clear();

        pointCount = valueList.size();

        // With zero or one value the list is replaced by the single value 100 and drawn as a flat
        // line, so the division below never uses zero.
        if(pointCount <= 1) {
            valueList.clear();
            valueList.add(100f);
            pointCount = 1;
        }

        // Spreads points so the first sits at x 0 and the last at the right edge; a width of 1000
        // with 101 points gives 10 px per step.
        xStep = (float) getWidth() / Math.max(1, pointCount - 1);

        float j = 0;
        int k = 0;
        int lastTime = 0;

        // For each point: find whether an hour boundary was crossed, compute its y, update run
        // counting, then extend both paths.
        for(int i = 0; i < pointCount; i++) {

            float currentEdge = i * xStep;
            // Minute of the hour at this point's time, start plus i times pointMillis.
            int time = Integer.parseInt(minuteFormat.format(new Date(
                    startTime + (long) Math.floor(i * pointMillis)))) % 60;
            // This local shadows the startTime field, so the field is read through this.startTime.
            int startTime = Integer.parseInt(minuteFormat.format(new Date(
                    this.startTime))) % 60;
            // Minutes since the start minute, which turns negative after the hour rolls over.
            // Start 23:50 with 5 minute steps: point 1 (23:55) gives 5, point 2 (00:00) gives -50,
            // and the drop from 5 to -50 marks a new hour.
            int sinceStart = time - startTime;

            // A new hour begins between the previous point and this one
            if (sinceStart - lastTime < 0) {
                // The label goes at the previous point's x with hour (startHour + k) mod 24, so a
                // start hour of 23 labels the first crossing 0.
                k++;
                timeMarkers.add(currentEdge - xStep);
                timeMarkers.add(((float) startHour + k) % 24);
            }
            // Kept for comparison with the next point's minute offset.
            lastTime = sinceStart;
            // maxValue maps to y 0 and minValue to 35 * dpScale above the baseline. With baselineY
            // 500, dpScale 2, range 0 to 100 and value 50: 430 - 50 * 430 / 100 = 215.
            if(valueList.size() != 0) {
                j = baselineY - 35 * dpScale - (valueList.get(i) - minValue) *
                    (float) (baselineY -  35 * dpScale) / (maxValue -minValue);
            }

            // Runs are counted only under the same condition onDraw uses to show the stage panel.
            if (!hasSession || SleepStore.getInstance().selectedLogIndex != -1) {
                // Smaller y is higher on screen, so this tests for values at or above the
                // threshold height.
                if (j <= threshold) {
                    runLength++;
                } else {
                    // A run that reached minRunLength adds one 3 to segmentTypes per point of the
                    // run; shorter runs add nothing.
                    if (runLength >= minRunLength) {
                        for (int m = 0; m < runLength; m++) {
                            segmentTypes.add(3);
                        }
                    }
                    runLength = 0;
                }
            }

            if (pointCount == 1) {
                fillPath.moveTo(-30, baselineY - 35 * dpScale);
                linePath.moveTo(-30, baselineY - 35 * dpScale);
                fillPath.lineTo(currentEdge, baselineY - 35 * dpScale);
                linePath.lineTo(currentEdge, baselineY - 35 * dpScale);
            }

            // Values far above maxValue are clamped to 30 px above the top edge rather than drawn
            // far off-screen; single-point graphs skip this second lineTo.
            if (j < -30) {
                fillPath.lineTo(currentEdge, -30);
                linePath.lineTo(currentEdge, -30);
            } else if (pointCount > 1) {
                fillPath.lineTo(currentEdge, j);
                linePath.lineTo(currentEdge, j);
            }
        }

        // Extends the curve 30 px past the right edge at the bottom of the graph range, so its end
        // is not visible.
        fillPath.lineTo(getWidth()+30, baselineY - 35 * dpScale);
        linePath.lineTo(getWidth()+30, baselineY - 35 * dpScale);

        // Only the fill is closed: it drops to the baseline and returns left to -100, enclosing
        // the area under the curve.
        fillPath.lineTo(getWidth() + 100, baselineY);
        fillPath.lineTo(-100, baselineY);
        fillPath.close();
    }

    /**
     * Sets up the fade paint for the lower left corner. With
     * PorterDuff.Mode.DST_IN the gradient's alpha masks what is already drawn:
     * transparent parts of the gradient erase it, opaque parts keep it.*/
    public final void initFadeShader (){
        // fadePaint must already exist; onLayout and setAnalysis create it before calling. The
        // gradient runs along x from fully transparent at 0 to opaque at 80 * dpScale, so with
        // DST_IN the left edge of what is already drawn is erased and fades in to the right.
        fadePaint.setShader(null);
        fadePaint.setXfermode(
            new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        Shader shader = new LinearGradient(0, 0, 80 * dpScale, 0, 0x00000000,
            0xff000000, Shader.TileMode.CLAMP);
        fadePaint.setShader(shader);
        // Covers the bottom 90 * dpScale of the left 80 * dpScale; onDraw draws it after the stage
        // graph but before the stage labels, so the labels are not faded.
        fadeRect = new Rect(0, this.getHeight() - (int) (90 * dpScale), (int) (dpScale * 80), this.getHeight());
    }

    // Draw it
    @Override
    public void onDraw(Canvas c) {
        // Draw order matters: the DST_IN overlay and fade mask only what was drawn before them,
        // and the stage labels and cycle numbers come after.
        super.onDraw(c);
        // An offscreen layer gives the DST_IN paints below this view's own pixels to mask instead
        // of the window content behind it.
        if (!hasSession || SleepStore.getInstance().selectedLogIndex != -1) {
            c.saveLayerAlpha(0f, 0f, c.getWidth(), c.getHeight(), 255,
                             Canvas.ALL_SAVE_FLAG);
        }

        // Without a session and with the alarm off, nothing else is drawn.
        if (!hasSession && !SleepStore.getInstance().alarmEnabled) {
            return;
        }

        // START AUDIO INDICATOR CODE //
        if(SleepStore.getInstance().selectedLogIndex != -1) {

            // Audio markers appear only for the session whose start time matches the stored audio
            // start time; each stored offset in milliseconds is divided by pointMillis to get a
            // point index and multiplied by xStep to get x.
            if (startTime == prefs.getLong("sleepAudioStartTime", 0)) {
                Drawable drawable = getResources().getDrawable(R.drawable.volume);

                for(int audioIterator = 1; audioIterator <= prefs.getInt("sleepAudioNumberOfAudioFiles", 0); audioIterator++) {
                    int left;
                    int right;
                    // The icon is 25 * density wide and shifted 12 * density left to sit roughly
                    // centred on the point. With xStep 10, pointMillis 60000, offset 1,800,000 ms
                    // and density 2: x is 300, left 276, right 326.
                    left = Math.round(xStep * prefs.getLong("sleepAudioDurationMinuteChange" + String.valueOf(audioIterator), 0L) / pointMillis) - (int) (SleepStore.getInstance().density * 12);
                    right = Math.round(xStep * prefs.getLong("sleepAudioDurationMinuteChange" + String.valueOf(audioIterator), 0L) / pointMillis) + (int) (SleepStore.getInstance().density * 25) - (int) (SleepStore.getInstance().density * 12);

                    int top = 20;
                    // Icons span from 20 px to 20 px plus 25 * density from the top.
                    int bottom = (int) (SleepStore.getInstance().density * 25) + 20;

                    drawable.setBounds(left, top, right, bottom);
                    drawable.draw(c);
                }
            }
        }
        // END AUDIO INDICATOR CODE //

        c.drawPath(fillPath, fillPaint);
        // The curve is drawn over the fill so the line stays visible along its edge.
        c.drawPath(linePath, linePaint);

        // All three labels sit 8 * dpScale above the baseline: start aligned left, end aligned
        // right, duration centred slightly left of the middle.
        c.drawText(startLabel, 10 * dpScale, baselineY - 8 * dpScale, leftTextPaint);
        c.drawText(endLabel, getWidth() - 10 * dpScale, baselineY - 8 * dpScale, rightTextPaint);
        c.drawText(durationLabel, getWidth() / 2 - 5 * dpScale, baselineY - 8 * dpScale, centerTextPaint);
        // Markers are read as pairs, so the loop stops one short of the end and a lone trailing
        // entry is ignored.
        for(int i = 0; i < timeMarkers.size() - 1; i += 2) {

            if (DateFormat.is24HourFormat(getContext())) {
                c.drawText(String.valueOf(Math.round(timeMarkers.get(i+1))),
                        timeMarkers.get(i), baselineY - 28 * dpScale, labelPaint);
            } else {
                // Twelve-hour labels: hour 0 gives "12a", 12 gives "12p", 13 gives "1p" (13 % 12
                // is 1 and 13 is not below 12).
                c.drawText(String.valueOf(Math.round(timeMarkers.get(i+1)) % 12 == 0 ? 12 :
                            Math.round(timeMarkers.get(i+1)) % 12) +
                        (Math.round(timeMarkers.get(i+1)) < 12 ? "a" : "p"),
                        timeMarkers.get(i), baselineY - 28 * dpScale, labelPaint);
            }
        }

        // The stage panel: shown when no live session is set or a log is selected in SleepStore.
        if (!hasSession || SleepStore.getInstance().selectedLogIndex != -1) {

            if(cursorPaint != null) {
                // Without an analysis a flat line is drawn on the awake row, the same height
                // analyzeSleep uses for awake points.
                if(analysis == null) {
                    c.drawLine(0, this.getHeight() - 77 * dpScale,
                            this.getWidth(), this.getHeight() - 77 * dpScale,
                            cursorPaint);
                } else {
                    // hypnogramPath is the step graph of stages; densityPath is the path
                    // analyzeSleep creates and returns without adding any points.
                    c.drawPath(analysis.hypnogramPath, cursorPaint);

                    c.drawPath(analysis.densityPath, cursorPaint);
                }
            }

            // The overlay's gradient, from applyFadeShader, erases the top of everything drawn so
            // far and keeps the rest.
            c.drawPaint(overlayPaint);
            // Applies the corner fade set up by initFadeShader to the left end of the stage graph.
            c.drawRect(fadeRect, fadePaint);

            // Each label's baseline sits 5 * dpScale below its row in the stage graph (rows at 77,
            // 59, 41, 23 and 5 dp above the bottom), with rows 18 * dpScale apart.
            c.drawText(getContext().getString(R.string.str_awake), 10 * dpScale,
                this.getHeight() - 72 * dpScale, leftTextPaint);
            c.drawText(getContext().getString(R.string.str_rem), 10 * dpScale,
                    this.getHeight() - 54 * dpScale, leftTextPaint);
            c.drawText(getContext().getString(R.string.str_n1), 10 * dpScale,
                this.getHeight() - 36 * dpScale, leftTextPaint);
            c.drawText(getContext().getString(R.string.str_n2), 10 * dpScale,
                    this.getHeight() - 18 * dpScale, leftTextPaint);
            c.drawText(getContext().getString(R.string.str_n3), 10 * dpScale,
                    this.getHeight(), leftTextPaint);
            if(analysis != null) {
                // cycleStages holds boundary point indexes (markerList in analyzeSleep).
                // Boundaries 0, 90 and 180 with xStep 4 draw ticks at 360 and 720 and numbers at
                // 180 and 540.
                for (int i = 0; i < analysis.cycleStages.size(); i++) {
                    if (i > 0) {
                        // No tick at the first boundary, which is the left end of the first cycle.
                        c.drawText("'", (float) analysis.cycleStages.get(i) * xStep, baselineY + 12 * dpScale, labelPaint);
                    }
                    // A number goes midway between each boundary and the next, so the last
                    // boundary gets none.
                    if (i != analysis.cycleStages.size() - 1) {
                            c.drawText(String.format(Locale.getDefault(), "%d", analysis.cycleMarkers.get(i) + 1),
                            (float) (analysis.cycleStages.get(i) * xStep +
                                analysis.cycleStages.get(i + 1) * xStep) / (float) 2,
                            baselineY + 12 * dpScale, labelPaint);
                    }
                }
            }

        }

        // Only a session set through setSleepData or setAnalysis can show the large current value.
        if (hasSession) {
            if(showCurrentValue) {
                String text = String.valueOf(currentValue);
                // -2 is shown as an ellipsis.
                if (currentValue == -2) {
                    text = "\u2026";
                }
                c.drawText(text, 10 * dpScale, 30 * dpScale, bigTextPaint);
            }
        }
    }

    /**
     * Only runs the setup when the size or position changed, so paths are rebuilt for the new
     * width.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The null checks mean these paints and paths are built on the first changed layout and
        // kept afterwards.
        if (changed) {
            if (overlayPaint == null) {
                overlayPaint = new Paint();
                // The overlay gradient uses the size at this point; setAnalysis redoes it with the
                // current size.
                applyFadeShader(overlayPaint, getWidth(), getHeight());
            }
            if (topBarPaint == null) {

                topBarPath = new Path();
                topBarPath.moveTo(0, 0);
                topBarPath.lineTo(getWidth(), 0);
                topBarPath.lineTo(getWidth(), 40);
                topBarPath.lineTo(0, 40);
                topBarPath.close();

                topBarPaint = new Paint();
                topBarPaint.setStrokeWidth(densityScale);
                topBarPaint.setStyle(Paint.Style.STROKE);
                topBarPaint.setColor(Color.BLACK);
                topBarPaint.setStyle(Paint.Style.FILL);
                // Vertical gradient from opaque black at y 0 to transparent at y 40 px, across the
                // whole width.
                Shader shader = new LinearGradient(
                    getWidth() / 2, 0, getWidth() / 2, 40, 0xFF000000, 0x00000000,
                    Shader.TileMode.CLAMP);
                topBarPaint.setShader(shader);
            }
            if (fadePaint == null) {
                fadePaint = new Paint();

                int w = getWidth();
                int h = getHeight();

                initFadeShader();
            }

            // buildPaths needs the new width for xStep; invalidate then redraws with the new
            // paths.
            buildPaths();
            invalidate();
        }
    }

    /**
     * Fits the view to aspectRatio within the given limits. Exact height 300, width at most 1000,
     * ratio 4/3: width becomes min(1000, 400) = 400 and height stays 300. Exact width 400 with
     * height at most 200: height 200 and width 266.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int height;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // An unspecified dimension is treated as unlimited so the min calls below pick the size
        // derived from the other side.
        int widthSize = (widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
            : MeasureSpec.getSize(widthMeasureSpec));
        int heightSize = (heightMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
            : MeasureSpec.getSize(heightMeasureSpec));

        // When both sides are exact the ratio is ignored.
        if (heightMode == MeasureSpec.EXACTLY
                && widthMode == MeasureSpec.EXACTLY) {
            // Keep the original size on both dimensions; we are fixed
            width = widthSize;
            height = heightSize;
        } else if (heightMode == MeasureSpec.EXACTLY) {
            // We are fixed height, so adjust on width
            height = heightSize;

            // Adjust on the width, keeping the aspectRatio constant, but
            // constraint it to widthSize
            width = Math.min(widthSize, (int) (height * aspectRatio));

            // If we're smaller horizontally, the height needs to reflect that
            height = (int) (width / aspectRatio);
        } else if (widthMode == MeasureSpec.EXACTLY) {
            // We are fixed width, so adjust on height

            width = widthSize;

            // Adjust on the height, keeping the aspectRatio constant, but
            // constraint it to heightSize
            height = Math.min(heightSize, (int) (width / aspectRatio));

            // If we're smaller vertically, the width needs to reflect that
            width = (int) (height * aspectRatio);
        } else {
            // Neither one is fixed, so just go with it.
            width = widthSize;
            height = heightSize;
            // Shrinks whichever side breaks the ratio; with limits 800 by 600 and ratio 4/3 the
            // test is not true (800 equals 600 * 4/3), so height is recomputed as 600.
            if (width > height * aspectRatio) {
                // Too wide
                width = (int) (height * aspectRatio);
            } else {
                // Too tall
                height = (int) (width / aspectRatio);
            }
        }

        setMeasuredDimension(width, height);
    }


    /**
     * requestLayout makes onMeasure run again with the new ratio; invalidate redraws.
     */
    public void setAspectRatio(double ratio) {
        aspectRatio = ratio;
        invalidate();
        requestLayout();
    }

    /**
     * Every constructor finishes with initPaints, so prefs, formats and paints exist before any
     * setter runs.
     */
    public SleepDataView(Context context) {
        super(context);
        initPaints();
    }

    public SleepDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public SleepDataView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }


    /**This paints a gradient over the data so that it is obscured near the
     * top edge*/
    public final void applyFadeShader(Paint paint, float dx, float dy) {
        // The gradient runs down the centre column from transparent at y 0 to opaque at y dy,
        // clamped below. For an 800 by 600 view dy is 120; for 400 by 600 it is 80. With DST_IN,
        // rows above dy are erased or faded and rows below are kept.
        paint.setShader(null);
        Xfermode xf = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        paint.setXfermode(xf);

            // dy becomes 20% of the smaller side.
            if (dx > dy) {
                // The Height is smaller, so use a precentage of that.
                dy *= 0.2f;
            } else {
                // The Width is smaller, so use a precentage of that.
                dy = dx * 0.2f;
            }
        // A center shader.
        LinearGradient lg = new LinearGradient((float) dx / (float) 2, 0,
            (float) dx / (float) 2, dy, 0, 0xFF000000, Shader.TileMode.CLAMP);
        paint.setShader(lg);

    }

    /**
     * Holds the outcome of one analyzeSleep call: stage durations, cycle boundaries and times,
     * predicted wake values and the stage paths drawn by onDraw.
     */
    public static class SleepAnalysis {

        public ArrayList<Integer> cycleIndices = null;
        public ArrayList<Integer> cycleStages = null;
        public ArrayList<Integer> cycleMarkers = null;

        public String summary = null;
        public ArrayList<Long> cycleTimes = null;
        public long sleepEndMillis = 0;
        public long wakeAlarmMillis = 0;
        public float efficiency = 0;
        public Path hypnogramPath = null;
        public Path densityPath = null;
        public long lightMillis = 0;
        public long remMillis = 0;
        public long awakeMillis = 0;
        public long deepMillis = 0;
        public long onsetMillis = 0;
        public long cycleLengthMillis = 0;
        public int cycleCount;

        /**
         * Stores references, not copies, to the lists and paths it receives, so later changes to
         * those objects show through the fields.
         */
        public SleepAnalysis(ArrayList<Integer> cycleMarkers, int numCycles, long sleepDuration,
                             long remDuration, long lightDuration, long awakeDuration,
                             long deepDuration, long onsetDuration, String currentSummaryLabel,
                             long wakeUpTime, long alarmTime, float efficiency,
                             float densityScalar,
                             Path turns, Path densityCounts,
                             int stageTransitionPoints, long nominalCycleLength,
                             ArrayList<Integer> cycleIndices, ArrayList<Integer> cycleStages,
                             String summary, ArrayList<Long> cycleTimes,
                             ArrayList<Float> smoothedList) {
            this.cycleMarkers = cycleMarkers;
            this.cycleCount = numCycles;
            this.onsetMillis = onsetDuration;
            this.sleepEndMillis = wakeUpTime;
            this.wakeAlarmMillis = alarmTime;
            this.efficiency = efficiency;
            this.hypnogramPath = turns;
            this.densityPath = densityCounts;
            this.cycleLengthMillis = nominalCycleLength;
            this.cycleIndices = cycleIndices;
            this.cycleStages = cycleStages;
            this.summary = summary;
            this.cycleTimes = cycleTimes;
            this.remMillis = remDuration;
            this.lightMillis = lightDuration;
            this.awakeMillis = awakeDuration;
            this.deepMillis = deepDuration;
        }

        public long getAwakeMillis() {
            return awakeMillis;
        }

        public float getEfficiency() {
            return efficiency;
        }

        public int getCycleCount() {
            return cycleCount;
        }

        public String getSummary() {
            // Returns an empty string instead of null.
            return summary == null ? "" : summary;
        }

        public long getDeepMillis() {
            return deepMillis;
        }

        public long getOnsetMillis() {
            return onsetMillis;
        }

        public long getCycleLengthMillis() {
            return cycleLengthMillis;
        }

        public long getLightMillis() {
            return lightMillis;
        }

        public long getRemMillis() {
            return remMillis;
        }

        public ArrayList<Integer> getCycleIndices() {
            return cycleIndices;
        }

        public ArrayList<Long> getCycleTimes() {
            return cycleTimes;
        }

        public long getWakeAlarmMillis() {
            return wakeAlarmMillis;
        }

        public long getSleepEndMillis() {
            return sleepEndMillis;
        }

    }

    /** Whether the stored entry for this file name has a count above one. */
    public static boolean hasAudioFile(String path) {
        // Matches entries whose dateOfNight equals the given name with every '.' replaced by '_',
        // so "a.b" matches "a_b"; returns true as soon as one matching entry has numberOfNaps
        // above one.
        for (int i = 0; i < SleepStore.getInstance().nightSummaries.size(); i++) {
            if (SleepStore.getInstance().nightSummaries.get(i).dateOfNight.equals(path.replace(".","_"))) {
                if (SleepStore.getInstance().nightSummaries.get(i).numberOfNaps > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * buildPaths appends a 3 per point for each long enough run of high values.
     */
    public ArrayList<Integer> segmentTypes = new ArrayList<Integer>();

    /* Loads the raw values of a session and rebuilds the graph. */
    public void setSleepData(ArrayList values, long startTime, long endTime,
            long sleepDuration, int currentValue, String audio) {
        // Leaves 90 * dpScale under the graph for the stage panel; before layout the height is 0
        // and this value is negative.
        baselineY = Math.round(getHeight() - 90 * dpScale);

        sleepTotalMillis = sleepDuration;
        // Whole seconds for easier manipulation of our logs list
        durationMillis = sleepTotalMillis / 1000;

        // -1 leaves hasSession and showCurrentValue as they were. Any other value marks a session;
        // it is shown when the audio name has a summary with more than one nap, or when the alarm
        // is on and the value is -2.
        if (currentValue != -1) {
            this.currentValue = currentValue;
            showCurrentValue = (hasAudioFile(audio) || (SleepStore.getInstance().alarmEnabled && currentValue == -2));
            hasSession = true;
        }
        // -2 moves the baseline to 8 px above the measured bottom, so the graph takes the full
        // height.
        if(currentValue == -2) {
            baselineY = Math.round(getMeasuredHeight()) - 8;
        }

        this.startTime = startTime;
        this.endTime = endTime;
        // Lowercases the marker, so "11:30 PM" becomes "11:30 pm".
        startLabel = timeFormat.format(new Date(startTime)).replace("AM", "am").replace("PM", "pm");
        endLabel = timeFormat.format(new Date(endTime)).replace("AM", "am").replace("PM", "pm");
        // Drops a leading zero hour: "0 h 45 min" becomes "45 min", while "10 h 5 min" is kept
        // because the pattern must match at the start.
        durationLabel = durationFormat.format(new Date(sleepDuration)).replaceFirst("^0 h ", "");

        Calendar timeScale = GregorianCalendar.getInstance();
        timeScale.setTime(new Date(startTime));
        // Uses the default calendar and time zone, matching the zone minuteFormat uses for the
        // hour markers.
        startHour = timeScale.get(Calendar.HOUR_OF_DAY);

        // Replaces the value set a few lines above with the span from start to end in whole
        // seconds, which the smoothing and scaling calls below expect.
        durationMillis = (endTime - startTime) / 1000 * 1;

        scratchValues.clear();
        // valueList is replaced by the list SleepStore returns, so the plotted values are the
        // smoothed ones, not the raw input.
        valueList = SleepStore.getInstance().computeSmoothedMovement(durationMillis, values);

        // The Pair's first value is the bottom of the vertical range and its second the top.
        minValue = SleepStore.getInstance().computeThresholds(valueList, durationMillis).first;
        maxValue = SleepStore.getInstance().computeThresholds(valueList, durationMillis).second;

        // Passes the span in seconds; computePointScale multiplies by 1000 to get milliseconds per
        // point.
        Pair<Float, Float> scale = computePointScale(valueList, durationMillis, getWidth());
        this.pointMillis = scale.first;
        this.xStep = scale.second;

        // hasSession may have just been set above, so a call with a live current value skips the
        // analysis.
        if (!hasSession) {
            analysis = analyzeSleep(valueList, pointMillis, xStep, maxValue, getHeight(),
                getContext(),
                startTime, endTime);
        }

        buildPaths();
        invalidate();
    }

    /**
     * Uses values prepared elsewhere; parameter names do not match the fields they fill:
     * densityScalar goes to minValue, tranisitionPoints to startHour, thirdScale to pointMillis,
     * secondScale to xStep, workingPath to fillPath, pathDensityCounts to linePath and cycleLength
     * to durationMillis.
     */
    public void setAnalysis(ArrayList movementDurations, long startTime,
            long endTime, int currentValue, float densityScalar, float maxValue,
            String textLabel, Path workingPath, Path pathDensityCounts,
            int tranisitionPoints, float thirdScale, float secondScale,
            long cycleLength, boolean showCurrentValue) {

        // Maintaining known values
        this.minValue = densityScalar;
        this.maxValue = maxValue;
        this.valueList = movementDurations;
        fillPath = workingPath;
        linePath = pathDensityCounts;
        startHour = tranisitionPoints;
        pointMillis = thirdScale;
        xStep = secondScale;

        hasSession = true;

        this.currentValue = currentValue;

        this.startTime = startTime;
        this.endTime = endTime;

        startLabel = timeFormat.format(new Date(this.startTime)).replace("AM", "am").replace("PM", "pm");
        endLabel = timeFormat.format(new Date(this.endTime)).replace("AM", "am").replace("PM", "pm");
        durationLabel = durationFormat.format(new Date(endTime - startTime)).replaceFirst("^0 h ", "");
        this.showCurrentValue = showCurrentValue;


        durationMillis = cycleLength;

        // With a log selected, the fades, the analysis and both paths are rebuilt here, so the
        // paths passed in are replaced. Otherwise the baseline moves to the bottom edge and the
        // given paths are drawn unchanged.
        if(SleepStore.getInstance().selectedLogIndex != -1) {

            // Creates fadePaint before initFadeShader, which dereferences it.
            baselineY = Math.round(getHeight() - 90 * dpScale);
            if (fadePaint == null) {
                fadePaint = new Paint();
            }

            int w = getWidth();
            int h = getHeight();

            initFadeShader();
            if (overlayPaint == null) {
                overlayPaint = new Paint();
            }
            // Unlike onLayout, this recomputes the overlay gradient with the current size on every
            // call.
            applyFadeShader(overlayPaint, getWidth(), getHeight());
            analysis = analyzeSleep(movementDurations, thirdScale, secondScale,
                    maxValue, getHeight(),
                getContext(),
                this.startTime, this.endTime);
            buildPaths();
        } else {
            baselineY = getHeight();
        }

        invalidate();
    }

    /**
     * Divides the span over the gaps between points. For 28,800 s (8 hours) and 481 values:
     * 28,800,000 / 480 = 60,000 ms per point, and a width of 960 gives 2 px per step. A single
     * value uses a divisor of 1.
     */
    public static Pair<Float,Float> computePointScale(ArrayList<Float> list, long
            sleepDuration, int width) {
        float pointMillis = 0;
        float xStep = 0;

        int newLength = list.size();

        // With no values, pointMillis stays 0 and xStep is the full width.
        if(newLength != 0) {
            pointMillis = (float) (sleepDuration * 1000) / Math.max(1, (newLength - 1));
            xStep = (float) width / Math.max(1, (newLength - 1));
        } else {
            xStep = width;
        }
        return new Pair<>(pointMillis, xStep);
    }


    /**
     * Finds the sleep onset and roughly hourly to two hourly cycle boundaries from the movement
     * values, assigns each point a stage, draws the stage step graph and sums the time in each
     * stage. It reads saved onsets from SleepDatabase and the current clock, so results change
     * with when it runs. It places rows with the static dpScale, so initPaints must have run in
     * some instance.
     */
    public static SleepAnalysis analyzeSleep(ArrayList displayList,
                                             float pointMillis, float xStep,
                                             float maxValue,
                                             int height,
                                             Context c,
                                             long startMillis, long endMillis) {

        // Fewer than two values give no analysis; the empty case is checked just below.
        if (displayList.size() == 1) {
            return null;
        }

        Locale currentLocale = Resources.getSystem().getConfiguration().locale;

        if (displayList.size() == 0) {
            return null;
        }

        // Saved cycle onsets of this session, as "index,time;index,time;..."
        String onsets = SleepDatabase.getInstance(c)
            .getCycleOnsets(startMillis);
        ArrayList<Long> timeList = new ArrayList<>();
        ArrayList<Float> zoomedList = new ArrayList<>();
        ArrayList<Float> indexList = new ArrayList<>();
        ArrayList<Integer> cycleIndexList = new ArrayList<>();
        ArrayList<Integer> markerList = new ArrayList<>();
        ArrayList<Integer> minuteList = new ArrayList<>();

        // Parses "index,time" pairs separated by ';' and keeps those whose time is before this
        // session's start. For "12,1000;40,2000" with startMillis 1500 only index 12 is kept. A
        // pair without a comma or with a non-number throws.
        if(!onsets.equals("")) {
            String[] onPairs = onsets.split(";");
            ArrayList<Integer> preIndices = new ArrayList<>();
            ArrayList<Long> preTimes = new ArrayList<>();

            for (int i = 0; i < onPairs.length; i++) {
                String[] pair = (onPairs[i].split(","));
                preIndices.add(Integer.parseInt(pair[0]));
                preTimes.add(Long.parseLong(pair[1]));
            }

            cycleIndexList.clear();
            for (int i = 0; i < preTimes.size(); i++) {
                if (preTimes.get(i) < startMillis) {
                    cycleIndexList.add(preIndices.get(i));
                    // Time list is for cycle time-stamps
                    timeList.add(preTimes.get(i));
                }
            }
        }

        // Entire duration of sleep in milliseconds
        long durationOfSleep = endMillis -
                          startMillis;
        // Whole seconds; used for the one hour check in the onset search and for the awake total
        // at the end.
        long durationSeconds = durationOfSleep / 1000 * 1;

        // Average of the values
        float sum = 0;
        for (int j = 0; j < displayList.size(); j++) {
            sum = sum + (Float) displayList.get(j);
        }
        // Used as the baseline density for every point before the onset.
        float averageMovement = sum / displayList.size();

        // staticPath receives the stage graph, movePath stays empty
        Path staticPath = new Path();
        // Neither path gets points until the stage loop near the end; movePath is returned without
        // any.
        Path movePath = new Path();

        // Onset window of 10 minutes and smoothing window of 15 minutes, in steps
        int baseMillis = 600000, smoothMillis = 900000;

        // Window lengths in steps: with 60,000 ms per point the onset window is ceil(10) = 10
        // steps and the smoothing length round(15) = 15 steps.
        int base_time = (int) Math.ceil(baseMillis / pointMillis);
        int smooth_time = Math.round((float) smoothMillis / pointMillis);

        zoomedList.clear();

        indexList.clear();

        markerList.clear();

        // Grows with the number of saved onsets: 1.2 with none, 1.27 with one, capped at 1.4 from
        // three on.
        float maxRatio = (float) Math.min(1.4, cycleIndexList.size() * 0.07 + 1.2000000476837158);

        // 0.7 with no saved onsets; from one onset on 0.7 - 0.07 falls below 0.65, so the floor
        // applies.
        float minRatio = (float) Math.max(0.65, 0.7 - cycleIndexList.size() * 0.07);

        // Guarantees at least one entry so the last entry can stand for this session's onset.
        if (cycleIndexList.size() == 0) {
            // If cycle data is not recorded
            cycleIndexList.add(-1);
            timeList.add(System.currentTimeMillis());
        }
        // -1 marks the onset as not yet found; markerList starts with the same marker, which later
        // code tests.
        cycleIndexList.set(cycleIndexList.size() - 1, -1);
        markerList.add(-1);


        // The onset time defaults to now until a real onset is found.
        timeList.set(cycleIndexList.size() - 1, System.currentTimeMillis());
        // Index of this session's onset entry; after the saved onsets it is the count of them, and
        // the stage loop advances it through the boundaries.
        int zoomedStart = cycleIndexList.size() - 1;

        // One pass builds three things: the onset, zoomedList (raw values from the onset on) and
        // indexList (a centred moving average with one entry per value).
        for (int i = 0; i < displayList.size(); i++) {

            // Look for the sleep onset while it is still unknown
            if (cycleIndexList.get(cycleIndexList.size() - 1) == -1) {
                // The onset is searched only in the first 80% of the values, and only while enough
                // values remain for a full window after i.
                if (i < Math.round(displayList.size() * 0.8f)) {
                    // Window in steps: with base_time 10 and minRatio 0.7 it is 7.
                    double window = base_time * minRatio;
                    if (displayList.size() - 1 >= Math.ceil(window) + i) {
                        float sumAmbient = 0;
                        int ambient = 0;
                        for (int int_index = 0; int_index < (int) Math.ceil(window) + i; int_index++) {
                            sumAmbient += (Float) displayList.get(int_index);
                            ambient++;
                        }
                        // The ambient average covers every value from index 0 up to the end of the
                        // window, not just the window.
                        float ambientAverage = sumAmbient / ambient;
                        int log_iterator = 0;
                        // Counts window values below ambient average times maxRatio; the onset is
                        // set only if all of them are.
                        for (int int_index = i; int_index < (int) Math.ceil(window) + i; int_index++) {
                            if ((Float) displayList.get(int_index) < ambientAverage * maxRatio) {
                                log_iterator++;
                                if (log_iterator == (int) Math.ceil(window)) {
                                    // The onset is moved back from the window's last index by
                                    // about a quarter of it: with i = 20 and a window of 7 the
                                    // last index is 26, and 26 - 25 / 4 = 20.
                                    int onset = int_index - (int_index - 1) / 4;
                                    cycleIndexList.set(cycleIndexList.size() - 1, onset);
                                    markerList.set(0, onset);
                                    timeList.set(cycleIndexList.size() - 1,
                                            (long) (onset * pointMillis / 1.0F) + startMillis);
                                }
                            }
                        }
                    }
                } else if (durationSeconds > 3600L) {
                    // No onset in the first 80 %: take this point
                    cycleIndexList.set(cycleIndexList.size() - 1, i);
                    // Reached once i passes 80% with no onset found; for sessions over an hour the
                    // current point becomes the onset and values collected so far are dropped,
                    // while shorter sessions keep the -1.
                    markerList.set(0, i);
                    timeList.set(cycleIndexList.size() - 1,
                            (long) (i * pointMillis / 1.0F) + startMillis);
                    zoomedList.clear();
                }
            } else {
                // Collects each value after the onset; only its size is used below, to count the
                // points after the onset.
                zoomedList.add((Float) displayList.get(i));
            }

            // Centered moving average, with shorter windows at both ends
            int halfWindow = smooth_time - 1;
            // In the middle the window has 2 * smooth_time - 1 values, 29 for smooth_time 15. Near
            // the start point i averages the first 2i + 1 values and near the end the last ones,
            // so every value gets exactly one smoothed entry.
            if (i >= halfWindow && i < displayList.size() - smooth_time) {
                float sumMov = 0;
                int windowSize = halfWindow * 2 + 1;
                for (int int_index = 0; int_index < windowSize; int_index++) {
                    sumMov += (Float) displayList.get(i - halfWindow + int_index);
                }
                indexList.add(sumMov / windowSize);
            } else if (i < halfWindow) {
                if (i != 0) {
                    float sumMov = 0;
                    for (int int_index = 0; int_index < Math.min(displayList.size(), i * 2 + 1); int_index++) {
                        sumMov += (Float) displayList.get(int_index);
                    }
                    indexList.add(sumMov / Math.min(displayList.size(), i * 2 + 1));
                } else {
                    // The first smoothed value is the first raw value capped at maxValue.
                    indexList.add(Math.min(maxValue, (Float) displayList.get(0)));
                }
            } else if (i >= displayList.size() - smooth_time) {
                // The last smoothed value is the last raw value capped at maxValue; the others
                // near the end average the final 2(n - 1 - i) + 1 values.
                if (i == displayList.size() - 1) {
                    indexList.add(Math.min(maxValue, (Float) displayList.get(displayList.size() - 1)));
                } else {
                    float sumMov = 0;
                    for (int int_index = 0; int_index < (displayList.size() - 1 - i) * 2 + 1; int_index++) {
                        sumMov += (Float) displayList.get(displayList.size() - 1 - int_index);
                    }
                    indexList.add(sumMov / ((displayList.size() - 1 - i) * 2 + 1));
                }
            }
        }

        // Sorted, though below only its size is used.
        Collections.sort(zoomedList);

        // Averages over a 90 minute window after the onset; the average
        // movement before it
        ArrayList<Float> densityList = new ArrayList<Float>();
        // Steps in 90 minutes: 90 with 60,000 ms per point.
        int baseFrames = Math.round(90f * 60f * 1000f / pointMillis);
        int densityIterator = 0;
        for (int i = 0; i < displayList.size(); i++) {
            // Points from the onset on get the average of capped values in a window that never
            // reaches before the onset. With 300 values, 90 step frames and onset at 10: point 10
            // averages 10 to 190, point 150 averages 60 to 240, and point 250 averages 119 to 299.
            if (i >= displayList.size() - zoomedList.size()) {
                densityList.add(0f);

                // backCount pushes the window's end forward near the onset, and haltBack pulls its
                // start back near the end of the list, so the window keeps about 181 values.
                int backCount = Math.max(0, baseFrames - (i - densityIterator));
                int haltBack = Math.max(0, i - (displayList.size() - (baseFrames + 1)));
                int leadBack = Math.max(displayList.size() - zoomedList.size(), i - (haltBack + baseFrames));
                int windowIterator = 0;

                for (int int_index = leadBack;
                     int_index < Math.min(displayList.size(), baseFrames + 1 + backCount + i);
                     int_index++) {
                    float current = densityList.get(i);
                    densityList.set(i, Math.min(maxValue, (Float) displayList.get(int_index)) + current);
                    windowIterator++;
                }
                // Turns the sum into an average over the values actually added.
                densityList.set(i, densityList.get(i) / windowIterator);
            } else {
                // Each point before the onset gets the overall average; densityIterator counts
                // them so later windows know where the onset is.
                densityList.add(averageMovement);
                densityIterator++;
            }
        }

        // For each point, the length in minutes of the quiet run that follows
        // it, when that run is longer than the one after the previous point
        int densityMinuteCounter = 0;
        // A minute count is recorded only at a point just before a quiet run starts. If values 5
        // to 14 are below a quarter of maxValue, point 4 gets round(10 * pointMillis / 60000) and
        // point 5, with 9 quiet values after it, gets 0.
        for (int i = 0; i < displayList.size(); i++) {
            int heavy = 0;
            for (int light = i + 1; light < displayList.size()
                    && (Float) displayList.get(light) < maxValue / 4f; light++) {
                heavy++;
            }
            // A later point inside the same run always has a shorter run after it, so it records
            // 0.
            if (heavy > densityMinuteCounter) {
                minuteList.add(Math.round(heavy * pointMillis / 60000f));
            } else {
                minuteList.add(0);
            }
            densityMinuteCounter = heavy;
        }

        // Cycle boundaries, as step counts
        int fiftyMillis = (int) Math.floor(3000000 / pointMillis),
                ninetyMillis = (int) Math.ceil(6900000f / pointMillis),
                sixtyMillis = (int) Math.floor(3900000 / pointMillis),
                seventyMillis = (int) Math.ceil(7200000f / pointMillis),
                thirtyMillis = (int) Math.floor(3600000 / pointMillis),
                baseCycle = cycleIndexList.size() - 2,
                ninetyCycleOffset = 0;

        // The step counts computed just above are 50, 115, 65, 120 and 60 minutes divided by the
        // step length, regardless of their names; with 60,000 ms per point they are 50, 115, 65,
        // 120 and 60 steps. Each loop pass takes the boundary at baseCycle, adds the next one,
        // adjusts it, and stops when no further step fits.
        cycleLoop:
        while (true) {
            // baseCycle starts at the onset entry, one below size - 1 before this increment.
            baseCycle++;
            // Smoothed values left after the current boundary.
            int remaining = indexList.size() - cycleIndexList.get(baseCycle);
            // The first cycle of the list uses fiftyMillis; later ones use thirtyMillis when the
            // remaining values lie between thirtyMillis and sixtyMillis, and sixtyMillis
            // otherwise. At one minute per point, 62 remaining gives 60 and 100 gives 65.
            int step = baseCycle == 0 ? fiftyMillis
                    : remaining >= thirtyMillis && remaining < sixtyMillis ? thirtyMillis : sixtyMillis;
            // Stops once the minimum step would reach the end of the data.
            if (indexList.size() <= cycleIndexList.get(baseCycle) + step) {
                break;
            }
            // Flags a last cycle with fewer than sixtyMillis steps left; the stage loop then uses
            // a quarter of its usual offset for that cycle.
            if (baseCycle == cycleIndexList.size() - 1
                    && indexList.size() <= cycleIndexList.get(baseCycle) + sixtyMillis) {
                ninetyCycleOffset = 1;
            }
            // The tentative next boundary is added to all three lists at once; the code below
            // moves it.
            cycleIndexList.add(cycleIndexList.get(baseCycle) + step);
            timeList.add((long) ((cycleIndexList.get(baseCycle) + step) * pointMillis / 1.0F) + startMillis);
            markerList.add(cycleIndexList.get(baseCycle) + step);

            // Move the next boundary to the point that scores highest against
            // a cosine of the expected cycle length
            int cycleMinutes = baseCycle == 0 ? 75 : 90;
            // The cosine repeats every three smoothing lengths (45 steps for smooth_time 15) and
            // peaks where k lies 75 minutes (first cycle) or 90 minutes past the current boundary.
            double period = smooth_time * 3;
            double divisor = baseCycle == 0 ? 0.9F : 1.1F;
            // Candidates run from the minimum step up to ninetyMillis for the first cycle or
            // seventyMillis after, cut at the list end.
            for (int k = cycleIndexList.get(baseCycle) + step;
                 k < Math.min(indexList.size(),
                         cycleIndexList.get(baseCycle) + (baseCycle == 0 ? ninetyMillis : seventyMillis));
                 k++) {
                float position = k;
                double phase = position
                        - (cycleMinutes * 1000 * 60 / pointMillis + cycleIndexList.get(baseCycle));
                // Score: (cos / divisor + 1) * smoothed movement * (quiet minutes / 5 + 1). At the
                // peak in the first cycle the first factor is 1 / 0.9 + 1, about 2.11; later
                // cycles get 1 / 1.1 + 1, about 1.91.
                double score = (Math.cos(phase * 6.283185307179586 / period) / divisor + 1.0)
                        * indexList.get(k) * (minuteList.get(k) / 5.0F + 1.0F);
                int next = baseCycle + 1;
                // The current best boundary is rescored with the same formula, so each candidate
                // is compared against the best so far.
                double nextPhase = (float) cycleIndexList.get(next)
                        - (cycleMinutes * 1000 * 60 / pointMillis + (float) cycleIndexList.get(baseCycle));
                double nextScore = (Math.cos(nextPhase * 6.283185307179586 / period) / divisor + 1.0)
                        * indexList.get(cycleIndexList.get(next))
                        * (minuteList.get(cycleIndexList.get(next)) / 5.0F + 1.0F);
                // Strictly greater, so a later candidate with an equal score does not move the
                // boundary.
                if (score > nextScore) {
                    cycleIndexList.set(next, k);
                    markerList.set(markerList.size() - 1, k);
                    timeList.set(next, (long) (position * pointMillis / 1.0F) + startMillis);
                }
            }

            // Push the boundary on while the movement stays high
            int extra = 0;
            int next;
            // Moves the boundary forward one step at a time while movement stays high. With
            // pointMillis under 60,000 the minute factor floors to 0, so neither minute limit can
            // stop the loop and only the value checks or the list end do.
            do {
                next = baseCycle + 1;
                // At the list end the labelled continue leaves this do loop and skips the
                // adjustment below; the outer loop then tries the next cycle.
                if (cycleIndexList.get(next) + extra + 1 >= indexList.size()) {
                    continue cycleLoop;
                }
                extra++;
                // Stops when the raw value drops below half of its density average.
                if ((Float) displayList.get(cycleIndexList.get(next) + extra)
                        < densityList.get(cycleIndexList.get(next) + extra) / 2.0F) {
                    break;
                }
                // Stops when the smoothed value falls under 90% of the value at the boundary.
                if (indexList.get(cycleIndexList.get(next) + extra)
                        < indexList.get(cycleIndexList.get(next)) * 0.9) {
                    break;
                }
                // Stops after more than 20 whole minutes of extension, or in the loop condition
                // when the cycle would pass 110 minutes.
                if (Math.floor(pointMillis / 60000.0F) * extra > 20.0) {
                    break;
                }
            } while (!(Math.floor(pointMillis / 60000.0F)
                    * (cycleIndexList.get(next) + extra - cycleIndexList.get(baseCycle)) > 110.0));
            // Backs off one step, so the boundary ends on the last point that passed the checks or
            // was reached before a stop.
            cycleIndexList.set(next, cycleIndexList.get(next) + extra - 1);
            markerList.set(markerList.size() - 1, cycleIndexList.get(next));
            timeList.set(next, (long) (cycleIndexList.get(next) * pointMillis / 1.0F) + startMillis);
        }

        // 90th percentile of the smoothed values
        ArrayList<Float> sortedList = new ArrayList<>();
        // Copies the smoothed values so sorting does not reorder indexList.
        for (int i = 0; i < indexList.size(); i++) {
            sortedList.add(indexList.get(i));
        }
        float medianMovement;
        if (sortedList.size() > 0) {
            Collections.sort(sortedList);
            // Takes the entry at floor(0.9 * n), clamped to the last index: 100 values give index
            // 90; an empty list falls back to 100.
            medianMovement = sortedList.get(Math.min(sortedList.size() - 1,
                    (int) Math.floor(sortedList.size() * 0.9)));
        } else {
            medianMovement = 100.0F;
        }

        // Screen rows of the stage graph measured up from the bottom; onDraw's labels sit 5 *
        // dpScale below each row.
        int remY = height - (int) (59.0F * dpScale);
        int n1Y = height - (int) (41.0F * dpScale);
        int n2Y = height - (int) (23.0F * dpScale);
        int n3Y = height - (int) (dpScale * 5.0F);
        // The stage path starts at the left edge on the awake row.
        float awakeY = height - (int) (77.0F * dpScale);
        staticPath.moveTo(0.0F, awakeY);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startMillis);
        // Hour of day 0 to 23 in the default zone, used to index the first row of the table, which
        // has 24 entries.
        int bedTime = calendar.get(Calendar.HOUR_OF_DAY);

        // Row 0 is indexed by the hour sleep started; rows 1 to 3 and baseSD by
        // a level from 0 to 4
        int[][] ageAdjustments = {
                {0, 0, 1, 2, 2, 3, 3, 3, 2, 2, 2, 2, 1, 1, 2, 2, 2, 1, 1, 0, 0, 0, 0, 0},
                {15, 19, 24, 30, 37},
                {30, 35, 45, 45, 45},
                {50, 40, 30, 20, 15},
        };

        // Indexed by the same level 0 to 4 as the later table rows.
        float[] baseSD = {
                0.99f, 0.93f, 0.88f, 0.83f, 0.79f
        };

        // Walks the middle of the smoothed list without using the values
        int analysisIndex = (int) Math.floor(indexList.size() * 0.04f);
        while (analysisIndex < Math.ceil(indexList.size() * 0.98)) {
            indexList.get(analysisIndex).floatValue();
            analysisIndex++;
        }
        indexList.size();

        // A negative (unknown) boundary counts as 0 here.
        int lastOnset = Math.max(0, cycleIndexList.get(cycleIndexList.size() - 1));
        float stepMinutes = pointMillis / 60000.0F;
        // Steps in 90 minutes: 90 at one minute per point, 45 at two.
        int cycleSteps = (int) (90.0F / stepMinutes);
        int nextCycleGuess = lastOnset + cycleSteps;

        long expectedWake;
        int nextCycleStart;
        long wakeWindowStart;
        long wakeWindowEnd;
        int cycleCount;
        int inProgress;
        // Three cases: cycles found and the second-to-last boundary less than 115 minutes ago (a
        // cycle in progress), cycles found and older, or no usable cycles, which assumes an 82
        // minute cycle. The wake window is always 85 to 115 minutes after the reference boundary.
        if (cycleIndexList.size() > 1 && cycleIndexList.get(cycleIndexList.size() - 1) != -1
                && markerList.size() > 1) {
            // Compared with the current clock, so the same data can fall into either case
            // depending on when it runs.
            if (timeList.get(timeList.size() - 2) + 6900000L > System.currentTimeMillis()) {
                // The last cycle is still in progress
                long cycleMillis;
                if (markerList.size() > 2) {
                    float avgCycle = 0;
                    int cycleIterator = 0;
                    // Averages the gaps between markers, leaving out the newest. Markers 10, 100,
                    // 195, 260 give (95 + 90) / 2 = 92.5.
                    for (int markerIndex = markerList.size() - 2; markerIndex > 0; markerIndex--) {
                        cycleIterator++;
                        avgCycle += (float) (markerList.get(markerIndex) - markerList.get(markerIndex - 1));
                    }
                    avgCycle = avgCycle / cycleIterator;
                    cycleMillis = (long) (avgCycle * pointMillis / 1.0F);
                    // With lastOnset 260 and 90 step cycles the guess is 350; with an average of
                    // 92.5 and a previous boundary at 195: (350 + 92.5 + 195) / 2 = 318.75,
                    // rounded to 319.
                    nextCycleStart = Math.round((nextCycleGuess + avgCycle
                            + cycleIndexList.get(cycleIndexList.size() - 2)) / 2.0F);
                } else {
                    // With only one gap known, the next start is one 90 minute span after the
                    // second-to-last boundary and the cycle length defaults to 90 minutes.
                    nextCycleStart = cycleSteps + Math.max(0, cycleIndexList.get(cycleIndexList.size() - 2));
                    cycleMillis = 5400000L;
                }
                // Expected wake is the reference boundary's time plus the average cycle length.
                expectedWake = timeList.get(timeList.size() - 2) + cycleMillis;
                wakeWindowEnd = timeList.get(timeList.size() - 2) + 6900000L;
                wakeWindowStart = timeList.get(timeList.size() - 2) + 5100000L;
                cycleCount = cycleIndexList.size() - 1;
                inProgress = 1;
            } else {
                // Averages all marker gaps: 10, 100, 195, 260 give (65 + 95 + 90) / 3, about 83.3.
                float avgCycle = 0;
                int cycleIterator = 0;
                for (int markerIndex = markerList.size() - 1; markerIndex > 0; markerIndex--) {
                    cycleIterator++;
                    avgCycle += (float) (markerList.get(markerIndex) - markerList.get(markerIndex - 1));
                }
                avgCycle = avgCycle / cycleIterator;
                // Same blend as above, but based on the last boundary.
                nextCycleStart = Math.round((nextCycleGuess + avgCycle
                        + cycleIndexList.get(cycleIndexList.size() - 1)) / 2.0F);
                expectedWake = timeList.get(timeList.size() - 1) + (long) (avgCycle * pointMillis / 1.0F);
                wakeWindowEnd = timeList.get(timeList.size() - 1) + 6900000L;
                wakeWindowStart = timeList.get(timeList.size() - 1) + 5100000L;
                cycleCount = cycleIndexList.size();
                inProgress = 0;
            }
        } else {
            // With no usable boundaries the next start is 90 minutes after the onset, or after
            // index 0 if the onset is unknown.
            nextCycleStart = cycleSteps + Math.max(0, cycleIndexList.get(cycleIndexList.size() - 1));
            expectedWake = timeList.get(timeList.size() - 1) + 4920000L;
            wakeWindowEnd = timeList.get(timeList.size() - 1) + 6900000L;
            wakeWindowStart = timeList.get(timeList.size() - 1) + 5100000L;
            cycleCount = cycleIndexList.size();
            inProgress = 0;
        }
        // Two minutes after the expected wake.
        long latestWake = expectedWake + 120000L;
        // Two minutes before it, less a table offset in minutes. The column is the larger of the
        // hour's row 0 entry and zoomedStart - 1 clamped to 0 to 4; column 2 gives 24, so the
        // earliest wake is 26 minutes before the expected one.
        long earliestWake = expectedWake - 120000L - ageAdjustments[1][Math.max(ageAdjustments[0][bedTime],
                Math.min(4, Math.max(0, zoomedStart - 1)))] * 60 * 1000 / 1;
        // An extra boundary so the stage loop can look one cycle past the last real one; it is
        // removed again after drawing.
        cycleIndexList.add(nextCycleStart);

        // Index from which the first cycle counts as late enough for REM, set back from
        // nextCycleStart by the table's first row 1 entry in steps.
        int n3Limit = nextCycleStart - (int) (ageAdjustments[1][0] / stepMinutes);
        // Seven and three minutes in steps: N3 grace length and the hold after awake, REM or N1
        // points.
        int n3Grace = Math.round(420000.0F / pointMillis);
        int holdSteps = Math.round(180000.0F / pointMillis);

        // Stage per point: -1 awake, 0 REM, 1 N1, 2 N2, 3 N3
        ArrayList<Integer> stageList = new ArrayList<>();
        int stepsInCycle = 0;
        int cycleStarted = 0;
        int wasAwake = 0;
        int n3Count = 0;
        int n3Exhausted = 0;
        int n3Run = 0;
        int cyclesPassed = 0;
        // Stages: before the onset every point is awake. After it a point is awake on a strong
        // burst, N1 just after a boundary or wake, REM late in a cycle, and otherwise N2 or N3 by
        // the checks below.
        for (int i = 0; i < displayList.size(); i++) {
            stepsInCycle++;
            int minutesIn = (int) (stepsInCycle * stepMinutes);
            int minutesLeft = (int) ((displayList.size() - 1 - i) * stepMinutes);
            // cyclesPassed first rises when the loop reaches the onset, so earlier points stay
            // awake.
            if (cyclesPassed != 0) {
                float value = (Float) displayList.get(i);
                // Awake if the value is above 4.35 times its density average, or above 3.48 times
                // right after an awake point, or the onset or last real boundary is unknown, or
                // within 12 minutes of both ends of the final cycle after two or more cycles. With
                // a density of 10, a value of 40 is asleep unless the previous point was awake.
                if (!(value > densityList.get(i) * 4.35F)
                        && (i == 0 || stageList.get(i - 1) != -1
                                || !((Float) displayList.get(i) > densityList.get(i) * 3.48F))
                        && markerList.get(0) != -1
                        && cycleIndexList.get(cycleIndexList.size() - 2) != -1
                        && (cyclesPassed < 2 || zoomedStart + 1 != cycleIndexList.size()
                                || minutesIn >= 12 || minutesLeft >= 12)) {
                    // && binds tighter than ||. N1 at the first point of a cycle, right after an
                    // awake point before n3Limit, or in the first three minutes of a cycle. The
                    // continue also skips the cycle entry check below; it fires at the next point
                    // that reaches it.
                    if (cycleStarted != 0 || wasAwake != 0 && i < n3Limit || minutesIn <= 3) {
                        stageList.add(1);
                        cycleStarted = 0;
                        wasAwake = 0;
                        continue;
                    }
                    // Same level rule as for the earliest wake: the larger of the hour's entry and
                    // the clamped cycle number.
                    int level = Math.max(ageAdjustments[0][bedTime], Math.min(4, zoomedStart - 1));
                    stage: {
                        // REM once past n3Limit and more than 25 minutes into the cycle, except in
                        // the last cycle while it is still in progress.
                        if (i >= n3Limit && minutesIn > 25
                                && (cyclesPassed < 2 || inProgress == 0 || zoomedStart + 1 != cycleIndexList.size())) {
                            stageList.add(0);
                        } else {
                            deep: {
                                light: {
                                    // Breaking light goes to the N2 check; breaking deep goes
                                    // straight to N3. While an N3 run is between 1 and n3Grace - 1
                                    // points long, the value tests are skipped so the run
                                    // continues.
                                    if (n3Run <= 0 || n3Run >= n3Grace) {
                                        if (!((Float) displayList.get(i) < 0.5F * maxValue)) {
                                            break light;
                                        }
                                        if (!(indexList.get(i) < densityList.get(i) * baseSD[level])) {
                                            break light;
                                        }
                                    }
                                    // Early in the cycle, before n3Limit less a quarter of the
                                    // table's row 2 entry, and with N3 not yet used up, a quiet
                                    // point is N3.
                                    if (i < n3Limit - (int) Math.floor(ageAdjustments[2][level] * 0.25F / stepMinutes)
                                            && n3Exhausted == 0) {
                                        break deep;
                                    }
                                }
                                // Otherwise N2, unless still in the first 15 minutes with a value
                                // under a quarter of the scaled density, which also gives N3. Only
                                // N2 resets the N3 run length.
                                if (minutesIn > 15 || !((Float) displayList.get(i)
                                        < densityList.get(i) * 0.25F * baseSD[level])) {
                                    stageList.add(2);
                                    n3Run = 0;
                                    break stage;
                                }
                            }
                            // N3 count and run length grow together; the count resets at each
                            // cycle, the run only on N2.
                            stageList.add(3);
                            n3Count++;
                            // N3 is used up for the cycle once its minutes reach 1.3 times the
                            // table's row 3 entry scaled by the step; at one minute per point and
                            // level 0 that is 65 points.
                            if ((int) (n3Count * stepMinutes)
                                    >= (int) (ageAdjustments[3][level] * stepMinutes * 1.3F)) {
                                n3Exhausted = 1;
                            }
                            n3Run++;
                        }
                    }
                } else {
                    stageList.add(-1);
                    wasAwake = 1;
                }
            } else {
                stageList.add(-1);
                wasAwake = 1;
            }

            // Entering the next cycle
            int nextCycle = zoomedStart + 1;
            // When the next point reaches the current boundary, the next cycle starts: its late
            // limit is recomputed and the per-cycle counters reset. The size check stops after the
            // appended guess.
            if (cycleIndexList.size() > nextCycle && i + 1 >= cycleIndexList.get(zoomedStart)) {
                cyclesPassed++;
                int onsetLevel = Math.max(ageAdjustments[0][bedTime], Math.min(4, nextCycle - 1));
                // The offset is divided by 4 (integer division, so 30 becomes 7) only for the last
                // real cycle when that cycle was flagged as short.
                int divisor = cycleIndexList.size() - 2 == nextCycle && ninetyCycleOffset != 0 ? 4 : 1;
                if (cycleIndexList.get(cycleIndexList.size() - 2) != -1) {
                    // The late limit sits the table's row 1 entry in steps before the following
                    // boundary.
                    n3Limit = cycleIndexList.get(nextCycle)
                            - (int) (ageAdjustments[1][onsetLevel] / divisor / stepMinutes);
                    int lastClip = 0;
                    // From the second cycle on, except before the guessed boundary, walks back
                    // from that limit while values stay under 0.3 of their density average, up to
                    // 1.25 times the offset.
                    while (cyclesPassed > 1 && nextCycle != cycleIndexList.size() - 1) {
                        int index = cycleIndexList.get(nextCycle) - lastClip
                                - (int) (ageAdjustments[1][onsetLevel] / divisor / stepMinutes);
                        if (!((Float) displayList.get(index) < densityList.get(index) * 0.3)) {
                            break;
                        }
                        lastClip++;
                        if (lastClip > (int) (ageAdjustments[1][onsetLevel] * 1.25F) / divisor / stepMinutes) {
                            break;
                        }
                    }
                    // A quiet stretch moves the limit earlier by 80% of its length plus one step.
                    if (lastClip > 0) {
                        n3Limit = cycleIndexList.get(nextCycle) - (int) (lastClip * 0.8F)
                                - (int) (ageAdjustments[1][onsetLevel] / divisor / stepMinutes) - 1;
                    }
                } else {
                    // If the last real boundary is unknown, the limit is taken from the guessed
                    // next start.
                    n3Limit = nextCycleStart - (int) (ageAdjustments[1][onsetLevel] / divisor / stepMinutes);
                }
                // Moves to the following boundary; cycleStarted makes the next sleeping point N1.
                zoomedStart = nextCycle;
                cycleStarted = 1;
                n3Count = 0;
                n3Exhausted = 0;
                stepsInCycle = 0;
            }
        }

        // Smooth the stages, draw them and count the time spent in each
        String lastStat = "Awake";
        int lightCount = 0;
        int remCount = 0;
        int deepCount = 0;
        int noDeepHold = 0;
        int lightOnlyHold = 0;
        // Second pass: tidies stages, draws the step graph and counts stage points. An N2 between
        // an N1 and a lighter next point becomes N1. Counting and drawing use a capped value,
        // tail, while stageList keeps the uncapped stage.
        for (int i = 0; i < stageList.size(); i++) {
            if (i > 0) {
                int next = i + 1;
                // Requires a next point, so the last point is never changed by this rule.
                if (stageList.size() > next && stageList.get(i) == 2
                        && stageList.get(i - 1) == 1 && stageList.get(next) < 1) {
                    stageList.set(i, 1);
                }
            }
            // The final point may not be deeper than the one before; if it is, it copies that
            // stage, and with the alarm off a copied REM or N1 becomes awake. stageList has at
            // least two entries here because shorter lists return early.
            if (stageList.size() > 0 && i == stageList.size() - 1) {
                int current = stageList.get(i);
                int previous = i - 1;
                if (current > stageList.get(previous)) {
                    stageList.set(i, stageList.get(previous));
                    if (!SleepStore.getInstance().alarmEnabled && stageList.get(i) <= 1) {
                        stageList.set(i, -1);
                    }
                }
            }
            int tail;
            // After awake or REM, points are capped at N1 until holdSteps N1 points pass; after
            // N1, capped at N2 until holdSteps N2 points pass.
            if (lightOnlyHold > 0) {
                tail = Math.min(1, stageList.get(i));
            } else if (noDeepHold > 0) {
                tail = Math.min(2, stageList.get(i));
            } else {
                tail = stageList.get(i);
            }
            if (tail == -1) {
                // Each point adds a horizontal segment from i * xStep to (i + 1) * xStep; the
                // lineTo from the previous segment's end draws the vertical step between rows.
                staticPath.lineTo(i * xStep + 0.0F, awakeY);
                staticPath.lineTo((i + 1) * xStep + 0.0F, awakeY);
                lastStat = "Awake";
                lightOnlyHold = holdSteps;
            } else if (tail == 0) {
                float y = remY;
                staticPath.lineTo(i * xStep + 0.0F, y);
                staticPath.lineTo((i + 1) * xStep + 0.0F, y);
                remCount++;
                lastStat = "REM";
                lightOnlyHold = holdSteps;
            } else if (tail == 1) {
                float y = n1Y;
                staticPath.lineTo(i * xStep + 0.0F, y);
                staticPath.lineTo((i + 1) * xStep + 0.0F, y);
                if (lightOnlyHold > 0) {
                    lightOnlyHold--;
                }
                lightCount++;
                lastStat = "N1";
                noDeepHold = holdSteps;
            } else if (tail == 2) {
                float y = n2Y;
                staticPath.lineTo(i * xStep + 0.0F, y);
                staticPath.lineTo((i + 1) * xStep + 0.0F, y);
                if (noDeepHold > 0) {
                    noDeepHold--;
                }
                lightCount++;
                lastStat = "N2";
            } else if (tail == 3) {
                float y = n3Y;
                staticPath.lineTo(i * xStep + 0.0F, y);
                staticPath.lineTo((i + 1) * xStep + 0.0F, y);
                deepCount++;
                lastStat = "N3";
            }
        }

        // Drops the guessed boundary appended before the stage loop.
        cycleIndexList.remove(cycleIndexList.size() - 1);

        // One light point is subtracted, floored at zero; durations are steps times pointMillis.
        lightCount--;
        long lightMillis = (int) Math.floor(Math.max(0, lightCount) * pointMillis);
        long remMillis = (int) Math.floor(remCount * pointMillis);
        long deepMillis = (int) Math.floor(deepCount * pointMillis);
        // Awake time is the rest of the full span, so it includes time before the onset.
        long awakeMillis = durationSeconds * 1000L - lightMillis - remMillis - deepMillis;

        // The last value divided by its density average; it is stored as the analysis efficiency.
        float sleepScore = (Float) displayList.get(displayList.size() - 1)
                / densityList.get(displayList.size() - 1);

        ArrayList<Integer> displayCycleIndices = new ArrayList<Integer>();
        // Cycle onsets as "index,time;" pairs, newest first
        String saveCycleData = "";
        // Builds "marker,time;" pairs newest first, matching each marker from the end with the
        // time at the same distance from the end of timeList: markers 20 and 110 with times t0 and
        // t1 give "110,t1;20,t0;".
        for (int i = 0; i < markerList.size(); i++) {
            saveCycleData = saveCycleData + String.valueOf(
                    markerList.get(markerList.size() - 1 - i)) + "," +
                    String.valueOf(
                            timeList.get(
                                    timeList.size() - 1 - i)) + ";";
            // Positions the markers occupy at the tail of cycleIndexList.
            displayCycleIndices.add(
                    cycleIndexList.size() - markerList.size() + i);
        }
        // Arguments land in fields by position, not by name: earliestWake goes to onsetMillis,
        // wakeWindowStart to sleepEndMillis, wakeWindowEnd to wakeAlarmMillis, sleepScore to
        // efficiency, latestWake to cycleLengthMillis, cycleIndexList to cycleIndices, markerList
        // to cycleStages, displayCycleIndices to cycleMarkers and saveCycleData to summary.
        return new SleepAnalysis(displayCycleIndices, cycleCount,
                                              durationOfSleep,
                                              remMillis, lightMillis,
                                              awakeMillis, deepMillis,
                                              earliestWake,
                                              lastStat, wakeWindowStart, wakeWindowEnd,
                                              sleepScore,
                                              medianMovement, staticPath,
                                              movePath,
                                              nextCycleStart, latestWake,
                                              cycleIndexList, markerList,
                                              saveCycleData, timeList,
                                              indexList);

    }



}
