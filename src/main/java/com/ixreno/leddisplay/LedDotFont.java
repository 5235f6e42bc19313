/*
 * Renders text as LED dot-matrix glyphs loaded from asset font files, for three LED heights (11,
 * 12 and 16 dots). Init must run first to allocate the buffers, then setLedType loads a
 * per-character width/offset index and the packed glyph bitmap for the chosen type.
 * getLedDotCharInfo copies one character's columns into a reusable LedDotChar, optionally scaled
 * horizontally and trimmed of blank side columns by getLedDotCharLRSpace. getTextBounds measures
 * and drawText paints a string into an int pixel array, both advancing by each glyph's trimmed
 * width plus a fixed gap.
 */
package com.ixreno.leddisplay;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.util.Arrays;

/*
 * 定义与LED文字获取有关的类
 */
public class LedDotFont {
	public static final int LEDDOT_11H = 11;//11*n
	public static final int LEDDOT_12H = 12;//12*n
	public static final int LEDDOT_16H = 16;//16*n
	public static final int LEDSCR_11W = 6000;
	public static final int LEDSCR_12W = 7200;
	public static final int LEDSCR_16W = 8000;
	public static final int LEDTYPE_11 = 0;//11红数型
	public static final int LEDTYPE_12 = 1;//12红数型
	public static final int LEDTYPE_16 = 2;//16红数型
	public static final int LEDTYPE_N = 3;//LED类型数量
	
	/**
	 * These three tables are indexed by the LEDTYPE_ constants, so their order must match
	 * LEDTYPE_11, LEDTYPE_12, LEDTYPE_16.
	 */
	public static int nLedScrW[] = {LEDSCR_11W,LEDSCR_12W,LEDSCR_16W};//LED屏幕分辨率宽度
	public static int nLedScrH[] = {LEDDOT_11H,LEDDOT_12H,LEDDOT_16H};//LED屏幕分辨率高度
	public static int nLedChrW[] = {11,12,16};//LED字幕字体宽度
	public int curLedType = -1;//LED类型,LEDTYPE_11/LEDTYPE_12/LEDTYPE_16
	public static final int MAX_SCALEX = 10;   //10倍的x坐标缩放
	public static final int MAX_CHARW = 360; //最大单字宽度(含缩放)
	public static final int CHARW_GAP = 0; //字符间距
	
	private  byte[] dotFontBuff; //点阵字库缓冲区
	private  byte[] dotFontAscBuff;//AscII BUFF
	/**
	 * One entry per 16-bit char code, so any Java char can index it directly.
	 */
	private  int[] dotWidthTab; //各字符的点阵信息,宽度(31-24)&点阵偏移(23-0)

	private int dotFontLen = 0;//字库文件长度
	private int dotFontAscLen = 0;//ASCII字库长度

	public void Init(DeviceScanActivity curActivity) {
		mMainActivity = curActivity;
		dotWidthTab = new int[0x10000];
		// Each LedDotChar buffer holds MAX_CHARW*2 = 720 bytes, which bounds how wide a glyph,
		// including scaling, may be.
		dotFontBuff = new byte[2065408];
		dotFontAscBuff = new byte[4*1024];
		curLedType = -1;
	}

	/**
	 * A negative type falls back to LEDTYPE_11; both the width index and the glyph file are
	 * reloaded on every call.
	 */
	public void setLedType(int type) {
		curLedType = type;
		if(curLedType < 0) curLedType = LEDTYPE_11;
		loadLedDotFontWidthIdxFile(curLedType);
		loadLedDotFontFile(curLedType);
	}

	//load ledFont Width File
	void loadLedDotFontWidthIdxFile(int type) {
		String lsFilePathName;
		if (type == LEDTYPE_11) {
			lsFilePathName = "userfont/N11UnicodeW.idx";
		} else if (type == LEDTYPE_12) {
			lsFilePathName = "userfont/N12UnicodeW.idx";
		} else if (type == LEDTYPE_16) {
			lsFilePathName = "userfont/N16UnicodeW.idx";
		} else {
			return;
		}
		try {
			InputStream assetsfile_inputstream = mMainActivity.getAssets().open(lsFilePathName);
			int sm = 0;
			// The whole asset is read in one call, using available() as its length.
			int length = assetsfile_inputstream.available();//获取文件的字节数
			byte[] buffer = new byte[length];
			assetsfile_inputstream.read(buffer);//保存到buffer数组里面 
			// Byte i is the width in columns of char code i; the running sum sm becomes each
			// glyph's starting column. For example, widths 6 then 8 give entries (6<<24)|0 and
			// (8<<24)|6.
			for (int i = 0; i < length; i++) {
				int vv = (int) buffer[i];
				dotWidthTab[i] = (vv << 24) | sm;
				sm += vv;
			}
		       
			assetsfile_inputstream.close();
		} catch (Exception e) { 
			e.printStackTrace(); 
		} 
	}

