/*
 * Builds the thumbnail views shown by MyUserbmpHScrollView. Position p shows user bitmap
 * mStartUserBmpIdx + p, rendered by mEditLedSect.getUserBmp at a 38dp height with the colour
 * fields below. getViewImageW lets the scroll view add up item widths to compute its end offset.
 */
package com.ixreno.leddisplay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class UserbmpHScrollViewAdapter
{
	// Data for init items
	private Context mContext;
	
	private LayoutInflater mInflater;
	
    EditLedSect mEditLedSect = null;
    View viewParent = null;

    public int mStartUserBmpIdx = 0;
    public int mUserBmpCount = 0;
    public int nSrcBmpBackColor = Color.BLACK;
    public int nSetBmpBackColor = 0xAFF0F0F0;
    public int nSetBmpDotColor = Color.RED;
    public int nSetGridColor = 0;
    
	public UserbmpHScrollViewAdapter(Context context, EditLedSect pEditLedSect, View vParent)
	{
		mContext = context;
		mInflater = LayoutInflater.from(context);
		
		mEditLedSect = pEditLedSect;
		viewParent = vParent;
		mStartUserBmpIdx = 0;
		// The count is copied once here and does not follow later changes to the editor's count.
		mUserBmpCount = mEditLedSect.mCurUserDefNum;
	}
	
	public int getCount()
	{
		return mUserBmpCount;
	}

	public Object getItem(int position)
	{
		return position;
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder;
		// A new view is inflated and tagged with a ViewHolder. A passed-in view reuses its tag.
		if (convertView == null) 
		{
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.userbmp_item, parent, false);
			viewHolder.mImgView = (ImageView) convertView.findViewById(R.id.imageView);
			viewHolder.mBmpIdx = mStartUserBmpIdx + position;
			convertView.setTag(viewHolder);
		} 
		else 
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		{
			int idx = position;
			int hh = EditLedSect.dp2px(38.0F); 
			// The bitmap is rebuilt on every call, for new and reused views alike.
			viewHolder.mImgView.setImageBitmap(mEditLedSect.getUserBmp(mStartUserBmpIdx + idx, hh, nSrcBmpBackColor, nSetBmpBackColor, nSetBmpDotColor, nSetGridColor));
			viewHolder.mBmpIdx = mStartUserBmpIdx + idx;
		}

		return convertView;
	}
	
	/**
	 * Returns 0 for a view without a ViewHolder tag. Otherwise it returns the intrinsic width of
	 * the image set in getView.
	 */
	public int getViewImageW(View view)
	{
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		if (viewHolder == null)
			return 0;
		Drawable drawable = viewHolder.mImgView.getDrawable();
		return drawable.getIntrinsicWidth();
	}
	
	public class ViewHolder
	{
		ImageView mImgView;
		int mBmpIdx;
	}
		
}
