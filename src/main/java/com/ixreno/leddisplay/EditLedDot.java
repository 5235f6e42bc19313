/*
 * Keeps one LED dot-matrix section being edited as an array of ARGB ints, one per dot, and renders
 * it magnified into a bitmap with a grid overlay for an ImageView. The expected order is Init
 * (display metrics and paint), then setEditRGBBuf (sizes and allocates the per-dot buffers and a
 * fresh undo store), then setEditSectGridXs (creates the magnified bitmap and its canvas); only
 * after that can the fill, paste, refresh and undo methods run. Editing methods write into
 * nEditSectRGBBuf, or a caller's buffer of the same size, and flag changed dots in
 * bEditSectModified so drawCBmp repaints only those squares. Undo and redo snapshots are packed to
 * one bit per dot through the two-entry palette and kept by the inner CBmpUndoInfo. Static helpers
 * threshold colors, scale, flip and fill pixel arrays, and convert ints to little-endian bytes.
 */
package com.ixreno.leddisplay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;

public class EditLedDot {
	/**
	 * Background of the magnified edit bitmap; drawCBmp skips dots of this color after filling it,
	 * doCBmpDataToView pads with it, and flipPixels mode 3 leaves pixels of this color unchanged.
	 */
	final static int CLR_EDITSECTBK = 0xFF202020;
	public static final int CLR_CANVASBK = 0xFF202020;
	public static final int CLR_DOT = 0xFFFF0000;
	// DCB
	public static final int[] g_DotClrTab = {0xFF000000,0xFFFF0000};
	public static final int COLOR_BIT_NUM = 1;
	/**
	 * With COLOR_BIT_NUM of 1 this is 2. It bounds the palette search in GetColorIndex and turns
	 * index k into 1-k when flipPixels inverts colors.
	 */
	public static final int MAX_COLOR_NUM = (1<<COLOR_BIT_NUM);
	public static final int MAX_INDOT_NUM = 3;	// 内部组点颜色最多个数，目前为最多3色
	public static final int MAX_DOT_W = 128;	// 内部组点点阵最大数
	public static final int MAX_DOT_H = 16;		// 内部组点点阵最大数
	public static final int MAX_GRIDXS = 64;	// 单点最大放大倍数.
	
	
	// 图像参数，A,R,G,B每个通道0~255为单位，最小为0，最大为255，
	// 临界值可以是0(最弱有色)～255(最强有色)以内的数，
	// 此参数决定组点有色值判断值。
	static public int g_nRThreshV = 0x80;	// 红色值判断
	static public int g_nGThreshV = 0x80;	// 绿色值判断
	static public int g_nBThreshV = 0x80;	// 蓝色值判断
	static public boolean g_bNotColor = false;	// 颜色取反显示
	
	static final int DCBDOTMODE_DOT = 0x01;	// 组点模式: 组点信息
	static final int DCBDOTMODE_GRID = 0x02;	// 组点模式: 网络信息
	static final int DCBDOTMODE_ALL = (DCBDOTMODE_DOT | DCBDOTMODE_GRID);		// 组点模式: 全部
	
	/**
	 * Weights for red, green and blue that sum to 10, so toThreshColor8 divides by 10 to get a
	 * weighted brightness in 0..255.
	 */
	static int[] rgbn = {4, 3, 3};
	/**
	 * Per-channel cut used by toColor8: a channel below it becomes 0 and any other value becomes
	 * 255.
	 */
	public static int nRgbThresh = 0x80;
	
	
	
	
	public int nCurEditW = 11;
	public int nCurEditH = 11;
	/**
	 * Magnification: each dot is drawn as a square of nCurGridXs by nCurGridXs bitmap pixels.
	 */
	public int nCurGridXs = 1;
	/**
	 * Set by setEditSectGridXs to nCurEditW * nCurGridXs (and nCurYH to nCurEditH * nCurGridXs),
	 * the pixel size of bmpEditSect.
	 */
	public int nCurXW = 0;				// 当前点阵宽度
	public int nCurYH = 0;				// 当前点阵高度
	DisplayMetrics dm = new DisplayMetrics();
	public DeviceScanActivity mMainActivity;
	public View layoutSetFont = null;
	public int curLedSectNo = 0;		// 当前编辑分区
	public boolean bUsePreview = false;
	
	/**
	 * Bytes needed for one packed snapshot, (dots * bits per dot + 7) / 8; nCBmpRgbLen is the dot
	 * count.
	 */
	public int nCBmpDataLen;
	public int nCBmpRgbLen;
	public int nSendDir = 0;			// 发送方向
	/**
	 * Scratch packed snapshot shared by pushUndo, popUndo and popRedo.
	 */
	byte[] cCBmpDataTempBuf =  null;
	
	/**
	 * Draws into bmpEditSect; stays null until setEditSectGridXs runs, so every draw method
	 * depends on that call.
	 */
	private Canvas cvasSrc = null;
	public Bitmap bmpEditSect = null;
	Paint mPaint = new Paint(0);
	private int[] nTempRGBBuf = null;
	public Bitmap bmpCurTemp = null;
	public int[] nEditSectRGBBuf = null;
	/**
	 * Per-dot dirty mask, the same length as nEditSectRGBBuf. Each editing method clears it, marks
	 * the dots it changes, and passes it to drawCBmp so only those squares are repainted.
	 */
	public boolean[] bEditSectModified = null;
	Path pathDraw = new Path();
	
	public CBmpUndoInfo mUndoInfo = null;
	
	/**
	 * Must run before dip2px, sp2px or msgBox, because it fills dm and sets mMainActivity. The
	 * paint is set to non-antialiased so dot squares and grid lines stay sharp.
	 */
	public void Init(DeviceScanActivity mainActivity) {
		this.mMainActivity = mainActivity;
	    mMainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		

		mPaint.setTypeface(Typeface.DEFAULT);
		mPaint.setAntiAlias(false);
		mPaint.setColor(CLR_DOT);
	}
	
