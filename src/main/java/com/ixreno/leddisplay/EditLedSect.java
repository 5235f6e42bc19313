/*
 * Converts the LED sign's section text markup into pixels, and pixels into the device's packed
 * dot-matrix buffer. Each section line is split into plain text and tags of the form <NAME/>
 * (located by findStrFlag). These are drawn column by column into the shared int buffer
 * nBmpTempPixels, mledScrMaxW by mledScrH, then copied out into bmpCurEditLed.
 * GetE2PromDataFromLedSect packs the per-section bitmaps held in GEDParam into cE2promBuf behind a
 * 64-byte header. parseStrToSpan turns the same tag grammar into ImageSpan icons for text widgets,
 * and getCurEditSectString and parseEditSectString save or reload it as a header line plus one
 * line per section. Init must run first to bind the activity, metrics and font helper, and
 * setLedType sets the screen size that the temp buffer is built from.
 */
package com.ixreno.leddisplay;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EditLedSect {
	public static final int SECT_N=8;		// 最多8段
	public static final int E2PROM_LEN=0x16800;	// 最大数据容量
	public static final int LDHEAD_LEN=64;	// 数据单段头长度
	public static final byte[] cFlagLD={(byte)0x18,(byte)0x8,(byte)0x19,(byte)0x20};	// 数据头标记
	// cnst
	public static final int LDPOS_dwFLAG=0;	// 4字节
	public static final int LDPOS_cLIGHTNESS=4;	// 1字节
	public static final int LDPOS_cLEDTYPE=5;	// 1字节
	public static final int LDPOS_cSECTN=6;		// 1字节
	public static final int LDPOS_stLDS=8;		// 8段构成
	public static final int LDPOS_uCOLW=32;		// 8列的宽度(word)构成
	public static final int LDPOS_uSECTBLKPOS=48;	// 8列的点阵数据的位置,如果没有字符，就没有数据
	public static final int E2PROMPAGE_LEN=64;	// E2PROM页数据的大小(字节数)
	// const
	static final int MAX_ELBNODE_N=800;	// 当前字符最大可执行显示分析的节点数
	/**
	 * Tag ids index strSPAN_NAME, so these values must keep the array's order; SPAN_NUM is a count
	 * and has no name. Tags are recognised by prefix, so a body such as BMP7 matches BMP and the
	 * remainder is its argument.
	 */
	public static final int SPAN_RESET=0;
	public static final int SPAN_REV=1;
	public static final int SPAN_NOR=2;
	public static final int SPAN_AGAP=3;
	public static final int SPAN_GAP=4;
	public static final int SPAN_DAGAP=5;
	public static final int SPAN_DGAP=6;
	public static final int SPAN_SCALE=7;
	public static final int SPAN_INSDOT=8;
	public static final int SPAN_DELDOT=9;
	public static final int SPAN_UP=10;
	public static final int SPAN_DOWN=11;
	public static final int SPAN_BMP=12;
	public static final int SPAN_NUM=13;
	public static final String[] strSPAN_NAME={
		"RESET", "REV", "NOR", "AGAP", "GAP","DAGAP", "DGAP",
		"SCALE", "INSDOT", "DELDOT", "UP", "DOWN",
		"BMP",	
	};
	
	/**
	 * getCurUserBmp(String) treats numeric names below this value as preset images by list index,
	 * and names at or above it as user-edited files.
	 */
	public static final int DEF_USERBMPHSV_N = 100;	// 预置的用户自定义图，最多PNG图的扫瞄起始号
	public static final int USEREDITBMP_STARTNO = (DEF_USERBMPHSV_N+0);	// 用户自己保存编辑的用户图记数(从100开始）
	public static final int DEFCLR_SPANUSERBMPGRID = 0x40000000;	// 内置用户自定义图，勾勒颜色。如果为0则不勾勒
	public static final int DEFCLR_SRCUSERBMPBK = 0xff000000;	// 预置的用户自定义图(png)，RGBA，背景色 ，很黑色
	public static final int DEFCLR_SETUSERBMPBK = 0;	// 自定义图设置写入后的背景色，透明
	public static final int DEFCLR_SETUSERBMPDOT = 0xffff0000;	// 自定义图设置写入后的点阵色，红色
	/**
	 * A tag runs from '<' to the next "/>", so <T/> (STR_ETEXT) can separate a saved section's
	 * settings from its text on the same line.
	 */
	public static final String STR_EBEGIN="<";
	public static final String STR_EEND="/>";
	public static final String STR_ETEXT="<T/>";
	public static final String STR_EMODE="MODE";
	public static final String STR_ESELECT="SELECT";
	public static final String STR_ERTL="RTL";	// from right to left
	public static final String STR_ELEDTYPE="LEDTYPE";
	public static final String STR_ESECTN="SECTN";
	public static final String STR_ELIGHT="LIGHT";
	public static final String STR_USERBMP="userbmp";
	public static final int CLR_DOT = 0xffff0000;
	public static final int CLR_BK = 0;
	public static final int CLR_EDITBK1 = 0xffe0f0a0;
	public static final int CLR_EDITBK2 = 0xffe0f0f0;
	public static final int CLR_EDITBK3 = 0xffe0e0e0;
	public static final Bitmap.Config configClr = Bitmap.Config.ARGB_8888;
	public static final int CLR_PBK = 0;	// 没有背景色 
	public static final int PREVIEW_W = 328;
	public static final int PREVIEW_H = 40;

	/**
	 * Per-section font and layout options. Init restores the defaults (font 1, type 0, spaces
	 * removed, left to right, not rotated), and ParseStringToSectItem starts from these defaults
	 * before applying parsed fields.
	 */
	public class LedSect{
		public static final int	FONT_N = 2;
		public static final int	FONTTYPE_N = 3;
		public int			selFont;
		public int			selType;

		public boolean		bBold;
		public boolean		bItalic;
		public boolean		bDelSpace;
		public boolean		bFromRight;		
		public boolean		bRotate;		

		public LedSect(){
			Init();
		}

		public void Init(){
			selFont = 1;
			selType = 0;

			bBold = false;
			bItalic = false;
			bDelSpace = true;
			bFromRight =false;
			bRotate =false;
		}

	};

	/**
	 * Per-section edit state for all SECT_N sections plus the packed-buffer results, with every
	 * array indexed by section number 0..7. The constructor allocates the arrays and marks every
	 * section selected and left to right. Init clears lightness, counts, modes and font options
	 * but leaves bSelect, bUseRTL, nSectW, nLedType and the bitmaps untouched.
	 */
	public class GEDParam{
		public int nLightness;
		public int	nLedType;
		public int nSectNum;		// 用于发往点阵数据区时的段数
		public int	nDatLen;		// 用于发往点阵数据区时的数据长度
		public int	nCurSectN;

		public int[]	nBeginMode;
		public int[]	nMidMode;
		public int[]	nEndMode;

		public int[]	nSectW;
		public int[]   nStartPos;
		public boolean[]	bSelect;	// true表示要显示，false表示不需要显示
		public boolean[]	bUseRTL;
		public LedSect[]	ledSect;
		public Bitmap[]	bmpCurEditLed;	// 每段图
		/**
		 * GetE2PromDataFromLedSect assigns the outer cE2promBuf here when it writes, so this field
		 * refers to that same array rather than holding its own; Init drops the reference.
		 */
		public byte[]	byteE2promBuf;	// 点阵数据区存储数据
		public int		nSendSectNum;	// 发送设备的段数

		public GEDParam(){
			nBeginMode = new int[SECT_N];
			nMidMode = new int[SECT_N];
			nEndMode = new int[SECT_N];
			nSectW = new int[SECT_N];
			nStartPos = new int[SECT_N];
			ledSect = new LedSect[SECT_N];
			bmpCurEditLed = new Bitmap[SECT_N];
			bSelect = new boolean[SECT_N];
			bUseRTL = new boolean[SECT_N];
			nLedType = 0;
			for (int i=0;i<SECT_N;i++){
				ledSect[i] = new LedSect();
				bSelect[i] = true;	// 默认全为要显示
				bUseRTL[i] = false;
				bmpCurEditLed[i] = null;
			}
			Init();
		}

		public void Init(){
			nLightness = 0;
			nSectNum = 0;
			nDatLen = 0;
			byteE2promBuf = null;
			nSendSectNum = 0;
			for (int i=0; i<SECT_N; i++){
				nBeginMode[i] = 0;
				nMidMode[i] = 0;
				nEndMode[i] = 0;
				ledSect[i].Init();
			}
		}
	};

	public View layoutSetFont = null;
	/**
	 * Identity tables from stored mode numbers to device codes; their lengths (8 begin, 9 mid, 4
	 * end) are the moduli GetBeginEndMidIndex wraps with.
	 */
	public static final int[] g_nBeginModeIndex={
		0,1,2,3,4,5,6,7,
	};
	public static final int[] g_nMidModeIndex={
		0,1,2,3,4,5,6,7,8,
	};
	public static final int[] g_nEndModeIndex={
		0,1,2,3,
	};
	/**
	 * Static so the unit converters can be static; Init fills it from the default display.
	 */
	static DisplayMetrics dm = new DisplayMetrics();
	public DeviceScanActivity mMainActivity;
	/**
	 * mledScrMaxW stays 0 until setLedType runs, so a temp buffer sized before then is empty.
	 */
	public int mledScrMaxW = 0;
	public int mledScrH = 11;
	public LedSect[] ledSect = new LedSect[SECT_N];
	public LedSect	mledSet = new LedSect();
	public GEDParam mGEDParam = new GEDParam();
	public GEDParam	mTmpGEDParam = new GEDParam();
	/**
	 * Row-major drawing buffer of mledScrMaxW*mledScrH ARGB ints, indexed y*mledScrMaxW+x. Every
	 * draw helper writes here, and drawBmpTempLedScrToBmp copies a window of it into the section
	 * bitmap.
	 */
	private int[] nBmpTempPixels = null;
	Paint.FontMetrics fontMetrics;
	Paint mPaint = new Paint(0);
	Typeface[] fontFaces = null;
	public int curLedSectNo = 0;

	/**
	 * Output buffer for GetE2PromDataFromLedSect: header in bytes 0..63 and dot data from 64 on.
	 * It is reused across calls and is not cleared there, so only the bytes written by a call are
	 * refreshed.
	 */
	public byte[] cE2promBuf = new byte[E2PROM_LEN];
	public LedDotFont mLedDotFont = new LedDotFont();

	/**
	 * Must run once before other calls: it binds the activity, prepares the font helper, creates
	 * one LedSect and one PreviewSect per section, zeroes cE2promBuf and loads display metrics
	 * into dm. mPreviewSect is declared further down but is an instance field with an initializer,
	 * so it is already allocated when this runs.
	 */
	public void Init(DeviceScanActivity mainActivity){
		mMainActivity = mainActivity;
		mLedDotFont.Init(mainActivity);
		for (int i=0; i<SECT_N; i++) {
			ledSect[i] = new LedSect();
			mPreviewSect[i] = new PreviewSect();
		}
		// A new byte array starts zeroed, so this loop only changes anything on a repeated Init.
		for (int i=0; i<cE2promBuf.length; i++){
			cE2promBuf[i] = 0;
		}
		mMainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		Typeface tf;
		{
			mPaint.setTypeface(Typeface.DEFAULT);
			mPaint.setAntiAlias(true);
			mPaint.setColor(Color.RED);

			// Both font slots get the same default typeface, and fontMetrics is measured from it.
			tf = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
			fontFaces = new Typeface[] {tf, tf};
			mPaint.setTypeface(tf);
			fontMetrics = mPaint.getFontMetrics();
		}
	}
	/**
	 * Clamps the type: negatives become 0 and values above 3 become 2, so 3 is kept and, for
	 * example, 7 becomes 2. The type then picks screen width and height from the font helper's
	 * tables, and the temp buffer is resized and cleared to CLR_BK.
	 */
	public void setLedType(int nLedType){
		if (nLedType<0) nLedType = 0;
		if (nLedType>3) nLedType = 2; 
		mGEDParam.nLedType = nLedType;
		mledScrMaxW = mLedDotFont.nLedScrW[nLedType];
		mledScrH = mLedDotFont.nLedScrH[nLedType];
		mLedDotFont.setLedType(nLedType);
		clearBmpTempLedScr(CLR_BK);
	}
	
	/**
	 * Splits szlines at '\n' into at most SECT_N entries of strSectItem, which must hold that
	 * many. It then strips a trailing settings group from each line and applies its
	 * comma-separated numbers. Returns the section count after dropping trailing blank lines;
	 * gedparam is reset first, even for null input.
	 */
	int ParseStringToSectItem(String szlines, String[] strSectItem,
		GEDParam gedparam, boolean bUseSelect){
		int[] nValue = new int[10];
		int nSectNum=0, i, ln, k;
		int lPos = 0;
		LedSect ledset = new LedSect();
		gedparam.Init();
		if (szlines==null) return 0;

		// A '\r' is skipped only when it directly follows the '\n'. In CRLF text the '\r' stays at
		// the end of the earlier line, where the trim in the blank-line check still treats a lone
		// '\r' as blank.
		for(nSectNum=0; nSectNum<SECT_N && lPos<szlines.length(); ){
			ln = szlines.indexOf('\n', lPos);
			if (ln == -1) ln = szlines.length();
			strSectItem[nSectNum] = szlines.substring(lPos,ln);		// 获取一行字符串
			nSectNum++;
			lPos = ln + 1;
			// Text ending in '\n' does not produce an extra empty section.
			if (lPos>=szlines.length()) break;
			if (szlines.charAt(lPos) == '\r') lPos++;
		}

		if (nSectNum==0) return 0;
		if (nSectNum>SECT_N) nSectNum = SECT_N;	// 缩短段数
		for (i=0; i<nSectNum; i++){
			// Only the last '<' group counts as settings, and the text before it stays as the
			// section text. Without a closing '>' the group runs to the line end; e.g.
			// "Hello<1,0,1>" leaves "Hello" and parses "1,0,1".
			int pos = strSectItem[i].lastIndexOf('<');	// 查找有没有设置参数
			if (pos != -1){
				ledset = new LedSect();
				String s1 = strSectItem[i].substring(0,pos);
				String s2 = strSectItem[i].substring(pos+1, 
					(strSectItem[i].indexOf('>',pos+1)==-1)? 
					strSectItem[i].length():
					strSectItem[i].indexOf('>',pos+1));
				strSectItem[i] = s1;

				// Fields missing from s2 stay -1 and leave the LedSect default in place.
				for (k=0; k<nValue.length; k++) nValue[k]=-1;
			
				GetIntFromString(s2, nValue);
				// Fields 0 and 1 only need to be present: any value sets font 1 and type 0.
				if (nValue[0]>=0) ledset.selFont = 1;
				if (nValue[1]>=0) ledset.selType = 0;
				if (nValue[2]>=0) ledset.bBold = (nValue[2]==1);
				if (nValue[3]>=0) ledset.bItalic= (nValue[3]==1);
				if (nValue[4]>=0) ledset.bDelSpace= (nValue[4]==1);
				if (nValue[5]>=0) ledset.bFromRight = (nValue[5]==1);
				if (nValue[6]>=0) ledset.bRotate = (nValue[6]==1);
				// Field 7 packs three modes: low byte begin, next byte end, third byte mid. For
				// example 0x030201 gives begin 1, end 2, mid 3. The modes and the rebuilt LedSect
				// are stored in mGEDParam.
				if (nValue[7]>=0) {
					mGEDParam.nBeginMode[i] = nValue[7]&0xff;
					mGEDParam.nEndMode[i] = (nValue[7]>>8)&0xff;
					mGEDParam.nMidMode[i] = (nValue[7]>>16)&0xff;
				}
				mGEDParam.ledSect[i] = ledset;
			}
		}
		
		// 删除未选择的段
		if (bUseSelect){
			// Unselected sections are blanked rather than removed, so indices still match section
			// numbers; the selection is read from mGEDParam.bSelect.
			for (i=0; i<nSectNum; i++){
				if (!mGEDParam.bSelect[i]){
					strSectItem[i] = "";
				}
			}
		}
		
		// 删除多余的空段，如最尾部有2个空段
		k=0;
		// Counts blank items from the end only, so blank sections in the middle are kept; items
		// "A","","B","","" give 5 - 2 = 3.
		for (i=nSectNum-1; i>=0; i--){
			if (strSectItem[i].trim().length()==0) k++;	// 计数多少个空段
			else break;
		}
		nSectNum -= k;
		return nSectNum;
	}

	/**
	 * Fills v[i] from the i-th comma-separated field after trimming. Empty fields leave v[i] as it
	 * was, and non-numeric ones store 0 through strToInt. Stops after v.length fields and returns
	 * how many it visited; e.g. "1, ,3" sets v[0]=1 and v[2]=3 and returns 3.
	 */
	static int GetIntFromString(String str, int[]v){
		int nStart = 0;
		int nPos;
		String ss;
		int kv;
		int nPieceNum;
	
		for (nPieceNum = 0; nPieceNum < v.length; nPieceNum++) {
			nPos = str.indexOf(',', nStart);
			if (nPos == -1){
				ss = str.substring(nStart, str.length());
				ss = ss.trim();
				if (ss.length() > 0) {
					kv = strToInt(ss, 0);
					v[nPieceNum] = kv;
				}
				nPieceNum++;
				break; // last piece
			}
			ss = str.substring(nStart, nPos);
			nStart = nPos + 1;

			ss = ss.trim();
			if (ss.length() > 0) {
				kv = strToInt(ss, 0);
				v[nPieceNum] = kv;
			}
		}
		return nPieceNum;
	}

	//////////////////////////////////////////////////////////////////////////////////
	// 图bmpSrc只能为单色,不能有渐变色
	public void SetBmpMonoColor(Bitmap bmpSrc, int clrSet, int clrNoSet) {
		// Every pixel whose full ARGB value differs from clrNoSet becomes clrSet. Alpha takes part
		// in the comparison, so a background-coloured pixel with a different alpha counts as a
		// dot.
		int w,h;
		int clr;
		w = bmpSrc.getWidth();
		h = bmpSrc.getHeight();
		// set to dot color
		for (int x=0; x<w; x++){
			for (int y=0; y<h; y++){
				clr = bmpSrc.getPixel(x, y);
				if (clr!=clrNoSet) bmpSrc.setPixel(x, y, clrSet);
			}
		}
	}
	// 将图旋转180度
	public void RotateBmp(Bitmap bmpSrc){
        // Rotates in place by swapping each pixel (x,y) with (w-1-x, h-1-y) across the top half of
        // the rows, rounded up; with h=4, rows 0-1 trade places with rows 3-2.
        int w,h;
        int clr1,clr2;
        w = bmpSrc.getWidth();
        h = bmpSrc.getHeight();
        for (int x=0; x<w; x++){
        	for (int y=0; y<(h+1)/2; y++){
        		if (y==h-y-1 && x>=w/2) break;	// an odd height's middle row swaps its halves once
	     		clr1 = bmpSrc.getPixel(x, y);
				clr2 = bmpSrc.getPixel(w-x-1, h-y-1);
				bmpSrc.setPixel(x, y, clr2);
				bmpSrc.setPixel(w-x-1, h-y-1, clr1);
        	}
        }
	}

	//////////////////////////////////////////////////////////////////////////////////
	// 获取图四周的空白列数和行数
	public void GetBmpSpaceRect(Bitmap bmpSrc, int clrBk, Rect rect){
        // Fills rect with counts, not coordinates: left and right are blank columns at each side,
        // top and bottom blank rows, and blank means every pixel equals clrBk exactly. For an
        // all-blank image left=w and right=0 (top=h, bottom=0) because the second scan is skipped,
        // so opposite counts never add up to more than the size.
        int x,y,w,h,i;
        
        w = bmpSrc.getWidth();
        h = bmpSrc.getHeight();
		
        rect.left = 0;
        for (x=0; x<w; x++){
        	i =0;
        	for (y=0; y<h; y++){
				if (bmpSrc.getPixel(x, y)!=clrBk) {
					i++; 
					break;
				}
			}
        	if (i!=0) break;
        	rect.left++;
		}
        
        rect.right = 0;
        for (x=w-1; rect.left!=w && x>=0; x--){
        	i =0;
        	for (y=0; y<h; y++){
				if (bmpSrc.getPixel(x, y)!=clrBk) {
					i++; 
					break;
				}
			}
        	if (i!=0) break;
        	rect.right++;
		}
        
        rect.top = 0;
        for (y=0; y<h; y++){
        	i =0;
        	for (x=0; x<w; x++){
				if (bmpSrc.getPixel(x, y)!=clrBk) {
					i++; 
					break;
				}
			}
        	if (i!=0) break;
        	rect.top++;
		}
        
        rect.bottom = 0;
        for (y=h-1; rect.top!=h &&  y>=0; y--){
        	i =0;
        	for (x=0; x<w; x++){
				if (bmpSrc.getPixel(x, y)!=clrBk) {
					i++; 
					break;
				}
			}
        	if (i!=0) break;
        	rect.bottom++;
		}                
	}

	// 设置段数据变成E2PROM数据
	// bOnlyCount=true表示仅获取总数 返回E2PROM数据区占用处的字节总数
	// 如果bOnlyCount=false则成功后返回E2PROM数据区占用处的字节总数
	// cE2promBuf中:0至63字节为描述数据头,64至0x167ff字节为数据区
	// gedparam.nSectNum=点阵数据的分段数
	// gedparam.nDatLen=点阵数据区域的字节数，包括了点阵数据头的64字节
	// 注意：如果没有有效段数据，则返回0，不修改任何数据
	public int GetE2PromDataFromLedSect(boolean bOnlyCount, GEDParam gedparam, boolean bSend){
		// With bOnlyCount true, cE2promBuf is untouched and each section's size is estimated as
		// ceil(w/8)*h bytes; otherwise headers and bit data are written. Selected sections with a
		// non-null, non-zero-width bitmap fill consecutive header slots nRowNum, so skipped
		// sections leave no gap. The length starts at LDHEAD_LEN; two 20x16 sections give
		// 64+48+48=160.
		int nRowNum = 0, w, h, ln, cn;
		int k,cbn=0,nDataPos;
		int lw;	// 上一个有效段的宽度
		int datalen = 0;
		int clrBk;
		byte[] buf;
		Rect rect = new Rect();

		ln = GetValidSectNum(gedparam);
		if (ln == 0) return 0;

		if (!bOnlyCount){
			gedparam.byteE2promBuf = cE2promBuf;
			// 设置头标志4字节
			for (int i=0; i<cFlagLD.length; i++) cE2promBuf[LDPOS_dwFLAG+i]=cFlagLD[i];
		}
		
		nDataPos = LDHEAD_LEN;
		
		if (!bOnlyCount) cE2promBuf[LDPOS_cLIGHTNESS] = (byte)gedparam.nLightness;
		// This byte holds the screen height for the type, not the type number.
		if (!bOnlyCount) cE2promBuf[LDPOS_cLEDTYPE] = (byte)(LedDotFont.nLedScrH[gedparam.nLedType]&0xff);
		cbn = 0;
		lw=0;
		for (int i=0; i<SECT_N; i++){
			if (gedparam.bSelect[i]==false) continue;
			
			// GetValidSectColNum resets rect to zero margins, so the full bitmap width is packed.
			cn = GetValidSectColNum(gedparam.bmpCurEditLed[i], rect);
			if (cn==0) continue;

			w = cn;
			h = gedparam.bmpCurEditLed[i].getHeight();
			
			if (!bOnlyCount){
				// Slots use the packed index nRowNum while modes come from section i. The byte
				// order is begin, mid, end, whereas GetBeginEndMidIndex's selector values are 0,
				// 2, 1; each mode wraps by its table length, so begin 9 stores 1.
				cE2promBuf[LDPOS_stLDS+3*nRowNum+0] = 
					(byte)(GetBeginEndMidIndex(0,gedparam.nBeginMode[i])&0xff);
				cE2promBuf[LDPOS_stLDS+3*nRowNum+1] = 
					(byte)(GetBeginEndMidIndex(2,gedparam.nMidMode[i])&0xff);
				cE2promBuf[LDPOS_stLDS+3*nRowNum+2] = 
					(byte)(GetBeginEndMidIndex(1,gedparam.nEndMode[i])&0xff);

				gedparam.nSectW[i] = w;
				word2bytes(w, cE2promBuf, LDPOS_uCOLW+2*nRowNum);
				
				// 设置点阵位图数据
				buf = GetBmpMonoByteData(gedparam.bmpCurEditLed[i], clrBk=0, rect);
				// A section whose packing yields no bytes is skipped without advancing nRowNum, so
				// the next section overwrites the mode and width slots already written for it.
				if (buf==null) continue;
				ln = buf.length;
				if (ln==0) continue;

				// The block position is a running sum of ceil(previous width / 8), so it is 0 for
				// the first packed section. Widths 20, 30, 30 give positions 0, 3 and 7. It is
				// written before lw takes the current width.
				cbn += (lw+7)/8;
				word2bytes(cbn, cE2promBuf, LDPOS_uSECTBLKPOS+2*nRowNum);
				
				lw = w;
				// Precondition: the total packed data must fit within E2PROM_LEN, otherwise this
				// copy throws ArrayIndexOutOfBoundsException.
				for (k=0; k<ln; k++){
					cE2promBuf[nDataPos+k] = buf[k];
				}
			}
			else{
				ln = ((w+8-1)/8)*h;
			}
			nDataPos+=ln;
			nRowNum++;	// 只记数有效的段
			datalen = nDataPos;
		}

		if (!bOnlyCount) 
			cE2promBuf[LDPOS_cSECTN] = (byte)(nRowNum&0xff);
			
		// Set in both modes, so a count-only call also updates nDatLen and nSectNum.
		gedparam.nDatLen = datalen;
		gedparam.nSectNum = nRowNum;

		return datalen;
	}

	//////////////////////////////////////////////////////////////////////////////////
	public int SetBmpMonoByteData(Bitmap bmpSrc, int nClrBk, int nClrDot, byte[] byteBuff){
		// Reads bytes column by column: each column takes one byte per group of 8 rows, and bit
		// y%8 set means nClrDot; h=11 uses 2 bytes per column. Once the bytes run out mid-column,
		// the remaining rows reuse the last byte, and no further columns are painted. Returns
		// byteBuff.length however many bytes were used.
		int ln = byteBuff.length;
		int k = 0;
		int h = bmpSrc.getHeight();
		int w = bmpSrc.getWidth();
		byte bv = 0;
	
		for (int x=0; x<w && k<ln; x++){
			for (int y=0; y<h; y++){
				if ((y%8)==0 && k<ln) bv = byteBuff[k++];
				bmpSrc.setPixel(x, y, (((1<<(y%8))&bv)!=0)?nClrDot:nClrBk);
			}
		}
		
	    return ln;
	}
	
	// 获取标记了有效的段数,不包括自动删除段
	public int GetValidSectNum(GEDParam gedparam){
		// Counts selected sections with a non-null, non-empty bitmap, the same test the packer
		// applies, so a zero here makes GetE2PromDataFromLedSect return 0.
		int i, k = 0;
		for (i=0; i<SECT_N; i++){
			if (gedparam.bSelect[i]==false) continue;
			if (GetValidSectColNum(gedparam.bmpCurEditLed[i], null)==0) continue;
			k++;
		}
		return k;
	}

	// 获取单段的有效列数，不含段前后的自动删除列
	public int GetValidSectColNum(Bitmap bmpSect, Rect rect){
		// Trims nothing: it zeroes rect's left and right margins and returns the full width, or 0
		// for a null or zero-width bitmap. A null rect is replaced by a local one, so margins only
		// reach callers that pass a Rect.
		int w = 0;
		if (bmpSect==null) return 0;
		if (rect==null) rect = new Rect();
		w = bmpSect.getWidth();
		if (w==0) return 0;
		rect.left = 0;
		rect.right = 0;
		
		return w;
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	// 把位图转成单色点阵字节数据, 非clrBk色的点均为有效点
	public byte[] GetBmpMonoByteData(Bitmap bmpSrc, int clrBk, Rect rect){
		// Packs the columns between rect.left and width-rect.right in bands of 8. Each band holds
		// one byte per row, with bit i set when column x+i differs from clrBk in RGB. Alpha is
		// masked on both sides, so transparent black counts as background for clrBk 0. A 20x11
		// image gives 3 bands × 11 rows = 33 bytes, and bits 4-7 stay 0 in the last band.
		if (bmpSrc==null) return null;

		if (rect==null) {
			rect = new Rect();
			rect.left = 0;
			rect.right = 0;	
		}
		int bw = bmpSrc.getWidth();
		int h = bmpSrc.getHeight();
		int w = bw - rect.left - rect.right;
		if (h==0 || w==0) return null;
				
		int ln = ((w+8-1)/8)*h;
		byte byteBuff[] = new byte[ln];
		byte bv;
		int x,y,k, clr;
		
		clr=0;
		clrBk &= 0xffffff;
		
		for (x=0, k=0; x<w; x+=8) {
			for (y=0; y<h; y++){
				bv = 0;
				for (int i=0; i<8 && x+i<w; i++){
					clr = bmpSrc.getPixel(x+rect.left+i, y)&0xffffff;
					if (clr!=clrBk)
						bv |= (1<<i);
				}
				byteBuff[k] = bv;
				k++;
			}
		}
			
		return byteBuff;
	}

	/**
	 * Rounds to nearest by adding 0.5 before truncating; 10 sp at scaledDensity 2.75 gives 28 px.
	 * dm must have been filled by Init.
	 */
	public static int sp2px(float spValue) {
        final float fontScale = dm.scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
	}

	/**
	 * Same rounding in reverse: 28 px at 2.75 gives 10.18 + 0.5, truncated to 10.
	 */
	public static int px2sp(float pxValue) {
	    final float fontScale = dm.scaledDensity;
	    return (int) (pxValue / fontScale + 0.5f);
	}
	
	 //根据手机的分辨率从 dp 的单位 转成为 px(像素)
	public static int dp2px(float dpValue) {
	    final float scale = dm.density;
	    return (int) (dpValue * scale + 0.5f);
	}
	   
	/**
	 * mm picks the table: 0 begin, 1 end, anything else mid. The index wraps with i%n, so mid mode
	 * 10 maps to 1. i must not be negative, because Java's remainder keeps the sign and would
	 * index below 0.
	 */
	public int GetBeginEndMidIndex(int mm, int i){
		int[] pv;
		if (mm==0) pv = g_nBeginModeIndex;
		else if (mm==1) pv = g_nEndModeIndex;
		else pv = g_nMidModeIndex;
		
		int n = pv.length;
		return pv[i%n];
	}

	/**
	 * Inverse lookup giving the position of value idx in the chosen table, or 0 when absent; since
	 * the tables are identity sequences, an in-range idx comes back unchanged.
	 */
	public int GetBeginEndMidCombIndex(int mm, int idx){
		int[] pv;
		if (mm==0) pv = g_nBeginModeIndex;
		else if (mm==1) pv = g_nEndModeIndex;
		else pv = g_nMidModeIndex;
		
		int n = pv.length, i;
		for (i=0; i<n; i++){
			if (pv[i]==idx) return i;
		}
		
		return 0;
	}
	
	/**
	 * Joins two bytes little-endian; masking with 0xff stops sign extension, so low 0xFF and high
	 * 0x01 give 511.
	 */
	public int bytes2short(byte low, byte high) {
		return (high & 0xff) << 8 | (low & 0xff);
	}
	
	/**
	 * Stores the low 16 bits little-endian at start and start+1; higher bits are dropped, so 70000
	 * (0x11170) is stored as 0x70, 0x11, reading back as 4464.
	 */
	public void word2bytes(int vv, byte[] buf, int start){
		buf[start+0] = (byte)(vv&0xff);
		buf[start+1] = (byte)((vv>>8)&0xff);
	}

	/**
	 * Builds "begin,mid,end" labels for every section from string-array resources; each stored
	 * mode is used directly as an index, so it must lie within its resource array.
	 */
	void getModeString(Resources res, String[] strSectMode){
	    String[] strBeginModes = res.getStringArray(R.array.startmode);
	    String[] strMidModes = res.getStringArray(R.array.midmode);
	    String[] strEndModes = res.getStringArray(R.array.endmode);
		int i;
		
		for (i=0; i<SECT_N; i++){
			// 共8段
			strSectMode[i] = strBeginModes[mGEDParam.nBeginMode[i]]+
				","+strMidModes[mGEDParam.nMidMode[i]] +","+
				strEndModes[mGEDParam.nEndMode[i]];
		}
	}
	
	/**
	 * Same label for a single section; an index outside 0..SECT_N-1 yields an empty string.
	 */
	String getModeString(Resources res, int idx){
	    String[] strBeginModes = res.getStringArray(R.array.startmode);
	    String[] strMidModes = res.getStringArray(R.array.midmode);
	    String[] strEndModes = res.getStringArray(R.array.endmode);
	    String str = "";
		
	    if (idx>=0 && idx<SECT_N){
			str = strBeginModes[mGEDParam.nBeginMode[idx]]+
				","+strMidModes[mGEDParam.nMidMode[idx]]+
				","+strEndModes[mGEDParam.nEndMode[idx]];
		}
	    
	    return str;
	}
	// 起始为<字符, 结束为/>
	// 返回为整数32位紧缩数据
	//  它的高16位表示<字符的位置,(索引号从0~65535)
	//  它的低16位表示总字符长度,例如<LED/>,为6字符长
	// 如果不能再找到自定义字符<>,则返回为-1
	int findStrFlag(String str, int nStart){
		// Finds the next tag at or after nStart and packs its start into the high 16 bits and its
		// full length, including "<" and "/>", into the low 16. For "ab<REV/>" the start is 2, the
		// end marker is at 6 and the length is 6-2+2=6; callers take the body as substring(2+1,
		// 2+6-2) = "REV". Everything between a '<' and the next "/>" is one tag, including any
		// further '<'.
		int pos1, pos2;
		int ln;
		
		pos1 = str.indexOf(STR_EBEGIN, nStart);
		if (pos1 < 0) return -1;
	
		pos2 = str.indexOf(STR_EEND, pos1+1);
		if (pos2 < 0) return -1;

		ln = pos2 - pos1 + 2;
		if (ln<1) return -1;
		
		return ((pos1<<16)&0xffff0000)+ln;
	}
/////////////////////////////////////////////////////////////////////////
	Bitmap bmpCurEditLed = null;
	/**
	 * The combined user-image index puts mCurUserDefNum preset images first and user-edited ones
	 * after them, up to mCurUserBmpNum; mListUserEditBmp must therefore hold at least
	 * mCurUserBmpNum - mCurUserDefNum names.
	 */
	public int mCurUserBmpNum = 0;
	public int mCurUserDefNum = 0;
	public int mCurUserEditNum = 0;
	public List<String> mListUserDefBmp = new ArrayList<String>();// 显示器型号次的已有用户自定义的图名
	public List<String> mListUserEditBmp = new ArrayList<String>();// 显示器型号次的用户编辑保存的图名
	// 把字符串画入到点阵显示
	// bOnlyCountWidth为true时仅计算宽度,返回是否不超出屏宽
	boolean drawTextToCurEditLedBmp(String str, boolean bOnlyCountWidth, boolean bUseRTL){
		// Draws one section's marked-up text into nBmpTempPixels and, unless only measuring,
		// copies the used columns into bmpCurEditLed. Plain runs go to the font helper, while tags
		// change state for what follows; reverse and up/down effects are applied afterwards to the
		// column range from where they started to the current pen x (xw). When measuring, the
		// result says whether the width fits mledScrMaxW; otherwise it is always true.
		String strTemp;
		String ss;
		int sln, tln;	// 字符串总长度，临时字符串长度
		int start, ln;
		int ww;
		int ret, pos;
		int tStart;
		int xw = 0;
		int nGap = 0, kgap = 0;	// 连续的前后的字符跨距系数
		float fScale = 0;	// 缩放系数
		int nInsDelDot = 0;	// 插入点数目(-n表示要去掉n点，如为正则表示要加入n点
		boolean bAGap = false;	// 是否自动字间距(前后的字符跨距)
		boolean bReverse = false;	// 是否反色
		boolean bUpdn = false;	// 是否上下移动
		int nUpdn = 0;	// 上下移动量
		int nLastRevPos = 0;	// 上一次反色尾
		int nLastUpdnPos = 0;	// 上一次上下尾
		int nLastSpan = -1;
		Bitmap bitmap;
		
		// Cleared even when measuring, because measuring with auto gap still draws bitmaps to find
		// their trimmed width.
		clearBmpTempLedScr(CLR_BK);
		
		// Cursor nodes are rebuilt on each real draw; a measuring call leaves the previous nodes
		// intact.
		if (!bOnlyCountWidth) mCurELBNodeN = 0;
		start = 0;
		sln = str.length();
		ss = "";
		ret = 0;
		while(ret!=-1 && start < sln){
			if (!bOnlyCountWidth) addCurELBNode(start, xw);
			tStart = start;

			ret = findStrFlag(str, start);
			if (ret==-1){
				strTemp = str.substring(start);
				start = sln;
				pos = -1;
			}
			else{
				// 找到标记,跳过它
				pos = (ret >> 16) & 0xffff;
				ln = ret & 0xffff;
				strTemp = str.substring(start, pos);
				start = pos;
				if (ln==0){
					ss = "";
				}
				else{
					ss = str.substring(pos+1, pos+ln-2);
				}
				start += ln;
			}

			tln = strTemp.length();
			if (tln>0){
				// 先处理图形字符串
				xw += nInsDelDot;
				nInsDelDot = 0;

				if (!bOnlyCountWidth){
					// If the node just recorded for this run already has the run's start and
					// current x, it is removed so the per-character nodes begin at the run's first
					// character without a duplicate. drawText gets mCurELBXPos and the current
					// count, and the loop after it records the matching character positions
					// tStart, tStart+1 and so on.
					if (mCurELBNodeN>0 && mCurELBCPos[mCurELBNodeN-1]==tStart
						&& mCurELBXPos[mCurELBNodeN-1]==xw)
							mCurELBNodeN--;
					ww = mLedDotFont.drawText(strTemp,xw,0,CLR_DOT, 
						nBmpTempPixels,mledScrMaxW, bAGap, 
						nGap, fScale, bUseRTL, mCurELBXPos, mCurELBNodeN);
					for (int i=0; i<tln; i++){
						if (mCurELBNodeN>=MAX_ELBNODE_N) break;
						mCurELBCPos[mCurELBNodeN] = tStart+i;
						mCurELBNodeN++;
					}
				}
				else{
					ww = mLedDotFont.getTextBounds(strTemp, bAGap, nGap, fScale);
				}
				// kgap remembers the gap in force for the last item so the total can drop it at
				// the end. nLastSpan = -1 makes the next tag start a fresh toggle instead of
				// repeating the previous tag.
				kgap = nGap;
				xw += ww;
				nLastSpan = -1;
			}

			if (ret==-1) continue;
			
			// An empty tag such as "</>" has a zero-length body and changes nothing.
			if (ss.length()>0){
				// 再处理段标志内容
				if (!bOnlyCountWidth) addCurELBNode(pos, xw);

				// Closes any open up/down and reverse ranges at xw, then clears scale, gap, auto
				// gap, dot shifts and vertical offset.
				if (ss.indexOf(strSPAN_NAME[SPAN_RESET]) == 0){
					// RESET
					if (bUpdn){
						if (!bOnlyCountWidth && xw > nLastUpdnPos)
							doUpdnBmpTempLedScr(nLastUpdnPos, xw, bUseRTL, nUpdn);
						nLastUpdnPos = xw;
					}
					if (bReverse) {	// it needs treating
						if (!bOnlyCountWidth && xw > nLastRevPos)
							doReverseBmpTempLedScr(nLastRevPos, xw, bUseRTL);
						nLastRevPos = xw;
						bReverse = false;
					}
				
					bAGap = false;
					fScale = 0;
					nInsDelDot = 0;
					nGap = 0;
					bUpdn = false;
					nUpdn = 0;
					nLastSpan = SPAN_RESET;
				}
				else if (ss.indexOf(strSPAN_NAME[SPAN_REV]) == 0){
					// REV
					if (!bReverse) nLastRevPos = xw;	// save the begin pos
					// Only the first REV of a run fixes its start. The inversion itself happens
					// when NOR, RESET or the end of the text closes the range.
					bReverse = true;
					nLastSpan = SPAN_REV;
				}
				else if (ss.indexOf(strSPAN_NAME[SPAN_NOR]) == 0){
					// NOR
					if (bReverse) {	// it needs treating
						if (!bOnlyCountWidth && xw > nLastRevPos)
							doReverseBmpTempLedScr(nLastRevPos, xw, bUseRTL);	// process it
						nLastRevPos = xw;
						bReverse = false;
					}
					nLastSpan = SPAN_NOR;
				}
				else if (ss.indexOf(strSPAN_NAME[SPAN_SCALE]) == 0){
					// SCALE
					if (nLastSpan==SPAN_SCALE){
						// Directly repeated SCALE tags grow the scale by 0.5 each, while a lone
						// SCALE toggles between off (0) and 1.5; SCALE SCALE gives 1.5, then 2.0.
						// After a SCALE turns scaling off, a SCALE right behind it makes 0.5,
						// which is raised to 1.
						fScale += 0.5f;
						if (fScale<1) fScale = 1;
					}
					else {
						if (fScale!=0) fScale=0;
						else fScale = 1.5f;
					}
					nLastSpan = SPAN_SCALE;
				}
				else if (ss.indexOf(strSPAN_NAME[SPAN_INSDOT]) == 0){
					// INSDOT
					nInsDelDot++;
					nLastSpan = SPAN_INSDOT;
				}
				else if (ss.indexOf(strSPAN_NAME[SPAN_DELDOT]) == 0){
					// DELDOT
					nInsDelDot--;
					nLastSpan = SPAN_DELDOT;
				}
				else if (ss.indexOf(strSPAN_NAME[SPAN_UP]) == 0){
					// UP
					if (bUpdn && !bOnlyCountWidth){
						// Before the offset changes, the columns since the last up/down boundary
						// are shifted by the old offset, so each range keeps the offset that was
						// active while it was drawn.
						if (xw > nLastUpdnPos)
							doUpdnBmpTempLedScr(nLastUpdnPos, xw, bUseRTL, nUpdn);
					}
					nLastUpdnPos = xw;
					// A lone UP toggles between 0 and -1 (one row up), and each directly repeated
					// UP adds another row, so UP UP UP gives -3. DOWN mirrors this with positive
					// offsets.
					if (nLastSpan!=SPAN_UP) {
						if (nUpdn!=0) nUpdn = 0;
						else nUpdn = -1;
					}
					else{
						nUpdn--;
					}
					bUpdn = true;
					nLastSpan = SPAN_UP;
				}
				else if (ss.indexOf(strSPAN_NAME[SPAN_DOWN]) == 0){
					// DOWN
					if (bUpdn && !bOnlyCountWidth) {
						if (xw > nLastUpdnPos)
							doUpdnBmpTempLedScr(nLastUpdnPos, xw, bUseRTL, nUpdn);
					}
					nLastUpdnPos = xw;
					if (nLastSpan!=SPAN_DOWN){
						if (nUpdn!=0) nUpdn = 0;
						else nUpdn = 1;
					}
					else{
						nUpdn++;
					}
					bUpdn = true;
					nLastSpan = SPAN_DOWN;
				}
				else if (ss.indexOf(strSPAN_NAME[SPAN_AGAP]) == 0){
					// AGAP
					if (nLastSpan!=SPAN_AGAP){
						// A lone AGAP sets the gap to 0 (1-1) whatever it was, and turns on auto
						// gap so bitmaps are trimmed of blank side columns; each repeated AGAP
						// adds one column. GAP toggles 0/1 without auto gap. DAGAP and DGAP toggle
						// 0/-1 and subtract one per repeat.
						if (nGap!=0) nGap = 0;
						else nGap = (1-1);
					}
					else{
						nGap+=1;
					}
					bAGap = true;
					nLastSpan = SPAN_AGAP;
				}
				else if (ss.indexOf(strSPAN_NAME[SPAN_GAP]) == 0){
					// GAP
					if (nLastSpan!=SPAN_GAP){
						if (nGap!=0) nGap = 0;
						else nGap = 1;
					}
					else{
						nGap+=1;
					}
					bAGap = false;
					nLastSpan = SPAN_GAP;
				}
				else if (ss.indexOf(strSPAN_NAME[SPAN_DAGAP]) == 0){
					// DAGAP
					if (nLastSpan!=SPAN_DAGAP){
						if (nGap!=0) nGap = 0;
						else nGap = (0-1);
					}
					else{
						nGap-=1;
					}
					bAGap = true;
					nLastSpan = SPAN_DAGAP;
				}
				else if (ss.indexOf(strSPAN_NAME[SPAN_DGAP]) == 0){
					// DGAP
					if (nLastSpan!=SPAN_DGAP){
						if (nGap!=0) nGap = 0;
						else nGap = (0-1);
					}
					else{
						nGap-=1;
					}
					bAGap = false;
					nLastSpan = SPAN_DGAP;
				}
				else if ((pos = ss.indexOf(strSPAN_NAME[SPAN_BMP]))==0){
					// The rest of the tag body names the image, so <BMP100/> loads "100" through
					// getCurUserBmp. A missing image advances the pen by nGap only. When measuring
					// without auto gap, the untrimmed width is used and nothing is drawn.
					String strBmpName = ss.substring(pos+strSPAN_NAME[SPAN_BMP].length());
					bitmap = getCurUserBmp(strBmpName);
					ww = 0;
					if (bitmap != null) {
						xw += nInsDelDot;
						nInsDelDot = 0;
						ww = bitmap.getWidth();
						if (!bOnlyCountWidth || bAGap){
							ww = drawBmpToBmpTempLedScr(xw, bitmap, bAGap, fScale, bUseRTL, true);
						}
					}
					xw += ww + nGap;
					kgap = nGap;
					
					nLastSpan = SPAN_BMP;
				}
			}
		}

		// The gap after the last item is not part of the width; two 5-column bitmaps with GAP give
		// 5+1+5+1-1 = 11.
		xw -= kgap;
		if (xw < 0) xw = 0;

		if (bOnlyCountWidth){
			return xw<=mledScrMaxW;
		}

		if (xw ==0){
			bmpCurEditLed = null;	// set empty
			return true;
		}
		
		int x0=0;
		// Right-to-left sections are laid out against the buffer's right edge, so the copy window
		// starts at mledScrMaxW - xw; width 328 with 100 drawn columns starts the copy at 228.
		if (bUseRTL) x0 = mledScrMaxW - xw;

		// Width is limited to the buffer width, so text wider than the screen is cut at
		// mledScrMaxW columns.
		if (x0<0) x0=0;
		if (x0>mledScrMaxW) x0 = mledScrMaxW;
		if (xw<0) xw = 0;
		if (xw>mledScrMaxW) xw = mledScrMaxW;
		if (nLastUpdnPos<0) nLastUpdnPos=0;
		if (nLastRevPos<0) nLastRevPos=0;
		
		// Effects still open at the end of the text are applied here; RESET and NOR apply them
		// earlier.
		if (bUpdn && xw>nLastUpdnPos)
			doUpdnBmpTempLedScr(nLastUpdnPos, xw, bUseRTL, nUpdn);
		
		if (bReverse && xw>nLastRevPos)
			doReverseBmpTempLedScr(nLastRevPos, xw, bUseRTL);
		
		// The bitmap is exactly the drawn width by the screen height, copied from column x0.
		bmpCurEditLed = Bitmap.createBitmap(xw, mledScrH, configClr);
		drawBmpTempLedScrToBmp(x0, bmpCurEditLed);

		// A closing node maps the end of the string to the final width, so a cursor after the last
		// character has an x.
		if (!bOnlyCountWidth) addCurELBNode(start, xw);
		return true;
	}
	
	////////////////////////////////////////////////////////////////////////
	private boolean addCurELBNode(int nCPos, int nXPos){
		// Appends a (character position, x) pair unless it repeats the last pair. When the table
		// is full, it keeps the count at MAX_ELBNODE_N and returns false without storing.
		boolean bRet = true;
		if (mCurELBNodeN>=MAX_ELBNODE_N){
			mCurELBNodeN = MAX_ELBNODE_N;
			bRet = false;
		}
		else if (mCurELBNodeN>0 &&
			mCurELBCPos[mCurELBNodeN-1]==nCPos && mCurELBXPos[mCurELBNodeN-1]==nXPos)
			;
		else{
			mCurELBCPos[mCurELBNodeN] = nCPos;
			mCurELBXPos[mCurELBNodeN] = nXPos;
			mCurELBNodeN++;
		}
		return bRet;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	public static void drawGrid(Bitmap bitmap, float scaleX, float scaleY, int nClrGrid){
		// Draws horizontal lines every scaleY pixels and vertical lines every scaleX, stepping in
		// float so fractional scales place lines at rounded-down positions; a line landing on the
		// far edge moves to the last row or column. Scales below 2 leave the bitmap unchanged.
		// Height 10 at scale 2.5 puts lines on rows 0, 2, 5, 7 and 9.
		int x1,y1,bw,bh;
		float fi;
			
		if (scaleX<2.0 || scaleY<2.0) return;
		
		bw = bitmap.getWidth();
		bh = bitmap.getHeight();
		
		fi = 0;
		while((y1 = (int)fi)<=bh+1){
			if (y1==bh) y1 = bh-1;
			else if (y1>bh) break;
			for (x1=0; x1<bw; x1++){
				bitmap.setPixel(x1, y1, nClrGrid);
			}
			fi += scaleY;
		}

		fi = 0;
		while((x1=(int)fi)<=bw+1){
			if (x1==bw) x1=bw-1;
			else if (x1>bw) break;
			for (y1=0; y1<bh; y1++){
				bitmap.setPixel(x1, y1, nClrGrid);
			}
			fi += scaleX;
		}
	}

	// 用1个clrBk色来过滤bitmap,所有非clrBk色均按clrDot弄成
	// 如果bRetNewBmp为true,则返回新的bmp, 否则按原bmp本身处理
	public Bitmap filterBmp(Bitmap bmp, int clrFilterBK, int clrSetBK, int clrSetDot, boolean bRetNewBmp){
		// Maps each pixel by RGB alone: a match with clrFilterBK's RGB becomes clrSetBK, anything
		// else becomes clrSetDot, each with its full alpha. With bRetNewBmp false the source is
		// overwritten and so must be mutable; otherwise a new ARGB_8888 bitmap is returned and the
		// source is left as is.
		if (bmp==null) return null;
		int bw = bmp.getWidth();
		int bh = bmp.getHeight();
		
		int ln = bw*bh;
		int i;
		int[] nTempPixels = new int[ln];
		bmp.getPixels(nTempPixels, 0, bw, 0, 0, bw, bh);
		
		clrFilterBK &= 0xffffff;

		int dc,cc;
		for (i=0; i<ln; i++){
			dc = nTempPixels[i]&0xffffff;
			if (dc==clrFilterBK)
				cc =clrSetBK; 	
			else
				cc = clrSetDot;
			nTempPixels[i] = cc;
		}
		
		if (!bRetNewBmp){
			bmp.setPixels(nTempPixels, 0, bw, 0, 0, bw, bh);
		}
		else{
			Bitmap bmpNew = Bitmap.createBitmap(bw, bh, configClr);
			bmpNew.setPixels(nTempPixels, 0, bw, 0, 0, bw, bh);
			bmp = bmpNew;
		}
		
		return bmp;
	}

	/**
	 * Decodes the drawable at the density recorded for the resource with scaling off, so icon
	 * pixels are not resized for the screen, and tags the result with that density.
	 */
	public Bitmap getBitmapFromRes(int resId){
		Resources resources = mMainActivity.getResources();
		
		TypedValue value=new TypedValue();
		resources.getValue(resId, value, true);
		
		BitmapFactory.Options opts=new BitmapFactory.Options();
		opts.inTargetDensity=value.density;
		opts.inScaled=false;

		Bitmap bmp = BitmapFactory.decodeResource(resources, resId, opts);
		bmp.setDensity(value.density);
		
		return bmp;
	}

	/**
	 * Adds ".PNG" when the name has no dot and places the file in the cache directory under a
	 * folder named userbmp plus the height; height 16 and "3" give <cache>/userbmp16/3.PNG.
	 */
	public String getCacheUserBmpFilePath(int nLedTypeH, String strFile){
		String s = strFile; 
		if (s.indexOf('.')<0) s += ".PNG";
		String strDir = "/"+STR_USERBMP+nLedTypeH;
		
		File dataFile = new File(mMainActivity.getCacheDir()+strDir, s);
		return dataFile.getAbsolutePath();
	}
	
	/// 获取已存在的第idx号用户自定义图
	public Bitmap getCurUserBmp(int idx){
		// Combined index: 0..mCurUserDefNum-1 are presets from the cache folder, the entries after
		// them up to mCurUserBmpNum are user-edited files, and any other index gives null.
		Bitmap bmp = null;
		if (idx>=0 && idx<mCurUserDefNum){
			String strFile = mListUserDefBmp.get(idx);	// 第idx号文件名
			bmp = getCurUserDefBmp(strFile);
		}
		else if (idx>=mCurUserDefNum && idx<mCurUserBmpNum){
			String strFile = mListUserEditBmp.get(idx-mCurUserDefNum);	// 第idx号文件名
			bmp = getCurUserEditBmp(strFile);
		}
		
		return bmp;
	}
	
	// 注意：首先检查预置图是否有自定义图，如有则返回
	// 如果没有则看是否是命名图xxxxx.PNG，如有则返回
	public Bitmap getCurUserBmp(String strFileName){
		// The part before the first dot is parsed as a number. Numbers below both DEF_USERBMPHSV_N
		// and mCurUserDefNum pick a preset by list index. Numbers from DEF_USERBMPHSV_N up load
		// "<height>_<name>" from the files directory, adding .PNG when there is no dot. A
		// non-numeric name parses to 0 and so picks preset 0 when any preset exists.
		Bitmap bmp = null;
		String ss = strFileName;
		int pos = ss.indexOf('.');
		if (pos>0){
			ss = ss.substring(0,pos);
		}
		
		int nBmpNo = strToInt(ss, 0);
		if (nBmpNo<DEF_USERBMPHSV_N 
			&& nBmpNo<mCurUserDefNum){	// 是预置图文件
			String strFile = mListUserDefBmp.get(nBmpNo);	// 第idx号文件名
			bmp = getCurUserDefBmp(strFile);
		}
		else if (nBmpNo>=DEF_USERBMPHSV_N){
			// 将用户编辑图也纳入管理
			ss = mledScrH + "_"+strFileName;
			if (pos<0) 
				ss += ".PNG";	// 指定扩展名
			bmp = getCurUserEditBmp(ss);
		}

		return bmp;
	}
	
	// 获取用户自定义图
	// 注意：strFileName带扩展名
	public Bitmap getCurUserDefBmp(String strFileName){
		// BitmapFactory.decodeFile yields null for a missing or undecodable file, and that null is
		// passed back.
		String strPath = getCacheUserBmpFilePath(mledScrH, strFileName);
		Bitmap bitmap=BitmapFactory.decodeFile(strPath);
		return bitmap;
	}
	
	// 获取用户已编辑好的图
	// 注意：strFileName带上扩展名(.PNG)
	public Bitmap getCurUserEditBmp(String strFileName){
		// Reads from the app's private files directory rather than the cache; a missing file gives
		// null.
		String strPath = (new File(mMainActivity.getFilesDir(), strFileName)).getAbsolutePath();
		Bitmap bitmap=BitmapFactory.decodeFile(strPath);
		return bitmap;
	}
	public PreviewSect[] mPreviewSect = new PreviewSect[SECT_N];

	/**
	 * Resolves the image through getCurUserBmp(int); an out-of-range index or unreadable file
	 * gives null.
	 */
	public Bitmap getUserBmp(int idx, int nMaxH,
			int nClrFilterBK,int nClrSetBK, int nClrSetDot, int nClrGrid){
		Bitmap bitmap = null;
		if (idx>=0 && idx<mCurUserBmpNum){
			Bitmap bmp = getCurUserBmp(idx);	// 获得第idx号的bmp
			if (bmp != null){
				bitmap = getUserBmp(bmp, nMaxH,
					nClrFilterBK,nClrSetBK, nClrSetDot, nClrGrid);
			}
		}
		return bitmap;
	}

	public Bitmap getUserBmp( String strFileName, int nMaxH, 
			int nClrFilterBK,int nClrSetBK, int nClrSetDot, int nClrGrid){
		Bitmap bitmap = getCurUserBmp(strFileName);
		if (bitmap == null) return null;
		
		return getUserBmp(bitmap, nMaxH,
			nClrFilterBK, nClrSetBK, nClrSetDot, nClrGrid);
	}
	// 获取bmp缩放后的图，可以指定背景/点色及颜色,勾勒颜色
	// 如果成功，则返回Bitmap对象，否则为null
	public Bitmap getUserBmp(Bitmap bitmap, int nMaxH, 
		int nClrFilterBK, int nClrSetBK, int nClrSetDot, int nClrGrid){
		// Recolours a new bitmap through filterBmp, then scales it so one LED row spans
		// nMaxH/mledScrH pixels, never below 1. With nMaxH 33 and mledScrH 11 the scale is 3, so a
		// 20x11 image becomes 60x33. The grid is drawn only when nClrGrid is non-zero and the
		// scale is at least 2.
		float fBmpScaleH, px;
		Bitmap bmp;
		Bitmap bmpFiltered;
		int bw = bitmap.getWidth();
		int bh = bitmap.getHeight();
		if (bw<=0 || bh<=0) return null;

		bmpFiltered = filterBmp(bitmap, nClrFilterBK, nClrSetBK, nClrSetDot, true);
				
		// 按比例缩放设置
		px = (float)nMaxH;
		fBmpScaleH = px/(float)mledScrH;	// 以nMaxH为测量高度基础
		if (fBmpScaleH<1.0) fBmpScaleH = 1.0f;
		bmp = getScaleBitmap(bmpFiltered, fBmpScaleH, fBmpScaleH);
		
		// 按比例设置小点边线
		if (nClrGrid!=0)
			drawGrid(bmp, fBmpScaleH, fBmpScaleH, nClrGrid);

		return bmp;
	}
	/////////////////////////////////////////////////////////////////////////////////////
	void clearBmpTempLedScr(int clr){
		int ww = mledScrMaxW;
		int hh = mledScrH;
		int ln = ww*hh;
		if (nBmpTempPixels==null || nBmpTempPixels.length!=ln)
			nBmpTempPixels = new int[ln];
		Arrays.fill(nBmpTempPixels, clr);
	}

	/**
	 * Counts leading blank columns (ln) and trailing blank columns (rn), where a column is blank
	 * when every pixel's RGB is 0 and alpha is ignored; rn restarts at each column that has a dot.
	 */
	int getPixelsLRSpace(int[] pixels, int bw, int bh){
		int x,y,i,cc;
		int ln, rn;
		boolean bLeft = false, bHasDot;
		
		if (pixels==null) return 0;

		ln = rn = 0;
		for (x=0; x<bw; x++){
			bHasDot = false;
			for (y=0; y<bh; y++){
				i = y*bw+x;
				cc = pixels[i]&0xffffff;
				if (cc==0 || cc==0)
					;
				else{
					bHasDot = true;
				}
			}

			if (bHasDot) bLeft = true;
			else if (!bLeft){
				ln++;
			}

			if (bHasDot) rn=0;
			else
				rn++;
		}

		// 不会去空格,避免返回非法ln,rn值
		if (ln==rn && ln==bw) 
			rn=0;	

		// Packs rn into the high 16 bits and ln into the low 16; bw 10 with dots only in columns
		// 2-6 gives ln 2, rn 3 and the value 3<<16|2.
		return (rn<<16)+ln;
	}
	
	/**
	 * Stamps a bitmap into the temp buffer at pen x0. It is stretched horizontally when fScaleX is
	 * positive and not 1, and trimmed of blank side columns when bAutoGap is set. Only rows below
	 * mledScrH are drawn, and columns beyond the edges are clipped. Non-black RGB becomes CLR_DOT;
	 * black writes 0 unless bTrans leaves the buffer as it was. Returns the trimmed width the
	 * caller advances by.
	 */
	int drawBmpToBmpTempLedScr(int x0, Bitmap bitmap, boolean bAutoGap, float fScaleX, boolean bUseRTL, boolean bTrans) {
		int i, x, y, x1, y1, w;
		int[] pixels;
		Bitmap bmp = bitmap, bmpNew;
		
		int bw = bmp.getWidth();
		int bh = bmp.getHeight();
		if (bw==0 || bh==0) 
			return 0;

		// 按比例缩放设置
		if (fScaleX>0 && fScaleX!=1){
			bmpNew = getScaleBitmap(bmp, fScaleX, 1);
			if (bmpNew != null){
				bmp = bmpNew;
				bw = bmp.getWidth();
				bh = bmp.getHeight();
				if (bw==0 || bh==0) bmp = bitmap;
			}
		}

		int blen = bw*bh;
		if (blen==0) return 0;
		pixels = new int[blen];
		bmp.getPixels(pixels, 0, bw, 0, 0, bw, bh);
		
		int nGap = bAutoGap ? getPixelsLRSpace(pixels,bw,bh) : 0;
		int ln = nGap&0xffff;
		int rn = (nGap>>16)&0xffff;
		w = bw-ln-rn;
		
		// In RTL mode the item's right edge sits x0 columns from the right edge; width 328, x0 10
		// and w 20 put it at 298.
		if (bUseRTL) x0 = mledScrMaxW-x0-w;
		y1=0;
		for (y = 0; y < mledScrH; y++) {
			y1=y-0;
			if (y1<0) continue;
			
			if (y1>=bh) break;
			i = y*mledScrMaxW;
				
			x1=0+ln;
			x = x0;
			int clr;
			while (x < mledScrMaxW && x1 < bw-rn) {
				if (x >= 0) {
					if ((pixels[y1*bw+x1]&0xffffff)!=0 && (pixels[y1*bw+x1]&0xffffff)!=0) {
						clr = CLR_DOT;
					} 
					else{
						clr = 0;
						if (bTrans) {x++; x1++; continue;}
					}
					nBmpTempPixels[i+x] = clr;
				}
				x++; x1++;
			}
		}

		return w;
	}

	/**
	 * Copies a bitmap-width window starting at column x0 of each buffer row; columns past the
	 * buffer's right edge stay 0.
	 */
	void drawBmpTempLedScrToBmp(int x0, Bitmap bitmap){
		int i, j, x, y, x1, y1;
		
		int bw = bitmap.getWidth();
		int bh = bitmap.getHeight();
		int[] pixels = new int[bw*bh];
		Arrays.fill(pixels, 0);
		
		y1=0;
		for (y = 0; y < mledScrH; y++) {
			y1=y-0;
			if (y1<0) continue;
			
			if (y1>=bh) break;
			i = y*mledScrMaxW+x0;
				
			j = y1*bw;
			x1=0;
			x = x0;
			while (x < mledScrMaxW && x1 < bw) {
				pixels[j+x1] = nBmpTempPixels[i];
				x++; x1++; i++;
			}
		}
		
		bitmap.setPixels(pixels, 0, bw, 0, 0, bw, bh);
	}
	
	/**
	 * Inverts the columns in [x1,x2) on every row: pixels whose RGB equals CLR_DOT become 0 and
	 * all others become CLR_DOT. In RTL mode both ends are mirrored as mledScrMaxW - x, so with
	 * width 328 the range 10..30 becomes 298..318.
	 */
	void doReverseBmpTempLedScr(int x1, int x2, boolean bUseRTL){
		int nStart, nEnd;
		int x,y;
		int i, cc;
		if (x1==x2) return;
		if (bUseRTL) {x1 = mledScrMaxW - x1; x2 = mledScrMaxW - x2;}
		nStart = x1;
		nEnd = x2;
		if (x1>x2) {nStart = x2; nEnd = x1;}
		if (nStart<0) nStart = 0;	// RTL: a run past the memory's width mirrors below 0
		for (y=0; y<mledScrH; y++){
			i = y*mledScrMaxW + nStart;	
			for (x=nStart; x<mledScrMaxW && x<nEnd; x++, i++){
				if ((nBmpTempPixels[i]&0xffffff)==(CLR_DOT&0xffffff))
					cc = 0; 
				else 
					cc = CLR_DOT;
				nBmpTempPixels[i] = cc;
			}
		}
	}

	/**
	 * Shifts the columns in [x1,x2) vertically by nUpdn rows, positive meaning down, with the same
	 * RTL mirroring as doReverseBmpTempLedScr. Rows arriving from outside become 0, and the offset
	 * is capped at the screen height. Moving down walks from the bottom row and moving up from the
	 * top, so each source row is read before it is overwritten; nUpdn 2 fills row 5 from row 3.
	 */
	void doUpdnBmpTempLedScr(int x1, int x2, boolean bUseRTL, int nUpdn){
		int x,y;
		int nStart, nEnd;
		int i,j;	// 目的位图,来源位图
		int sy;
		if (x1==x2) return;
		if (nUpdn==0) return;	// 为0则无需移动
		if (bUseRTL) {x1 = mledScrMaxW - x1; x2 = mledScrMaxW - x2;}
		nStart = x1;
		nEnd = x2;
		if (x1>x2) {nStart = x2; nEnd = x1;}
		if (nStart<0) nStart = 0;	// RTL: a run past the memory's width mirrors below 0

		if (nUpdn>0){
			// 向下移.
			if (nUpdn>mledScrH+0) nUpdn = mledScrH+0;
			for (y=mledScrH-1; y>=0; y--){
				sy = y-nUpdn;
				i = y*mledScrMaxW + nStart;	// 目的
				j = sy*mledScrMaxW + nStart;// 源
				for (x=nStart; x<mledScrMaxW && x<nEnd; x++, i++, j++){
					nBmpTempPixels[i] = (sy<0)?0:nBmpTempPixels[j];
				}
			}
		}
		else{
			// 向上移.
			if (nUpdn<-(mledScrH+0)) nUpdn = -(mledScrH+0);
			for (y=0; y<mledScrH; y++){
				sy = y-nUpdn;
				i = y*mledScrMaxW + nStart;	// 目的
				j = sy*mledScrMaxW + nStart;// 源
				for (x=nStart; x<mledScrMaxW && x<nEnd; x++, i++, j++){
					nBmpTempPixels[i] = sy>=mledScrH?0:nBmpTempPixels[j];
				}
			}
		}
	}
	///////////////////////////////////////////////////////////////////////////////////
	// 把fn当成字符转数值，如果出错则返回errv
	public static float strToFloat(String fn, float errv){
		// Float.parseFloat accepts surrounding whitespace, unlike Integer.parseInt in strToInt;
		// bad input prints a stack trace and returns errv.
		float fv = errv;
		try {
			fv = Float.parseFloat(fn);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return fv;
	}	

	/**
	 * Returns errv for anything that is not a plain decimal int, including text with spaces or out
	 * of int range, after printing the stack trace.
	 */
	public static int strToInt(String fn, int errv){
		int fv = errv;
		try {
			fv = Integer.parseInt(fn);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return fv;
	}	

	/**
	 * Cursor map for the last drawn section: entry i pairs a character index in the source string
	 * (mCurELBCPos) with the pixel x where drawing reached it (mCurELBXPos), stored in drawing
	 * order.
	 */
	int		mCurELBNodeN=0;
	int[] 	mCurELBXPos = new int[MAX_ELBNODE_N];
	int[]  	mCurELBCPos = new int[MAX_ELBNODE_N];
	
	// 根据位置，返回符合的对应xpos
	public int findCurELBXPos(int nCursorPos, boolean bHead){
		// Picks the first node whose position is at or before the cursor while the next node's
		// position is past it. bHead returns that node's x; otherwise it returns the next node's
		// x, or for the last node the edit bitmap's width, or its own x when there is no bitmap.
		// Nodes (0,0),(3,12) with cursor 2 give 0 or 12. With no match or no nodes the result is
		// 0.
		int i;
		
		for (i=0; i<mCurELBNodeN; i++){
			if (nCursorPos>=mCurELBCPos[i] && (i==mCurELBNodeN-1 || nCursorPos<mCurELBCPos[i+1])){
				return bHead?mCurELBXPos[i] : ((i+1)<mCurELBNodeN?mCurELBXPos[i+1]:((bmpCurEditLed!=null)?bmpCurEditLed.getWidth():mCurELBXPos[i]));
			}
		}
		
		return 0;
	}
////////////////////////////////////////////////////////////////////////////////////////////
	public void parseStrToTextView(String str, TextView tv){
		// Icon height is 1.2 times the view's text size, so 20 px text gives 24 px images.
		if (str == null) return;

		int nMaxH = (int)(tv.getTextSize()*1.2f);
		SpannableStringBuilder spanStrBuild = parseStrToSpan(str, nMaxH);
		tv.setText(spanStrBuild);
	}

	/**
	 * The field is emptied first, so the built text replaces the old content and the caret ends
	 * after it.
	 */
	public void parseStrToEditText(String str, EditText mEditText){
		if (str == null) return;

		int nMaxH = (int)(mEditText.getTextSize()*1.2f);
		SpannableStringBuilder spanStrBuild = parseStrToSpan(str, nMaxH);
		
		
		mEditText.setText("");
		if (spanStrBuild.length()>0)
			insertToEditText(spanStrBuild, mEditText);
	}

	/**
	 * Walks the tags with the same loop as drawTextToCurEditLedBmp but builds display text: plain
	 * runs are appended unchanged, and each known tag becomes an ImageSpan icon laid over the
	 * tag's own text. RESET, REV and NOR come back in bare form, and other tags keep their whole
	 * body. Unknown or empty tags are dropped, and so are BMP tags whose image cannot be loaded.
	 */
	public SpannableStringBuilder parseStrToSpan(String str, int nMaxH){
		String strTemp;
		String ss;
		int sln, tln;	// 字符串总长度，临时字符串长度
		int start, ln;
		int ret, pos;
		SpannableStringBuilder spanStrBuild = new SpannableStringBuilder();
		
		start = 0;
		sln = str.length();
		ss = "";
		ret = 0;
		while(ret!=-1 && start < sln){
			ret = findStrFlag(str, start);
			if (ret==-1){
				strTemp = str.substring(start);
				start = sln;
				pos = -1;
			}
			else{
				// 找到标记,跳过它
				pos = (ret >> 16) & 0xffff;
				ln = ret & 0xffff;
				strTemp = str.substring(start, pos);
				start = pos;
				if (ln==0){
					ss = "";
				}
				else{
					ss = str.substring(pos+1, pos+ln-2);
				}
				start += ln;
			}

			tln = strTemp.length();
			if (tln>0){
				// 先处理图形字符串
				spanStrBuild.append(strTemp);
			}

			if (ret==-1) continue;
			
			if (ss.length()>0){
				// 再处理段标志内容
				if (ss.indexOf(strSPAN_NAME[SPAN_RESET]) == 0){
					// RESET
					addSpanTo(spanStrBuild, SPAN_RESET);
				}
				else if (ss.indexOf(strSPAN_NAME[SPAN_REV]) == 0){
					// REV
					addSpanTo(spanStrBuild, SPAN_REV);
				}
				else if (ss.indexOf(strSPAN_NAME[SPAN_NOR]) == 0){
					// NOR
					addSpanTo(spanStrBuild, SPAN_NOR);
				}
				else if (ss.indexOf(strSPAN_NAME[SPAN_SCALE]) == 0){
					// SCALE
					addSpanTo(spanStrBuild, SPAN_SCALE, ss);
				}
				else if (ss.indexOf(strSPAN_NAME[SPAN_INSDOT]) == 0){
					// INSDOT
					addSpanTo(spanStrBuild, SPAN_INSDOT, ss);
				}
				else if (ss.indexOf(strSPAN_NAME[SPAN_DELDOT]) == 0){
					// DELDOT
					addSpanTo(spanStrBuild, SPAN_DELDOT, ss);
				}
				else if (ss.indexOf(strSPAN_NAME[SPAN_UP]) == 0){
					// UP
					addSpanTo(spanStrBuild, SPAN_UP, ss);
				}
				else if (ss.indexOf(strSPAN_NAME[SPAN_DOWN]) == 0){
					// DOWN
					addSpanTo(spanStrBuild, SPAN_DOWN, ss);
				}
				else if (ss.indexOf(strSPAN_NAME[SPAN_AGAP]) == 0){
					// AGAP
					addSpanTo(spanStrBuild, SPAN_AGAP, ss);
				}
				else if (ss.indexOf(strSPAN_NAME[SPAN_GAP]) == 0){
					// GAP
					addSpanTo(spanStrBuild, SPAN_GAP, ss);
				}
				else if (ss.indexOf(strSPAN_NAME[SPAN_DAGAP]) == 0){
					// DAGAP
					addSpanTo(spanStrBuild, SPAN_DAGAP, ss);
				}
				else if (ss.indexOf(strSPAN_NAME[SPAN_DGAP]) == 0){
					// DGAP
					addSpanTo(spanStrBuild, SPAN_DGAP, ss);
				}
				else if ((pos = ss.indexOf(strSPAN_NAME[SPAN_BMP]))==0){
					String strBmpName = ss.substring(pos+strSPAN_NAME[SPAN_BMP].length());
					addSpanBmpTo(spanStrBuild, SPAN_BMP, strBmpName, nMaxH);
				}
			}
		}

		if (sln==0) spanStrBuild.append("");
		
		return spanStrBuild;
	}
	
	// 添加不要求参数的
	public void addSpanTo(SpannableStringBuilder spanStrBuild, int nSpanIdx){
		// Only RESET, REV and NOR have icons here, and any other id appends nothing; the span text
		// is rebuilt from the name, for example "<REV/>".
		int res = -1;

		if (nSpanIdx == SPAN_RESET) res = R.drawable.a_reset;
		else if (nSpanIdx == SPAN_REV) res = R.drawable.a_reverse;
		else if (nSpanIdx == SPAN_NOR) res = R.drawable.a_normal;
		
		if (res!=-1){
			Bitmap bmp =  getBitmapFromRes(res);
			
			if (bmp!=null){
				String strSpan = STR_EBEGIN+strSPAN_NAME[nSpanIdx]+STR_EEND;
				addStrBmpTo(spanStrBuild, strSpan, bmp);
			}
		}
	}
	
	// 添加要求参数的
	public void addSpanTo(SpannableStringBuilder spanStrBuild, int nSpanIdx, String str){
		// Parameterised tags keep their full body in the span text, so "SCALE2" gives "<SCALE2/>"
		// and its argument survives a round trip; ids without an icon here, BMP included, append
		// nothing.
		if (str == null) return;
		
		int res = -1;
			
		if (nSpanIdx == SPAN_AGAP) res = R.drawable.a_agap;
		else if (nSpanIdx == SPAN_GAP) res = R.drawable.a_gap;
		else if (nSpanIdx == SPAN_DAGAP) res = R.drawable.a_dagap;
		else if (nSpanIdx == SPAN_DGAP) res = R.drawable.a_dgap;
		else if (nSpanIdx == SPAN_SCALE) res = R.drawable.a_scale;
		else if (nSpanIdx == SPAN_INSDOT) res = R.drawable.a_insdot;
		else if (nSpanIdx == SPAN_DELDOT) res = R.drawable.a_deldot;
		else if (nSpanIdx == SPAN_UP) res = R.drawable.a_up;
		else if (nSpanIdx == SPAN_DOWN) res = R.drawable.a_down;
			
		if (res!=-1){
			Bitmap bmp =  getBitmapFromRes(res);
			
			if (bmp!=null){
				String strSpan = STR_EBEGIN+str+STR_EEND;
				addStrBmpTo(spanStrBuild, strSpan, bmp);
			}
		}
	}
		
	/**
	 * Loads the named image recoloured with the preset colours (source black becomes transparent,
	 * dots red), scaled to nMaxH and outlined with the translucent grid. A missing image appends
	 * nothing, so that tag disappears from the built text.
	 */
	public void addSpanBmpTo(SpannableStringBuilder spanStrBuild, int nSpanIdx, String strFileName, int nMaxH){
		if (strFileName == null) return;
		
		Bitmap bmp = null;
		if (nSpanIdx == SPAN_BMP)
			bmp = getUserBmp(strFileName, nMaxH, DEFCLR_SRCUSERBMPBK,
			DEFCLR_SETUSERBMPBK, DEFCLR_SETUSERBMPDOT, DEFCLR_SPANUSERBMPGRID);
			
		if (bmp!=null){
			// 注意不能改变strFileName, 有些函数需要用到它
			String strSpan = STR_EBEGIN+strSPAN_NAME[SPAN_BMP]+strFileName+STR_EEND;
			addStrBmpTo(spanStrBuild, strSpan, bmp);
		}
	}
	
	/**
	 * The ImageSpan covers every character of strSpan with SPAN_EXCLUSIVE_EXCLUSIVE, so text typed
	 * at either edge is not drawn as part of the icon.
	 */
	public void addStrBmpTo(SpannableStringBuilder spanStrBuild, String strSpan, Bitmap bmp){
		if (bmp==null) return;
		
		SpannableString ss = new SpannableString(strSpan);  
		ImageSpan span = new ImageSpan(mMainActivity, bmp);  
		ss.setSpan(span, 0, strSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  

		spanStrBuild.append(ss);
	}

	
	// 返回值为new pos
	public int addStrSpanBmpToEditText(String strSpan, Bitmap bmp, EditText mEditText){  
		// 把要插入的字符串变化成SpannableString后,再组
		SpannableString ss = new SpannableString(strSpan);  
		// Same span construction as addStrBmpTo, but inserted at the caret; the returned value is
		// the caret index after the insertion.
		ImageSpan span = new ImageSpan(mMainActivity, bmp);  
		ss.setSpan(span, 0, strSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  

		return insertToEditText(ss, mEditText);	
	}  

	// return new insert pos
	public int insertToEditText(CharSequence ss, EditText mEditText){
	    // editText是要显示的EditText
	    Editable et = mEditText.getText();//先获取EditText的内容
	    
	    // Inserts at the selection start, pushes the edited Editable back with setText, then puts
	    // the caret just after the insertion. getSelectionStart returns -1 when the field has no
	    // selection, so the field needs a cursor first.
	    int start = mEditText.getSelectionStart();
	    et.insert(start, ss);//把要插入的字符串添加进去  
	    mEditText.setText(et);//在把et添加到EditText中
	    int end = start + ss.length();
	    
	    mEditText.setSelection(end);//设置EditText中光标在插入内容后面显示  
	    mEditText.setFocusable(true);  
	    mEditText.setFocusableInTouchMode(true);  
	    
	    return end;
	}

	////////////////////////////////////////////////////////////////////////////////////////////
	// 将修改后的段表字符串化，以便保存用
	// strSectItem可能为null，所以判断一下它是否为null
	String getCurEditSectString(String[] strSectItem){
		// Writes a header line "<LEDTYPEn/><SECTN8/><LIGHTn/>" and then at most SECT_N lines of
		// the form "<MODEm/><SELECTs/><RTLr/><T/>text". The mode packs begin*10000+mid*100+end, so
		// begin 3, mid 5, end 1 gives 30501, which parseEditSectString splits back; mid and end
		// must stay below 100. A null array yields "" with no header.
		StringBuffer strBuf = new StringBuffer();
		
		if (strSectItem==null) return "";
		
		int nm = strSectItem.length;
				
		strBuf.append(STR_EBEGIN);
		strBuf.append(STR_ELEDTYPE);
		strBuf.append(mGEDParam.nLedType);
		strBuf.append(STR_EEND);
		// 8 sects
		strBuf.append(STR_EBEGIN);
		strBuf.append(STR_ESECTN);
		strBuf.append(SECT_N);
		strBuf.append(STR_EEND);
		strBuf.append(STR_EBEGIN);
		strBuf.append(STR_ELIGHT);
		strBuf.append(mGEDParam.nLightness);
		strBuf.append(STR_EEND);
		strBuf.append('\n');
		for (int i=0; i<SECT_N && i<nm; i++){
			strBuf.append(STR_EBEGIN);
			strBuf.append(STR_EMODE);
			int m = mGEDParam.nBeginMode[i]*10000+mGEDParam.nMidMode[i]*100+mGEDParam.nEndMode[i];
			strBuf.append(m);
			strBuf.append(STR_EEND);
			strBuf.append(STR_EBEGIN);
			strBuf.append(STR_ESELECT);
			strBuf.append(mGEDParam.bSelect[i]?1:0);
			strBuf.append(STR_EEND);
			strBuf.append(STR_EBEGIN);
			strBuf.append(STR_ERTL);
			strBuf.append(mGEDParam.bUseRTL[i]?1:0);
			strBuf.append(STR_EEND);
			strBuf.append(STR_ETEXT);
			strBuf.append(strSectItem[i]);
			strBuf.append('\n');	// 换行符
		}
		
		return strBuf.toString();
	}

	// 返回部分数据到界面：strSectItem,gedParam
	public int parseEditSectString(String str, String[] strSectItem, GEDParam gedParam) {
		// Reverses getCurEditSectString. It resets every section to empty, unselected and left to
		// right, reads LEDTYPE and LIGHT from the first line, then fills one section per following
		// line. Returns the number of lines read, up to SECT_N. Only lines ending in '\n' count,
		// so a last line without one is ignored. Input without any '\n' returns 0 after the reset.
		if (str == null) return 0;
		if (gedParam == null) return 0;
		if (strSectItem == null) return 0;
		
		String strHead, strTHead, strTemp, s1;
		int i, sln, npos, nItem, pos, ln, k;
		
		gedParam.nLedType = 0;
		
		for (i=0; i<SECT_N; i++){
			strSectItem[i] = "";
			gedParam.bSelect[i] = false;	// 不要显示
			gedParam.bUseRTL[i] = false;
		}
		sln = str.length();
		if (sln==0) return 0;
		pos = str.indexOf('\n');
		if (pos<0) return 0;
		
		pos++;
		k = pos;	// 各段数据的起始位置
		strHead = str.substring(0, pos);

		int ret;
		int ksln;

		int nSectn;

		// 4.1 分析头
		sln = strHead.length();
		nItem = 0;
		pos = 0;
		ret = 0;

		nSectn = 0;
		// 1 获取头内自定义字符内容
		while (ret != -1 && pos < sln) {
			ret = findStrFlag(strHead, pos);
			if (ret == -1) 	break;

			npos = (ret>>16)&0xffff;
			ln = ret & 0xffff;
			// Taking the body from str works because strHead begins at index 0 of str, so the
			// indices are the same.
			s1 = str.substring(npos + 1, npos + ln - 2);
			pos = npos + ln;

			ksln = s1.length();
			if (ksln==0) continue;

			// Keys are matched anywhere in the body, not only at its start, and the number is
			// whatever follows the key.
			if ((npos = s1.indexOf(STR_ELEDTYPE))>=0){
				s1 = s1.substring(npos+STR_ELEDTYPE.length());
				s1.trim();
				if (s1.length()>0) 
					gedParam.nLedType = strToInt(s1, gedParam.nLedType);
				continue;
			}
			else if ((npos = s1.indexOf(STR_ESECTN))>=0){
				s1 = s1.substring(npos+STR_ESECTN.length());
				s1.trim();
				if (s1.length()>0) 
					nSectn = strToInt(s1, SECT_N);
				continue;
			}
			else if ((npos = s1.indexOf(STR_ELIGHT))>=0){
				s1 = s1.substring(npos+STR_ELIGHT.length());
				s1.trim();
				if (s1.length()>0) 
					gedParam.nLightness = strToInt(s1, gedParam.nLightness);
				continue;
			}
		}/////////////////////////////////////////////////////////////////////
		
		// 4.3 获取各段数据
		if (nSectn>SECT_N) nSectn = SECT_N;
		nItem=0;
		for (i=k; i<str.length() && nItem<SECT_N; ){
			npos = str.indexOf('\n', i);
			if (npos<0) break;

			// 找到一行字符串
			strTemp = str.substring(i, npos);
			i = npos+1;

			// Text after <T/> becomes the section text; a line without <T/> leaves the text empty
			// but still applies its settings.
			pos = strTemp.indexOf(STR_ETEXT);
			if (pos>=0){
				strTHead = strTemp.substring(0, pos);
				pos += STR_ETEXT.length();
				strSectItem[nItem] = strTemp.substring(pos);
			}
			else{
				strTHead = strTemp;
			}

			// 解析自定义字符关键字
			pos = 0;
			ret = 0;
			sln = strTHead.length();
			while (ret != -1 && pos < sln) {
				ret = findStrFlag(strTHead, pos);
				if (ret == -1) 	break;

				npos = (ret>>16)&0xffff;
				ln = ret & 0xffff;
				s1 = strTHead.substring(npos + 1, npos + ln - 2);
				pos = npos + ln;
	
				ksln = s1.length();
				if (ksln==0) continue;
				int val;
				if ((npos = s1.indexOf(STR_ESELECT))>=0){
					s1 = s1.substring(npos+STR_ESELECT.length());
					s1.trim();
					if (s1.length()>0) 
						gedParam.bSelect[nItem] = 0!=strToInt(s1, 0);
					continue;
				}
				else if ((npos = s1.indexOf(STR_ERTL))>=0){
					s1 = s1.substring(npos+STR_ERTL.length());
					s1.trim();
					if (s1.length()>0) 
						gedParam.bUseRTL[nItem] = 0!=strToInt(s1, 0);
					continue;
				}
				else if ((npos = s1.indexOf(STR_EMODE))>=0){
					s1 = s1.substring(npos+STR_EMODE.length());
					s1.trim();
					{
						val = 0;
						if (s1.length()>0) 
							val = strToInt(s1, 0);
						// Splits the packed mode: 30501 gives begin 3, mid (30501/100)%100 = 5 and
						// end 1.
						gedParam.nBeginMode[nItem] = val/10000; 
						gedParam.nMidMode[nItem] = (val/100)%100; 
						gedParam.nEndMode[nItem] = val%100; 
					}
					continue;
				}
			}
			
			// Every line read advances nItem, so sections map to lines by order even when a line
			// is blank.
			nItem++;
		}
		// 到此，nItem可能等于SECT_N或小于

		return nItem;
	}

	public static Bitmap getScaleBitmap(Bitmap bitmap, float scaleX, float scaleY) {
		return getScaleBmp(bitmap, scaleX, scaleY);
	}

	/**
	 * Static scratch arrays shared by every instance and kept between calls while the sizes match,
	 * so getScaleBmp must not run on two threads at once.
	 */
	static int[] nSrcPixels = null;
	static int[] nDstPixels = null;
	/**
	 * Target size is the source size times each factor, truncated, so 20x11 at 1.5 gives 30x16. A
	 * non-positive result returns null. An unchanged size returns Bitmap.createBitmap(bmpSrc); any
	 * other size is resampled by EditLedDot.setScalePixels into a new ARGB_8888 bitmap.
	 */
	static Bitmap getScaleBmp(Bitmap bmpSrc, float fxxs, float fyxs) {
		if (bmpSrc==null) return null;
		
		int sw = bmpSrc.getWidth();
		int sh = bmpSrc.getHeight();
		
		int dw = (int)(sw*fxxs);
		int dh = (int)(sh*fyxs);
		if (dw<=0 || dh<=0) return null;
		
		int ls = sw*sh, ld = dw*dh;
		Bitmap bmpDst;
		
		if (sw==dw && sh==dh)
			bmpDst = Bitmap.createBitmap(bmpSrc);
		else{
			if (nSrcPixels==null || nSrcPixels.length!=ls)
				nSrcPixels = new int[ls];
			if (nDstPixels==null || nDstPixels.length!=ld)
				nDstPixels = new int[ld];

			bmpSrc.getPixels(nSrcPixels, 0, sw, 0, 0, sw, sh);
			bmpDst = Bitmap.createBitmap(dw, dh, configClr);
			EditLedDot.setScalePixels(nSrcPixels, sw, sh, nDstPixels, dw, dh);
			bmpDst.setPixels(nDstPixels, 0, dw, 0, 0, dw, dh);
		}
		return bmpDst;
	}
	
	/**
	 * Shows the idx-th combined user image unscaled and returns its width, or returns 0 and leaves
	 * the view unchanged when the image cannot be loaded.
	 */
	int doRefreshImportUserBmp(ImageView view, int idx){
		Bitmap bmp = getCurUserBmp(idx);
		if (bmp==null) return 0;
		view.setImageBitmap(bmp);
		return bmp.getWidth();
	}
}