	//load ledFont File
	void loadLedDotFontFile(int type) {
		String lsFilePathName;
		if (type == LEDTYPE_11) {
			lsFilePathName = "userfont/NUserZK11.fnt";
		} else if (type == LEDTYPE_12) {
			lsFilePathName = "userfont/NUserZK12.fnt";
		} else if (type == LEDTYPE_16) {
			lsFilePathName = "userfont/NUserZK16.fnt";
		} else {
			return;
		}
		try {
			InputStream assetsfile_inputstream = mMainActivity.getAssets().open(lsFilePathName);
			dotFontLen = assetsfile_inputstream.available();//获取文件的字节数
			// Reading is capped at the buffer size, so a longer file is cut off rather than
			// overflowing.
			if (dotFontLen > dotFontBuff.length) dotFontLen = dotFontBuff.length;
			assetsfile_inputstream.read(dotFontBuff, 0, dotFontLen);//保存到buffer数组里面

			assetsfile_inputstream.close();
		} catch (Exception e) { 
			e.printStackTrace(); 
		} 
	}

	//get LedDot Char Info(width...)
	int getLedDotCharInfo(char vcc,LedDotChar stLDC,boolean bGetLRSpace,boolean bGetBuff,float fScaleX)
	{
		int	nDotOffset = 0;
		int	x,y,yn;

		if(curLedType == LEDTYPE_11) {
			stLDC.nHeight = LEDDOT_11H;
		} else if(curLedType == LEDTYPE_12) {
			stLDC.nHeight = LEDDOT_12H;
		} else {
			stLDC.nHeight = LEDDOT_16H;
		}
			
		stLDC.cChar = vcc;
		stLDC.nLedType = curLedType;
		stLDC.nWidth = 0;
		stLDC.nLeftSpace = 0;
		stLDC.nRightSpace = 0;
		stLDC.nDotLen = 0;
		int idx = vcc;
		idx=dotWidthTab[idx];
		int w = idx >>24;
		
		// yn is the number of bytes per column, rounded up: 11 or 12 dots give 2 bytes, and 16
		// dots give 2 bytes.
		yn = (stLDC.nHeight+8-1) / 8;
		stLDC.nWidth = w;
		if(fScaleX > 0) stLDC.nWidth = (int)(w * fScaleX);
		stLDC.nDotLen = stLDC.nWidth * yn;
		// The glyph is copied whenever side spaces are wanted, even if bGetBuff is false, because
		// the trimming scan reads the copied dots.
		if(bGetBuff || bGetLRSpace) {
			// The low 24 bits hold a column offset; multiplying by yn turns it into a byte offset.
			// For example, column 6 in a 16-dot font starts at byte 12.
			idx &= 0x00FFFFFF;
			idx *= yn;
			if(stLDC.nWidth == w) {
				for(int i=0;i<stLDC.nDotLen;i++) {
					stLDC.pDotBuf[i] = dotFontBuff[idx+i];
				}
			} else if(stLDC.nWidth > w) {
				//放大:每列取对应的原始列
				Arrays.fill(stLDC.pDotBuf, (byte)0);
				// Enlarging: each target column x takes source column x/fScaleX. With fScaleX 2,
				// target columns 0 and 1 both copy source column 0.
				for(nDotOffset=0,x=0;x<stLDC.nWidth;x++) {
					int x0 = (int)(x / fScaleX);
					int srcIdx = idx + x0 * yn;
					for(y=0;y<yn;y++,srcIdx++,nDotOffset++) {
						stLDC.pDotBuf[nDotOffset] |= dotFontBuff[srcIdx];
					}
				}
			} else {
				//缩小:原始列合并到目标列
				Arrays.fill(stLDC.pDotBuf, (byte)0);
				// Shrinking: each source column is ORed into target column x*fScaleX. With fScaleX
				// 0.5, source columns 2 and 3 both land in column 1, so no lit dot is lost.
				for(x=0;x<w;x++) {
					int x0 = (int)(x * fScaleX);
					for(y=0,nDotOffset=x0*yn;y<yn;y++,idx++,nDotOffset++) {
						stLDC.pDotBuf[nDotOffset] |= dotFontBuff[idx];
					}
				}
				
			}
			if(bGetLRSpace) {
				getLedDotCharLRSpace(stLDC);
			}
		}
		// The return value is only 16 or 11; a 12-dot type also returns 11.
		return curLedType == LEDTYPE_16 ? 16:11;
	}
	