	/**
	 * Null data or a non-positive size returns at once and keeps the previous buffers. Example: 11
	 * by 11 gives 121 dots and (121 + 7) / 8 = 16 packed bytes. nSectData must hold at least w*h
	 * entries; only the first w*h are copied. bmpEditSect is not rebuilt here, so
	 * setEditSectGridXs has to follow before drawing at the new size.
	 */
	public void setEditRGBBuf(int w, int h, int[] nSectData) {
		if(nSectData == null || w <= 0 || h <= 0)
			return;
		nCurEditW = w;
		nCurEditH = h;
		nCBmpRgbLen = w * h;
		nCBmpDataLen = (nCBmpRgbLen * COLOR_BIT_NUM + 7) / 8;
		bmpCurTemp = Bitmap.createBitmap(nCurEditW, nCurEditH, EditLedSect.configClr);
		nEditSectRGBBuf = new int[nCBmpRgbLen];
		bEditSectModified = new boolean[nCBmpRgbLen];
		nTempRGBBuf = new int[nCBmpRgbLen];
		cCBmpDataTempBuf =  new byte[nCBmpDataLen];
		
		int i;
		// Created only after nCBmpDataLen is set, because the inner class sizes its snapshot
		// arrays from that field when it is constructed.
		mUndoInfo = new CBmpUndoInfo();		

		for(i = 0;i < nCBmpRgbLen;i++) {
			bEditSectModified[i] = false;
			nTempRGBBuf[i] = 0;
		}
		for(i = 0;i < nCBmpDataLen;i++)
			cCBmpDataTempBuf[i] = 0;
		
		// 赋值
		System.arraycopy(nSectData,0,nEditSectRGBBuf,0, nEditSectRGBBuf.length);
	}
	
