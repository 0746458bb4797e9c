/*
 * Runs a nine-page introduction in a ViewPager, with a depth transition between pages. Eight
 * indicator images track pages 0 to 7; the ninth page, the finish fragment, has none. Selecting
 * index 8 ends the activity with RESULT_OK. Back moves one page back, or on page 0 finishes the
 * activity. A page-change listener refreshes the indicators through the static refreshIndicators,
 * which calls updateIndicators.
 */
package com.briteria.extra.intropager;


import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.intro.DepthPageTransformer;
import app.intro.IntroFinishFragment;
import app.intro.IntroPageFiveFragment;
import app.intro.IntroPageFourFragment;
import app.intro.IntroPageOneFragment;
import app.intro.IntroPageSevenFragment;
import app.intro.IntroPageSixFragment;
import app.intro.IntroPageThreeFragment;
import app.intro.IntroPageTwoFragment;
import app.intro.IntroPageZeroFragment;

import com.briteria.pro.R;

public class IntroPager extends FragmentActivity {
	
	public ViewPager viewPager = null;
	/**
	 * Created in onCreate from the support fragment manager and attached to viewPager.
	 */
	public SessionBarFactory adapter = null;
	
	/**
	 * One image per page index 0 to 7, looked up in onCreate; updateIndicators needs all eight
	 * assigned.
	 */
	public ImageView pageIndicator0 = null;
	public ImageView pageIndicator1 = null;
	public ImageView pageIndicator2 = null;
	public ImageView pageIndicator3 = null;
	public ImageView pageIndicator4 = null;
	public ImageView pageIndicator5 = null;
	public ImageView pageIndicator6 = null;
	public ImageView pageIndicator7 = null;
	
	/**
	 * Resets all eight indicators to inactive and then activates the one for the given position.
	 * Any position outside 0 to 7, such as the final page 8, leaves every indicator inactive.
	 */
	public final void updateIndicators(Context context, int position) {
		// First reset drawables
		this.pageIndicator0.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.page_indicator_inactive));
		this.pageIndicator1.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.page_indicator_inactive));
		this.pageIndicator2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.page_indicator_inactive));
		this.pageIndicator3.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.page_indicator_inactive));
		this.pageIndicator4.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.page_indicator_inactive));
		this.pageIndicator5.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.page_indicator_inactive));
		this.pageIndicator6.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.page_indicator_inactive));
		this.pageIndicator7.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.page_indicator_inactive));
		
		// Then change underlying selected one
		switch (position) {
			case 0: 
				this.pageIndicator0.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.page_indicator_active));
				break;
			case 1:
				this.pageIndicator1.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.page_indicator_active));
				break;
			case 2:
				this.pageIndicator2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.page_indicator_active));
				break;
			case 3:
				this.pageIndicator3.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.page_indicator_active));
				break;
			case 4:
				this.pageIndicator4.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.page_indicator_active));
				break;
			case 5:
				this.pageIndicator5.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.page_indicator_active));
				break;
			case 6:
				this.pageIndicator6.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.page_indicator_active));
				break;
			case 7:
				this.pageIndicator7.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.page_indicator_active));
				break;
			default:
				// Final page => no indicator
				break;
		}
	}

	/**
	 * Builds a new fragment for each getItem call. Indices 0 to 7 map to the numbered intro pages,
	 * and any other index yields the finish fragment.
	 */
	public class SessionBarFactory extends FragmentPagerAdapter {
		
		public SessionBarFactory(FragmentManager fragmentManager) {
			super(fragmentManager);
		}
		
		@Override
		public int getCount() {
			// Pages 0 to 8; the listener in onCreate closes the activity when index 8 is selected,
			// so the count and that check must agree.
			return 9; 
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0: return new IntroPageZeroFragment();
				case 1: return new IntroPageOneFragment();
				case 2: return new IntroPageTwoFragment();
				case 3: return new IntroPageThreeFragment();
				case 4: return new IntroPageFourFragment();
				case 5: return new IntroPageFiveFragment();
				case 6: return new IntroPageSixFragment();
				case 7: return new IntroPageSevenFragment();
				default: return new IntroFinishFragment();
			}
		}
	}	
	
	@Override
	public void onBackPressed() {
		// If pager is at first item, close
		// Otherwise go 1 back
		if (viewPager.getCurrentItem() == 0) {
			// Leaving from the first page also reports RESULT_OK with an empty intent, the same as
			// reaching the last page.
			this.setResult(RESULT_OK, new Intent());
			this.finish();
			super.onBackPressed();
		}
		else {
			// Indicators are updated right away. setCurrentItem then triggers onPageSelected,
			// which refreshes them again for the same page.
			int newIndicator = viewPager.getCurrentItem()-1;
			this.updateIndicators(this.getBaseContext(), newIndicator);
			viewPager.setCurrentItem(newIndicator);
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);	        
        setContentView(R.layout.activity_intropager);
        
        viewPager = (ViewPager)findViewById(R.id.intropager);
        adapter   = new SessionBarFactory(getSupportFragmentManager());
        
        // true draws pages in reverse order, which DepthPageTransformer is applied under.
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        
        // Set the adapter
        viewPager.setAdapter(adapter);
        
        float tabViewWidth = viewPager.getTranslationX();
        
        pageIndicator0 = (ImageView)findViewById(R.id.pillow0);
        pageIndicator1 = (ImageView)findViewById(R.id.pillow1);
        pageIndicator2 = (ImageView)findViewById(R.id.pillow2);
        pageIndicator3 = (ImageView)findViewById(R.id.pillow3);
        pageIndicator4 = (ImageView)findViewById(R.id.pillow4);
        pageIndicator5 = (ImageView)findViewById(R.id.pillow5);
        pageIndicator6 = (ImageView)findViewById(R.id.pillow6);
        pageIndicator7 = (ImageView)findViewById(R.id.pillow7);
        
        // Only page selection matters here; the scroll callbacks are left empty.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        	
        	@Override
        	public void onPageSelected(int confirmedPage) {
        		IntroPager.refreshIndicators(IntroPager.this, IntroPager.this.getBaseContext(), confirmedPage);
        		// 8 is the last index from getCount, the finish fragment.
        		if (confirmedPage == 8) {
        			// Last page reached => close the introduction
        			Intent intent = new Intent();
        			IntroPager.this.setResult(RESULT_OK, intent);
        			IntroPager.this.finish();
        		}
        	}
        	
			@Override
			public void onPageScrollStateChanged(int state) {
				// Do nothing here
			}

			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
				// Do nothing here
			}        	
        	
        });
    }
    
    /**
     * Static entry point used by the anonymous listener to redraw the indicators of the given
     * activity.
     */
    public static void refreshIndicators(IntroPager activity, Context context, int position) {
    	activity.updateIndicators(context, position);
    }
}
