/*
 * Shows a horizontal strip of user bitmap thumbnails built by a UserbmpHScrollViewAdapter, placed
 * in the LinearLayout that is this view's first child. initDatas must run first: it measures one
 * item to get the child width, then initFirstScreenChildren fills a window of up to 100 items
 * starting at a given index, or at the end when the index is negative. While the user drags,
 * onTouchEvent slides that window. When the scroll passes one child width, loadNextImg drops the
 * leftmost view and appends the next item. When the scroll reaches 0, loadPreImg drops the
 * rightmost view and prepends the previous one. mViewPos keeps each shown view's adapter position
 * so clicks can be reported as positions through OnItemClickListener.
 */
package com.ixreno.leddisplay;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

public class MyUserbmpHScrollView extends HorizontalScrollView implements View.OnClickListener
{
	private static final String TAG = "MyUserbmpHScrollView";

    Activity mCurActivity = null;
	
    /**
     * Set in the constructor to the shorter side of the display.
     */
    private int mScreenWitdh; 
    private int mChildWidth = 0, mChildHeight = 0;
    private UserbmpHScrollViewAdapter mAdapter;
    
    // LinearLayout for all child
    private LinearLayout mContainer;
    private View mFirstView;
    
    // count of screen
    private int mCountOneScreen;
    
    /**
     * Holds only the views currently in mContainer. An entry is removed whenever its view is
     * removed, so onClick can look up the position of any view it receives.
     */
    private Map<View, Integer> mViewPos = new HashMap<View, Integer>();
    /**
     * Adapter index of the leftmost child. The children cover indexes mFristIndex up to
     * mFristIndex + mCountOneScreen - 1.
     */
    private int mFristIndex; 
    private int mCurrentIndex;
    
	private OnItemClickListener mOnClickListener;
    

