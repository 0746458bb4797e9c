/*
 * RecyclerView that reads the "dreamJournalAsList" flag from the "sleep" preferences on every
 * fling. In list mode it flings normally. In card mode it replaces the fling with a smooth
 * horizontal scroll that centres the next or previous card. Every constructor records the display
 * width and opens the preferences, because fling relies on both.
 */
package com.briteria.extra;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.alarm.list.DreamJournalAdapter;

public class FlingRecyclerView extends RecyclerView {
	
	public SharedPreferences preferences = null;
	/**
	 * Full display width from Display.getSize; used as the reference for where a centred card's
	 * edges lie.
	 */
	public int screenWidth = 0;	
	
	public FlingRecyclerView(Context context) {
		super(context);
		Display display = ((WindowManager)(context.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
	    Point screenSize = new Point();
	    display.getSize(screenSize);
	    screenWidth = screenSize.x;	    
	    preferences = context.getSharedPreferences("sleep", Context.MODE_PRIVATE);
	}
	
	public FlingRecyclerView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		Display display = ((WindowManager)(context.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
	    Point screenSize = new Point();
	    display.getSize(screenSize);
	    screenWidth = screenSize.x;
		preferences = context.getSharedPreferences("sleep", Context.MODE_PRIVATE);
	}
	
	public FlingRecyclerView(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		Display display = ((WindowManager)(context.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
	    Point screenSize = new Point();
	    display.getSize(screenSize);
	    screenWidth = screenSize.x;
	    preferences = context.getSharedPreferences("sleep", Context.MODE_PRIVATE);
	}
		        
    @Override
    public boolean fling(int velocityX, int velocityY) {
        // Defaults to true, so the normal list behaviour applies when the preference was never
        // written.
        if (this.preferences.getBoolean("dreamJournalAsList", true)) {
        	// List => just act as if super class
        	return super.fling(velocityX, velocityY*1);
        }
        else {
        	// With zero or one entry there is nothing to page to, and returning false reports the
        	// fling as not handled.
        	if (DreamJournalAdapter.entries.size() > 1) {
	        	// If expanded => do a "fake fling" to the previous or next view that will align nicely
	        	LinearLayoutManager linearLayoutManager = (LinearLayoutManager)this.getLayoutManager();
	        	// Last visible position; its view is the card scrolled to on a positive horizontal
	        	// velocity.
	        	int firstLastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
	        	View firstView    = linearLayoutManager.findViewByPosition(linearLayoutManager.findFirstVisibleItemPosition());	        	
	        	View secondToLastView = linearLayoutManager.findViewByPosition(firstLastVisibleItemPosition);
	        	
	        	// Left edge the first visible card would have if centred. For a 1080 px screen and
	        	// a 900 px card, left is 90 and right is 990.
	        	int centerPositionFirstView   = (screenWidth - firstView.getWidth()) / 2;
	        	int rightPositionFirstView    = centerPositionFirstView + firstView.getWidth();
	        	int leftPositionSecondToLast  = (screenWidth - secondToLastView.getWidth()) / 2;
	        	
	        	int leftPositionCurrent  = secondToLastView.getLeft();
	        	int rightPositionCurrent = firstView.getRight();
	        	
	        	// Positive when the last visible card sits right of its centred spot; scrolling by
	        	// it moves that card's left edge onto the centred left edge.
	        	int distanceNewRight = leftPositionCurrent  - leftPositionSecondToLast;
	        	// Gap between where the first card's right edge would be when centred and where it
	        	// is now. With the right edge at 300 and a centred right of 990, this is 690;
	        	// scrolling by −690 moves the first card into the centre.
	        	int distanceNewLeft  = rightPositionFirstView - rightPositionCurrent;
	        	
	        	// Animate view to the left or right depending on the fling orientation, aligning with the previous or next card
	
	        	if (velocityX > 0) smoothScrollBy(distanceNewRight, 0);
	        	else smoothScrollBy(-distanceNewLeft, 0);      	            	
	        	
	        	// Consumes the fling; the vertical velocity is ignored in card mode.
	        	return true;
        	}
        	else {
        		return false;
        	}
        }    
    }	
}