	//-------------------------------------------------------------------------
	public static int getIndex(int cc,int []clrTab,int nMaxN)
	{
		int n = -1;
		
		for(int i = 0;i < clrTab.length;i++) {
			if(i >= nMaxN)
				break;
			if(cc == clrTab[i]) {
				n = i;
				break;
			}
		}
		return n;
	}
	//-------------------------------------------------------------------------
	public void doFillColorToEditSect(int x0,int y0,int cc,ImageView iv,int[] nRGBBuf) {
		int x = x0,y = y0;
		
		if(y < 0 || y >= nCurEditH)
			return;
		if(x < 0 || x >= nCurEditW)
			return;
		if(nRGBBuf == null) nRGBBuf = nEditSectRGBBuf;
		
		boolean l, r, t, b;
		
		// The mask is both the region being grown and the dirty set for drawCBmp, so it must start
		// empty.
		for(int i = 0;i < bEditSectModified.length;i++) 
			bEditSectModified[i] = false;
		int k = y * nCurEditW + x;
		int tc = nRGBBuf[k];
		// Filling with the color already present would change nothing; the mask stays all false
		// and no redraw is done.
		if(tc == cc)
			return;
		bEditSectModified[k] = true;
		
		// Example on a 3 by 1 row [A, B, A] seeded at dot 0: the first sweep finds dot 2 of color
		// A, but its only in-row neighbor, dot 1, is unmarked, so m stays 0 and only dot 0 is
		// filled.
		while (true) {
			int m = 0;
			
			for(int n = 0;n < bEditSectModified.length;n++) {
				if(nRGBBuf[n] != tc)
					continue;
				if(bEditSectModified[n] == true)
					continue;
				
				y = n / nCurEditW;
				x = n % nCurEditW;
				
				l = r = t = b = false;
				
				k = x - 1;
				if(k >= 0)
					l = bEditSectModified[y * nCurEditW + k];
				k = x + 1;
				if(k < nCurEditW)
					r = bEditSectModified[y * nCurEditW + k];
				k = y + 1;
				if(k < nCurEditH)
					t = bEditSectModified[k * nCurEditW + x];
				k = y - 1;
				if(k >= 0)
					b = bEditSectModified[k * nCurEditW + x];

				if(l || r || t || b) {
					bEditSectModified[n] = true;
					m++;
					
					k = y;
					for(int j = 1;j < nCurEditW;j++) {
						if(x + j < nCurEditW) {
							if(nRGBBuf[k * nCurEditW + x + j] == tc &&
									bEditSectModified[k * nCurEditW + x + j] == false) {
								m++;
								bEditSectModified[k * nCurEditW + x + j] = true;
							} else
								break;
						}
					}
					for(int j = 1;j < nCurEditW;j++) {
						if(x - j >= 0) {
							if(nRGBBuf[k * nCurEditW + x - j] == tc &&
									bEditSectModified[k * nCurEditW + x - j] == false) {
								m++;
								bEditSectModified[k * nCurEditW + x - j] = true;
							} else
								break;
						}
					}
				}
			}
			if(m == 0)
				break;
		}
		
		for(int i = 0;i < bEditSectModified.length;i++)
			if(bEditSectModified[i]) nRGBBuf[i] = cc;	
		
		// bc of -1 paints over the existing bitmap without clearing it, touching only the marked
		// dots.
		drawCBmp(-1,bEditSectModified,nRGBBuf);
		
		if(iv != null)
			iv.setImageBitmap(bmpEditSect);
	}
	//-------------------------------------------------------------------------
	void getEditSectRectRGBData(int[] nRGBBuf,Rect rcSect,
			int[] nPixelDst,int xw,int yh,Rect rcClip,int[] nRGBClipData) {
		int x,y,i,j,m,n,k,cc;
		int sw,sh;
		
		if(nRGBBuf == null) nRGBBuf = nEditSectRGBBuf;
		Arrays.fill(nPixelDst, 0);
		if(nRGBClipData != null)
			Arrays.fill(nRGBClipData, 0);
		
		if(rcSect != null) {
			sw = rcSect.width();
			sh = rcSect.height();
		} else {
			sw = xw;
			sh = yh;
			rcSect = new Rect(0, 0, xw, yh);
		}
		
		for(y = rcClip.top;y < rcClip.bottom;y++) {
			if(y < 0) continue;		// 乱码保护
			if(y >= yh) continue;
			
			m = y - rcSect.top;
			if(m < 0) continue;		// 乱码保护
			if(m >= sh) continue;
			
			for(x = rcClip.left;x < rcClip.right;x++) {
				if(x < 0) continue;		// 乱码保护
				if(x >= xw) continue;
				
				m = x - rcSect.left;
				if(m < 0) continue;		// 乱码保护
				if(m >= sw) continue;
				
				n = y * xw + x;
				if(n < 0 || n >= nPixelDst.length)
					continue;
				i = (y - rcSect.top) * sw + (x - rcSect.left);
				
				// 判断
				m = (y - rcSect.top)/nCurGridXs;
				j = (x - rcSect.left)/nCurGridXs;
				
				// xb,yb超出保护!!
				if(m < 0 || m >= nCurEditH) continue;
				if(j < 0 || j >= nCurEditW) continue;
				
				k = m * nCurEditW + j;
				cc = nRGBBuf[k];
				
				if(nRGBClipData != null) {
					nRGBClipData[k] = cc|0xFF000000;
				}

				// toAlphaColor returns a zero alpha byte, so it is forced opaque here. Red
				// 0xFFFF0000 becomes 255 * 0.8 = 204, giving 0xFFCC0000.
				cc = 0xFF000000|toAlphaColor(cc, 0.8f);
				nPixelDst[n] = cc;
			}
		}
	}
	/**
	 * Draws six handle bars just outside each vertical side of rcClip and six along the horizontal
	 * sides: one at each corner and one at the middle of each side. The bars are lw thick and lh
	 * long, in translucent pink. Example with rcClip (10, 10, 50, 30), lw 2 and lh 6: the top-left
	 * vertical bar spans x 8..10 and y 8..14, and the left middle bar spans y 17..23.
	 */
	void addClipFrame(int[] nPixelSrc,int xw,int yh,Rect rcClip,int lw,int lh) {
		if((xw < lh && yh < lh) ||
				(rcClip.width() < lh && rcClip.height() < lh))
			return;
		
		int color = 0xC0FFA0A0;
		Rect rc = new Rect();
		int x0 = rcClip.centerX();
		int y0 = rcClip.centerY();
		
		for(int i = 0;i < 2;i++) {
			if(i == 0)
				rc.left = rcClip.left - lw;
			else
				rc.left = rcClip.right;
		
			rc.right = rc.left + lw;

			rc.top = rcClip.top - lw;
			rc.bottom = rc.top + lh;
			fillRect(nPixelSrc,xw,yh,rc,color);
			
			rc.top = y0-lh/2;
			rc.bottom = rc.top + lh;
			fillRect(nPixelSrc,xw,yh,rc,color);
			
			rc.bottom = rcClip.bottom + lw;
			rc.top = rc.bottom - lh;
			fillRect(nPixelSrc,xw,yh,rc,color);
		}
		
		//-----
		for(int i = 0;i < 2;i++) {
			if(i == 0)
				rc.top = rcClip.top - lw;
			else
				rc.top = rcClip.bottom;
		
			rc.bottom = rc.top + lw;

			rc.left = rcClip.left - lw;
			rc.right = rc.left + lh;
			fillRect(nPixelSrc,xw,yh,rc,color);
			
			rc.left = x0-lh/2;
			rc.right = rc.left + lh;
			fillRect(nPixelSrc,xw,yh,rc,color);
			
			rc.right = rcClip.right + lw;
			rc.left = rc.right - lh;
			fillRect(nPixelSrc,xw,yh,rc,color);
		}
	}
	/**
	 * Works on a sorted copy, so an inverted rectangle still fills and the caller's Rect is
	 * untouched. It is clamped to xw by yh, so bars that stick out of the image are cut; nPixelSrc
	 * must hold xw*yh entries.
	 */
	void fillRect(int[] nPixelSrc,int xw,int yh,Rect rcFill,int cc) {
		// --修复Rect错乱问题
		Rect rc = new Rect();
		rc.set(rcFill);
		rc.sort();
		if(rc.left < 0) rc.left = 0;
		if(rc.right > xw) rc.right = xw;
		if(rc.top < 0) rc.top = 0;
		if(rc.bottom > yh) rc.bottom = yh;
		
		for(int y = rc.top;y < rc.bottom;y++)
			for(int x = rc.left;x < rc.right;x++) {
				int k = y * xw + x;
				nPixelSrc[k] = cc;
			}
	}
	//-------------------------------------------------------------------------
	// 从连续的屏幕像素中取数据到中央区域显示
	void doDrawCanvasToEditSectT(ImageView iv,int[] nPixelSrc,int xw,int yh,int nCanvasBK,int[] nRGBBuf) {
		if(nRGBBuf == null) nRGBBuf = nEditSectRGBBuf;
		int cc,i,m,n,k;
		int nw = nCurEditW;
		int nh = nCurEditH;
		// 超出剪切
		if(nw > xw)	nw = xw;
		if(nh > yh)	nh = yh;
		int x0 = 0;
		int y0 = 0;
		
		for(i = 0;i < bEditSectModified.length;i++) 
			bEditSectModified[i] = false;
		m = 0;
		for(int y = y0;y < y0 + nh;y++) {
			for(int x = x0;x < x0 + nw;x++) {
				n = y * xw + x;
				cc = nPixelSrc[n];
				if(cc != nCanvasBK) {
					k = (y - y0) * nCurEditW + (x - x0);
					nRGBBuf[k] = cc;
					bEditSectModified[k] = true;
					m++;
				}
			}
		}
		
		if(iv != null) {
			if(m > 0) {
				drawCBmp(-1,bEditSectModified,nRGBBuf);
			}
			iv.setImageBitmap(bmpEditSect);
		}
	}
	/**
	 * Maps the magnified patch into dots through setBmpToRGBBuf. Only when a view is given is the
	 * whole buffer quantized to eight colors and the marked dots redrawn.
	 */
	void doDrawCanvasToEditSect(ImageView iv,int[] nPixelSrc,int ww,int hh,Rect rc,int nCanvasBK,int[] nRGBBuf) {
		if(nRGBBuf == null) nRGBBuf = nEditSectRGBBuf;
		
		setBmpToRGBBuf(nPixelSrc,ww,hh,rc,nRGBBuf,nCanvasBK);
				
		if(iv != null) {
			AdjustColor(nRGBBuf);
			
			drawCBmp(-1,bEditSectModified,nRGBBuf);
			iv.setImageBitmap(bmpEditSect);
		}
	}
	/**
	 * nPixelSrc is a patch sw pixels wide placed at rc in the magnified bitmap space; a null rc
	 * places it at the origin with size sw by sh. Every non-background pixel inside nCurXW by
	 * nCurYH sets the dot beneath it, so the last such pixel read over a dot decides its color.
	 * Example with nCurGridXs 8 and rc at (16, 8): patch pixel (3, 2) is bitmap (19, 10), dot row
	 * 1, column 2.
	 */
	void setBmpToRGBBuf(int[] nPixelSrc,int sw,int sh,Rect rc,int[] nRGBBuf,int nCanvasBK) {
		int cc,i,j,m,n,k;
		int x1 = 0;
		int y1 = 0;
		int x2 = sw;
		int y2 = sh;
		if(rc != null) {
			x1 = rc.left;
			x2 = rc.right;
			y1 = rc.top;
			y2 = rc.bottom;
		}
		if(nRGBBuf == null) nRGBBuf = nEditSectRGBBuf;
		
		for(i = 0;i < bEditSectModified.length;i++) 
			bEditSectModified[i] = false;
		
		int xw = nCurXW;
		int yh = nCurYH;
		for(int y = y1;y < y2;y++) {
			if(y < 0) continue;
			if(y >= yh) continue;
			
			for(int x = x1;x < x2;x++) {
				if(x < 0) continue;
				if(x >= xw) continue;
				
				n = (y - y1) * sw + x - x1;
				cc = nPixelSrc[n];
				if(cc != nCanvasBK) {
					k = y * xw + x;
					j = x / nCurGridXs;
					i = y / nCurGridXs;
					if(i < 0 || i >= nCurEditH) continue;
					if(j < 0 || j >= nCurEditW) continue;
					m = i * nCurEditW + j;
					
					nRGBBuf[m] = cc;
					bEditSectModified[m] = true;
				}
			}
		}
	}
	//-------------------------------------------------------------------------
	public void setEditSectGridXs(int nGridXs,ImageView iv) {
		if(nGridXs >= 1) {
			nCurGridXs = nGridXs;
			nCurXW = nCurEditW * nGridXs;
			nCurYH = nCurEditH * nGridXs;
			bmpEditSect = null;
			bmpEditSect = Bitmap.createBitmap(nCurXW, nCurYH, EditLedSect.configClr);
			cvasSrc = new Canvas(bmpEditSect);
			mPaint.setStrokeWidth(1.0f);
		}
		
		drawCBmp(CLR_EDITSECTBK,null,null);
		
		if(iv != null)
			iv.setImageBitmap(bmpEditSect);
	}

