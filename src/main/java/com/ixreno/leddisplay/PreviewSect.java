/*
 * Draws a zoomed preview of one slice of the LED bitmap in bmpCurEditLed. Each LED dot becomes a
 * square mPreviewGridXs pixels wide. initPreview derives the slice width in LED columns, the LED
 * area at the bottom and a numbering band above it. It also resets bmpCurEditLed, so that bitmap
 * must be assigned after initPreview. getPreviewScrBmp(idx) scales slice idx into a new bitmap,
 * then drawGrid adds grid lines and numbered group blocks in the band. The remaining methods
 * convert between LED columns, slice indexes and preview pixels.
 */
package com.ixreno.leddisplay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class PreviewSect 
{
	Paint mPaint = new Paint(0);

	public int mPreviewGridXs = 1;
	public int mPreviewLedScrW = 44;
	public int mPreviewLedScrH = 11;
	
	private Bitmap bmpPreviewScr = null;
	
	private int mBmpPreviewScrW = 0;
	private int mBmpPreviewScrH = 0;
	/**
	 * Height in pixels of the numbering band above the LED area.
	 */
	private int mBmpPreviewScrTH = 0;
	private int mBmpPreviewScrLedH = 0;
	public Bitmap bmpCurEditLed = null;

	public PreviewSect()
	{
		mPaint.setTypeface(Typeface.DEFAULT);
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.RED);
	}

	public void Init()
	{
		
	}

	public void initPreview(int nPreviewScrW, int nPreviewScrH, int nGridXs, int nLedScrH)
	{
		mPreviewLedScrH = nLedScrH;
		mPreviewGridXs = nGridXs;
		if (mPreviewGridXs < 1)
			mPreviewGridXs = 1;
		// Example: width 440 and cell size 10 give 44 columns per slice. An LED height of 11 gives
		// an LED area of 110px. With a height of 150, the band is 150 - 1 - 110 = 39px.
		mPreviewLedScrW = nPreviewScrW / mPreviewGridXs;
		mBmpPreviewScrW = nPreviewScrW;
		mBmpPreviewScrH = nPreviewScrH;
		mBmpPreviewScrLedH = mPreviewGridXs * nLedScrH;
		mBmpPreviewScrTH = mBmpPreviewScrH - 1 - mBmpPreviewScrLedH;

		//Init bmpPreiviewScr;
		bmpPreviewScr = Bitmap.createBitmap(mBmpPreviewScrW, mBmpPreviewScrH, EditLedSect.configClr); 
		
		bmpCurEditLed = null;
	}

	public int getCurEditSectW()
	{
		return (bmpCurEditLed == null ? 0 : bmpCurEditLed.getWidth());
	}
	
	public Bitmap getPreviewScrBmp(int idx)
	{
		Bitmap bmpScr = null;
		Canvas cvasSrc;
		// The empty preview bitmap is returned when there is no source, the source is empty, or
		// idx lies past the source.
		if (bmpCurEditLed == null)
		{
			bmpScr = bmpPreviewScr;
		}
		else
		{
			int nCurEditSectW = bmpCurEditLed.getWidth();
			int nCurEditSectH = bmpCurEditLed.getHeight();
			if (nCurEditSectW == 0 || nCurEditSectH == 0)
			{
				bmpScr = bmpPreviewScr;
			}
			else
			{
				Rect rc1 = new Rect();
				Rect rc2 = new Rect();
				rc1.top = 0;
				rc1.bottom = nCurEditSectH;
				// Slice idx covers columns idx*W up to (idx+1)*W, clipped to the source width.
				// With width 100 and W 44, idx 2 covers 88..100, and idx 3 ends up empty.
				rc1.left = mPreviewLedScrW * idx;
				rc1.right = rc1.left + mPreviewLedScrW;
				if (rc1.right > nCurEditSectW)
					rc1.right = nCurEditSectW;
				if (rc1.width() < 0)
					rc1.right = rc1.left;
				if (rc1.width() == 0)
				{
					bmpScr = bmpPreviewScr;
				}
				else
				{
					// The destination is scaled by the cell size and placed just under the band.
					rc2.top = mBmpPreviewScrTH;
					rc2.bottom = rc2.top + mPreviewGridXs * nCurEditSectH;
					rc2.left = 0;
					rc2.right = rc1.width() * mPreviewGridXs;
					int bw = rc2.width();
					int bh = mBmpPreviewScrH;
					// The result is as wide as the slice's actual columns, so the last partial
					// slice is narrower.
					bmpScr = Bitmap.createBitmap(bw, bh, EditLedSect.configClr);
					cvasSrc = new Canvas(bmpScr);

					cvasSrc.drawBitmap(bmpCurEditLed, rc1, rc2, mPaint);
				
					drawGrid(cvasSrc, mBmpPreviewScrW, mBmpPreviewScrH, idx);
				}
			}
		}
		return bmpScr;
	}
	
	void drawGrid(Canvas cvasSrc, int bw, int bh, int nIdx)
	{
		int c1 = 0xFF646464;
		mPaint.setColor(c1);
		int x1, y1, x2, y2;
		x1 = 0;
		x2 = bw;
		// mPreviewLedScrH + 1 horizontal lines bound the rows of cells.
		for (int i = 0; i < mPreviewLedScrH + 1; i++)
		{
			y1 = mBmpPreviewScrTH + mPreviewGridXs * i;
			y2 = y1;
			cvasSrc.drawLine(x1, y1, x2, y2, mPaint);
		}
		y1 = mBmpPreviewScrTH;
		y2 = bh - 1;
		for (int i = 0; i < mPreviewLedScrW; i++)
		{
			x1 = i * mPreviewGridXs;
			x2 = x1;
			cvasSrc.drawLine(x1, y1, x2, y2, mPaint);
		}
		//画顶部的数字区域 
		if (nIdx >= 0)
		{
			mPaint.setTextAlign(Paint.Align.CENTER);
			// nw is the pixel width of one numbered block, which spans mPreviewLedScrH columns.
			int ni, nw = mPreviewLedScrH * mPreviewGridXs;
			Rect rc = new Rect();
			mPaint.setTextSize(mBmpPreviewScrTH * 6 / 5);
			int ki = mPreviewLedScrW * nIdx;
			// The loop runs mPreviewLedScrH - 1 columns past the slice, so a block that straddles
			// the right edge is still drawn.
			int en = mPreviewLedScrW + mPreviewLedScrH - 1;
			int x = 0;
			rc.top = 0;
			rc.bottom = mBmpPreviewScrTH;
			for (int k = 0; k < en; k++)
			{
				// A block ends where the 1-based global column is a multiple of mPreviewLedScrH,
				// and ni is its group number. With H 11 and ki 44, k = 10 gives ni 5.
				if (((ki + k + 1) % mPreviewLedScrH) == 0)
				{
					ni = (ki + k + 1) / mPreviewLedScrH;
					rc.right = x + mPreviewGridXs;
					rc.left = rc.right - nw;
					if (ni%2 == 0)
						mPaint.setColor(Color.rgb(192, 192, 192));
					else
						mPaint.setColor(Color.rgb(144, 144, 144));
					mPaint.setStyle(Paint.Style.FILL);
					cvasSrc.drawRect(rc, mPaint);

					// The number is centred in the block, with its baseline on the band's bottom
					// row.
					x1 = rc.left+nw / 2;
					y1 = rc.bottom-1;
					mPaint.setColor(Color.MAGENTA);
					cvasSrc.drawText(Integer.toString(ni), x1, y1, mPaint);
				}
				x += mPreviewGridXs;
			}
			mPaint.setTextAlign(Paint.Align.LEFT);
		}
	}
	
	public int getCount()
	{
		// This is a ceiling division: width 100 with W 44 gives 3 slices.
		return (mPreviewLedScrW > 0 && bmpCurEditLed != null ? (bmpCurEditLed.getWidth() + mPreviewLedScrW - 1) / mPreviewLedScrW : 0);
	}

	public int getIndexFromXPos(int nXPos)
	{
		return (mPreviewLedScrW <= 0 ? 0 : nXPos / mPreviewLedScrW);
	}

	public int getScreenXFromXPos(int xpos)
	{
		int preX = mPreviewGridXs * xpos;
		return preX;
	}

	public int getTotalScreenX()
	{
		return (bmpCurEditLed == null ? 0 : bmpCurEditLed.getWidth() * mPreviewGridXs);
	}
}
