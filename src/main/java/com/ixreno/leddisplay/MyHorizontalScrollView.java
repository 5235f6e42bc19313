/*
 * Shows a long strip of equal-width adapter items while keeping only a small window of child views
 * (at most three) inside the LinearLayout child. initDatas must run first: it takes the adapter,
 * measures one item to get mChildWidth, and builds the window via refreshScreen. During a drag,
 * onTouchEvent shifts the window when the scroll reaches either end. It drops the view on one
 * side, adds the adapter's next or previous view on the other, and scrolls back by one child width
 * so the content stays put. mFristIndex and mCurrentIndex are the adapter indices of the first and
 * last views in the window, and mViewPos maps each live view to its index.
 */
package com.ixreno.leddisplay;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * 支持添加多个子View的水平滚动视图
 *
 */
public class MyHorizontalScrollView extends HorizontalScrollView
{
    private static final String TAG= "MyHorizontalScrollView";
	// 第一个条目的view
	private View mFirstView;
	// 布局容器
	private LinearLayout mContainer;
	int mChildWidth = 0;
	// 子元素的宽高
	private int mChildHeight = 0;
	// 保存View与位置的键值对,当前显示的view
	private Map<View, Integer> mViewPos = new HashMap<View, Integer>();

	// 最后一张图片的下标
	private int mCurrentIndex;
	// 第一张图片的下标
	private int mFristIndex;
	// 延迟滚动的目标位置
	public int nScrollToX = 0;