	/**
	 * bc of -1 draws over the current bitmap. Any other value first fills it opaquely and then
	 * skips dots equal to bc, because the fill already shows them. A null mask draws every dot;
	 * otherwise only marked dots are drawn. Dot colors are forced opaque, and the grid is drawn
	 * last so it stays on top.
	 */
	void drawCBmp(int bc,boolean[] bESModified,int[] nRGBBuf) {
		int i,j,k,cc;
		boolean bFillBC = false;
		
		if(bc != -1) {
			// 填充背景
			mPaint.setColor(bc|0xFF000000);
			cvasSrc.drawRect(0,0, nCurXW, nCurYH, mPaint);
			bFillBC = true;
		}
		if(nRGBBuf == null) nRGBBuf = nEditSectRGBBuf;
		mPaint.setStyle(Paint.Style.FILL);
		int xw = nCurEditW;
		int yh = nCurEditH;
		
		k = 0;
		for(i = 0;i < yh;i++) {
			for(j = 0;j < xw;j++) {
				cc = nRGBBuf[k]|0xFF000000;
				if(cc != bc || !bFillBC) {
					if(bESModified == null || bESModified[k] == true)
					drawCBmpDot(i,j,cc);
				}
				
				++k;
			}
		}
		drawGrid(xw,yh);
	}
	
	//-------------
	// 正常的图像
	void drawCBmp1(int bc,boolean[] bESModified,int[] nRGBBuf) {
		int i,j,k,cc;
		
		if(bc != -1) {
			mPaint.setColor(bc|0xFF000000);
			cvasSrc.drawRect(0,0, nCurXW, nCurYH, mPaint);
		}
		if(nRGBBuf == null) nRGBBuf = nEditSectRGBBuf;
		mPaint.setStyle(Paint.Style.FILL);
		int xw = nCurEditW;
		int yh = nCurEditH;
		
		Rect src = new Rect(0,0,xw,yh);
		Rect dst = new Rect(0,0,nCurXW,nCurYH);
		
		k = 0;
		for(i = 0;i < yh;i++) {
			for(j = 0;j < xw;j++) {
				cc = toColor8(nRGBBuf[k])|0xFF000000;
				
				nTempRGBBuf[k] = cc;				
				++k;
			}
		}
		bmpCurTemp.setPixels(nTempRGBBuf,0,xw,0,0,xw,yh);
		cvasSrc.drawBitmap(bmpCurTemp, src, dst, mPaint);
		drawGrid(xw,yh);
	}
	
	/**
	 * Draws yh + 1 horizontal and xw + 1 vertical gray lines nCurGridXs apart. The last line of
	 * each set is moved back one pixel so it lands inside the bitmap. Example: factor 20 and 11
	 * rows put lines at 0, 20, ..., 200 and then 219. The paint is left in grid gray, so
	 * drawCBmpDot sets its own color each time.
	 */
	private void drawGrid(int xw, int yh) {
		int c1 = 0xFF646464;
		int x1,y1,x2,y2;
		
		x1 = 0;
		x2 = nCurXW-1;
		y1 = 0;
		
		mPaint.setColor(c1);
		for(int i = 0;i < yh+1;i++) {
			if(i == yh)
				y1 = y1 - 1;
			cvasSrc.drawLine(x1,y1,x2,y1,mPaint);
			y1+=nCurGridXs;
		}
		y1 = 0;
		y2 = nCurYH-1;
		x1 = 0;
		for(int j = 0;j < xw+1;j++) {
			if(j==xw)
				x1 -= 1;
			cvasSrc.drawLine(x1,y1,x1,y2,mPaint);
			x1+=nCurGridXs;
		}
	}

	//	-------------
	// 画一个放大后的点阵点
	void drawCBmpDot(int nRowIdx, int nColIdx, int cc) {
		int x0,y0;
		// Row and column scale by the factor, so the dot covers the half-open square starting at
		// (col*g, row*g) with side g.
		y0 = nRowIdx * nCurGridXs;
		x0 = nColIdx * nCurGridXs;
				
		Rect rc = new Rect();
		rc.left = x0;
		rc.top = y0;
		rc.right = rc.left + nCurGridXs;
		rc.bottom = rc.top + nCurGridXs;
		mPaint.setColor(cc);
		cvasSrc.drawRect(rc, mPaint);
	}
	//-------------------------------------------------------------------------
	int __min(int x,int y) {
		return x >= y ? y : x;
	}
	int __max(int x,int y) {
		return x <= y ? y : x;
	}

	/** 
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素) 
	 */  
	public int dip2px(float dpValue) {  
		// Adds 0.5 before truncating, so positive values round to nearest. At density 2.0, 10.3 dp
		// gives 20.6 + 0.5 = 21.1, so 21 px.
		float scale = dm.density;  
		return (int) (dpValue * scale + 0.5f);  
	}  
	  
	/** 
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp 
	 */  
	public int px2dip(float pxValue) {  
	    float scale = dm.density;  
	    return (int) (pxValue / scale + 0.5f);  
	}
	//-------------------------------------------------------------------------
	public static boolean GET_LBIT(byte[] bitbuf,int start,int chan)
	{
		// Bit chan of a bit array starting at byte start, least significant bit first in each
		// byte. Example: chan 10 reads byte start + 1, mask 1 << 2.
		return (bitbuf[chan/8+start] & (1 << (chan % 8)))!=0 ? true : false;
	}
	public static void SET_LBIT(byte[] bitbuf,int start,int chan)
	{
		// Only sets bits, so callers must zero the bytes first, as RGBToCBmpData does.
		bitbuf[chan/8+start] |= (1 << (chan % 8));
	}
	