	public MyUserbmpHScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Get screen width 
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        mScreenWitdh = outMetrics.widthPixels;
        // For example, a 1920x1080 landscape display gives 1080.
        if (mScreenWitdh > outMetrics.heightPixels)  //取屏幕较短的一边作为宽度 
        {
        	mScreenWitdh = outMetrics.heightPixels;
        }
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		 
		// The container reference is refreshed on every measure pass.
		mContainer = (LinearLayout) getChildAt(0);
	}
	
	// Scroll on next picture
	protected void loadNextImg() 
	{
		int scrollX = getScrollX();
		
		// Two conditions must hold: the view has scrolled a full child width, and an item exists
		// past the window. With 150 items, a window of 100 and mFristIndex 0, the next index is
		// 100, which is less than 150.
		if (scrollX >= mChildWidth && ((mFristIndex + mCountOneScreen) < mAdapter.getCount())) 
		{
			// Temporary save scroll value
			scrollX = scrollX - mChildWidth;
			// Reset scroll 
			scrollTo(scrollX, 0);
			// Remove the fist View
			mViewPos.remove(mContainer.getChildAt(0));
			mContainer.removeViewAt(0);
			// Add last 
			mCurrentIndex = (mFristIndex + mCountOneScreen); //0开始,get new index 
			View view = mAdapter.getView(mCurrentIndex, null, mContainer);
			view.setOnClickListener(this);
			mContainer.addView(view);
			mViewPos.put(view, mCurrentIndex);
			// Reset fist index 
			++mFristIndex;
		}
	}
	
	// Scroll on pre picture
	protected void loadPreImg()
	{			
		// View must >= 0
		if (mFristIndex > 0) 
		{
			mFristIndex--;
			int index = mFristIndex;
			// Remove last 
			int oldViewPos = mContainer.getChildCount() - 1;
			mViewPos.remove(mContainer.getChildAt(oldViewPos));
			mContainer.removeViewAt(oldViewPos);												
			View view = mAdapter.getView(index, null, mContainer);
			mViewPos.put(view, index);
			mContainer.addView(view, 0);
			view.setOnClickListener(this);
			// Set scroll X
			scrollTo(mChildWidth, 0);
			// Modify currentIndex 
			mCurrentIndex--;
		}
	}
	
	public void initDatas(Activity curActivity, UserbmpHScrollViewAdapter adapter)
	{
		mCurActivity = curActivity;
				
		mAdapter = adapter;
		
		mContainer = (LinearLayout) getChildAt(0);
		
		//1.Init first View										
		View view = mAdapter.getView(0, null, mContainer);
		mContainer.addView(view);
		// The size is measured once per instance, and later calls reuse it.
		if (mChildWidth == 0 && mChildHeight == 0)
		{
			// UNSPECIFIED lets the item report its natural size.
			int w = MeasureSpec.makeMeasureSpec(0,  MeasureSpec.UNSPECIFIED);
			int h = MeasureSpec.makeMeasureSpec(0,  MeasureSpec.UNSPECIFIED);
			view.measure(w, h);
			mChildHeight = view.getMeasuredHeight();
			mChildWidth = view.getMeasuredWidth();
			{
				Log.e(TAG, mChildWidth + "," + mChildHeight);
				mChildHeight = view.getMeasuredHeight();
			}				
		}	

		initFirstScreenChildren(0);
	}

	/**
	 * Target offset read by the posted runnable. Each call overwrites it, so a pending runnable
	 * scrolls to the latest value.
	 */
	public int nScrollToX = 0; //需要等到图片加载完毕再滚动 
	public void initFirstScreenChildren(int nFirstIdx) 
	{
		int nm = mAdapter.getCount();
		
		mContainer = (LinearLayout) getChildAt(0);
		mContainer.removeAllViews();
		mViewPos.clear();
		
		// The window is capped at 100 and at the item count, with a minimum of 1. With 30 items it
		// holds 30; with 0 items it still holds 1.
		mCountOneScreen = 100;
		if (mCountOneScreen > nm)
			mCountOneScreen = nm;
		if (mCountOneScreen < 1)
			mCountOneScreen = 1;
		mFristIndex = nFirstIdx; 
		// A negative index asks for the end of the list. With 150 items and a window of 100, the
		// window starts at 50.
		if (mFristIndex < 0)
		{
			//Screen End 
			mFristIndex = nm - mCountOneScreen;
			if (mFristIndex < 0)
				mFristIndex = 0;
		}
		int ww = 0; 		
		
		for (int i = 0; i < mCountOneScreen; i++)
		{
			mCurrentIndex = mFristIndex + i; //get new index 			
			View view = mAdapter.getView(mCurrentIndex, null, mContainer);
			// ww adds up the drawable widths of all added items.
			int ew = mAdapter.getViewImageW(view);
			ww += ew;
			view.setOnClickListener(this);
			mContainer.addView(view);
			mViewPos.put(view, mCurrentIndex);
		}
		// Only for an end request with more than one item, the scroll target is the total width
		// minus one child width. Three 100px items with mChildWidth 100 give 200. Any other
		// request scrolls to 0.
		if (nFirstIdx < 0 && nm > 1)
		{
			ww -= mChildWidth;
			if (ww < 0)
				ww = 0;
		}
		else
			ww = 0; 
		if (ww != getScrollX())
		{
			nScrollToX = ww;
	        // The scroll is posted rather than applied now, so it runs after the children just
	        // added have been laid out.
	        post(new Runnable() 
	        {
	    		public void run() 
	    		{   			
	    			scrollTo(nScrollToX, 0);
	    			
	    		}
	    		});			
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		switch (ev.getAction()) 
		{
		case MotionEvent.ACTION_MOVE:
			int scrollX = getScrollX();
			// With 0 or 1 items the window never shifts.
			if (mAdapter.getCount() > 1)
			{
				if (scrollX >= mChildWidth) 
				{
					loadNextImg();
				}
				else if (scrollX == 0)
				{
					loadPreImg();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			break;
		}
		// Always delegated, so HorizontalScrollView still performs the drag and fling.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onClick(View v)
	{
		if (mOnClickListener != null)
		{
			// Every view given this listener is put in mViewPos while it is shown.
			mOnClickListener.onClick(v, mViewPos.get(v));
		}
	}
	
	public void setOnItemClickListener(OnItemClickListener mOnClickListener)
	{
		this.mOnClickListener = mOnClickListener;
	}
	
	public interface OnItemClickListener
	{
		void onClick(View view, int pos);
	} 
}