	//继承时必须有该函数
	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mContainer = (LinearLayout) getChildAt(0);
	}


	protected void loadNextImg()
	{
		int scrollX = getScrollX();
		// Once a full child width has scrolled past, the leftmost view is removed and the scroll
		// moves back by mChildWidth, so the view that was second stays where it was on screen.
		if (scrollX >= mChildWidth)
		{
			// Stops when the window already ends at the adapter's last item.
			if (mFristIndex + mCountOneScreen >= mAdapter.getCount()) return;
			scrollX = scrollX - mChildWidth;

			scrollTo(scrollX, 0);
			// 移除第一个
			mViewPos.remove(mContainer.getChildAt(0));
			mContainer.removeViewAt(0);
			// 获取下一个图片
			mCurrentIndex = mFristIndex + mCountOneScreen;

			View view = mAdapter.getView(mCurrentIndex, null, mContainer);
			mContainer.addView(view);
			mViewPos.put(view, mCurrentIndex);

			mFristIndex++;
		}
	}

	protected void loadPreImg()
	{
		// 如果当前已经是第一张，return
		if (mFristIndex <= 0) {
			return;
		}

		// 获得当前应该显示为第一张图片的下标
		mFristIndex--;
		int index = mFristIndex;
		// 移除容器内最后一个View
		int oldViewPos = mContainer.getChildCount() - 1;
		mViewPos.remove(mContainer.getChildAt(oldViewPos));

		mContainer.removeViewAt(oldViewPos);

		View view = mAdapter.getView(index, null, mContainer);
		mViewPos.put(view, index);

		mContainer.addView(view, 0);

		// 重新移动的时候 ，需要重新scrollTo正确位置；同时更新最后一张图片下标
		scrollTo(mChildWidth, 0);
		mCurrentIndex --;
	}

	private HorizontalScrollViewAdapter mAdapter;
	Activity mCurActivity;
	private static final int DEF_ONESCR_CN = 3;
	private int mCountOneScreen; // 每次显示多少图片
	public void initDatas(Activity activity,final HorizontalScrollViewAdapter adapter)
	{
		mCurActivity = activity;
		mAdapter = adapter;
		mContainer = (LinearLayout) this.getChildAt(0);
		int w = MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED);
		int h = MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED);
		// 获得mChildWidth宽
		View view = mAdapter.getView(0, null, mContainer);
		mContainer.addView(view);
		view.measure(w, h);
		mChildHeight = view.getMeasuredHeight();
		// Each item is assumed to be as wide as this first measured view; refreshScreen then
		// clears it and rebuilds the window.
		mChildWidth = view.getMeasuredWidth();Log.e(TAG, view.getMeasuredWidth()+","+view.getMeasuredHeight());
		mChildHeight = view.getMeasuredHeight();
		refreshScreen(0);
	}

	/**
	 * Rebuilds the window so that xpos is in view. 0 shows the start, and a negative value shows
	 * the end.
	 */
	public void refreshScreen(int xpos) {
		int nm = mAdapter.getCount();
		mContainer = (LinearLayout) getChildAt(0);
		mContainer.removeAllViews();
		mViewPos.clear();
		mCountOneScreen = DEF_ONESCR_CN;
		if(mCountOneScreen > nm) mCountOneScreen = nm;
		if (mCountOneScreen < 1) mCountOneScreen = 1;
		int spos = 0;
		if(xpos == 0) {
			mFristIndex = 0;
		} else if(xpos < 0) {
			mFristIndex = -1;
		} else {
			int sxw = mAdapter.getTotalScreenX();
			int pn = mAdapter.getIndexFromXPos(xpos);
			int nx = mAdapter.getScreenXFromXPos(xpos);
			// A partial child width needs one more item. For example, with child width 100, if nx
			// is 450 and the adapter reports index 4, pn becomes 5, the window starts at 2, and
			// spos is 250. The loop below then moves the start to 3 and spos to 150.
			if(nx%mChildWidth!=0) pn ++;
			if(pn > mCountOneScreen) {
				mFristIndex = (pn - mCountOneScreen);
				spos = nx - mFristIndex*mChildWidth;
			} else {
				mFristIndex = 0;
				spos = nx; //越界检测
			}
			int	cxw = sxw - mFristIndex*mChildWidth;
			// Keeps the scroll from passing the point where the last child's left edge meets the
			// end of the window; at that point the window must not move on.
			if(spos >= cxw-mChildWidth) {
				spos = cxw-mChildWidth;
			} else if(spos >= mChildWidth) {
				while(spos >= (mChildWidth*2) ) {
					spos -= mChildWidth;
					mFristIndex ++;
				}
			}
			if(spos < 0) spos = 0;
		}
		boolean bEnd = false;
		if(mFristIndex < 0) {
			mFristIndex = nm - mCountOneScreen;
			if (mFristIndex < 0) mFristIndex = 0;
			bEnd = true; //scrollTo end...
		}
		int sw = 0;
		int nCount = mCountOneScreen;
		for (int i = 0; i < nCount; i++)
		{
			mCurrentIndex = mFristIndex + i;
			View view = mAdapter.getView(mCurrentIndex, null, mContainer);
			int ew = mAdapter.getViewImageW(view);
			sw += ew;
			mContainer.addView(view);
			mViewPos.put(view, mCurrentIndex);
		}
		// At the end, the scroll is set to the total item width minus one child width, so the last
		// item starts at the left of the view.
		if(bEnd && nm>1) {
			sw = sw - mChildWidth;
			if(sw < 0) sw = 0;
			spos = sw;
		} else {
			if(spos < 0) spos = 0;
		}
		if(spos != getScrollX()) {
			nScrollToX = spos;
		    // The scroll is posted because the newly added children are not laid out yet, and
		    // HorizontalScrollView limits scrollTo to the laid-out content width.
		    post(new Runnable() {
		        @Override
		        public void run() {
		        	scrollTo(nScrollToX, 0);
		        }            
		    });
		}
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction())
		{
			case MotionEvent.ACTION_MOVE: {  // 捕获手指触摸移动动作
				// 每次滑动的时候，判断当前是否应该加载下一个或上一个图片
				int scrollX = getScrollX();
				// The window is only shifted when there is more than one item; the event still
				// goes to the normal scroll handling.
				if(mAdapter.getCount() > 1) {
					if (scrollX >= mChildWidth) {
						loadNextImg();
					} else if (scrollX == 0) {
						loadPreImg();
					}
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
