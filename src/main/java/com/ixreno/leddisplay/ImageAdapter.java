/*
 * Grid adapter that shows a window of mCount user bitmaps starting at mStartIdx; the caller sets
 * those public fields and then notifies the grid. Each cell's ImageView is drawn by the shared
 * DeviceScanActivity.mEditLedSect. Each cell also gets a label built from the 1-based position and
 * the section index that call returns. mbUseCheckBox chooses whether that label sits on a checkbox
 * or a plain text view. A ViewHolder holding the cell's checkbox is stored as the view tag so a
 * grid click handler can reach the checkbox.
 */
package com.ixreno.leddisplay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class ImageAdapter extends BaseAdapter
{
	private Context mContext;
	public int mStartIdx=0;
	public int mCount=0;
	public boolean mbUseCheckBox=false;
	// Constructor
	public ImageAdapter(Context c)
	{
		mContext = c;
	}

	public int getCount()
	{
		return mCount;
	}

	public Object getItem(int position)
	{
		return position;
	}

	public long getItemId(int position)
	{
		return position;
	}

	// inflate a new grid item view for each item referenced by the Adapter
	public View getView(int position, View convertView, ViewGroup parent)
	{

		// A fresh cell is inflated on every call and replaces convertView, so the holder built or
		// updated below belongs to this new cell.
		View v = LayoutInflater.from(mContext).inflate(R.layout.grid_item, null);
		ImageView imageView = (ImageView) v.findViewById(R.id.ItemImage);
		TextView textView = (TextView) v.findViewById(R.id.ItemText);
		final CheckBox checkBox=(CheckBox)v.findViewById(R.id.checkBox);

        convertView=v;
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (holder == null )
        {
            holder = new ViewHolder();
            convertView=v;
            holder.mBmpIdx = position;
            holder.checkBox=checkBox;
            convertView.setTag(holder);
        }  
        else	// position 会有一样的
        {  
            holder = (ViewHolder) convertView.getTag();
            holder.mBmpIdx = position; 
            holder.checkBox=checkBox;
        } 	
		// Grid positions are relative to the window: with mStartIdx 5, position 0 draws user
		// bitmap 5 and is labelled "1(n)", where n is the section index returned for it.
		int bmpidx=position+mStartIdx;
		int nSectIdx=DeviceScanActivity.mEditLedSect.doRefreshImportUserBmp(imageView,bmpidx);
		String strText = Integer.toString(position + 1)+"("+nSectIdx+")";
		// Exactly one of the text view and the checkbox is shown, and the label goes on whichever
		// one that is.
		textView.setVisibility(mbUseCheckBox?View.GONE:View.VISIBLE);
		checkBox.setVisibility(mbUseCheckBox?View.VISIBLE:View.GONE);
		if ( mbUseCheckBox)
			checkBox.setText(strText);
		else
			textView.setText(strText);
		return v;
	}
    public class ViewHolder  
    {  
        int mBmpIdx;
        CheckBox checkBox;
    }	
}