	/**
	 * Bits are counted from the most significant bit of the byte at start, so chan 0 is mask 0x80
	 * and chan 9 is mask 0x40 of the next byte.
	 */
	byte GET_HBIT(byte[] bitbuf,int start,int chan) {
		return (byte)( bitbuf[ start + (chan)/8 ] & (1 <<(7-(chan)%8))) ;
	}
	void SET_HBIT(byte[] bitbuf,int start,int chan) {
		bitbuf[ start + (chan)/8 ] |= (1 << (7-(chan)%8)); 
	}
	void CLR_HBIT(byte[] bitbuf,int start,int chan) {
		bitbuf[ start + (chan)/8 ] &= ~(1 << (7-(chan)%8));
	}

	//get Dot Char Info(width...)
	String getDotCharInfo(char vcc,boolean bGetLRSpace,float fScaleX)
	{
		LedDotChar stLDC = new LedDotChar();
		getLedDotCharInfo(vcc,stLDC,bGetLRSpace,false,fScaleX);
		String ss = stLDC.nWidth + "," + stLDC.nLeftSpace + "," + stLDC.nRightSpace;
		return ss;
	}
	/**
	 * Sums each character's trimmed width plus nSpace, including after the last character. With
	 * bAutoSpace false no columns are trimmed, so the raw widths are summed.
	 */
	public int getTextBounds(String sTxt,boolean bAutoSpace,int nSpace,float fScaleX)
	{
		int ww=0;
		LedDotChar stLDC = new LedDotChar();
		
		int start = 0;
		int end = sTxt.length();
		for(int i=start;i<end;i++) {
			char cc = sTxt.charAt(i);
			getLedDotCharInfo(cc,stLDC,bAutoSpace,false,fScaleX);
			ww += stLDC.nWidth - stLDC.nLeftSpace - stLDC.nRightSpace + nSpace;
		}

		return ww;
	}

	void drawLedDotChar(LedDotChar stLDC,int x0,int y0,Bitmap bmp,int cc,int doth)
	{
		int	x,y,yy,ki,kj,w,h;

		int k = 0;
		w = stLDC.nWidth;
		h = stLDC.nHeight; //垂直方向
		
		// The first buffer column is drawn at the right edge and each column's first bit at the
		// bottom row. Before each column, k is rounded up to a byte boundary: with an 11-dot font,
		// the first column uses bits 0..10, then k becomes 17 and is masked down to 16.
		for(x=w-1;x>=0;x--) {
			k+=7;k &= 0xfff8;
			yy=stLDC.nHeight-1;
			for(y=h-1;y>=0;y--,k++,yy--) {
				ki = k/8;
				kj = 7-k%8;
				kj = 1<<kj;
				if(k >= stLDC.nDotLen*8) continue;
				if( (stLDC.pDotBuf[ki] & kj) !=0 ) {
					bmp.setPixel(x0+x,y0+yy,cc);
				}
			}
		}
	}

	//画字符串
	public int drawText(String sTxt,int x,int y,int dotColor,int []nDstPixels,int nDstPixelsW,boolean bAutoSpace,int nSpace,float fScaleX,boolean bUseRTL,int [] nCurELBXPos,int nCurELBNodeN)
	{
		LedDotChar stLDC = new LedDotChar();
		
		// Each character is placed at the running x and advanced by its trimmed width plus nSpace.
		// The return value is the total advance, including the gap after the last character.
		int ln = sTxt.length();
		int xx = x;
		for(int i=0;i<ln;i++) {
			char cc = sTxt.charAt(i);
			getLedDotCharInfo(cc,stLDC,bAutoSpace,true,fScaleX);
			int w = stLDC.nWidth - stLDC.nLeftSpace - stLDC.nRightSpace;
			int x0 = x;
			// Records each character's start x while the array has room; only the local copy of
			// nCurELBNodeN is incremented, since ints are passed by value.
			if (nCurELBXPos != null && nCurELBNodeN < nCurELBXPos.length) {
				nCurELBXPos[nCurELBNodeN] = x0;
				nCurELBNodeN++;
			}
			if(bUseRTL) { //调整RTL文字显示(阿拉伯文)
				// Mirrors the position across the destination width: with width 64, x 0 and glyph
				// width 8, the glyph lands at 56.
				x0 = nDstPixelsW - x - w;
			}
			//画单个字符
			drawLedDotChar(stLDC,x0,y,dotColor,nDstPixels,nDstPixelsW);
			x += w + nSpace;
		}

		return x-xx;
	}