	//-------------------------------------------------------------------------
	public void CBmpDataToRGB(byte[] cBuf,int nStart,int[] nBuf)
	{
		int i,j,k,bn,nDataN,kn;
		
		kn = COLOR_BIT_NUM;
		nDataN = nCBmpRgbLen;
		for(i = 0;i < nDataN;i++) {
			bn = i * kn;
			j = 0;
			for(k = 0;k < kn;k++) {
				if(GET_LBIT(cBuf,nStart,bn)) j |= (1<<k);
				bn++;
			}
			nBuf[i] = g_DotClrTab[j];
		}
	}
	/**
	 * Clears nCBmpDataLen bytes at nStart, then packs each dot's palette index. A color with black
	 * RGB packs to 0. A color missing from the palette gets -1, which has every bit set, so with
	 * one bit per dot it packs like red.
	 */
	public void RGBToCBmpData(int[] nBuf,byte[] cBuf,int nStart)
	{
		int i,j,k,bn,nDataN,kn;
		
		kn = COLOR_BIT_NUM;
		
		nDataN = nCBmpRgbLen;
		for(i = 0;i < nCBmpDataLen;i++)
			cBuf[nStart+i] = 0;
		for(i = 0;i < nDataN;i++) {
			bn = i * kn;
			j = GetColorIndex(nBuf[i]);
			
			for(k = 0;k < kn;k++) {
				if((j & (1 << k)) != 0)
					SET_LBIT(cBuf,nStart,bn);
				bn++;
			}
		}
	}
	//-------------------------------------------------------------------------
	public boolean toCBmpPos(int px,int py,float fXs,Point ptCPos) {
		return toCBmpPos(px,py,fXs,ptCPos,false);
	}
	public boolean toCBmpPos(int px,int py,float fXs,Point ptCPos,
			boolean bAnyLedRange) {
		boolean bb = true;
		
		// The view coordinate is divided by the view scale and truncated. Example: px 45 at scale
		// 20 gives column 2. ptCPos is written even when the result is false.
		ptCPos.x = (int) (px / fXs);
		ptCPos.y = (int) (py / fXs);
		if(ptCPos.x < 0 || ptCPos.x >= nCurEditW)
			bb = false;
		if(ptCPos.y < 0 || ptCPos.y >= nCurEditH)
			bb = false;
		
		return bb;
	}
	//-------------------------------------------------------------------------
	public boolean isAllZero(byte[] buff,int start,int len)
	{
		boolean bRet;

		for(int i = 0;i < len;i++) {
			if(buff[start+i] != 0) {
				bRet = false;
				return bRet;
			}
		}
		bRet = true;
		
		return bRet;
	}
  
	//-------------------------------------------------------------------------
	void clearUndo()
	{
		if(mUndoInfo != null)
			mUndoInfo.clearUndo();
	}
	/**
	 * Packs the current or given buffer and stores it. Returns the new undo count, or 0 when the
	 * snapshot equals the newest stored one.
	 */
	int pushUndo(int[] nRGBBuf) {
		int nRet;
		
		RGBToCBmpData(nRGBBuf==null?nEditSectRGBBuf:nRGBBuf,cCBmpDataTempBuf,0);
		
		nRet = mUndoInfo.pushUndo(cCBmpDataTempBuf);
		
		return nRet;
	}
	/**
	 * If the newest undo entry equals the current image, it is dropped first, so a real undo
	 * always changes something. With bSet the entry is then popped: the current state takes its
	 * slot for redo, and the earlier state is unpacked into nRGBBuf, or into the edit buffer when
	 * that is null. Without bSet the entry is only removed.
	 */
	boolean popUndo(boolean bSet,int[] nRGBBuf) {
		boolean bRet;
		
		RGBToCBmpData(nEditSectRGBBuf,cCBmpDataTempBuf,0);
		if(mUndoInfo.isLastUndoSame(cCBmpDataTempBuf))
			mUndoInfo.popUndo(false,null);
		bRet = mUndoInfo.popUndo(bSet,cCBmpDataTempBuf);
		int[] nBuf;
		if(bSet && bRet) {
			nBuf = nRGBBuf==null?nEditSectRGBBuf:nRGBBuf;
			CBmpDataToRGB(cCBmpDataTempBuf,0,nBuf);
		}
		
		return bRet;
	}
	/**
	 * Restores into a fresh buffer so doRefreshEditSect can compare it with the edit buffer and
	 * redraw only the dots that differ.
	 */
	boolean popUndo(ImageView iv) {
		int[] nRGBBuf = new int[nCBmpRgbLen];
		boolean bb = popUndo(true,nRGBBuf);
		if(bb)
			doRefreshEditSect(iv,nRGBBuf);
		
		return bb;
	}
	/**
	 * Packs the current image so the redo slot can swap with it, which keeps undo and redo
	 * repeatable. Unpacks into nRGBBuf, or into the edit buffer when null.
	 */
	boolean popRedo(int[] nRGBBuf) {
		boolean bRet;
		
		RGBToCBmpData(nEditSectRGBBuf,cCBmpDataTempBuf,0);
		
		bRet = mUndoInfo.popRedo(cCBmpDataTempBuf);
		int[] nBuf;
		if(bRet) {
			nBuf = nRGBBuf==null?nEditSectRGBBuf:nRGBBuf;
			CBmpDataToRGB(cCBmpDataTempBuf,0,nBuf);
		}
		
		return bRet;
	}
	boolean popRedo(ImageView iv) {
		// nTempRGBBuf serves as scratch; doRefreshEditSect then copies its changed dots into the
		// edit buffer.
		boolean bb = popRedo(nTempRGBBuf);
		if(bb)
			doRefreshEditSect(iv,nTempRGBBuf);
		
		return bb;
	}
	// 即时填数据
	void doRefreshEditSect(ImageView iv,int[] nRGBBuf)
	{
		if(nRGBBuf == null) nRGBBuf = nEditSectRGBBuf;
		boolean[] bModi = null;
		
		if(nRGBBuf != nEditSectRGBBuf) {
			bModi = bEditSectModified;
			for(int i = 0;i < bEditSectModified.length;i++) {
				bEditSectModified[i] = false;
				if(nRGBBuf[i] != nEditSectRGBBuf[i]) {
					nEditSectRGBBuf[i] = nRGBBuf[i];
					bEditSectModified[i] = true;
				}
			}
		}
		
		drawCBmp(-1,bModi,nRGBBuf);
		
		if(iv != null)
			iv.setImageBitmap(bmpEditSect);
	}

	
	// 专刷BClip数据
	void doRefreshBClipData(ImageView iv,int[] nBClipRGBBuf,int cc)
	{
		int[] nRGBBuf = nEditSectRGBBuf;
		boolean[] bModi;
		bModi = bEditSectModified;
		
		for(int i = 0;i < bEditSectModified.length;i++) {
			bEditSectModified[i] = false;
			if(nBClipRGBBuf == null || nBClipRGBBuf[i] != 0) {
				if(cc != nEditSectRGBBuf[i]) {
					nEditSectRGBBuf[i] = cc;
					bEditSectModified[i] = true;
				}
			}
 		}
		
		drawCBmp(-1,bModi,nRGBBuf);
		
		if(iv != null)
			iv.setImageBitmap(bmpEditSect);
	}
	//-------------------------------------------------------------------------
	// 当全屏和缩图时点阵两边空的地方不显示白色
	// 由于是原比例缩放,所以只有宽与高相等时才可能成立
	private int[] nTempPixels = null;
	private int nTempPW = 0;
	private int nTempPH = 0;
	
