package com.briteria.customviews;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.alarm.list.NapHistoryAdapter;
import app.dream.DreamDetail;
import app.sleep.alarm.SleepStore;

import com.briteria.pro.R;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Strip of bars for one day, 24 hours wide. It is scaled by SleepStore's screenWidth, with an hour
 * tick every screenWidth/24 pixels.
 */
public class SleepPatternView extends View
{
	public Paint activeBarPaint = null, barPaint = null, selectedBarPaint = null, labelPaint = null;
	public float density = 0, aspectRatio = 20;
	public ArrayList<Rect> bars = new ArrayList<Rect>();
	public int selectedIndex = -1;

	public boolean showHourLabels = false;

	public SleepPatternView(Context context)
	{
		super(context);
		initPaints();
	}

	public SleepPatternView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initPaints();
	}

	public SleepPatternView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initPaints();
	}

	public final void initPaints()
	{
		density = getContext().getResources().getDisplayMetrics().densityDpi / 160f;
		int activeBarTop = Math.round(15 * density);

		if (labelPaint == null)
		{
			labelPaint = new Paint();
			labelPaint.setColor(Color.LTGRAY);
			labelPaint.setTextSize(7 * density);
			labelPaint.setAntiAlias(true);
			labelPaint.setTextAlign(Align.CENTER);
		}

		if (activeBarPaint == null)
		{
			activeBarPaint = new Paint();
			activeBarPaint.setColor(ContextCompat.getColor(getContext(), R.color.accent));
			activeBarPaint.setStyle(Style.STROKE);
			activeBarPaint.setStrokeWidth(1 * density);
		}

		if (barPaint == null)
		{
			barPaint = new Paint();
			barPaint.setColor(ContextCompat.getColor(getContext(), R.color.accent));
			barPaint.setStyle(Style.STROKE);
			barPaint.setStrokeWidth(1 * density);
		}

		if (selectedBarPaint == null)
		{
			selectedBarPaint = new Paint();
			selectedBarPaint.setColor(ContextCompat.getColor(getContext(), R.color.highlight));
			selectedBarPaint.setStyle(Style.FILL);
			selectedBarPaint.setStrokeWidth(1 * density);
		}

		Rect activeBar = new Rect(0, 0, 0, 0);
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
					// Fill the selected bar before outlining it
					if (i == selectedIndex) canvas.drawRect(bars.get(i), selectedBarPaint);
					canvas.drawRect(bars.get(i), barPaint);
				}

				// There are 25 ticks so both edges of the day get one. Every sixth hour (0, 6, 12,
				// 18, 24) gets a longer tick, from 5 to 10 density units instead of 7 to 8.
				for (int i = 0; i < 25; i++)
				{
					canvas.drawLine(((float) SleepStore.getInstance().screenWidth / 24) * ((float) i), density * ((i % 6 == 0) ? 5 : 7), ((float) SleepStore.getInstance().screenWidth / 24) * ((float) i), density * ((i % 6 == 0) ? 10 : 8), activeBarPaint);
				}
			}
			else if (showHourLabels)
			{
				for (int i = 0; i < 25; i++)
				{
					// The labels at the edges are skipped. The axis starts at noon, so i=1 is
					// labelled 13 in 24-hour mode or "1p" otherwise.
					if (i != 0 && i != 24)
					{
						int hInt = (i + 12) % 24;

						if (DateFormat.is24HourFormat(getContext()))
							canvas.drawText(String.valueOf(hInt), ((float) SleepStore.getInstance().screenWidth / 24) * i, density * 7, labelPaint);
						else
						{
							String meridiem;
							if (hInt < 12)
							{
								meridiem = "a";
							}
							else
							{
								meridiem = "p";
							}

							canvas.drawText(String.valueOf(hInt == 0 ? 12 : hInt % 12) + meridiem, ((float) SleepStore.getInstance().screenWidth / 24) * i, density * 7, labelPaint);
						}
					}
				}
			}
		}
	}

	/**
	 * The view keeps a width:height ratio of aspectRatio (20) unless both sides are fixed. An
	 * UNSPECIFIED side is treated as unbounded.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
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
				heightSize = (int) (widthSize / aspectRatio);
			}
			else if (widthMode == MeasureSpec.EXACTLY)
			{
				/*
				 * Width is equal to the required width, so calculate the
				 * required height
				 */
				heightSize = (int) Math.min(heightSize, widthSize / aspectRatio);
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

	/**
	 * A bar is selected when its left edge equals referenceTime scaled by screenWidth. If several
	 * bars match, the last one wins. When no bar matches, the previous selectedIndex is kept.
	 */
	public void setBars(ArrayList barArray, boolean labels, float referenceTime)
	{
		// Save index of a possible selected day so can highlight it
		if (barArray != null)
		{
			for (int i = 0; i < barArray.size(); i++)
			{
				// The elements are cast to Rect, so barArray must hold only Rects.
				if (((Rect) barArray.get(i)).left == Math.round(SleepStore.getInstance().screenWidth * referenceTime))
				{
					selectedIndex = i;
				}
			}
		}

		this.bars = barArray;
		this.showHourLabels = labels;
		this.invalidate();
	}

	/**
	 * Only the first run of consecutive entries whose creationDate equals id is collected; the loop stops
	 * at the first non-matching entry after a match.
	 */
	public void loadBarsForDay(String id, int selection)
	{
		ArrayList<DreamDetail> dayList = new ArrayList<DreamDetail>();
		ArrayList<Float> endTimesList = new ArrayList<Float>();
		ArrayList<Float> startTimesList = new ArrayList<Float>();

		selectedIndex = selection;

		int sl = SleepStore.getInstance().selectedLogIndex;
		// Position -1 reads the entries from the nap history list
		if (sl == -1)
		{
			boolean bActiveDreamFound = false;
			for (int j = 0; j < NapHistoryAdapter.napList.size(); j++)
			{
				if (NapHistoryAdapter.napList.get(j).creationDate.equals(id))
				{
					dayList.add(NapHistoryAdapter.napList.get(j));
					bActiveDreamFound = true;
				}
				else
				{
					if (bActiveDreamFound) break;
				}
			}
		}
		else
		{
			boolean bActiveDreamFound = false;
			for (int j = 0; j < SleepStore.getInstance().sessions.size(); j++)
			{
				if (SleepStore.getInstance().sessions.get(j).creationDate.equals(id))
				{
					dayList.add(SleepStore.getInstance().sessions.get(j));
					bActiveDreamFound = true;
				}
				else
				{
					if (bActiveDreamFound) break;
				}
			}
		}

		if (SleepStore.getInstance().repeatDaily && SleepStore.getInstance().selectedLogIndex == -1)
		{
			for (int j = 0; j < dayList.size(); j++)
			{
				// Times are shifted back 12 hours and converted to local minutes of day, so 0 is
				// noon. For example, 23:00 local gives 660.
				startTimesList.add((float) ((((dayList.get(j)).startMs - AlarmManager.INTERVAL_HALF_DAY + TimeZone.getDefault().getOffset((dayList.get(j)).startMs)) / 60000l) % 1440));
				endTimesList.add((float) ((((dayList.get(j)).finishMs - AlarmManager.INTERVAL_HALF_DAY + TimeZone.getDefault().getOffset((dayList.get(j)).finishMs)) / 60000l) % 1440));
			}
		}
		else // otherwise walk the list backwards
		{
			for (int j = (dayList.size() - 1); j >= 0; j--)
			{
				startTimesList.add((float) ((((dayList.get(j)).startMs - (60000l * 60 * 12) + TimeZone.getDefault().getOffset((dayList.get(j)).startMs)) / 60000l) % 1440));
				endTimesList.add((float) ((((dayList.get(j)).finishMs - (60000l * 60 * 12) + TimeZone.getDefault().getOffset((dayList.get(j)).finishMs)) / 60000l) % 1440));
			}
		}

		// Stretch a bar to the end of the day once the end times wrap around
		float prevStart = 0, prevEnd = 0;
		for (int i = 0; i < dayList.size(); i++)
		{
			if (startTimesList.get(i) >= prevStart)
			{
				if (endTimesList.get(i) < prevEnd) // To include a final day cycle, rather than miss last day
				{
					endTimesList.set(i, (float) 1445);
					break;
				}
				else
				{
					prevStart = startTimesList.get(i);
					prevEnd = endTimesList.get(i);
				}
			}
			else break;
		}

		for (int i = 0; i < dayList.size(); i++)
		{
			// Minutes are turned into fractions of a day, so 720 becomes 0.5.
			startTimesList.set(i, startTimesList.get(i) / 1440);
			endTimesList.set(i, endTimesList.get(i) / 1440);
		}

		for (int i = 0; i < startTimesList.size(); i++)
		{
			int left = Math.round(startTimesList.get(i) * SleepStore.getInstance().screenWidth), top = (int) density, right = Math.round(endTimesList.get(i) * SleepStore.getInstance().screenWidth), bottom = (int) (15 * density);
			// Every bar is kept at least one pixel wide.
			if (right <= left) right = left + 1;
			// Bars are appended to the existing list, not replacing it.
			bars.add(new Rect(left, top, right, bottom));
		}

		this.invalidate();
	}
}
