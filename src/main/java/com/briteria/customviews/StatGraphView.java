/*
 * Draws a statistics strip: filled rectangles passed in through setBars, with more drawing on top
 * for the "patterns" tab only. On that tab it adds a 24-hour tick ruler scaled to SleepStore's
 * screenWidth and a date label taken from the reference time. Which tab is drawn is read from the
 * "statTab" value in the "sleep" preferences on every draw. onMeasure keeps an 8:1 width-to-height
 * ratio unless both sides are fixed. setReferenceTime doesn't request a redraw, so it should come
 * before setBars, which does.
 */
package com.briteria.customviews;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.sleep.alarm.SleepStore;

import com.briteria.pro.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class StatGraphView extends View
{
	/**
	 * Width divided by height, used by onMeasure when at least one side isn't fixed exactly.
	 */
	public float aspectRatio = 8;
	public Paint barPaint = null, gridPaint = null, labelPaint = null;
	public float density = 0;
	public SharedPreferences preferences = null;
	/**
	 * Stays null until setBars is called, and onDraw skips the bars while it is null.
	 */
	public ArrayList<Rect> bars = null;
	/**
	 * A value of 0 suppresses the date label on the "patterns" tab.
	 */
	public long referenceTime = 0;
	public long dayIndex = 0;

	/**
	 * English locales get a pattern such as "EEE dd MMM. yy", and other locales get a dot after
	 * the day, as in "EEE dd. MMM. yy".
	 */
	public SimpleDateFormat dateFormat = new SimpleDateFormat("EEE dd" + (Locale.getDefault().getLanguage().substring(0, 2).equals("en") ? " " : ". ") + "MMM. yy", Locale.getDefault());

	public StatGraphView(Context context)
	{
		super(context);
		initPaints();
	}

	public StatGraphView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initPaints();
	}

	public StatGraphView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initPaints();
	}

	public final void initPaints()
	{
		// Pixels per dp. For example, 480 dpi gives 3.0, so the 9-dp label text is 27 px.
		density = getContext().getResources().getDisplayMetrics().densityDpi / 160f;
		preferences = getContext().getSharedPreferences("sleep", Context.MODE_PRIVATE);

		if (labelPaint == null)
		{
			labelPaint = new Paint();
			labelPaint.setColor(Color.LTGRAY);
			labelPaint.setTextSize(9 * density);
			labelPaint.setAntiAlias(true);
			labelPaint.setTextAlign(Align.LEFT);
		}

		if (gridPaint == null)
		{
			gridPaint = new Paint();
			gridPaint.setColor(ContextCompat.getColor(getContext(), R.color.accent));
			gridPaint.setStyle(Style.STROKE);
			gridPaint.setStrokeWidth(1 * density);
		}

		if (barPaint == null)
		{
			barPaint = new Paint();
			barPaint.setColor(ContextCompat.getColor(getContext(), R.color.highlight));
			barPaint.setStyle(Style.FILL);
			barPaint.setStrokeWidth(1 * density);
		}
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		{
			if (bars != null)
			{
				for (int i = 0; i < bars.size(); i++)
				{
					canvas.drawRect(bars.get(i), barPaint);
				}
			}

			// A missing value counts as "general", which, like "activities", draws only the bars.
			switch (preferences.getString("statTab", "general"))
			{
				case "general":
				case "activities":
				{
					break;
				}

				case "patterns":
				{
					for (int i = 0; i < 25; i++)
					{
						// This draws 25 ticks, from i = 0 to 24, spaced screenWidth/24 apart. For
						// example, a width of 1080 spaces them 45 px apart. Ticks at multiples of
						// six (0, 6, 12, 18, 24) run from 5 to 10 dp, and the rest from 7 to 8 dp.
						canvas.drawLine(((float) SleepStore.getInstance().screenWidth / 24) * ((float) i), density * ((i % 6 == 0) ? 5 : 7), ((float) SleepStore.getInstance().screenWidth / 24) * ((float) i), density * ((i % 6 == 0) ? 10 : 8), gridPaint);
					}

					if (referenceTime != 0)
						canvas.drawText(dateFormat.format(referenceTime - ((dayIndex + 1) * AlarmManager.INTERVAL_DAY)), 5 * density, 12 * density, labelPaint);
				}
				default:
					break;
			}
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// An UNSPECIFIED side is treated as unbounded, so the other side and the ratio decide it.
		int widthSize = (widthMode == MeasureSpec.UNSPECIFIED) ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = (heightMode == MeasureSpec.UNSPECIFIED) ? Integer.MAX_VALUE : MeasureSpec.getSize(heightMeasureSpec);

		if (heightMode == MeasureSpec.EXACTLY && widthMode == MeasureSpec.EXACTLY)
		{
			/*
			 * If width and height are both specified exactly, we don't have
			 * any choice but to honour the parents request
			 */
		}
		else
		{
			if (heightMode == MeasureSpec.EXACTLY)
			{
				/*
				 * Height is equal to the required height, so calculate
				 * the required width
				 */
				widthSize = (int) Math.min(widthSize, heightSize * aspectRatio);
				// For example, a height of exactly 50 and a width of at most 1000 give a width of
				// min(1000, 400) = 400 and a height of 400 / 8 = 50.
				heightSize = (int) (widthSize / aspectRatio);
			}
			else if (widthMode == MeasureSpec.EXACTLY)
			{
				/*
				 * Width is equal to the required width, so calculate the
				 * required height
				 */
				heightSize = (int) Math.min(heightSize, widthSize / aspectRatio);
				// For example, a width of exactly 800 and a height of at most 500 give a height of
				// min(500, 100) = 100 and a width of 800.
				widthSize = (int) (heightSize * aspectRatio);
			}
			else
			{
				/*
				 * No dimension constrained by exact values, so fit the
				 * aspect ratio inside both bounds.
				 */
				if (widthSize > heightSize * aspectRatio)
				{
					// For example, with both sides at most 1000 x 200, 1000 is not greater than
					// 1600, so the height becomes 1000 / 8 = 125.
					widthSize = (int) (heightSize * aspectRatio);
				}
				else
				{
					heightSize = (int) (widthSize / aspectRatio);
				}
			}
		}

		setMeasuredDimension(widthSize, heightSize);
	}

	public void setBars(ArrayList<Rect> barArray)
	{
		int left = 0, top = 0, right = 0, bottom = 0;

		// Keeps the caller's list itself rather than a copy, so later changes to that list show on
		// the next draw.
		this.bars = barArray;

		for (int i = 0; i < bars.size(); i++)
		{
			bars.get(i).equals(new Rect(left, top, right, bottom));
		}

		this.invalidate();
	}

	public void setReferenceTime(long referenceTime, int dayIndex)
	{
		// Only stores the values. The label changes on the next redraw, such as the one setBars
		// requests.
		this.referenceTime = referenceTime;
		this.dayIndex = dayIndex;
	}
}