	/**
	 * Unpacks a snapshot into nTempRGBBuf and paints it into bmpTemp by nearest-dot sampling. One
	 * scale taken from the width is used on both axes, so dots stay square, and pixels beyond the
	 * last dot row or column get the edit background. Example: a 220 by 300 bitmap with 11 dots
	 * across gives scale 20, so rows 220 and below get background. Requires setEditRGBBuf to have
	 * sized nTempRGBBuf.
	 */
	public void doCBmpDataToView(ImageView view,byte[] cCBmpData,
			int nStart,Bitmap bmpTemp)
	{
		int x,y,k;
		Point pt = new Point();
		CBmpDataToRGB(cCBmpData,nStart,nTempRGBBuf);
		int xw = bmpTemp.getWidth();
		int yh = bmpTemp.getHeight();
		
		if(xw == 0 || yh == 0)
			return;
		
		float fxs = (float) xw / (float)nCurEditW;
		// 按背景色来
		int bc = CLR_EDITSECTBK;	
				
		if(xw != nTempPW || yh != nTempPH || nTempPixels == null) {
			nTempPixels = null;
			nTempPixels = new int[xw*yh];
		}
		nTempPW = xw;
		nTempPH = yh;
		bmpTemp.getPixels(nTempPixels,0,xw,0,0,xw,yh);		// 注意这里获取一个副本
		k = 0;
		for(y = 0;y < yh;y++) {
			for(x = 0;x < xw;x++) {
				pt.x = (int) (x / fxs);
				pt.y = (int) (y / fxs);
									
				if(pt.x >= 0 && pt.x < nCurEditW &&
						pt.y >= 0 && pt.y < nCurEditH) {
					nTempPixels[k] = nTempRGBBuf[pt.y * nCurEditW + pt.x];
				} else {
					nTempPixels[k] = bc;
				}
				++k;
			}
		}
		// 这时k == nTempPixels.length
		bmpTemp.setPixels(nTempPixels,0,xw,0,0,xw,yh);
		
		if(view != null)
			view.setImageBitmap(bmpTemp);
	}
	//-------------------------------------------------------------------------
	
	// 图像翻转180°
	public void RotateBmp(Bitmap bmpSrc)
	{
		int w = bmpSrc.getWidth();
		int h = bmpSrc.getHeight();
		int x,y,clr1,clr2;
		for(x = 0;x < w;x++)
			for(y = 0;y < (h+1)/2;y++) {
				if(y == h-y-1 && x >= w/2)		// an odd height's middle row swaps its halves once
					break;
				clr1 = bmpSrc.getPixel(x, y);
				clr2 = bmpSrc.getPixel(w-x-1, h-y-1);
				
				bmpSrc.setPixel(x, y, clr2);
				bmpSrc.setPixel(w-x-1, h-y-1, clr1);
			}
	}
	//-------------------------------------------------------------------------

