/*
 * Supplies item counts, thumbnail views and coordinate mappings for a horizontal strip by passing
 * each query to one PreviewSect at a time. The constructor picks the PreviewSect at index nIdx of
 * the EditLedSect's mPreviewSect array, and setCurPreviewSect can swap in another one later; every
 * later count, bitmap and position query goes to whichever is current. getView keeps a ViewHolder
 * in each row's tag and fills its ImageView with the position's preview bitmap, and getViewImageW
 * reads that image's intrinsic width back through the same tag.
 */
package com.ixreno.leddisplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class HorizontalScrollViewAdapter
{

	private Context mContext;

	private LayoutInflater mInflater;
	EditLedSect mEditLedSect=null;
	PreviewSect mCurPreviewSect=null;
	int nSectIdx=-1;
	
	public HorizontalScrollViewAdapter(Context context,EditLedSect pSect,int nIdx)
	{
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mEditLedSect=pSect;
		nSectIdx=nIdx;
		// nIdx must be a valid index into mPreviewSect for this lookup.
		mCurPreviewSect=mEditLedSect.mPreviewSect[nIdx];
	}
	public void setCurPreviewSect(PreviewSect pPreviewSect)
	{
		mCurPreviewSect=pPreviewSect;
	}
	public int getCount()
	{
		// A negative section index means no section, so zero items are reported without touching
		// mCurPreviewSect.
		if ( nSectIdx<0 )
			return 0;
		return mCurPreviewSect.getCount();
	}

	public Object getItem(int position)
	{
		return position;
	}

	public long getItemId(int position)
	{
		return position;
	}

	public int getIndexFromXPos(int xpos)
	{
		return mCurPreviewSect.getIndexFromXPos(xpos);
	}
	
	public int getScreenXFromXPos(int xpos)
	{
		return mCurPreviewSect.getScreenXFromXPos(xpos);
	}
	
	public int getTotalScreenX()
	{
		return mCurPreviewSect.getTotalScreenX();
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder = null;
		if ( convertView == null )
		{
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_text, parent, false);

			viewHolder.mImgView = (ImageView) convertView.findViewById(R.id.imageView);

			convertView.setTag(viewHolder);
		} else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Bitmap pbmp=mCurPreviewSect.getPreviewScrBmp(position);
		viewHolder.mImgView.setImageBitmap(pbmp);
		return convertView;
	}
	public int getViewImageW(View convertView)
	{
		int imgVW=0;
		ViewHolder viewHolder = null;
		viewHolder = (ViewHolder) convertView.getTag();
		// A view with no ViewHolder tag was not filled by getView, so its image width is taken as
		// 0.
		if ( viewHolder == null )
			imgVW=0;
		else
		{
			Drawable drawImg=viewHolder.mImgView.getDrawable();
			imgVW=drawImg.getIntrinsicWidth();
		}
		return imgVW;
	}	
	private class ViewHolder
	{
		ImageView mImgView;
	}

}