	void getLedDotCharLRSpace(LedDotChar stLDC) {
		int x,y,yy,ki,kj,w,h;
		boolean bRight,bHasDot;
		int	k = 0;
		stLDC.nLeftSpace = 0;
		stLDC.nRightSpace = 0;
		w = stLDC.nWidth;
		h = stLDC.nHeight; //垂直方向
		bRight = false;
		
		// Columns are scanned from x=w-1 downward. nRightSpace counts blank columns at the high-x
		// side until the first inked column. nLeftSpace is reset at every inked column, so it ends
		// as the count of blank columns at the low-x side.
		for(x=w-1;x>=0;x--) {
			k+=7;k &= 0xfff8;
			yy=stLDC.nHeight-1;
			bHasDot = false;
			for(y=h-1;y>=0;y--,k++,yy--) {
				ki = k/8;
				kj = 7-k%8;
				kj = 1<<kj;
				if(k >= stLDC.nDotLen*8) continue;
				if( (stLDC.pDotBuf[ki] & kj) !=0 ) bHasDot = true;
			}
			
			if(bHasDot) bRight = true;
			else if(!bRight) stLDC.nRightSpace++;
			
			if(bHasDot) {
				stLDC.nLeftSpace = 0;
			} else {
				stLDC.nLeftSpace++;
			}
		}
		//全笔划为空格
		if(stLDC.nLeftSpace == stLDC.nRightSpace && stLDC.nLeftSpace == w) {
			stLDC.nRightSpace = 0;
		}
		//文字宽度0为空格,且前后空格平分
		if( (stLDC.nLeftSpace + stLDC.nRightSpace) == w && stLDC.cChar == ' ' ) {
			stLDC.nLeftSpace = w/2;
			stLDC.nRightSpace = 0;
		}
	}
	void drawLedDotChar(LedDotChar stLDC,int x0,int y0,int cc,int []nDstPixels,int nDstPixelsW)
	{
		int	x,y,yy,ki,kj,w,h,ma;
		if(nDstPixels == null) return;
		ma = nDstPixels.length;

		int k = 0;
		w = stLDC.nWidth;
		h = stLDC.nHeight; //垂直方向
		
		for(x=w-1;x>=0;x--) {
			k+=7;k &= 0xfff8;
			// Only columns between the trimmed sides are drawn, and they are shifted left by
			// nLeftSpace. Skipped columns still advance k by h so the bit position stays aligned
			// for the next column.
			if(x>=stLDC.nLeftSpace && x<stLDC.nWidth-stLDC.nRightSpace) {
				yy=stLDC.nHeight-1;
				for(y=h-1;y>=0;y--,k++,yy--) {
					ki = k/8;
					kj = 7-k%8;
					kj = 1<<kj;
					if(k >= stLDC.nDotLen*8) continue;
					if( (stLDC.pDotBuf[ki] & kj) !=0 ) {
						int xc = x0+x-stLDC.nLeftSpace;
						int yc = y0+yy;
						// Pixels left of 0, right of the row width, above row 0, or past the end
						// of the array are dropped instead of wrapping or throwing.
						if(xc>=0 && xc<nDstPixelsW && yc>=0) {
							int i = yc*nDstPixelsW + xc;
							if(i < ma) nDstPixels[i] = cc;
						}
					}
				}
			} else {
				k+=h;
			}
		}
	}

	/**
	 * Scratch holder for one glyph; callers reuse a single instance across characters, and each
	 * getLedDotCharInfo call resets its fields.
	 */
	public class LedDotChar {
		public char	cChar;			//文件字符
		public byte[] pDotBuf = null;//字符PD缓冲区
		public int	nLedType = 0;			//LED类型
		public int	nWidth = 0;				//字符宽度(含左右空格)
		public int	nHeight = 0;			//字符高度 
		public int	nLeftSpace = 0;			//左边空格,去掉的左边空格空间
		public int	nRightSpace = 0;		//右边空格,去掉的右边空格空间 
		public int	nDotLen = 0;			//字符PD占内存 

		public LedDotChar() {
			pDotBuf = new byte[MAX_CHARW*2];
		}
	}
	
	public DeviceScanActivity mMainActivity;
}