	//-------------------------------------------------------------------------
	public int sp2px(float spValue) {
		// Same rounding as dip2px, using the font scale so user text-size settings are included.
		final float fontScale = dm.scaledDensity;
		return (int) (spValue * fontScale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 sp
	 */
	public int px2sp(float pxValue) {
		final float fontScale = dm.scaledDensity;
		return (int) (pxValue / fontScale + 0.5f);
	}
	//-------------------------------------------------------------------------
	public static void IntToByte(int dv,byte[] buf,int start)
	{
		int nv;
		
		nv = dv;
		for(int i = 0;i < 4;i++) {
			buf[start+i] = (byte) (nv & 0xFF);
			nv >>= 8;
		}
	}
	public static int ByteToInt(byte[] buf,int start)
	{
		int dv = 0;
		
		for(int i = 3;i >= 0;i--) {
			dv <<= 8;
			dv += buf[start+i] & 0xFF;
		}
		return dv;
	}
	//-------------------------------------------------------------------------
	public static int GetColorIndex(int cc)
	{
		int n = -1;
		int i;
		
		cc |= 0xFF000000;
		for(i = 0;i < MAX_COLOR_NUM;i++) {
			if(cc == g_DotClrTab[i]) {
				n = i;
				break;
			}
		}
		
		return n;
	}
	//-------------------------------------------------------------------------
	// A,R,G,B 
	public static int toThreshColor8(int cc) {
		int rgb = cc;
		int rv,gv,bv;
		final int cn = 2;
		
		if(cn == 2) {	// 用1维阈值
			int cv;
			
			rv = Color.red(cc);
			gv = Color.green(cc);
			bv = Color.blue(cc);
			cv = (rgbn[0] * rv + rgbn[1] * gv + rgbn[2]*bv)/(10);
			
			if(cv < g_nRThreshV)
				cv = 0;
			else
				cv = 0xFF;
			if(g_bNotColor) {
				if(cv == 0)
					cv = 0xFF;
				else
					cv = 0x0;
			}
			
			rgb = Color.rgb(cv,cv,cv);
		} else {	// 用3维阈值
			rv = 0xFF;	gv = 0xFF; bv = 0xFF;
			if(Color.red(cc) < g_nRThreshV)
				rv = 0;
			if(Color.green(cc) < g_nGThreshV)
				gv = 0;
			if(Color.blue(cc) < g_nBThreshV)
				bv = 0;
			if(g_bNotColor) {
				if(rv == 0)	rv = 0xFF;
				else rv = 0;
				if(gv == 0)	gv = 0xFF;
				else gv = 0;
				if(bv == 0)	bv = 0xFF;
				else bv = 0;
			}
			
			rgb = Color.rgb(rv,gv,bv);
		}
		
		return rgb;
	}
	
	/**
	 * Each channel becomes 0 or 255, giving one of eight opaque colors. Example: 0x80 red, 0x40
	 * green and 0x7F blue with threshold 128 give 0xFFFF0000.
	 */
	public static int toColor8(int cc) {
		int rv,gv,bv;

		rv = 0xFF; gv = 0xFF; bv = 0xFF;
		if(Color.red(cc) < nRgbThresh)
			rv = 0;
		if(Color.green(cc) < nRgbThresh)
			gv = 0;
		if(Color.blue(cc) < nRgbThresh)
			bv = 0;
		return Color.rgb(rv,gv,bv);
	}
	/**
	 * Scales each channel by fa, clamped to 0..255, and returns the result with a zero alpha byte;
	 * callers OR in 0xFF000000. fa of exactly 1 returns just the RGB bits, and fa at or below 0
	 * returns 0.
	 */
	public static int toAlphaColor(int cc,float fa) {
		if(fa == 1.0f)
			return cc&0xFFFFFF;
		if(fa <= 0.0f)
			return 0x000000;
		
		int r,g,b;
		int alpha = 0;
		
		r = (int) (Color.red(cc) * fa);
		if(r < 0) r = 0; if(r > 255) r = 255;
		g = (int) (Color.green(cc) * fa);
		if(g < 0) g = 0; if(g > 255) g = 255;
		b = (int) (Color.blue(cc) * fa);
		if(b < 0) b = 0; if(b > 255) b = 255;
		
		return Color.argb(alpha, r, g, b);
	}
	//-------------------------------------------------------------------------
	void msgBox (String msg)
	{
		Toast.makeText(mMainActivity, msg, Toast.LENGTH_SHORT).show();
	}
	//-------------------------------------------------------------------------
	static void fillPixels(int[] nPixelSrc,int ww,int x0,int y0,int cw, int ch,int nSetColor)
	{
		// The row count comes from the array length divided by ww; parts of the rectangle outside
		// the width or rows are skipped.
		if(nPixelSrc == null || ww <= 0) return;
		
		int y,x,x2,y2,i;
		int ln = nPixelSrc.length;
		
		x2 = x0 + cw;
		y2 = y0 + ch;
		int ye = ln / ww;
		for(y = y0;y < y2;y++) {
			if(y >= ye) break;
			if(y < 0) continue;
			for(x = x0;x < x2;x++) {
				if(x < 0) continue;
				if(x >= ww) continue;
				
				i = y * ww + x;
				if(i >= ln) continue;
				nPixelSrc[i] = nSetColor;
			}
		}
	}
	// 0:上下翻转; 1:左右翻转; 2:上下左右翻转; 3:颜色反序
	static void flipPixels(int mode,int[] nPixelSrc,int ww, int hh)
	{
		flipPixels(mode,nPixelSrc,ww,0,0,ww,hh);
	}
	static void flipPixels(int mode,int[] nPixelSrc, int xw,int x0, int y0,int ww,int hh)
	{
		if(nPixelSrc == null || xw <= 0 || ww <= 0 || hh <= 0) return;
		
		int x,y,k,cc;
		int i,j;
		int ln = nPixelSrc.length;
		
		if(mode == 0 || mode == 2) {
			// 上下交换
			for(y = 0;y < hh/2;y++) {
				for(x = 0;x < ww;x++) {
					i = (y+y0) * xw + x + x0;
					j = (hh-1-y+y0)*xw + x + x0;
					if(i >= ln || j >= ln)
						continue;
					cc = nPixelSrc[i];
					nPixelSrc[i] = nPixelSrc[j];
					nPixelSrc[j] = cc;
				}
			}
		}
		if(mode == 1 || mode == 2) {
			// 左右交换
			for(y = 0;y < hh;y++) {
				for(x = 0;x < ww/2;x++) {
					i = (y+y0) * xw + x + x0;
					j = (y+y0) * xw + ww-1-x + x0;
					if(i >= ln || j >= ln)
						continue;
					cc = nPixelSrc[i];
					nPixelSrc[i] = nPixelSrc[j];
					nPixelSrc[j] = cc;
				}
			}
		}
		
		if(mode == 3) {
			// 反序颜色，只有黑白才有效
			for(y = 0;y < hh;y++) {
				for(x = 0;x < ww;x++) {
					i = (y+y0) * xw + x + x0;
					if(i >= ln)
						continue;
					
					cc = nPixelSrc[i];
					if(cc == CLR_EDITSECTBK)
						continue;
					k = GetColorIndex(cc);
					if(k == -1) continue;
					
					k = MAX_COLOR_NUM-k-1;
					nPixelSrc[i] = g_DotClrTab[k];
				}
			}
		}
		
	}
	//-------------------------------------------------------------------------
	public String getCacheEditDotFilePath(int nLedTypeH,String strFile)
	{
		return getCacheEditDotFile(nLedTypeH,strFile).getAbsolutePath();
	}
	public File getCacheEditDotFile(int nLedTypeH,String strFile)
	{
		if(strFile.indexOf('.') < 0)
			strFile += ".PNG";
		String strDir = "/" + EditLedSect.STR_USERBMP + nLedTypeH;
		File dataFile = new File(mMainActivity.getCacheDir()+strDir,strFile);
		
		return dataFile;
	}
	//-------------------------------------------------------------------------
	public static void setScalePixels(int[] nPixelSrc,int sw,int sh,int[] nPixelDst,int dw,int dh)
	{
		if(nPixelSrc == null || nPixelDst == null ||
				sw <= 0 || sh <= 0 || dw <= 0 || dh <= 0)
			return;
		
		float fx = (float) dw / (float) sw;
		float fy = (float) dh / (float) sh;
		int j,cc;
		int i = 0;
		int ls = nPixelSrc.length;
		int ld = nPixelDst.length;
		// 宽高都相同时直接复制
		if(sw == dw && sh == dh) {
			if(ls < ld) ld = ls;
			System.arraycopy(nPixelSrc, 0, nPixelDst, 0, ld);
			return;
		}
		
		int x,y;
		int yy,xx;
		for(y = 0;y < dh;y++) {
			if(sh == dh)
				yy = y;
			else
				yy = (int) (y / fy);	
			for(x = 0;x < dw;x++) {
				if(i >= ld) break;
				if(sw == dw)
					xx = x;
				else
					xx = (int) (x / fx);
				j = yy*sw+xx;
				if(j < ls) {
					cc = nPixelSrc[j];
					nPixelDst[i] = cc;
				}
				++i;
			}
		}
	}
	//-------------------------------------------------------------------------
	// AdjustColorForDraw
	public static void AdjustColor(int[] nPixelSrc,int nCanvasBK,int nDotBC,int nDotC,boolean bDotCUseFullColor)
	{
		if(nPixelSrc == null) return;
		int cc;
		int ac;
		
		ac = toAlphaColor(nDotC, 0.6f);
		ac |= 0xFF000000;
		
		int ln = nPixelSrc.length;
		for(int i = 0;i < ln;i++) {
			cc = nPixelSrc[i];
			
			if(cc != nCanvasBK) {
				cc = toColor8(cc)|0xFF000000;
				cc = cc != nDotBC ? (bDotCUseFullColor ? nDotC : ac) : cc; 
				nPixelSrc[i] = cc;
			}
		}
	}
	public static void AdjustColor(int[] nPixelSrc)
	{
		if(nPixelSrc == null) return;
		int cc;
		
		int ln = nPixelSrc.length;
		for(int i = 0;i < ln;i++) {
			cc = nPixelSrc[i];
			
			cc = toColor8(cc)|0xFF000000;
			nPixelSrc[i] = cc;
		}
	}
	//-------------------------------------------------------------------------	
	// 判断是否变过
	public boolean CompareCurEdit(int[] nLastRGBBuf)	{
		return CompareRGBBuf(nLastRGBBuf,nEditSectRGBBuf);
	}
	public static boolean CompareRGBBuf(int[] nRGBBuf1,int[] nRGBBuf2)
	{
		boolean bRet = false;
		
		if(nRGBBuf1 == null || nRGBBuf2 == null)
			return bRet;
		int ln1 = nRGBBuf1.length;
		int ln2 = nRGBBuf2.length;
		if(ln1 != ln2)
			return bRet;
		int c1,c2;
		for(int i = 0;i < ln1;i++) {
			// 解决透明与否造成的差异
			c1 = nRGBBuf1[i]&0xFFFFFF;
			c2 = nRGBBuf2[i]&0xFFFFFF;
			if(c1 != c2)
				return bRet;
		}
		bRet = true;
		return bRet;
	}
	public static boolean isAllZero(int[] nRGBBuf)
	{
		if(nRGBBuf == null)
			return false;
		
		int cc;
		int ln1 = nRGBBuf.length;
		for(int i = 0;i < ln1;i++) {
			cc = nRGBBuf[i] & 0xFFFFFF;
			if(cc != 0)
				return false;
		}
		return true;
	}
	
	
	//-------------------------------------------------------------------------
	// 撤消/重做记录
	public class CBmpUndoInfo {
		final public static int MAX_CBMPUNDON = 10;
		public int nUndoNum = 0;
		public int nRedoNum = 0;
		public int[] nPushTab = new int[MAX_CBMPUNDON];
		public int[] nRedoTab = new int[MAX_CBMPUNDON];
		byte[][] cCBmpData = new byte[MAX_CBMPUNDON][nCBmpDataLen];
		byte[] cTempData = new byte[nCBmpDataLen];
		
		public boolean isCanUndo() {
			return nUndoNum > 0;
		}
		public boolean isCanRedo() {
			return nRedoNum > 0;
		}
		public boolean isLastUndoSame(byte[] pBuf) {
			if(nUndoNum <= 0)
				return false;
			int i = nPushTab[nUndoNum-1];
			
			return Arrays.equals(cCBmpData[i], pBuf);
		}
		public void clearUndo() {
			nUndoNum = 0;
			nRedoNum = 0;
		}
		// 返回当前撤消个数，未压入时返回0
		public int pushUndo(byte[] pBuf) {
			int i;
			int n;
			int j;
			
			nRedoNum = 0; // 清空redo
			
			if(nUndoNum >= MAX_CBMPUNDON) {
				if(isLastUndoSame(pBuf)) {
					return 0;
				}
				
				j = nPushTab[0];
				for(i = 0;i < MAX_CBMPUNDON-1;i++)
					nPushTab[i] = nPushTab[i+1];
				nPushTab[MAX_CBMPUNDON-1] = j;
			} else {
				j = -1;
				for(i = 0;i < MAX_CBMPUNDON;i++) {
					n = 0;
					for(int k = 0;k < nUndoNum;k++) {
						if(i == nPushTab[k]) {
							n = 1;
							break;
						}
					}
					if(n == 0) {
						j = i;
						break;
					}
				}
				if(isLastUndoSame(pBuf)) {
					return 0;
				}
				
				// 加上
				nPushTab[nUndoNum] = j;
				nUndoNum++;
			}
			if(j != -1) {
				System.arraycopy(pBuf, 0, cCBmpData[j], 0, pBuf.length);
				n = nUndoNum;
			} else {
				n = 0;
			}
			
			return n;
		}
		/**
		 * With bSet, the caller's buffer and the slot contents are swapped through cTempData: pBuf
		 * comes back with the earlier state, and the slot, now holding the state being left, goes
		 * on the redo stack. Without bSet the entry is only discarded, and pBuf is not touched, so
		 * it may be null.
		 */
		public boolean popUndo(boolean bSet,byte[] pBuf) {
			boolean bRet = false;
			
			if(this.isCanUndo()) {
				int j = nPushTab[nUndoNum-1];
				nPushTab[nUndoNum-1] = -1;	// 清除
				nUndoNum--;
				if(j < 0 || j >= MAX_CBMPUNDON)
					return bRet;
				
				if(!bSet) {	// 测试判断是否真的可撤销
					bRet = true;
					return bRet;
				}
				
				//--------------------
				// 当前实时存到这里去
				//--------------------
				nRedoTab[nRedoNum] = j;
				nRedoNum++;
				
				System.arraycopy(pBuf, 0, cTempData, 0, pBuf.length);
				System.arraycopy(cCBmpData[j], 0, pBuf, 0, pBuf.length);
				System.arraycopy(cTempData, 0, cCBmpData[j], 0, cTempData.length);
				
				bRet = true;
			}
			
			return bRet;
		}
		/**
		 * Moves the newest redo slot back to the end of the undo list, dropping the oldest entry
		 * when full. It then swaps slot and buffer contents, so the slot again holds the state
		 * being left and the same undo can be repeated.
		 */
		public boolean popRedo(byte[] pBuf) {
			boolean bRet = false;
			
			if(this.isCanRedo()) {
				int j = nRedoTab[nRedoNum-1];
				
				if(nUndoNum >= MAX_CBMPUNDON) {
					int i;
					for(i = 0;i < MAX_CBMPUNDON-1;i++)
						nPushTab[i] = nPushTab[i+1];
					nPushTab[MAX_CBMPUNDON-1] = j;
				} else {
					nPushTab[nUndoNum] = j;
					nUndoNum++;
				}

				nRedoNum--;
				//------------------
				// 当前实时存到这里去,确保可重复 undo&redo
				//------------------
				System.arraycopy(pBuf, 0, cTempData, 0, pBuf.length);
				System.arraycopy(cCBmpData[j], 0, pBuf, 0, pBuf.length);
				System.arraycopy(cTempData, 0, cCBmpData[j], 0, cTempData.length);
				
				bRet = true;
			}
			
			return bRet;
		}
	}
}
