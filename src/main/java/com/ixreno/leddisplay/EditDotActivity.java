package com.ixreno.leddisplay;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as touch listener for the scroll views and the picture view and as change listener
 * for the three threshold seek bars, so onTouch and onProgressChanged tell the sources apart by
 * view identity or id.
 */
public class EditDotActivity extends Activity implements OnTouchListener, OnSeekBarChangeListener {
	/**
	 * Characters entered by the on-screen key buttons: the button at position i of nBtnID (1 to
	 * 35) inserts character i-1 of this string, so its order must follow the key layout.
	 */
	public final static String strKeyTab = " +-*:\u2600\u2601\u2665\u2605\u2606\u260e\u263a\u261c\u261e\u2640\u2642\u2660\u2661\u2663\u2666\u266a\u266d\u266f\u2702\u2708\u2709\u2714\u2715\u271a\u271e\u2724\u272a\u2736\u2740\u27b5";
	/**
	 * Entries 0 to 35 of nBtnID are handled by doOnBtnKey and entry 0 is the delete key, so these
	 * entries must stay first and in this order.
	 */
	public final static int KEYBTNID_N = 36;			// nBtnID 中前面的输入键数量(含删除键)

	/**
	 * Thresholds run from 0 to 256; each seek bar shows MAX_RGBTHRESH minus its threshold, so
	 * threshold 64 appears as progress 192.
	 */
	static final int MAX_RGBTHRESH = 256;

	/**
	 * The PASTEMODE values equal the button indices in nBtnPModeID, because the click handler
	 * passes a button's index straight to doSelectPasteMode.
	 */
	static final int PASTEMODE_O = 0;				// 覆盖复制粘贴
	static final int PASTEMODE_T = 1;				// 透明复制粘贴

	/**
	 * mShape holds one of these values and selects the touch handler in onTouch and doSlDrawTouch.
	 */
	static final int SL_CUR		= 0;				// 选择点模式
	static final int SL_BCLIP	= 1;				// 抠图模式
	static final int SL_DOT		= 2;				// 画线模式（点）
	static final int SL_LINE	= 3;				// 画线
	static final int SL_BOX		= 4;				// 画框框
	static final int SL_FBOX	= 5;				// 画方块
	static final int SL_CIRCLE	= 6;				// 画圆环
	static final int SL_FCIRCLE	= 7;				// 画实心圆
	static final int SL_FILL	= 8;				// 填充模式
	static final int SL_TEXT	= 9;				// 输入文本

	/**
	 * Opaque dark grey that fills every canvas buffer as its empty colour and is passed to
	 * EditLedDot together with those buffers as their background.
	 */
	static final int CLR_CANVASBK	= 0xFF202020;
	static int nRadioMCopySrc = 0;

	static boolean mbUseVarColor	= false;
	
	static	int mInputInterval = 0;
	static int mInputCount = 8;

	// 把界面控件放入数组备用
	public static int[] nBtnClrID = {
    		R.id.btnClrBlack, R.id.btnClrRed
    };

	/**
	 * Indexed by SL_ value: a click passes the button's index to doSetSlMode, which also uses
	 * mShape as an index here to move the highlight, so this order must follow the SL_ constants.
	 */
	public static int[] nBtnSlID = {
    		R.id.btnSlCur, R.id.btnSlBclip, R.id.btnSlDot, R.id.btnSlLine,
    		R.id.btnSlBox, R.id.btnSlFbox, R.id.btnSlCircle, R.id.btnSlFcircle,
    		R.id.btnSlFill,R.id.btnSlText
	};

	/**
	 * Indexed by PASTEMODE_ value, both for clicks and for the highlight drawn by
	 * setBtnPasteModeState.
	 */
	public static int[] nBtnPModeID = {
    		R.id.btnPasteMode1, R.id.btnPasteMode2
	};

	public static int[] nBtnFBCID = {
    		R.id.btnFC, R.id.btnBC
	};

	/**
	 * SetButtonHandle gives each of these the shared click listener; the first KEYBTNID_N go to
	 * doOnBtnKey and the rest are matched by id inside the listener.
	 */
	public static int[] nBtnID = {
    		R.id.imageButtondel, R.id.keybutton1, R.id.keybutton2, R.id.keybutton3,
    		R.id.keybutton4, R.id.keybutton5, R.id.keybutton6, R.id.keybutton7,
    		R.id.keybutton8, R.id.keybutton9, R.id.keybutton10,R.id.keybutton11,
    		R.id.keybutton12,R.id.keybutton13,R.id.keybutton14,R.id.keybutton15,
    		R.id.keybutton16,R.id.keybutton17,R.id.keybutton18,R.id.keybutton19,
    		R.id.keybutton20,R.id.keybutton21,R.id.keybutton22,R.id.keybutton23,
    		R.id.keybutton24,R.id.keybutton25,R.id.keybutton26,R.id.keybutton27,
    		R.id.keybutton28,R.id.keybutton29,R.id.keybutton30,R.id.keybutton31,
    		R.id.keybutton32,R.id.keybutton33,R.id.keybutton34,R.id.keybutton35,
    		R.id.imageBtnBack, R.id.btnRemove, R.id.btnTxtRefresh, R.id.btnCopy,
    		R.id.btnPaste, R.id.btnFlipVert, R.id.btnFlipHori, R.id.btnRotate180,
    		R.id.btnInvertWhite
	};

	/**
	 * Edit-area operations wired to the same click listener and matched by id, so their order
	 * carries no meaning.
	 */
	public static int[] nBtnEditSectOprID2 = {
    		R.id.btnAddNew, R.id.btnOpenUserBmp, R.id.btnImportUserBmp, R.id.btnImportImage,
    		R.id.btnUndo, R.id.btnRedo, R.id.btnClear, R.id.btnZoomFit,
			R.id.btnZoomIn, R.id.btnZoomOut, R.id.btnZoomMax, R.id.btnZoomMin
    };

	/**
	 * These statics outlive the activity, so the chosen colours, front/back selection and paste
	 * mode carry over to the next session. nCurFBCMode is 0 while the colour buttons set the
	 * foreground nDotC and 1 while they set the background nDotBC.
	 */
	static public int nCurFBCMode = 0;
	static public int nDotC = EditLedDot.g_DotClrTab[1];
	static public int nDotBC = EditLedDot.g_DotClrTab[0];
	static public int mPasteMode = PASTEMODE_T;

	/**
	 * Thumbnail bitmap and its pixel buffer, reallocated by doRefreshPreview only when the scaled
	 * size changes.
	 */
	Bitmap bmpPreview = null;
	int nPreviewRGBBuf[] = null;
	/**
	 * Pixel format of the drawing canvas and of the clip overlay bitmap.
	 */
	Bitmap.Config mCurConfig = Bitmap.Config.ARGB_4444;
	/**
	 * On-screen size of one picture dot in pixels; calcGridXs derives the limits from the screen
	 * width and picture size, and every conversion between touch coordinates and dots divides or
	 * multiplies by mGridCur.
	 */
	int mGridCur = 30;					//当前格距
	int mGridMin;								//最小格距
	int mGridMax;								//最大格距
	int mGridFit;								//使整个图显示在屏幕上的格距
	private float scale=1.0f;
	/**
	 * Static, so the paste button's state survives into the next session; doBtnPaste also checks
	 * nCopyBClipBuf because that buffer belongs to the instance.
	 */
	static boolean bHasCopy = false;
	/**
	 * Set on the first creation in the process only, so strSlText is emptied once and afterwards
	 * keeps the text left by the previous session.
	 */
	static boolean bHasInitParam = false;

	/**
	 * Off-screen canvas for the drawing tools, placed at rectCDraw on screen, or at 0,0 with one
	 * pixel per dot for text; initCDraw rebuilds it when its size changes.
	 */
	public Bitmap bmpCDraw = null;
	public Canvas canvasCDraw;
	public Paint paintCDraw;
	public Path pathCDraw = new Path();
	public Rect rectCDraw = new Rect();

	HorizontalScrollView hsvEditSect;
	FrameLayout flEditSect;
	ScrollView svEditSect;
	ImageView ivEditSect;
	ImageView ivPreview;
	TextView  tvInfo1, tvInfo2, tvInfo3;
	ImageButton imgBtnBack;
	View mMainView;
	
	EditLedSect mEditLedSect;
	EditLedDot mEditLedDot;
	/**
	 * Receives the global screen position of ivEditSect's top-left corner in getEditLedSectRect.
	 */
	Point ptOffEditSect = new Point();

	/**
	 * Canvas-sized buffer holding what a tool renders before it goes to EditLedDot or to the
	 * overlay bitmap.
	 */
	int[] nPixelSrc	= null;							// 工作缓冲
	/**
	 * Canvas-sized; the dot tool keeps here the pixels already sent, so only new stroke pixels are
	 * sent again, while the clip tool keeps the floating clip's pixels packed row by row at width
	 * nSaveClipW.
	 */
	int[] nPixelLast	= null;						//上次绘画时点的颜色，
	/**
	 * Raw screen coordinates of the gesture's start and current point; text mode turns their
	 * difference into whole-dot steps.
	 */
	float nStartX, nStartY, nEndX, nEndY;

	Button btnFC, btnBC;
	private Spinner spLineW;		//线宽
	SimpleAdapter simpleAdapter;
	int statusBarHeight;

	EditText etInputTxt;		//输入文本框
	public int mShape = 0;
	/**
	 * Stroke width in screen pixels, computed from the spinner position and mGridCur: position 2
	 * at grid 32 gives 2*2*32/4+1 = 33.
	 */
	public int nCurLineW = 1;
	public int nCurLineWNo = 0;
	/**
	 * Set by doSlDrawTouch before it calls the shared box and circle handlers, to choose filled or
	 * outlined drawing.
	 */
	public boolean bFillMode = false;
    public int nCurEditW = 0;				//编辑区域的宽和高
    public int nCurEditH = 0;

	/**
	 * nStartIdx is the number of pictures ahead of the user pictures in getCurUserBmp's numbering;
	 * nCurEditIdx is the position in mListUserEditBmp being edited, or -1 for a picture not yet
	 * saved. The bitmap index is their sum.
	 */
	public int nStartIdx = 0;
	public int nCurEditIdx = 0;

	/**
	 * Pixels as last loaded or saved; saveCurEditDot compares the edit buffer against it to decide
	 * whether to write the file.
	 */
	private int nLastRGBBuf[] = null;
    // 线宽
	private final static int LINEW1 = R.drawable.linew1;
	private final static int LINEW2 = R.drawable.linew2;
	private final static int LINEW3 = R.drawable.linew3;
	private final static int LINEW4 = R.drawable.linew4;

	private WindowManager mWindowManager;
	/**
	 * Scratch copy of the committed pixels: tools reset it from nEditSectRGBBuf and draw previews
	 * into it, so the committed picture is left alone until a gesture ends.
	 */
	public int nCurRGBBuf[] = null;
	/**
	 * Dot-sized; filled by getEditSectRectRGBData while a selection is dragged and passed to
	 * doRefreshBClipData when the clip first moves.
	 */
	public int nBClipRGBBuf[] = null;				// 抠图缓冲

	/**
	 * Size in screen pixels of the clip's stored pixels in nPixelLast, which can differ from
	 * rcBClip after resizing; setClipData scales between the two.
	 */
	public int nSaveClipW = 0, nSaveClipH = 0;

	/**
	 * Copy buffer filled by doBtnCopy and read back by doPaste.
	 */
	int  nCopyBClipW = 0, nCopyBClipH = 0;
	int[] nCopyBClipBuf = null;

    /**
     * Request codes for startActivityForResult, routed in onActivityResult.
     */
    private final static int REQUEST_IMPORTIMAGEOK = 10;
    private final static int REQUEST_IMPORTUSERBMPOK = 11;
    private final static int REQUEST_EDITUSERBMPOK = 12;
    private final static int REQUEST_DELUSERBMPOK = 13;

    Rect rcTmp = new Rect();

    int[] idvPerRGB = {R.id.tvPercentR, R.id.tvPercentG, R.id.tvPercentB};

	boolean[] bCheckBoxSel = null;

	/**
	 * Every edit of the text box, including the setText calls made by addStrToEdit and
	 * doBtnTxtRefresh, redraws the text preview through doTextChanged.
	 */
	TextWatcher mInputTxtWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			doTextChanged(s.toString());
		}
	};

	/**
	 * Takes the shared section and pixel objects from DeviceScanActivity before anything else,
	 * since every later step reaches the picture through them. The EditDotIdx extra chooses
	 * between a new picture (-1, of width EditDotW) and an existing user picture, whose bitmap
	 * index is offset by mCurUserDefNum. View sizes are not known yet, so layout-dependent sizing
	 * waits for onWindowFocusChanged.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editdot);
		getActionBar().hide();

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The top of the visible window frame gives the status bar height.
        statusBarHeight = frame.top;

        mEditLedSect = DeviceScanActivity.mEditLedSect;
        mEditLedDot = DeviceScanActivity.mEditLedDot;

		svEditSect = (ScrollView)findViewById(R.id.svEditSect);
		hsvEditSect = (HorizontalScrollView) findViewById(R.id.hsvEditSect);
		flEditSect = (FrameLayout)findViewById(R.id.flEditSect);
		ivEditSect = (ImageView)findViewById(R.id.ivEditSect);
		ivPreview = (ImageView)findViewById(R.id.ivPreview);
		tvInfo1 = (TextView)findViewById(R.id.tvInfo1);
		tvInfo2 = (TextView)findViewById(R.id.tvInfo2);
		tvInfo3 = (TextView)findViewById(R.id.tvInfo3);

		imgBtnBack = (ImageButton)findViewById(R.id.imageBtnBack);

		btnFC = (Button)findViewById(R.id.btnFC);
		btnFC.setBackgroundColor(nDotC);
		btnBC = (Button)findViewById(R.id.btnBC);
		btnBC.setBackgroundColor(nDotBC);

		etInputTxt = (EditText)findViewById(R.id.editInputTxt);
		etInputTxt.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
		etInputTxt.addTextChangedListener(mInputTxtWatcher);

		// Only the first creation in the process clears strSlText; later sessions show the kept
		// text again in doSetSlMode.
		if(!bHasInitParam) {
			bHasInitParam = true;
			strSlText = "";
		}

		setBtnPasteModeState(mPasteMode);
		mSeekBarR = (SeekBar)findViewById(R.id.seekbarR);
        mSeekBarG = (SeekBar)findViewById(R.id.seekbarG);
        mSeekBarB = (SeekBar)findViewById(R.id.seekbarB);
		nCurRGBThresh[0] = EditLedDot.g_nRThreshV;
		nCurRGBThresh[1] = EditLedDot.g_nGThreshV;
		nCurRGBThresh[2] = EditLedDot.g_nBThreshV;
		bNotColor = EditLedDot.g_bNotColor;
		// The listeners are attached only after these calls, so setting the initial positions
		// triggers no clip refresh.
		mSeekBarR.setProgress(MAX_RGBTHRESH- nCurRGBThresh[0]);
        mSeekBarG.setProgress(MAX_RGBTHRESH- nCurRGBThresh[1]);
        mSeekBarB.setProgress(MAX_RGBTHRESH- nCurRGBThresh[2]);
		mSeekBarR.setOnSeekBarChangeListener(this);
        mSeekBarG.setOnSeekBarChangeListener(this);
        mSeekBarB.setOnSeekBarChangeListener(this);
        listRGBThreshPercent(0);
        listRGBThreshPercent(1);
        listRGBThreshPercent(2);

		// All three views report to onTouch; the handlers work in raw screen coordinates, so it
		// does not matter which view the finger landed in.
		svEditSect.setOnTouchListener(this);
		hsvEditSect.setOnTouchListener(this);
		ivEditSect.setOnTouchListener(this);

		Bundle bd = getIntent().getExtras();
		int idx = bd.getInt("EditDotIdx", -1);
		int nInputDotW = bd.getInt("EditDotW", mEditLedSect.mledScrH);
		if(idx == -1) {						// 添加新的像素块
			doEditNewDot(nInputDotW);
		}else {							//编辑原来的像素块
			nCurEditIdx = idx;
			nStartIdx = mEditLedSect.mCurUserDefNum;
			doEditDot(nStartIdx+idx, true);
		}
		doRefreshPreview(null);
        spLineW = (Spinner)findViewById(R.id.spLineW);
        simpleAdapter = new SimpleAdapter(this,this.getListData(),R.layout.bmp_item,
                new String[]{"npic"},
                new int[]{R.id.imageview});
        spLineW.setAdapter(simpleAdapter);
        spLineW.setOnItemSelectedListener(new OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// 线宽
				nCurLineWNo = position;
				// Same formula as in calcGridXs, so the stroke width scales with the grid.
				nCurLineW = nCurLineWNo*2*mGridCur/4+1;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
        });
        spLineW.setSelection(nCurLineWNo, true);
		ImageButton btnPaste = (ImageButton)findViewById(R.id.btnPaste);
		// doEditNewDot or doEditDot above has just reset bHasCopy, so paste starts disabled.
		btnPaste.setEnabled(bHasCopy);
		SetButtonHandle();

		// -1 leaves mShape as it is and only highlights its button and sets up the controls.
		doSetSlMode(-1);
	}

	// 计算合适的放大倍数
	void calcGridXs() {
        // Derives the fit, minimum, maximum and start grid from the screen width. Example: screen
        // 1080, picture 64x16: fit 1080/64 = 16, start and max 1080/16 = 67 (67*64 = 4288 is under
        // 8192), min 16/3 = 5, so the picture opens at 67. For 256x16 the cap gives 8192/256 = 32,
        // the floor then lifts max to 64, and the start 67 is clamped to 64.
        int nw = DeviceScanActivity.screenWidth;
        int ww = nCurEditW;
        if(ww < nCurEditH)
        	ww = nCurEditH;
        mGridFit = nw / ww;				// 氏整个图显示在屏幕上的格距
        int mn = nw / nCurEditH;		// 高度等于屏幕宽度时的格距
        int sw = 8192;
        mGridMax = mn;					// 最大格距
        // Caps the magnified length of the longer side at 8192 pixels; the floor of 64 is applied
        // afterwards and takes precedence over this cap.
        if(mGridMax * ww > sw) {		// 如果某边超过限定值, 按这一边重新计算
        	mGridMax = sw / ww;
        }
        if(mGridMax < 64)
        	mGridMax = 64;
        mGridMin = mGridFit / 3;		// 最小格距
        if(mGridMin < 4)
        	mGridMin = 4;
        if(mGridFit < mGridMin)
        	mGridFit = mGridMin;
        if(mGridFit > mGridMax)
        	mGridFit = mGridMax;

        mGridCur = mn;					// 初始格距
        if(mGridCur < mGridMin)
        	mGridCur = mGridMin;
        if(mGridCur > mGridMax)
        	mGridCur = mGridMax;

        nCurLineW = nCurLineWNo*2*mGridCur/4+1;
	}

	// 重新开始一个新的工作区，等待用户画图
	void doEditNewDot(int nDotW) {
        // Starts an unsaved picture (nCurEditIdx -1, so the first save creates a new file name) at
        // least 1 dot wide and as tall as the screen, filled with g_DotClrTab[0]; the copy is
        // dropped and undo history cleared.
        nCurEditIdx = -1;
		nStartIdx = mEditLedSect.mCurUserDefNum;
		nCurEditW = nDotW < 1 ? 1 : nDotW;
		nCurEditH = mEditLedSect.mledScrH;
		int len = nCurEditW * nCurEditH;
		nLastRGBBuf = new int[len];
        nCurRGBBuf = new int[len];
        nBClipRGBBuf = new int[len];
        Arrays.fill(nLastRGBBuf, 0);
		Arrays.fill(nCurRGBBuf, EditLedDot.g_DotClrTab[0]);
		Arrays.fill(nBClipRGBBuf, 0);
        mEditLedDot.setEditRGBBuf(nCurEditW, nCurEditH, nCurRGBBuf);
        bHasCopy = false;
        mEditLedDot.clearUndo();
        calcGridXs();
	}

	// 编辑某个已有的图像
	void doEditDot(int idx, boolean bClearUndo) {
		// Loads bitmap idx, already offset by nStartIdx, into fresh buffers; a missing bitmap
		// gives a blank square of screen height, and a negative idx changes nothing. bClearUndo
		// false keeps the history when switching pictures from the open dialog.
		if(idx >= 0) {
			Bitmap bmp = mEditLedSect.getCurUserBmp(idx);
			if(bmp==null) {
				nCurEditW = mEditLedSect.mledScrH;
				nCurEditH = nCurEditW;
			}else {
				nCurEditW = bmp.getWidth();
				nCurEditH = bmp.getHeight();
			}
			int len = nCurEditW * nCurEditH;
			nLastRGBBuf = new int[len];
	        nCurRGBBuf = new int[len];
	        nBClipRGBBuf = new int[len];
	        Arrays.fill(nBClipRGBBuf, 0);

			if(bmp == null) {
				Arrays.fill(nCurRGBBuf, 0);
			}else {
				bmp.getPixels(nCurRGBBuf, 0, nCurEditW, 0, 0, nCurEditW, nCurEditH);
			}
	        mEditLedDot.setEditRGBBuf(nCurEditW, nCurEditH, nCurRGBBuf);
	        bHasCopy = false;
	        // Records the loaded pixels as the saved baseline, so saveCurEditDot writes nothing
	        // unless the user changes them.
	        System.arraycopy(mEditLedDot.nEditSectRGBBuf, 0, nLastRGBBuf, 0, nLastRGBBuf.length);
	        if(bClearUndo)
	        	mEditLedDot.clearUndo();
	        calcGridXs();
		}
	}
	
	/**
	 * Deletes the ticked user pictures; bCheckBoxSel[i] matches mListUserEditBmp entry i. Walking
	 * from the end keeps the lower indices valid while entries are removed. Only pictures whose
	 * file was deleted leave the list and are counted, and the count is reported even when it is
	 * 0.
	 */
	void doDelUserEditBmp(boolean[] bCheckBoxSel) {
		if(bCheckBoxSel==null || bCheckBoxSel.length==0)
			return;
		
		int m = 0, nm = bCheckBoxSel.length;
		String strFile;

		for(int i=nm-1; i>=0; i--) {
			if(bCheckBoxSel[i]) {
				strFile = mEditLedSect.mListUserEditBmp.get(i);
				if(delUserEditBmp(strFile)) {
					// The open picture moves up with the list; once deleted, saveCurEditDot refuses it.
					if(i < nCurEditIdx) nCurEditIdx--;
					else if(i == nCurEditIdx) nCurEditIdx = Integer.MAX_VALUE;
					mEditLedSect.mListUserEditBmp.remove(i);
					mEditLedSect.mCurUserEditNum--;
					mEditLedSect.mCurUserBmpNum--;
					m++;
				}
			}
		}
        if(m>0) {
        	bHasModiUserEditBmp = true;
        }
        String ss = m + " " + getString(R.string.delfileok);
        DeviceScanActivity.msgBox(EditDotActivity.this, ss);
	}

    /**
     * Four spinner rows, each a map with the key "npic" naming a line-width drawable, matching the
     * from-key given to the SimpleAdapter; the selected row becomes nCurLineWNo.
     */
    public List<Map<String, Object>> getListData() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Map<String,Object> map = new HashMap<String, Object>();
        map.put("npic", LINEW1);
        list.add(map);

        map = new HashMap<String, Object>();
        map.put("npic", LINEW2);
        list.add(map);

        map = new HashMap<String, Object>();
        map.put("npic", LINEW3);
        list.add(map);

        map = new HashMap<String, Object>();
        map.put("npic", LINEW4);
        list.add(map);

        return list;
    }

    @Override
	protected void onResume() {
        super.onResume();
        // Stopping first discards any earlier timer, since a TimerTask can be scheduled only once;
        // the new pair updates the visible column range every 250 ms after 100 ms.
        stopTimerListStat();
    	startTimerListStat();
    }

    @Override
	protected void onPause() {
        super.onPause();
        stopTimerListStat();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
       super.onWindowFocusChanged(hasFocus);
       // Runs after layout, when widths and global rectangles are real: sizes the text box to 2/5
       // of the screen and the red seek bar to the screen minus its label, then reapplies colour,
       // front/back highlight, grid and preview, each -1 meaning keep the current value.
       if (hasFocus) {
    	   ViewGroup.LayoutParams lp = etInputTxt.getLayoutParams();
    	   lp.width = DeviceScanActivity.screenWidth * 2 / 5;
    	   etInputTxt.setLayoutParams(lp);

    	   int lw = findViewById(R.id.tvPercentR).getLayoutParams().width;
    	   lp = mSeekBarR.getLayoutParams();
    	   lp.width = DeviceScanActivity.screenWidth - lw;
    	   mSeekBarR.setLayoutParams(lp);

    	   doSelectColor(-1);
    	   doSelectFBCMode(-1);
    	   doSetGridXs(-1);
    	   doRefreshPreview(null);
       }
    }

    //按返回键保存并关闭
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back saves and finishes through ReturnCancel before the default handling runs.
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			EditDotActivity.this.ReturnCancel();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled; the request code picks the follow-up.
		if(resultCode==RESULT_OK)
			{
			switch(requestCode) {
			case REQUEST_EDITUSERBMPOK:
				if (resultCode == RESULT_OK) {
				    int idx = data.getIntExtra("CurSel", -1);
				    if(idx!=-1) {
				    	// The open picture is saved before switching, and the undo history is kept
				    	// across the switch.
				    	if(saveCurEditDot()) {
				    		bHasModiUserEditBmp = true;
				    	}
				    	nCurEditIdx = idx;
				    	nStartIdx = data.getIntExtra("StartIdx", 0);
				    	doEditDot(nStartIdx+idx,false);
				    }
				}
		        break;

		    case REQUEST_IMPORTUSERBMPOK:
		        if (resultCode == RESULT_OK) {
		        	int idx = data.getIntExtra("CurSel", -1);
		        	if(idx!=-1) {
		        		int nStart = data.getIntExtra("StartIdx", 0);
		        		// 计算自定义格式应该的匹配的格距, 使整个图用屏幕最小的一边的尺寸
		        		if(adjustGridByUserBmp(nStart+idx)) {
		        			// The clip tool is entered first; the import itself is posted through
		        			// sendMsgImportToBClip so it runs after the tool change on a later
		        			// turn of the UI thread.
		        			switchToSlBClip();
		        			sendMsgImportToBClip(1, nStart+idx);
		        		}
		        	}
		        }
		        break;

		    case REQUEST_DELUSERBMPOK:
		        if (resultCode == RESULT_OK) {
		        	bCheckBoxSel = data.getBooleanArrayExtra("CheckBoxSel");
		        	doDelUserEditBmp(bCheckBoxSel);
		        }
		        break;

		    case REQUEST_IMPORTIMAGEOK:
		        if (resultCode == RESULT_OK) {
			        Uri uri = data.getData();
			        ContentResolver cr = this.getContentResolver();
					try {
				        // A failure to open or close the chosen content URI shows the no-file
				        // message and leaves the tool unchanged.
				        InputStream in = cr.openInputStream(uri);
				        Bitmap bitmap = BitmapFactory.decodeStream(in);
				        in.close();
				        switchToSlBClip();
				        // While mCurImportBmp is non-null, doSlBclipTouch does not snap touches to
				        // the grid; its next ACTION_UP clears it.
				        mCurImportBmp = bitmap;
				        sendMsgImportToBClip(2, 0);
					} catch (IOException e) {
						ToastUtil.showMessage(this, R.string.nofile);
					}
		        }
		        break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Places an imported image as a floating clip: the target is the picture's on-screen area cut
	 * to the canvas size, squared by its shorter side and centred on that area. Example: a 900x600
	 * area on a 1080x1500 canvas gives a 600x600 clip at left (l+r-600)/2. The image is stretched
	 * into that square whatever its aspect, and bUseRGBThresh turns on the threshold sliders and
	 * colour reduction.
	 */
	void doImportImage(Bitmap bitmap) {
		if(bitmap==null)
			return;
		int bw = bitmap.getWidth();
    	int bh = bitmap.getHeight();
    	if(bw==0 || bh == 0)
    		return;

    	Rect rcSect = new Rect();
    	int sw = rectCDraw.width();
    	int sh = rectCDraw.height();
    	getEditLedSectRect(rcSect);
    	rcBClip.set(rcSect);
		nSaveClipW = rcBClip.width();
		nSaveClipH = rcBClip.height();
		if(nSaveClipW==0 || nSaveClipH == 0){
			showControls();
			return;
		}
		if(nSaveClipW > sw)
			nSaveClipW = sw;
		if(nSaveClipH > sh)
			nSaveClipH = sh;
		if(nSaveClipW > nSaveClipH) {
			nSaveClipW = nSaveClipH;	//保持正方形
		}else {
			nSaveClipH = nSaveClipW;	//保持正方形
		}
		rcBClip.left = (rcSect.left+rcSect.right-nSaveClipW)/2;
		rcBClip.top = (rcSect.top+rcSect.bottom-nSaveClipH)/2;
		rcBClip.right = rcBClip.left+nSaveClipW;
		rcBClip.bottom = rcBClip.top+nSaveClipH;
		pushUndo();
		int ln = bw * bh;
		pixesTemp = null;
		pixesTemp = new int[ln];
		bitmap.getPixels(pixesTemp, 0, bw, 0, 0, bw, bh);
		// With no rectangle the 9-argument setClipData treats the whole destination as the target,
		// scaling the bw x bh image into the nSaveClipW x nSaveClipH buffer nPixelLast by nearest
		// neighbour.
		setClipData(nPixelLast, nSaveClipW, nSaveClipH, null, pixesTemp, bw, bh, false, false);
		pixesTemp = null;
		bHasBClip = true;
		bUseRGBThresh = true;
		doRefreshBClip();
		// Clearing bDownInit keeps the next touch from running doSetSlBclip, which would drop this
		// clip.
		bDownInit = false;
		showControls();
	}

    /**
     * Distance between the first two pointers, or 0 with fewer than two.
     */
    private float spacing(MotionEvent event) {
    	float f = 0;
    	if(event.getPointerCount()<2)
    		return f;
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        f = (float)Math.sqrt(x * x + y * y);
        return f;
     }

	// 返回时同样保存当前编辑
	void ReturnCancel() {
		// Backing out saves just like confirming.
		EditDotActivity.this.ReturnOK();
	}

	/**
	 * Removes the overlay window first, since it is attached to the WindowManager rather than to
	 * this activity's views; then saves, reports HasModiUserEditBmp and keeps the text box content
	 * in the static strSlText for the next session.
	 */
	void ReturnOK() {
		removeDrawImageView();
		if(saveCurEditDot()) {
    		bHasModiUserEditBmp = true;
		}

		Intent myIntent = getIntent();
    	myIntent.putExtra("HasModiUserEditBmp", bHasModiUserEditBmp);
        setResult(RESULT_OK, myIntent);
        strSlText = etInputTxt.getText().toString();
        EditDotActivity.this.finish();
	}

	// 按格距设置编辑区的大小和位置
	void doSetGridXs(int nGridXs) {
        // Sizes ivEditSect to grid times picture dots and centres its frame on each axis where it
        // fits; sh runs from the top of the scroll view to the top of the bottom button bar.
        // Before layout sw is 0 and both axes are centred. Example: grid 10, picture 64x16 in a
        // 1080x1200 area gives 640x160, centred both ways.
        Rect rc1 = new Rect();
        Rect rc2 = new Rect();
        svEditSect.getGlobalVisibleRect(rc1);
        findViewById(R.id.hsvBottomBtn).getGlobalVisibleRect(rc2);

        if(nGridXs<=0)
        	nGridXs = mGridCur;

        int sw = rc1.width();
        int sh = rc2.top - rc1.top;

        int ww = nGridXs * mEditLedDot.nCurEditW;
        int hh = nGridXs * mEditLedDot.nCurEditH;
        ViewGroup.LayoutParams lp = ivEditSect.getLayoutParams();
        lp.width = ww;
        lp.height = hh;
        ivEditSect.setLayoutParams(lp);


		// One LayoutParams object is applied to both the frame and the horizontal scroll view.
		FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams
		 (FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.NO_GRAVITY;
        if(ww<=sw || sw==0)	//  宽度小于屏幕宽度水平居中
        	llp.gravity |= Gravity.CENTER_HORIZONTAL;
        if(hh<=sh || sw==0)	//  高度小于可见高度垂直居中
            llp.gravity |= Gravity.CENTER_VERTICAL;
        flEditSect.setLayoutParams(llp);
        hsvEditSect.setLayoutParams(llp);
        // EditLedDot then rebuilds its magnified bitmap for the new grid.
        mEditLedDot.setEditSectGridXs(nGridXs, ivEditSect);
        listInfo1();
	}

    private Timer mTimerListStat = null;
	private TimerTask mTaskListStat = null;
	/**
	 * Creates the timer and task only when absent; stopTimerListStat nulls both, so after a stop a
	 * new pair is made.
	 */
	void startTimerListStat() {
		if(mTimerListStat==null) {
			mTimerListStat = new Timer();
		}
		if(mTaskListStat == null) {
			mTaskListStat = new TimerTask() {
					@Override
					public void run() {
						Message message = new Message();
						message.what = 1;
						handlerStat.sendMessage(message);
					}
			};
	    }
		mTimerListStat.schedule(mTaskListStat, 100, 250);
	}

	void stopTimerListStat(){
		if(mTimerListStat!=null)
			mTimerListStat.cancel();
		mTimerListStat = null;
		if(mTaskListStat!=null)
			mTaskListStat.cancel();
		mTaskListStat = null;
	}

    Handler handlerStat = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case 1:
            	listInfo2();
            	break;
            }
            super.handleMessage(msg);
        }
    };

	private int nLeftPos = -1;
    private int nRightPos = -1;
    private int nCurX = -1;
    private int nCurY = -1;
    /**
     * Shows the 1-based first and last picture columns visible in the scroll view. Example: grid
     * 10, picture left edge at -35 on a 1080-wide view: first = 35/10 + 1 = 4; last = (1079+35)/10
     * = 111, which for a 64-wide picture is capped to 64. The text view is touched only when a
     * value changes.
     */
    private void listInfo2() {
        svEditSect.getGlobalVisibleRect(rcTmp);
        int sw = rcTmp.width();
        getEditLedSectRect(rcTmp);
        int x1,x2;
        x1 = (0-rcTmp.left) / mGridCur;
        x2 = (sw-1-rcTmp.left) / mGridCur;
        if(x1<0)
        	x1 = 0;
        x1++;
        if(x2>=nCurEditW)
        	x2 = nCurEditW;
        else
        	x2++;
        if(x1!=nLeftPos || x2!=nRightPos) {
            nLeftPos = x1;
            nRightPos = x2;
            String ss = "L:"+x1+"\nR:"+x2;
            tvInfo2.setText(ss);
        }
    }

    /**
     * Shows the 1-based dot under the raw touch point, or clears the text outside the picture.
     * Example: grid 20, picture left 100, x 157 gives 57/20 + 1 = 3.
     */
    private void listInfo3(int x, int y) {
        getEditLedSectRect(rcTmp);
        int x1,y1;
        x1 = (x-rcTmp.left) / mGridCur + 1;
        y1 = (y-rcTmp.top) / mGridCur + 1;
        if(x1<1 || x1>nCurEditW)
        	x1 = -1;
        if(y1<1 || y1>nCurEditH)
        	y1 = -1;

        if(x1!=nCurX || y1!=nCurY) {
        	nCurX = x1;
        	nCurY = y1;
        	if(x1==-1 || y1==-1) {
        		tvInfo3.setText("");
        	}else {
        		String ss = "X:" + nCurX + "\nY:" + nCurY;
        		tvInfo3.setText(ss);
        	}
        }
    }

    void listInfo1() {
        String ss = "" + nCurEditW + "x" + nCurEditH;
        tvInfo1.setText(ss);
    }

    /**
     * Text mode uses a fixed canvas 128 dots wide and as tall as the picture, in dot units at 0,0;
     * other tools use the scroll view's on-screen rectangle in screen pixels and return early
     * before layout. Bitmap and buffers are rebuilt only on a size change, then painted with
     * CLR_CANVASBK and given the current stroke width and colour.
     */
    void initCDraw() {
        int sw,sh;
        if(mShape==SL_TEXT){	//固定大小
        	sw = 128;
        	sh = mEditLedDot.nCurEditH;
        	rectCDraw.set(0,0,sw,sh);
        }else{
        	svEditSect.getGlobalVisibleRect(rectCDraw);
        	sw = rectCDraw.width();
        	sh = rectCDraw.height();
        	if(sw==0 || sh==0)
        		return;
        }
		if(bmpCDraw == null ||
			bmpCDraw.getWidth() != sw || bmpCDraw.getHeight() != sh) {
			int ln = sw * sh;
			nPixelSrc = new int[ln];
			nPixelLast = new int[ln];
			Arrays.fill(nPixelLast, CLR_CANVASBK);	//之前的点
			paintCDraw = new Paint(Paint.DITHER_FLAG);
			bmpCDraw = Bitmap.createBitmap(sw, sh, mCurConfig);
			canvasCDraw = new Canvas(bmpCDraw);
			// Anti-aliasing off keeps edge pixels in the exact tool colour instead of blends.
			paintCDraw.setAntiAlias(false);
			if(mShape==SL_TEXT){
				Typeface fontFace1 = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
				paintCDraw.setTypeface(fontFace1);
			}
			paintCDraw.setStyle (Paint.Style.FILL);
			paintCDraw.setColor(CLR_CANVASBK);
			canvasCDraw.drawRect(0, 0, sw, sh, paintCDraw);

			paintCDraw.setStyle (Paint.Style.STROKE);
			paintCDraw.setStrokeWidth(nCurLineW);
			paintCDraw.setColor(nDotC);
		}
	}

	/**
	 * Resets canvas pixels and the dot record to background; needs initCDraw to have run, and does
	 * nothing for an empty canvas.
	 */
	void clearCDraw() {
		int n = nPixelSrc.length;
		int ww = rectCDraw.width();
    	int hh = rectCDraw.height();
    	if(ww==0 || hh==0 || n==0)
    		return;
		Arrays.fill(nPixelSrc, CLR_CANVASBK);
		Arrays.fill(nPixelLast, CLR_CANVASBK);
		bmpCDraw.setPixels(nPixelSrc, 0, ww, 0, 0, ww, hh);
	}

	/**
	 * Checks the colour, tool and paste-mode tables first, passing the index within the table,
	 * then the key buttons, then the remaining ids one by one.
	 */
	OnClickListener handler = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int idv = v.getId();
			int i;
			for(i=0; i<nBtnClrID.length; i++) {
				if(idv==nBtnClrID[i]){
					doSelectColor(i);
					return ;
				}
			}
			for(i=0; i<nBtnSlID.length; i++) {
				if(idv==nBtnSlID[i]){
					doSetSlMode(i);
					return ;
				}
			}
			for(i=0; i<nBtnPModeID.length; i++) {
				if(idv==nBtnPModeID[i]){
					doSelectPasteMode(i);
					return ;
				}
			}

			if(doOnBtnKey(idv))
				return ;
			if(idv == R.id.imageBtnBack) {
				ReturnCancel();
			}else
			if(idv == R.id.btnFC || idv == R.id.btnBC) {
				doSelectFBCMode(idv==R.id.btnFC ? 0:1);
			}else
			if(idv == R.id.btnUndo) {
				doUndo();
			}else
			if(idv == R.id.btnRedo) {
				doRedo();
			}else
			if(idv == R.id.btnClear) {
				doBtnClear();
			}else
			if(	idv == R.id.btnZoomFit||
				idv == R.id.btnZoomIn ||
				idv == R.id.btnZoomOut||
				idv == R.id.btnZoomMin||
				idv == R.id.btnZoomMax){
				doOnBtnZoom(idv);
			}else
			if(idv == R.id.btnRemove){
				doBtnRemoveUserBmp();
			}else
			if(idv == R.id.btnAddNew) {
				doBtnAddNew();
			}else
			if(idv == R.id.btnOpenUserBmp) {		//打开自定义图片
				doBtnOpenUserBmp();
			}else
			if(idv == R.id.btnImportUserBmp){
				doBtnImportUserBmp();		//导入自定义图片
			}else
			if(idv == R.id.btnImportImage){
				doBtnImportImage();			//导入图片
			}else
			if(idv == R.id.btnCopy){
				doBtnCopy();
			}else
			if(idv == R.id.btnPaste){
				doBtnPaste();
			}else
			if(idv == R.id.btnFlipVert){
				doBtnFlip(0);
			}else
			if(idv == R.id.btnFlipHori){
				doBtnFlip(1);
			}else
			if(idv == R.id.btnRotate180){
				doBtnFlip(2);
			}else
			if(idv == R.id.btnInvertWhite){
				doBtnFlip(3);
			}else
			if(idv == R.id.btnTxtRefresh){		// 附加到编辑区
				doBtnTxtRefresh();
			}
		}
	};

	/**
	 * Every id in the six tables must exist in the layout, because findViewById's result is used
	 * directly.
	 */
	void SetButtonHandle() {
        int i;
        for(i=0; i<nBtnID.length; i++) {
        	findViewById(nBtnID[i]).setOnClickListener(handler);
        }
        for(i=0; i<nBtnEditSectOprID2.length; i++) {
            findViewById(nBtnEditSectOprID2[i]).setOnClickListener(handler);
        }
        for(i=0; i<nBtnClrID.length; i++) {
        	findViewById(nBtnClrID[i]).setOnClickListener(handler);
        }
        for(i=0; i<nBtnSlID.length; i++) {
        	findViewById(nBtnSlID[i]).setOnClickListener(handler);
        }
        for(i=0; i<nBtnPModeID.length; i++) {
        	findViewById(nBtnPModeID[i]).setOnClickListener(handler);
        }
        for(i=0; i<nBtnFBCID.length; i++) {
        	findViewById(nBtnFBCID[i]).setOnClickListener(handler);
        }
	}

	/**
	 * The dialog's OK runs listenerInputW, which reads the width typed into
	 * DeviceScanActivity.mEtinputDotW.
	 */
	void doBtnAddNew() {
		DeviceScanActivity.doNewEditDotDialog(this, listenerInputW);
    }

    final DialogInterface.OnClickListener listenerInputW = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			// Values at or below 0 become 1 and anything above MAX_DOT_W becomes MAX_DOT_W; the
			// current picture is saved before the new one replaces it.
			String str = DeviceScanActivity.mEtinputDotW.getText().toString();
			str = str.trim();
			DeviceScanActivity.mInputDotW = EditLedSect.strToInt(str, 0);
			if(DeviceScanActivity.mInputDotW<=0)
				DeviceScanActivity.mInputDotW = 1;
			if(DeviceScanActivity.mInputDotW > EditLedDot.MAX_DOT_W)
				DeviceScanActivity.mInputDotW = EditLedDot.MAX_DOT_W;

	        if(saveCurEditDot()) {
	    		bHasModiUserEditBmp = true;
			}

			doNewEditDot(DeviceScanActivity.mInputDotW);
		}
	};

    /**
     * Unlike onCreate, the views are already laid out here, so grid and preview are applied at
     * once.
     */
    void doNewEditDot(int nInputDotW) {
		doEditNewDot(nInputDotW);
		doSetGridXs(-1);
		doRefreshPreview(null);
	}

    //打开自定义图片
	void doBtnOpenUserBmp() {
		// Switching to the pointer tool first commits any floating clip or text into the picture,
		// so it is included in the save done on return.
		if(mShape!=SL_CUR)
			doSetSlMode(SL_CUR);
		// ImportPicActivity opens with a different ImportMode for opening (4), deleting (5) and
		// importing (3) user pictures; the request code tells onActivityResult which reply it is.
		Intent intent = new Intent(this, ImportPicActivity.class);
		intent.putExtra("ImportMode", 4);
        startActivityForResult(intent, REQUEST_EDITUSERBMPOK);
	}
	
	void doBtnRemoveUserBmp() {
		Intent intent = new Intent(this, ImportPicActivity.class);
		intent.putExtra("ImportMode", 5);
        startActivityForResult(intent, REQUEST_DELUSERBMPOK);
	}

	void doBtnImportImage() {
		// Lets the system pick any image; the result arrives as a content URI under
		// REQUEST_IMPORTIMAGEOK.
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, REQUEST_IMPORTIMAGEOK);
	}

	void doBtnImportUserBmp() {
		Intent intent = new Intent(this, ImportPicActivity.class);
		intent.putExtra("ImportMode", 3);
        startActivityForResult(intent, REQUEST_IMPORTUSERBMPOK);
	}

    /**
     * Copies the floating clip's stored pixels, nSaveClipW x nSaveClipH at screen scale row by
     * row, out of nPixelLast; without a clip nothing changes.
     */
    void doBtnCopy() {
    	if(!bHasBClip)
    		return;
    	nCopyBClipBuf = null;
    	int ln = nSaveClipW * nSaveClipH;
    	if(ln==0)
    		return;
    	nCopyBClipW = nSaveClipW;
    	nCopyBClipH = nSaveClipH;
    	nCopyBClipBuf = new int[ln];
    	System.arraycopy(nPixelLast, 0, nCopyBClipBuf, 0, ln);

    	bHasCopy = true;
		ImageButton btnPaste = (ImageButton)findViewById(R.id.btnPaste);
		btnPaste.setEnabled(bHasCopy);
	}

    /**
     * Commits the current tool, enters the clip tool if needed and always restarts it empty with a
     * new overlay. Returns true when the tool actually changed, in which case callers post their
     * paste or import instead of running it at once.
     */
    boolean switchToSlBClip() {
    	boolean bb = false;
    	doUpdateLastShape();
    	bBClipMoved = false;
    	if(mShape!=SL_BCLIP) {
            doSetSlMode(SL_BCLIP);
            bDownInit = false;
            bb = true;
    	}
    	doSetSlBclip();
    	return bb;
    }

    /**
     * Inside the clip tool the paste runs at once; after a tool change it is posted with mode 0.
     */
    void doBtnPaste() {
    	if(!bHasCopy || nCopyBClipBuf==null)
    		return;
    	if(!switchToSlBClip()) {
        	doPaste();
    	}else {
    		sendMsgImportToBClip(0, 0);
    	}
    }

    void doPaste() {
    	// Puts the copied pixels as a floating clip at the picture's on-screen top-left corner, at
    	// the copied size, with bUseRGBThresh off so they keep their copied colours.
    	pushUndo();

    	Rect rcSect = new Rect();
        getEditLedSectRect(rcSect);
        rcBClip.set(rcSect);
		nSaveClipW = nCopyBClipW;
		nSaveClipH = nCopyBClipH;
		rcBClip.right = rcBClip.left+nSaveClipW;
		rcBClip.bottom = rcBClip.top+nSaveClipH;
		if(nSaveClipW==0 || nSaveClipH == 0){
			showControls();
			return;
		}
		int ln = nSaveClipW * nSaveClipH;
		System.arraycopy(nCopyBClipBuf, 0, nPixelLast, 0, ln);

		bHasBClip = true;
		bUseRGBThresh = false;
		doRefreshBClip();
		bDownInit = false;
		showControls();
    }

    /**
     * Picture chosen for import, kept for doImportUserBmp, which runs after the delayed message.
     */
    Bitmap bmpCurImprotUserBmp = null;
	// 自定义格式应该的匹配的格距, 使整个图用屏幕最小的一边的尺寸
	boolean adjustGridByUserBmp(int idx) {
		// Loads the chosen user picture and lowers mGridCur one step at a time until its magnified
		// area in pixels is no larger than the canvas area, or the minimum is reached. Example:
		// canvas 1080x1500 = 1,620,000; picture 64x16 at grid 40 gives 2560x640 = 1,638,400, too
		// big, and grid 39 gives 1,557,504 and stops. The area test allows a clip wider than the
		// canvas. Returns true for any non-empty bitmap.
		boolean result = false;
		bmpCurImprotUserBmp = mEditLedSect.getCurUserBmp(idx);
		if(bmpCurImprotUserBmp != null) {
			int bw = bmpCurImprotUserBmp.getWidth();
			int bh = bmpCurImprotUserBmp.getHeight();
			int len = bw * bh;
        	if(len!=0){
        		int sw = rectCDraw.width();
        		int sh = rectCDraw.height();
        		int ls = sw * sh;

            	// 自定义格式应该的匹配的格距, 使整个图用屏幕最小的一边的尺寸
        		nSaveClipW = mGridCur * bw;
        		nSaveClipH = mGridCur * bh;
        		int ln = nSaveClipW * nSaveClipH;
        		int nOldGrid = mGridCur;
        		while(ls < ln && mGridCur != mGridMin) {
        			mGridCur--;
                	// 自定义格式应该的匹配的格距, 使整个图用屏幕最小的一边的尺寸
            		nSaveClipW = mGridCur * bw;
            		nSaveClipH = mGridCur * bh;
            		ln = nSaveClipW * nSaveClipH;
        		}
        		if(nOldGrid != mGridCur) {
        			doSetGridXs(mGridCur);
        		}
        		return true;
        	}
		}
		return result;
	}

	/**
	 * Places the kept user picture as a floating clip at the picture's top-left, each dot
	 * magnified to a grid-by-grid block; it stops, only refreshing the controls, when the
	 * magnified area exceeds nPixelLast, the same area test adjustGridByUserBmp used.
	 */
	void doImportUserBmp(){
		if(bmpCurImprotUserBmp==null)
			return ;
		int bw = bmpCurImprotUserBmp.getWidth();
		int bh = bmpCurImprotUserBmp.getHeight();
		int len = bw * bh;
    	if(len==0)
    		return;

    	Rect rcSect = new Rect();
    	getEditLedSectRect(rcSect);
    	rcBClip.set(rcSect);
		// 自定义格式应该的匹配的格距, 使整个图用屏幕最小的一边的尺寸
		nSaveClipW = mGridCur * bw;
		nSaveClipH = mGridCur * bh;
		int ln = nSaveClipW * nSaveClipH;
		rcBClip.right = rcBClip.left+nSaveClipW;
		rcBClip.bottom = rcBClip.top+nSaveClipH;
		if(ln > nPixelLast.length) {
			showControls();
			return ;
		}

		pushUndo();
        int nSrcRGBBuf[] = new int[len];
		bmpCurImprotUserBmp.getPixels(nSrcRGBBuf, 0, bw, 0, 0, bw, bh);

		// Recoloured by EditLedDot.AdjustColor before scaling; the thresholds are not applied to
		// this clip.
		EditLedDot.AdjustColor(nSrcRGBBuf, CLR_CANVASBK,
				EditLedDot.g_DotClrTab[0], Color.RED, true);
		EditLedDot.setScalePixels(nSrcRGBBuf, bw, bh, nPixelLast, nSaveClipW, nSaveClipH);

		bHasBClip = true;
		bUseRGBThresh = false;
		doRefreshBClip();
		bDownInit = false;
		showControls();
	}

	Bitmap mCurImportBmp = null;

    /**
     * Runs the deferred paste (0), user-picture import (1) or image import (2) on the UI thread.
     */
    Handler handlerMsgImportToBClip = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case 0:
             	doPaste();
    			break;
            case 1:
            	doImportUserBmp();
            	break;
            case 2:
            	doImportImage(mCurImportBmp);
            	break;
            }
            super.handleMessage(msg);
        }
    };

	/**
	 * Sleeps 100 ms on a worker thread and then hands the message to handlerMsgImportToBClip, so
	 * the work runs on the UI thread after the pending tool change and layout updates. arg1
	 * carries idx.
	 */
	void sendMsgImportToBClip(final int mode, final int idx) {
        final Message message = new Message();
        message.what = mode;
        message.arg1 = idx;
        new Thread(new Runnable() {
			@Override
			public void run() {
		        try {
		        	Thread.sleep(100L);
		        } catch (InterruptedException e) {
		            e.printStackTrace();
		        }
		        handlerMsgImportToBClip.sendMessage(message);
			}
        }).start();
	}

	/**
	 * In and out change the dot size by one within mGridMin..mGridMax; the final branch serves the
	 * max button.
	 */
	void doOnBtnZoom(int idv) {
		if(idv == R.id.btnZoomIn) {
			mGridCur++;
			if(mGridCur > mGridMax)
				mGridCur = mGridMax;
		}else
		if(idv == R.id.btnZoomOut) {
			mGridCur--;
			if(mGridCur < mGridMin)
				mGridCur = mGridMin;
		}else
		if(idv == R.id.btnZoomFit) {
			mGridCur = mGridFit;
		}else
		if(idv == R.id.btnZoomMin) {
			mGridCur = mGridMin;
		}else {
			mGridCur = mGridMax;
		}
        doSetGridXs(mGridCur);
	}

	/**
	 * Returns false for ids outside the first KEYBTNID_N entries. Delete sends null, which
	 * addStrToEdit treats as backspace; key i sends character i-1 of strKeyTab.
	 */
	boolean doOnBtnKey(int id) {
    	boolean handled = true;
		int i;
		for(i=0; i<KEYBTNID_N; i++) {
			if(nBtnID[i]==id) {
				String str;
				if(id == R.id.imageButtondel)
					str = null;
				else
					str = String.format("%c", strKeyTab.charAt(i-1));
				addStrToEdit(str);
				return handled;
			}
		}
		handled = false;
		return handled;
	}

	/**
	 * idx 0 or 1 stores the mode and any other value reapplies the stored one. With equal non-zero
	 * widths the chosen button grows by 5/4; once one is larger, that size is reused and the other
	 * gets the smaller one. Example: both 80x60 gives 100x75 and 80x60, and choosing the other
	 * next swaps them. Nothing changes only when both widths are 0.
	 */
	void doSelectFBCMode(int idx) {			// 被选择的按钮放大显示
		if(idx>=0 && idx<=1) {
			nCurFBCMode = idx;
		}else {
			idx = nCurFBCMode;
		}
		ViewGroup.LayoutParams lp1 = btnFC.getLayoutParams();
		ViewGroup.LayoutParams lp2 = btnBC.getLayoutParams();
		int w1 = lp1.width;
		int w2 = lp2.width;
		int h1 = lp1.height;
		int h2 = lp2.height;
		if(w1!=w2 || w1!=0) {
			int w,h;
			if(w1<w2) {
				w = w2;
				h = h2;
			}else
			if(w1>w2) {
				w = w1;
				h = h1;
				w1 = w2;
				h1 = h2;
			}else {
				w = w1 * 5 / 4;
				h = h1 * 5 / 4;
			}
			if(idx==0) {
				lp1.width = w;
				lp1.height = h;
				lp2.width = w1;
				lp2.height = h1;
			}else {
				lp2.width = w;
				lp2.height = h;
				lp1.width = w1;
				lp1.height = h1;
			}
			btnFC.setLayoutParams(lp1);
			btnBC.setLayoutParams(lp2);
		}
	}

	/**
	 * idx 0 or 1 puts g_DotClrTab[idx] into the foreground or background according to nCurFBCMode;
	 * any other idx only repaints that button. In text mode the box takes the colours, its
	 * background made fully transparent in transparent paste mode by clearing the alpha byte, and
	 * the preview is redrawn.
	 */
	void doSelectColor(int idx) {		// 只有被选择的颜色才会变化
		boolean bb;
		if(idx>=0 && idx<2) {
			bb = true;
		}else {
			bb = false;
		}
		if(nCurFBCMode==0) {
			if(bb)
				nDotC = EditLedDot.g_DotClrTab[idx];
			btnFC.setBackgroundColor(nDotC);
		}else {
			if(bb)
				nDotBC = EditLedDot.g_DotClrTab[idx];
			btnBC.setBackgroundColor(nDotBC);
		}

		if(bb) {
			if(mShape==SL_TEXT) {
				etInputTxt.setTextColor(nDotC);
				etInputTxt.setBackgroundColor(mPasteMode==PASTEMODE_O ? nDotBC : nDotBC & 0xFFFFFF);
				doInputTxtChange(null);
			}else
			if(paintCDraw!=null) {
				paintCDraw.setColor(nDotC);
			}
		}
	}

	/**
	 * Right and bottom edges are excluded, as in Rect.contains.
	 */
	static public boolean isInRect(Rect rc, int x, int y) {
		return (x>=rc.left && x<rc.right &&
				y>=rc.top  && y<rc.bottom);
	}

	/**
	 * Fills rc with the picture's on-screen rectangle: the offset from getGlobalVisibleRect is
	 * ivEditSect's origin even when it is scrolled partly off screen, so left and top may be
	 * negative, and the size is grid times picture dots.
	 */
	void getEditLedSectRect(Rect rc) {
		if(rc==null)
			return;
		ivEditSect.getGlobalVisibleRect(rc, ptOffEditSect);
		rc.left = ptOffEditSect.x;
		rc.top = ptOffEditSect.y;
		rc.right = rc.left + mGridCur * mEditLedDot.nCurEditW;
		rc.bottom = rc.top + mGridCur * mEditLedDot.nCurEditH;
	}

	Rect rcTxtBounds = new Rect();		// 当前文本内容的边界框

	/**
	 * Drawing tools ignore a down whose raw point lies outside the scroll view's visible
	 * rectangle.
	 */
	boolean isInSVEditSect(float fx, float fy) {
		int x = (int)fx;
		int y = (int)fy;
		svEditSect.getGlobalVisibleRect(rcTmp);
		return rcTmp.contains(x, y);
	}

	int[] pixesTemp = null;
	/**
	 * Updates the dot coordinate display for every event. The first down after a tool change runs
	 * doInitSlMode here (text was already set up in doSetSlMode), so the canvas is sized from the
	 * laid-out scroll view.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean bb;
    	if(v==mSeekBarR) {
    		return true;
    	}
        listInfo3((int)event.getRawX(), (int)event.getRawY());
    	if(event.getAction()==MotionEvent.ACTION_DOWN && bDownInit) {
    		if(mShape != SL_TEXT)			// 初始化当前模式
    			doInitSlMode();
    		bDownInit = false;
    	}
        if(mShape==SL_CUR) {
        	bb = doSlCurTouch(event);
        }else{
        	bb = doSlDrawTouch(event);
        }
        return bb;
    }

	/**
	 * Receives touches that no view consumed, with the same first-down set-up; the pointer tool
	 * has no handler here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
    	if(event.getAction()==MotionEvent.ACTION_DOWN && bDownInit) {
    		doInitSlMode();				// 初始化当前模式
    		bDownInit = false;
    	}
    	if(doSlDrawTouch(event))
    		return true;
    	return super.onTouchEvent(event);
	}

	/**
	 * Box and filled box share doSlBoxTouch, circle and filled circle share doSlCircleTouch;
	 * bFillMode is set before each call.
	 */
	boolean doSlDrawTouch(MotionEvent event) {
    	boolean bb = false;
		switch(mShape) {
		case SL_CUR:
			break;
		case SL_DOT:
			bb = doSlDotTouch(event);
			break;
		case SL_LINE:
			bb = doSlLineTouch(event);
			break;
		case SL_BOX:
			bFillMode = false;
			bb = doSlBoxTouch(event);
			break;
		case SL_FBOX:
			bFillMode = true;
			bb = doSlBoxTouch(event);
			break;
		case SL_CIRCLE:
			bFillMode = false;
			bb = doSlCircleTouch(event);
			break;
		case SL_FCIRCLE:
			bFillMode = true;
			bb = doSlCircleTouch(event);
			break;
		case SL_FILL:
			bb = doSlFillTouch(event);
			break;
		case SL_TEXT:
    		bb = doSlTextTouch(event);
			break;
		case SL_BCLIP:
    		bb = doSlBclipTouch(event);
    		break;
		}
		return bb;
	}

    /**
     * Finger distance measured when the second finger goes down; it is not updated afterwards.
     */
    private float oldDist;
    //双指缩放
    public boolean doSlCurTouch(MotionEvent event) {
    	// Pinch zoom: once the distance differs from the start by more than 50 px, the ratio, held
    	// within 0.5..2, raises the grid by round(scale) or lowers it by int(1/scale). Example:
    	// 200 to 300 px gives 1.5 and +2; 200 to 120 gives 0.6 and -1. Since oldDist stays fixed,
    	// every later move past the threshold steps again.
    	boolean bb = false;
    	float newDist;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2)
                	oldDist = spacing(event);// 判断距离为两点手指之间的距离
                break;

            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 2) {
                	newDist = spacing(event);
                    if (Math.abs(newDist - oldDist) > 50f) {			// 如果超过50个像素
                    	//取旧距离与新距离之商为缩放比率
                        scale = newDist / oldDist;
                        if(scale > 2.0f)
                        	scale = 2.0f;
                        if(scale < .5)
                        	scale = 0.5f;

                        int nOldGrid = mGridCur;
                        if(scale >= 1.0f)
                        	mGridCur += (int)(scale+0.5f);
                        else
                        	mGridCur -= (int)(1.0f / scale);
                        if(mGridCur < mGridMin)
                        	mGridCur = mGridMin;
                        if(mGridCur > mGridMax)
                        	mGridCur = mGridMax;
                        if(nOldGrid != mGridCur)
                        	doSetGridXs(mGridCur);
                        bb = true;
                    }
                }
                break;
        }
        return bb;
    }

	/**
	 * Previous point of the freehand path. bDown marks a gesture that began inside the scroll view
	 * and is shared by all drawing tools.
	 */
	float moveX=-1, moveY=-1;
	boolean bDown = false;

    /**
     * Freehand drawing: the path is built in canvas coordinates (raw minus rectCDraw's corner)
     * from quadratic segments ending at the midpoint of each move, which smooths the stroke. The
     * whole path is redrawn on each move, and doRefreshCanvasToEditSect compares against
     * nPixelLast so only changed pixels are passed on. One undo step covers the stroke.
     */
    public boolean doSlDotTouch(MotionEvent ev) {
       float x = ev.getRawX();
       float y = ev.getRawY();
       boolean bb = false;
       int x0 = rectCDraw.left;
       int y0 = rectCDraw.top;

       switch(ev.getAction()) {
       case MotionEvent.ACTION_DOWN:
            if(!isInSVEditSect(x, y))
            	return false;
    	    clearCDraw();
    	    paintCDraw.setStyle (Paint.Style.STROKE);
    	    paintCDraw.setStrokeWidth(nCurLineW);
    	    pathCDraw.reset();
    	    paintCDraw.setColor(nDotC);
    	    pathCDraw.moveTo(x-x0, y-y0);
            moveX = x;
            moveY = y;
            nStartX = x;
            nStartY = y;
            pushUndo();
            bDown = true;
    		bb = true;
           break;
       case MotionEvent.ACTION_MOVE:
           if(!bDown)
    	       return false;
           float dx = Math.abs(x - moveX);
           float dy = Math.abs(y - moveY);
           if (dx > 0 || dy > 0) {
        	   pathCDraw.quadTo(moveX-x0, moveY-y0, (x+moveX)/2-x0, (y+moveY)/2-y0);
               moveX = x;
               moveY = y;
               bb = true;
           }else if(dx==0 || dy == 0) {
        	   // A move with no displacement adds a one-pixel diagonal segment, so a resting
        	   // finger still leaves a mark.
        	   if(dx == 0 && dy == 0) {
        		   pathCDraw.lineTo(moveX-x0+1, moveY-y0+1);
        	   }else {
        	       pathCDraw.quadTo(moveX-x0, moveY-y0, (x+moveX+1)/2-x0, (y+moveY+1)/2-y0);
        	   }
               moveX = x;
               moveY = y;
               bb = true;
           }
           if(bb) {
	           canvasCDraw.drawPath(pathCDraw, paintCDraw);
	           doRefreshCanvasToEditSect(null, false);
           }
    	   bb = true;
           break;
       case MotionEvent.ACTION_UP:
           if(!bDown)
             return false;
    	   dx = Math.abs(x - moveX);
           dy = Math.abs(y - moveY);
           canvasCDraw.drawPath(pathCDraw, paintCDraw);
    	   pathCDraw.reset();
    	   doRefreshCanvasToEditSect(null, false);
    	   bDown = false;
    	   bb = true;
    	   break;
       }
       return bb;
     }

    /**
     * Rubber-band line: down saves the magnified bitmap in pixesTemp; each move erases the canvas,
     * draws one line from the start point, restores the bitmap and the scratch buffer from the
     * committed state and draws the canvas into the scratch copy. Up draws the last canvas with
     * nRGBBuf null, adding it with full colour and refreshing the preview.
     */
    public boolean doSlLineTouch(MotionEvent ev) {
        float x = ev.getRawX();
        float y = ev.getRawY();
        int ww = mEditLedDot.bmpEditSect.getWidth();
        int hh = mEditLedDot.bmpEditSect.getHeight();
        boolean bb = false;
        int x0 = rectCDraw.left;
        int y0 = rectCDraw.top;

        switch(ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if(!isInSVEditSect(x, y))
        	    return false;
        	clearCDraw();

    		System.arraycopy(mEditLedDot.nEditSectRGBBuf, 0, nCurRGBBuf, 0, nCurRGBBuf.length);
    		pixesTemp = null;
    		pixesTemp = new int[ww * hh];
    		mEditLedDot.bmpEditSect.getPixels(pixesTemp, 0, ww, 0, 0, ww, hh);

    		paintCDraw.setStyle (Paint.Style.STROKE);
    	    paintCDraw.setStrokeWidth(nCurLineW);
    		paintCDraw.setColor(nDotC);
            nStartX = x;
            nStartY = y;
    		bDown = true;
    		pushUndo();
    		bb = true;
           break;
        case MotionEvent.ACTION_MOVE:
            if(!bDown)
         	    return false;

    		bmpCDraw.eraseColor(CLR_CANVASBK);
            nEndX = x;
            nEndY = y;
            canvasCDraw.drawLine(nStartX-x0, nStartY-y0, nEndX-x0, nEndY-y0, paintCDraw);

            System.arraycopy(mEditLedDot.nEditSectRGBBuf, 0, nCurRGBBuf, 0, nCurRGBBuf.length);
            mEditLedDot.bmpEditSect.setPixels(pixesTemp, 0, ww, 0, 0, ww, hh);
            doRefreshCanvasToEditSect(nCurRGBBuf, false);
    	    bb = true;
            break;
        case MotionEvent.ACTION_UP:
            if(!bDown)
            	return false;
            doRefreshCanvasToEditSect(null, true);		// 追加效果
            bDown = false;
    	    bb = true;
    		break;
        }
        return bb;
     }

    /**
     * Drags the text in whole dots along the dominant axis only. Example: grid 20, a drag of 130
     * px right and 30 px down gives dx 6 and dy 1, so the text moves 6 dots right. Moves redraw
     * the preview at start plus drag; up adds the drag to nTxtPosX/Y and clamps it.
     */
    public boolean doSlTextTouch(MotionEvent ev) {
        float x = ev.getRawX();
        float y = ev.getRawY();
        boolean bb = false;
        switch(ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
        	String str = etInputTxt.getText().toString();
        	str.trim();
        	if(str.length() == 0)
        		return false;
            if(!isInSVEditSect(x, y))
        	    return false;
	        nStartX = x;
	        nStartY = y;
       	    nEndX = x;
       	    nEndY = y;
            bDown = true;
   		    pushUndo();
   		    bb = true;
           break;
       case MotionEvent.ACTION_MOVE:
           if(!bDown)
         	    return false;
    	    nEndX = x;
    	    nEndY = y;
            doInputTxtChange(null);
    	    bb = true;
           break;
       case MotionEvent.ACTION_UP:
           if(!bDown)
             return false;
        	int i = (mGridCur + 4 - 1) / 4;
        	int dv = mGridCur;
        	int dx = (int)(nEndX - nStartX) / dv;
        	int dy = (int)(nEndY - nStartY) / dv;
        	if(Math.abs(dx) < Math.abs(dy))
        		dx = 0;
        	else
        		dy = 0;

        	nTxtPosX += dx;
        	nTxtPosY += dy;
        	// Above the top the offset is pinned at -2.
        	if(nTxtPosY < 0)
        		nTxtPosY = -2;
    		// dx0 is the distance from nTxtPosX to the text's left edge, since the text is centred
    		// on the picture; this keeps the left edge no further right than the picture width,
    		// and the next clamp keeps the right edge no further left than -1. Both use
    		// rcTxtBounds' width.
    		int dx0 = mEditLedDot.nCurEditW / 2 - rcTxtBounds.width() / 2;
    		int xx = nTxtPosX + dx0;
    		if(xx > mEditLedDot.nCurEditW)
    			nTxtPosX = mEditLedDot.nCurEditW - dx0;
    		dx0 = mEditLedDot.nCurEditW / 2 + rcTxtBounds.width() / 2;
    		if(nTxtPosX + dx0 < 0) {
    			nTxtPosX = 0 - dx0 - 1;					// 边界调整
    		}
        	if(nTxtPosY > mEditLedDot.nCurEditH + rcTxtBounds.height())
        		nTxtPosY = mEditLedDot.nCurEditH + rcTxtBounds.height();
    		nEndX = 0;
    		nEndY = 0;
    		nStartX = 0;
    		nStartY = 0;
            doRefreshPreview(null);
            bDown = false;
    	    bb = true;
    		break;
        }
        return bb;
     }
    
    /**
     * Sends the canvas to EditLedDot. rc2 places the canvas relative to the picture's top-left,
     * both in screen pixels: a canvas at (0,200) over a picture at (-35,260) gives (35,-60). Text
     * canvases are already in dot units at the picture's origin, so no rectangle is passed. With
     * nRGBBuf null, which gestures pass on release and the dot tool on every move, the preview is
     * refreshed too.
     */
    void doRefreshCanvasToEditSect(int[] nRGBBuf, boolean bDotCUseFullColor) {
        Rect rc1 = new Rect();
        Rect rc2 = new Rect();

        getEditLedSectRect(rc1);
        rc2.set(rectCDraw);
        int ww = rc2.width();
        int hh = rc2.height();
        if(mShape == SL_TEXT){
        	rc2 = null;		//不移动目标位置
        }else{
        	rc2.left -= rc1.left;
        	rc2.top -= rc1.top;
        	rc2.right = rc2.left + ww;
        	rc2.bottom = rc2.top + hh;
        }

		int ln = ww * hh;
		bmpCDraw.getPixels(nPixelSrc, 0, ww, 0, 0, ww, hh);

		if(mShape==SL_DOT) {
			for(int i=0; i<ln; i++) {
				if(nPixelLast[i] == nPixelSrc[i])
					nPixelSrc[i] = CLR_CANVASBK;
				else {
					nPixelLast[i] = nPixelSrc[i];
				}
			}
		}
		// Text pixels are recoloured to the current colours first; bDotCUseFullColor is true when
		// the text is being committed.
		if(mShape==SL_TEXT) {
			EditLedDot.AdjustColor(nPixelSrc, CLR_CANVASBK, nDotBC, nDotC, bDotCUseFullColor);
		}
		if(mShape==SL_TEXT) {
    		mEditLedDot.doDrawCanvasToEditSectT(ivEditSect, nPixelSrc, ww, hh, CLR_CANVASBK, nRGBBuf);
		}else{
			mEditLedDot.doDrawCanvasToEditSect(ivEditSect,nPixelSrc,ww,hh,rc2,CLR_CANVASBK, nRGBBuf);
		}

		if(nRGBBuf==null)
			doRefreshPreview(nRGBBuf);
	}

    /**
     * The thumbnail uses an integer scale: the gap between tvInfo1 and tvInfo2, less 1 dp, divided
     * by 128, at least 1. Example: a 400 px gap gives 3, so 64x16 dots show as 192x48. Null draws
     * the committed pixels, otherwise the given scratch buffer.
     */
    void doRefreshPreview(int[] nRGBBuf) {
        Rect rc1 = new Rect();
        Rect rc2 = new Rect();
        tvInfo1.getGlobalVisibleRect(rc1);
        tvInfo2.getGlobalVisibleRect(rc2);
        int ww = rc2.left - rc1.right - EditLedSect.dp2px(1.0f);
        int xs = ww / 128;
        if(xs<1)
        	xs = 1;

        int xw = nCurEditW * xs;
        int yh = nCurEditH * xs;
        int ln = xw * yh;

        if(bmpPreview==null || bmpPreview.getWidth()!=xw || bmpPreview.getHeight()!=yh) {
        	bmpPreview = Bitmap.createBitmap(xw, yh, EditLedSect.configClr);
        }
        if(nPreviewRGBBuf==null || nPreviewRGBBuf.length != ln) {
        	nPreviewRGBBuf = new int[ln];
        }

        EditLedDot.setScalePixels(nRGBBuf==null ? mEditLedDot.nEditSectRGBBuf : nRGBBuf,
        		nCurEditW, nCurEditH, nPreviewRGBBuf, xw, yh);
        bmpPreview.setPixels(nPreviewRGBBuf, 0, xw, 0, 0, xw, yh);
        ivPreview.setImageBitmap(bmpPreview);
	}

    /**
     * Flood fill on down: the raw point becomes an offset into the magnified picture, is rejected
     * outside it or when toCBmpPos finds no dot, and otherwise fills from that dot with nDotC
     * after one undo step.
     */
    public boolean doSlFillTouch(MotionEvent ev) {
        float x = ev.getRawX();
        float y = ev.getRawY();
        boolean bb = false;

        switch(ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if(!isInSVEditSect(x, y))
        	    return false;
            Rect rc = new Rect();
            getEditLedSectRect(rc);
            int xx = (int)x-rc.left;
            int yy = (int)y-rc.top;
            int ww = rc.width();
            int hh = rc.height();
            rc.set(0, 0, ww, hh);
            if(!rc.contains(xx, yy))
            	return false;
            Point ptCPos = new Point();
            if(!mEditLedDot.toCBmpPos(xx, yy, mGridCur, ptCPos))
            	return false;

            pushUndo();
			mEditLedDot.doFillColorToEditSect(ptCPos.x, ptCPos.y, nDotC, ivEditSect, null);
    		doRefreshPreview(null);
            break;
        }
        return bb;
    }

    /**
     * Text offset in dots from the centred position; reset to 0,0 when text is committed or reset.
     */
    int nTxtPosX, nTxtPosY;

    /**
     * Takes the snapshot that doInputTxtChange restores before every redraw: pixesTemp holds the
     * magnified bitmap and nCurRGBBuf the committed pixels. It must be taken again after the
     * picture changes, as refreshSlTextInput does.
     */
    public void doSetSlText(boolean bResetPos) {
		int ww = mEditLedDot.bmpEditSect.getWidth();
		int hh = mEditLedDot.bmpEditSect.getHeight();
		clearCDraw();
		System.arraycopy(mEditLedDot.nEditSectRGBBuf, 0, nCurRGBBuf, 0, nCurRGBBuf.length);
		pixesTemp = null;
		pixesTemp = new int[ww * hh];
		mEditLedDot.bmpEditSect.getPixels(pixesTemp, 0, ww, 0, 0, ww, hh);

	    if(bResetPos)
	    	resetTxtPosXY();
    }

    void resetTxtPosXY() {
	    nEndX = 0;
	    nEndY = 0;
	    nStartX = 0;
	    nStartY = 0;
		nTxtPosX = 0;
		nTxtPosY = 0;
    }

    /**
     * Redraws the uncommitted text: restores the bitmap from pixesTemp, places the text centred
     * plus nTxtPosX/Y plus any drag in progress, draws it with mLedDotFont into the 128-dot canvas
     * and sends it into the scratch buffer only. Example: picture 64 wide, text 20 wide, no
     * offset: x = 32 - 10 = 22. Opaque paste mode first fills a background block as wide as the
     * text and as tall as the picture. Needs initCDraw in text mode and doSetSlText beforehand.
     */
    public void doInputTxtChange(String str) {
    		if(str==null)
    			str = etInputTxt.getText().toString();

    		int ww = mEditLedDot.bmpEditSect.getWidth();
    		int hh = mEditLedDot.bmpEditSect.getHeight();

    		mEditLedDot.bmpEditSect.setPixels(pixesTemp, 0, ww, 0, 0, ww, hh);
    		System.arraycopy(mEditLedDot.nEditSectRGBBuf, 0, nCurRGBBuf, 0, nCurRGBBuf.length);

        	int i  = (mGridCur + 4 - 1) / 4;
        	int dv = mGridCur;
        	int dx = (int)(nEndX - nStartX) / dv;
        	int dy = (int)(nEndY - nStartY) / dv;
        	if(Math.abs(dx) < Math.abs(dy))
        		dx = 0;
        	else
        		dy = 0;
        	int x = nTxtPosX + dx;
        	int y = nTxtPosY + dy;
			int tw = mEditLedSect.mLedDotFont.getTextBounds(str, false, 0, 1.0f);
			x = mEditLedDot.nCurEditW / 2 + x - tw / 2;
    		ww = bmpCDraw.getWidth();
    		hh = bmpCDraw.getHeight();

			Arrays.fill(nPixelSrc, CLR_CANVASBK);
			if(mPasteMode==PASTEMODE_O) {
				EditLedDot.fillPixels(nPixelSrc, ww, x, y, tw, mEditLedDot.nCurEditH, nDotBC);
			}

			mEditLedSect.mLedDotFont.drawText(str,x,y, nDotC, nPixelSrc, ww, false, 0, 1.0f, false, null, 0);
			bmpCDraw.setPixels(nPixelSrc, 0, ww, 0, 0, ww, hh);

			doRefreshCanvasToEditSect(nCurRGBBuf, false);
    }

    /**
     * Commits the text into the picture with one undo step, takes a fresh snapshot with the
     * position reset, and empties both the box and the kept strSlText.
     */
    public void doBtnTxtRefresh() {
    	if(mShape!=SL_TEXT || etInputTxt.getText().length()==0)
    		return ;
    	pushUndo();
        doRefreshCanvasToEditSect(null, true);		// 追加效果
    	doSetSlText(true);
    	etInputTxt.setText("");
        doInputTxtChange(null);
        strSlText = "";
    }

    //粘贴模式按钮状态
	void setBtnPasteModeState(int mode) {
		// Highlights the button at index mode and greys the other.
		for(int j=0; j<nBtnPModeID.length; j++) {
			int bc = j==mode ?
				0xFFCECB60
				: 0x808F8F8F;
			findViewById(nBtnPModeID[j]).setBackgroundColor(bc);
		}
	}

	/**
	 * After clear, undo or redo, retakes the snapshot without moving the text and redraws it over
	 * the new picture.
	 */
	void refreshSlTextInput() {
        if(mShape == SL_TEXT) {
        	doSetSlText(false);
            doInputTxtChange(null);
        }
	}

	static public String strSlText = null;

    /**
     * A negative i reapplies the stored mode. Text redraws with the new background, and a floating
     * clip is re-rendered because transparent mode changes which pixels show.
     */
    public void doSelectPasteMode(int i) {
    	if(i>=0)
    		mPasteMode = i;
    	else
    		i = mPasteMode;
    	setBtnPasteModeState(i);
    	if(mShape==SL_TEXT ){
    		etInputTxt.setBackgroundColor(mPasteMode==PASTEMODE_O ? nDotBC : nDotBC & 0xFFFFFF);
            doInputTxtChange(null);
    	}
    	if(mShape==SL_BCLIP ){
    		doRefreshBClip();
    	}
    }

    public void doChkTxtBmpMode() {		// 重置文本位置并刷新
    	resetTxtPosXY();
        doInputTxtChange(null);
    }

    /**
     * Replaces the selection with ss, or for null deletes the selection or the character before
     * the caret, then sets the text back, which fires mInputTxtWatcher, and puts the caret after
     * the inserted text. Example: "AB" with the caret at 2 and null gives "A" with the caret at 1;
     * a caret at 0 with null does nothing.
     */
    void addStrToEdit(String ss) {
    	int start = etInputTxt.getSelectionStart();
    	int end  = etInputTxt.getSelectionEnd();
    	if(start>end){
    		int tmp=end;
    		end=start;
    		start=tmp;
    	}
    	Editable str;
    	int insertLen = 0;
    	if(ss==null) {
    		if(start==end && start<=0)
    			return;
    		str = etInputTxt.getText();
    		if(start==end)
    			start--;
    		str.delete(start, end);
    	}else {
    		String strTemp;
            str = etInputTxt.getText();
        	int len = str.length();
    		if(start >= 0 && end == start  && ss.length() >= 1) {
    			strTemp = str.toString();
    			strTemp += ss;
    		}
    		insertLen = ss.length();
    		str.replace(start, end, ss);
    	}
        etInputTxt.setText(str);
        start += insertLen;
        end = start;
        etInputTxt.setSelection(start, end);
    }

    /**
     * Rectangle drawn like doSlLineTouch, outlined or filled by bFillMode; up resets the paint to
     * STROKE so the next tool starts outlined.
     */
    public boolean doSlBoxTouch(MotionEvent ev) {
        float x = ev.getRawX();
        float y = ev.getRawY();
        int ww = mEditLedDot.bmpEditSect.getWidth();
        int hh = mEditLedDot.bmpEditSect.getHeight();
        boolean bb = false;
        int x0 = rectCDraw.left;
        int y0 = rectCDraw.top;

        switch(ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if(!isInSVEditSect(x, y))
        	    return false;
        	clearCDraw();

    		System.arraycopy(mEditLedDot.nEditSectRGBBuf, 0, nCurRGBBuf, 0, nCurRGBBuf.length);
    		pixesTemp = null;
    		pixesTemp = new int[ww * hh];
    		mEditLedDot.bmpEditSect.getPixels(pixesTemp, 0, ww, 0, 0, ww, hh);

    		if(bFillMode) {
        		paintCDraw.setStyle (Paint.Style.FILL);
    		}else {
        		paintCDraw.setStyle (Paint.Style.STROKE);
    		}
    	    paintCDraw.setStrokeWidth(nCurLineW);
    		paintCDraw.setColor(nDotC);
            nStartX = x;
            nStartY = y;
    		bDown = true;
    		pushUndo();
    		bb = true;
           break;
        case MotionEvent.ACTION_MOVE:
            if(!bDown)
         	    return false;
    	    bb = true;

    		bmpCDraw.eraseColor(CLR_CANVASBK);
            nEndX = x;
            nEndY = y;
            canvasCDraw.drawRect(nStartX-x0, nStartY-y0, nEndX-x0, nEndY-y0, paintCDraw);
            System.arraycopy(mEditLedDot.nEditSectRGBBuf, 0, nCurRGBBuf, 0, nCurRGBBuf.length);
            mEditLedDot.bmpEditSect.setPixels(pixesTemp, 0, ww, 0, 0, ww, hh);
            doRefreshCanvasToEditSect(nCurRGBBuf, false);
            break;
        case MotionEvent.ACTION_UP:
            if(!bDown)
           	    return false;
            doRefreshCanvasToEditSect(null, true);		// 追加效果
    		paintCDraw.setStyle (Paint.Style.STROKE);
            bDown = false;
    	    bb = true;
    		break;
        }
        return bb;
     }

    /**
     * Handle of the floating clip grabbed by the current gesture, one of the MOVEPOS_ values.
     */
    int nOnMovePos = -1;
    final int MOVEPOS_NO = -1;
    final int MOVEPOS_MOVE = 0;
    final int MOVEPOS_L = 1;
    final int MOVEPOS_R = 2;
    final int MOVEPOS_T = 3;
    final int MOVEPOS_B = 4;
    final int MOVEPOS_LT = 5;
    final int MOVEPOS_RT = 6;
    final int MOVEPOS_LB = 7;
    final int MOVEPOS_RB = 8;
    /**
     * bHasBClip is true while a floating clip exists; bUseRGBThresh is true for imported images,
     * whose pixels pass through toThreshColor8; bBClipMoved records that the undo step and
     * doRefreshBClipData have already run for this clip.
     */
    public boolean bHasBClip = false;
    boolean bUseRGBThresh = false;
    boolean bBClipMoved = false;
    /**
     * Clip rectangle in screen coordinates.
     */
    public Rect rcBClip = new Rect();
    /**
     * Asks the next down to run doInitSlMode for the current tool.
     */
    boolean bDownInit = false;

    /**
     * Hit-tests a screen point against the clip's handles. The band dw is a thirtieth of the
     * canvas width but at least 30 px, reaching dw outside an edge and dw/2 inside. In a left or
     * right band the point is a side handle near the vertical centre or a corner near the top or
     * bottom; top and bottom handles lie only near the horizontal centre; elsewhere inside means
     * move. Example: a 1080-wide canvas gives dw 36.
     */
    int getOnMovePos(Rect rcBClip, int x, int y) {
    	int dw = rectCDraw.width() / 30;
    	if(dw<30)
    		dw = 30;

    	int x0 = rcBClip.centerX();
    	int y0 = rcBClip.centerY();
    	if(x>= rcBClip.left-dw && x<rcBClip.left+dw/2) {
    		if(y>=y0-dw && y <=y0+dw) {
    			return MOVEPOS_L;
    		}else
        	if(y>=rcBClip.top-dw && y <=rcBClip.top+dw) {
    			return MOVEPOS_LT;
        	}else
        	if(y>=rcBClip.bottom-dw && y <=rcBClip.bottom+dw) {
        		return MOVEPOS_LB;
        	}
    	}
    	if(x>=rcBClip.right-dw/2 && x<rcBClip.right+dw) {
    		if(y>=y0-dw && y <=y0+dw)
    			return MOVEPOS_R;
        	else
        	if(y>=rcBClip.top-dw && y <=rcBClip.top+dw)
    			return MOVEPOS_RT;
        	else
        	if(y>=rcBClip.bottom-dw && y <=rcBClip.bottom+dw)
    			return MOVEPOS_RB;
    	}
    	if(y>=rcBClip.top-dw && y<rcBClip.top+dw/2 && x>=x0-dw && x<=x0+dw) {
    		return MOVEPOS_T;
    	}
    	if(y>=rcBClip.bottom-dw/2 && y<rcBClip.bottom+dw && x>=x0-dw && x<=x0+dw)
    		return MOVEPOS_B;
    	if(rcBClip.contains(x, y))
    		return MOVEPOS_MOVE;
    	return MOVEPOS_NO;
    }

	/**
	 * Moves only the edges belonging to the grabbed handle; a move handle or none changes nothing
	 * here. Callers sort the rectangle afterwards in case an edge crossed its opposite.
	 */
	void doMoveClipPos(Rect rcClip, int dx, int dy, int nOnMovePos) {
		switch(nOnMovePos) {
		case MOVEPOS_L:
	    	rcClip.left += dx;
			break;
		case MOVEPOS_R:
	    	rcClip.right += dx;
			break;
		case MOVEPOS_T:
	    	rcClip.top += dy;
			break;
		case MOVEPOS_B:
	    	rcClip.bottom += dy;
			break;
		case MOVEPOS_LT:
	    	rcClip.left += dx;
	    	rcClip.top += dy;
			break;
		case MOVEPOS_RT:
	    	rcClip.right += dx;
	    	rcClip.top += dy;
			break;
		case MOVEPOS_LB:
	    	rcClip.left += dx;
	    	rcClip.bottom += dy;
			break;
		case MOVEPOS_RB:
	    	rcClip.right += dx;
	    	rcClip.bottom += dy;
			break;
		}
	}

	/**
	 * Drives the clip tool, drawing only into the overlay bitmap. A down outside every handle of
	 * an existing clip writes it into the picture and starts a new selection. Without a clip,
	 * moves stretch a selection from the down point and copy its pixels into nPixelLast; with one,
	 * moves preview the clip shifted or resized by the drag, and up applies that drag to rcBClip.
	 */
	public boolean doSlBclipTouch(MotionEvent ev) {
        float x = ev.getRawX();
        float y = ev.getRawY();
        boolean bb = false;
        int x0 = rectCDraw.left;
        int y0 = rectCDraw.top;
        int sw = rectCDraw.width();
		int sh = rectCDraw.height();

        Rect rcSect = new Rect();
        getEditLedSectRect(rcSect);

        Rect rcClip = new Rect();
        if(mCurImportBmp==null) {	// 无缩放时, 把起点和终点位置对齐到格子边界
        	int xx = rcSect.left;
        	int yy = rcSect.top;
        	// Example: grid 20, picture left 100, x 157 gives (57/20)*20 + 100 = 140.
        	x = (int)(x-xx) / mGridCur * mGridCur;
        	y = (int)(y-yy) / mGridCur * mGridCur;
        	x += xx;
        	y += yy;
        }

        switch(ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if(!isInSVEditSect(x, y))
        	    return false;

            bDown = true;
            if(bHasBClip) {
        		nOnMovePos = getOnMovePos(rcBClip, (int)x, (int)y);
        		if(nOnMovePos == MOVEPOS_NO) {
        			// A touch outside the clip drops it into the picture; bHasBClip is then false
        			// and the code below starts a new selection.
        			updateBClipToEditSect();
            		showControls();
        		}
        	}
    		if(!bHasBClip) {		// 开始建立裁减区域
    			nSaveClipW = 0;		// a tap without a drag leaves no clip
    			nSaveClipH = 0;
    			if(x<rectCDraw.left)
    				x = rectCDraw.left;
    			if(x>rectCDraw.right)
    				x = rectCDraw.right;
    			if(y<rectCDraw.top)
    				y = rectCDraw.top;
    			if(y>rectCDraw.bottom)
    				y = rectCDraw.bottom;
    			// The selection is read from a fresh copy of the committed pixels.
    			System.arraycopy(mEditLedDot.nEditSectRGBBuf, 0, nCurRGBBuf, 0, nCurRGBBuf.length);
    		}
            nStartX = x;
            nStartY = y;
            bBClipMoved = false;
    	    bb = true;
            break;
        case MotionEvent.ACTION_UP:
            if(!bDown)
         	    return false;

	        if(bHasBClip){		// 正在移动裁减区域
	    		int dx = (int)(x - nStartX);
	    		int dy = (int)(y - nStartY);
	    		rcClip.set(rcBClip);
	    		rcClip.offset(-x0, -y0);
	    		if(nOnMovePos == MOVEPOS_MOVE) {
	        		rcBClip.offset(dx, dy);
	    		}else {
	        		doMoveClipPos(rcBClip, dx, dy, nOnMovePos);
	        		rcBClip.sort();
	    		}
	        }else {
	        	// A selection becomes a clip only if the drag gave it width and height.
	        	if(nSaveClipW>0 && nSaveClipH>0)
	        		bHasBClip = true;
	        }

	        // Ends the no-snap period that an image import started.
	        mCurImportBmp = null;
	        bDown = false;
	    	bb = true;
	    		break;
        case MotionEvent.ACTION_MOVE:
            if(!bDown)
         	    return false;
	        rcSect.offset(-x0, -y0);
    	    bb = true;

	        if(bHasBClip){		// 正在移动裁减区域
	    		nEndX = x;
	    		nEndY = y;
	    		int dx = (int)(x - nStartX);
	    		int dy = (int)(y - nStartY);
	    		if(dx==0 && dy==0) {
	    			break;
	    		}
	    		// Runs on the first real movement of each clip only: one undo step and
	    		// doRefreshBClipData with nBClipRGBBuf and the background colour.
	    		if(!bBClipMoved) {
	    			bBClipMoved = true;
	    			pushUndo();
	        		mEditLedDot.doRefreshBClipData(ivEditSect, nBClipRGBBuf, nDotBC);
	    		}
	    		// rcBClip stays unchanged until up, so the drag is always measured from the down
	    		// point.
	    		rcClip.set(rcBClip);
	    		rcClip.offset(-x0, -y0);
	    		if(nOnMovePos == MOVEPOS_MOVE) {
	    			rcClip.offset(dx, dy);
	    		}else {
	        		doMoveClipPos(rcClip, dx, dy, nOnMovePos);
	        		rcClip.sort();
	    		}
	        	// 设置裁减区域和填充颜色
	        	setClipData(nPixelSrc, sw, sh, rcClip, nPixelLast, nSaveClipW, nSaveClipH, true, bUseRGBThresh);
	        }else {							// 正在建立裁减区域
	        	if(x<rectCDraw.left)
	        		x = rectCDraw.left;
	        	if(x>rectCDraw.right)
	        		x = rectCDraw.right;
	        	if(y<rectCDraw.top)
	        		y = rectCDraw.top;
	        	if(y>rectCDraw.bottom)
	        		y = rectCDraw.bottom;

	    		nEndX = x;
	    		nEndY = y;
	        	rcBClip.set((int)nStartX, (int)nStartY, (int)nEndX, (int)nEndY);
	        	rcBClip.sort();

	    		rcClip.set(rcBClip);
	    		rcClip.offset(-x0, -y0);
	    		nSaveClipW = rcClip.width();
	        	nSaveClipH = rcClip.height();
	    		if(nSaveClipW==0 || nSaveClipH==0) {
	    			Arrays.fill(nPixelSrc, 0);
	    		}else {
	        		// getEditSectRectRGBData renders the selected area into nPixelSrc and
	        		// nBClipRGBBuf, getClipData packs its pixels into nPixelLast, and in
	        		// transparent mode the clip is rendered again so fill-coloured pixels lose
	        		// their alpha.
	        		mEditLedDot.getEditSectRectRGBData(nCurRGBBuf, rcSect, nPixelSrc, sw, sh, rcClip, nBClipRGBBuf);
	        		getClipData(nPixelSrc, sw, sh, rcClip, nPixelLast, true);
	        		if(mPasteMode == PASTEMODE_T) {
	        			setClipData(nPixelSrc, sw, sh, rcClip, nPixelLast, true, true, bUseRGBThresh);
	        		}
	    		}
	        }

	        if(nSaveClipW==0 || nSaveClipH==0) {
			}else {
        		// Adds the frame around the clip; both size arguments scale with mGridCur.
        		mEditLedDot.addClipFrame(nPixelSrc, sw, sh, rcClip, mGridCur/2+1, mGridCur*3);
			}
    		mDrawBmp.setPixels(nPixelSrc, 0, sw, 0, 0, sw, sh);
    		mDrawImageView.setImageBitmap(mDrawBmp);
            break;
        }
        // Runs after every handled event, so the zoom buttons hide as soon as a clip exists.
        showControls();
        return bb;
    }

    /**
     * Writes the floating clip into the picture and ends it. The clip is rendered at rcBClip into
     * the canvas buffer; empty pixels, and fill-coloured ones in transparent mode, become
     * CLR_CANVASBK and the rest are made opaque. The canvas is then drawn at its offset from the
     * picture's top-left into the committed pixels and the preview redrawn.
     */
    void updateBClipToEditSect() {
    	Rect rcSect = new Rect();
    	Rect rcClip = new Rect();
        int x0 = rectCDraw.left;
        int y0 = rectCDraw.top;
        int sw = rectCDraw.width();
		int sh = rectCDraw.height();
		rcClip.set(rcBClip);
		rcClip.offset(-x0, -y0);
		setClipData(nPixelSrc, sw, sh, rcClip, nPixelLast, nSaveClipW, nSaveClipH, false, bUseRGBThresh);

		// Compared on RGB only, because transparent rendering has cleared the alpha of these
		// pixels.
		int nFillClr = EditLedDot.toAlphaColor(nDotBC, 0.80f) & 0x00FFFFFF;		//当前的填充颜色
		for(int k=0; k<nPixelSrc.length; k++) {
			int cc = nPixelSrc[k];
			if(cc==0 || ((mPasteMode == PASTEMODE_T) && ((cc&0x00FFFFFF)==nFillClr)) ) {
				nPixelSrc[k] = CLR_CANVASBK;
			}else {
				if(!bUseRGBThresh)		//没有阈值时, 加深颜色
					cc = EditLedDot.toAlphaColor(cc, 1.25f);
				if(!bUseRGBThresh) {	//去掉透明度
					nPixelSrc[k] = ((cc & 0x00FFFFFF) | 0xFF000000);
				}else {				//如果有阈值，把白色改为红色。
					nPixelSrc[k] = ((cc & 0x00FFFFFF) | 0xFF000000);
					if(nPixelSrc[k] == 0xFFFFFFFF) {
						nPixelSrc[k] = 0xFFFF0000;
					}
				}
			}
		}
    	getEditLedSectRect(rcSect);
		rcClip.set(rectCDraw);
		rcClip.offset(-rcSect.left, -rcSect.top);
    	mEditLedDot.doDrawCanvasToEditSect(ivEditSect,nPixelSrc,sw,sh,rcClip,CLR_CANVASBK,null);
    	doRefreshPreview(null);
		bHasBClip = false;
		bUseRGBThresh = false;
    }

    /**
     * Redraws the overlay with the clip scaled to rcBClip plus its frame; needs a clip of non-zero
     * size and the overlay bitmap made by doSetSlBclip.
     */
    void doRefreshBClip() {
    	if(!bHasBClip || nSaveClipW==0 || nSaveClipH==0)
    		return ;

    	Rect rcClip = new Rect();
        int x0 = rectCDraw.left;
        int y0 = rectCDraw.top;
        int sw = rectCDraw.width();
		int sh = rectCDraw.height();
		rcClip.set(rcBClip);
		rcClip.offset(-x0, -y0);
		setClipData(nPixelSrc, sw, sh, rcClip, nPixelLast, nSaveClipW, nSaveClipH, true, bUseRGBThresh);
        mEditLedDot.addClipFrame(nPixelSrc, sw, sh, rcClip, mGridCur/2+1, mGridCur*3);
    	mDrawBmp.setPixels(nPixelSrc, 0, sw, 0, 0, sw, sh);
		mDrawImageView.setImageBitmap(mDrawBmp);
    }

    /**
     * Discards a floating clip or the typed text; returns false only when neither applies, and
     * then doBtnClear wipes the picture.
     */
    boolean doBtnDelClip() {
    	boolean handled = true;
    	if(mShape==SL_BCLIP && bHasBClip) {
    		doDelBClip();
    		showControls();
    		doRefreshPreview(null);
    	}else if(mShape==SL_TEXT && etInputTxt.getText().length()!=0) {
    		etInputTxt.setText("");
    		doChkTxtBmpMode();
    	}else {
    		handled = false;
    	}
    	return handled;
    }

    /**
     * Fills the scratch buffer with g_DotClrTab[0] and passes it to doRefreshEditSect after one
     * undo step; text mode then retakes its snapshot.
     */
    void doBtnClear() {
    	if(doBtnDelClip())
    		return;
    	pushUndo();
		Arrays.fill(nCurRGBBuf, EditLedDot.g_DotClrTab[0]);
		mEditLedDot.doRefreshEditSect(ivEditSect, nCurRGBBuf);
		doRefreshPreview(null);
    	if(mShape==SL_TEXT)
    		doSetGridXs(mGridCur);
    	refreshSlTextInput();
    }

	/**
	 * Modes 0 to 3 come from the flip vertical, flip horizontal, rotate 180 and invert buttons.
	 * With a floating clip only its stored pixels change and the overlay is redrawn; otherwise the
	 * committed buffer changes in place and the magnified view and preview are refreshed. One undo
	 * step is pushed either way.
	 */
	void doBtnFlip(int mode) {
    	pushUndo();
    	if(bHasBClip) {
    		if(!bBClipMoved) {
    			bBClipMoved = true;
        		mEditLedDot.doRefreshBClipData(ivEditSect, nBClipRGBBuf, nDotBC);
    		}
    		EditLedDot.flipPixels(mode, nPixelLast, nSaveClipW, nSaveClipH);
    		doRefreshBClip();
    	}else {
    		EditLedDot.flipPixels(mode, mEditLedDot.nEditSectRGBBuf, nCurEditW, nCurEditH);
    		mEditLedDot.doRefreshEditSect(ivEditSect, null);
    		doRefreshPreview(null);
    	}
	}

    /**
     * Discards the floating clip. If it has not moved yet, the undo step and doRefreshBClipData
     * that a move would run are run now; then clip state and overlay pixels are cleared.
     */
    void doDelBClip() {
    	if(!bHasBClip)
    		return;
    	if(!bBClipMoved && (nSaveClipW!=0 || nSaveClipH!=0)) {
			bBClipMoved = true;
    		pushUndo();
    		mEditLedDot.doRefreshBClipData(ivEditSect, nBClipRGBBuf, nDotBC);
    	}
    	bDown = false;
    	bHasBClip = false;
		bBClipMoved = false;
		bUseRGBThresh = false;
    	int sw = rectCDraw.width();
    	int sh = rectCDraw.height();
		Arrays.fill(nPixelSrc, 0);
		Arrays.fill(nPixelLast, 0);
		mDrawBmp.setPixels(nPixelSrc, 0, sw, 0, 0, sw, sh);
		mDrawImageView.setImageBitmap(mDrawBmp);
    }

    /**
     * Packs the pixels under rcClip row by row into nPixelDst from index 0; positions off the
     * canvas give 0. Returns the rectangle's area, counting off-canvas positions too.
     */
    int getClipData(int[] nPixelSrc, int sw, int sh, Rect rcClip, int[] nPixelDst, boolean bClrDst) {
    	int k = 0;
		if(bClrDst)
			Arrays.fill(nPixelDst, 0);

    	for(int y=rcClip.top; y<rcClip.bottom; y++) {
    		for(int x=rcClip.left; x<rcClip.right; x++) {
    			if(x>=0 && x<sw && y>=0 && y<sh){
    				nPixelDst[k] = nPixelSrc[y * sw + x];
    			}else {
        			if(!bClrDst)
        				nPixelDst[k] = 0;
    			}
    			k++;
    		}
    	}
    	return k;
    }

    /**
     * Unpacks nPixelSrc, packed at the rectangle's width, onto the canvas at rcClip, or over the
     * whole canvas for null. Off-canvas positions are skipped but still advance k, keeping rows
     * aligned. bUseThresh passes each pixel through toThreshColor8 and makes it opaque; with
     * bUsePastMode in transparent mode, a pixel whose RGB equals nFillClr keeps only its RGB.
     */
    int setClipData(int[] nPixelDst, int sw, int sh, Rect rcClip, int[] nPixelSrc, boolean bClrDst,
    		boolean bUsePastMode, boolean bUseThresh) {
    	int k = 0;
		int nFillClr = EditLedDot.toAlphaColor(nDotBC, 0.80f);		//当前的填充颜色

		if(bClrDst)
			Arrays.fill(nPixelDst, 0);

		int x1,x2,y1,y2;
		if(rcClip==null) {
			x1 = 0;
			y1 = 0;
			x2 = sw;
			y2 = sh;
		}else {
			x1 = rcClip.left;
			x2 = rcClip.right;
			y1 = rcClip.top;
			y2 = rcClip.bottom;
		}

		for(int y=y1; y<y2; y++) {
    		for(int x=x1; x<x2; x++) {
    			if(x>=0 && x<sw && y>=0 && y<sh){
        			int cc = nPixelSrc[k];
        			if(bUseThresh) {
        				cc = EditLedDot.toThreshColor8(cc) | 0xFF000000;
        			}
        			if(bUsePastMode && mPasteMode == PASTEMODE_T && (cc&0x00FFFFFF) == nFillClr) {
            			nPixelDst[y * sw + x] = (cc&0x00FFFFFF);
        			}else {
        				nPixelDst[y * sw + x] = cc;
        			}
    			}
    			k++;
    		}
    	}
    	return k;
    }

    /**
     * Fits a ww x hh packed source to the rectangle: the same size uses the direct copy, otherwise
     * each target pixel takes the source pixel at its scaled position. Example: 64x64 into 128x96
     * gives steps 0.5 and 0.667, so target column 5 reads column 2. The scaled path clears the
     * destination first and returns the number of pixels written.
     */
    int setClipData(int[] nPixelDst, int sw, int sh, Rect rcClip, int[] nPixelSrc,
    		int ww, int hh, boolean bUsePastMode, boolean bUseThresh) {
    	int m = 0;
    	if(ww!=0 && hh!=0) {
			int x1,x2,y1,y2,cw,ch;
			if(rcClip==null) {
				x1 = 0;
				y1 = 0;
				x2 = sw;
				y2 = sh;
				cw = sw;
				ch = sh;
			}else {
				x1 = rcClip.left;
				x2 = rcClip.right;
				y1 = rcClip.top;
				y2 = rcClip.bottom;
				cw = rcClip.width();
				ch = rcClip.height();
			}
			if(cw==ww && ch==hh) {
				m = setClipData(nPixelDst, sw, sh, rcClip, nPixelSrc, true, bUsePastMode, bUseThresh);
			}else {
				Arrays.fill(nPixelDst, 0);
				if(cw!=0 && ch!=0) {
					int nFillClr = EditLedDot.toAlphaColor(nDotBC, 0.80f);		//当前的填充颜色
					float fsx = (float)ww / cw;
					float fsy = (float)hh / ch;
			    	for(int y=y1; y<y2; y++) {
			    		for(int x=x1; x<x2; x++) {
			    			if(x>=0 && x<sw && y>=0 && y<sh) {
			        			int xx = (int)((x-x1) * fsx);
			        			int yy = (int)((y-y1) * fsy);
			        			int k = yy * ww + xx;
			        			int cc = nPixelSrc[k];
			        			if(bUseThresh) {
			        				cc = EditLedDot.toThreshColor8(cc) | 0xFF000000;
			        			}
			        			if(bUsePastMode && mPasteMode == PASTEMODE_T && (cc&0x00FFFFFF) == nFillClr) {
			            			nPixelDst[y * sw + x] = (cc&0x00FFFFFF);
			        			}else {
			        				nPixelDst[y * sw + x] = cc;
			        			}

			    				m++;
			    			}
			    		}
			    	}
				}
			}
    	}
    	return m;
    }

    /**
     * Copies the pixels under rcClip into a cleared buffer shifted by dx,dy, skipping source or
     * target positions off the canvas; in transparent mode fill-coloured pixels lose their alpha.
     */
    void moveClipData(int[] nPixelLast,  int[] nPixelSrc,
    		Rect rcClip, int x0, int y0, int sw, int sh, int dx, int dy) {
    	int i,j,k1,k2;
    	int xx,yy;

		int nFillClr = EditLedDot.toAlphaColor(nDotBC, 0.80f);		//当前的填充颜色
		Arrays.fill(nPixelSrc, 0);

    	for(i=rcClip.top; i<rcClip.bottom; i++) {
    		yy = i+dy;
    		if(i<0 || i>=sh || yy<0 || yy>=sh)
    			continue;
    		for(j=rcClip.left; j<rcClip.right; j++) {
    			xx = j+dx;
    			if(j<0 || j>=sw || xx<0 || xx>=sw)
    				continue;
    			k1 = i * sw + j;
    			k2 = (i+dy) * sw + (j+dx);
    			int cc = nPixelLast[k1];
    			if(mPasteMode == PASTEMODE_T && (cc&0x00FFFFFF) == nFillClr) {
    				cc = cc&0x00FFFFFF;
    			}
    			nPixelSrc[k2] = cc;
    		}
    	}
    }

    /**
     * Ellipse inscribed in the dragged rectangle, handled like doSlLineTouch; the rectangle is
     * normalised so dragging up or left works, and a full 360-degree arc without the centre gives
     * a ring, or a disc in FILL style.
     */
    public boolean doSlCircleTouch(MotionEvent ev) {
        float x = ev.getRawX();
        float y = ev.getRawY();
        int ww = mEditLedDot.bmpEditSect.getWidth();
        int hh = mEditLedDot.bmpEditSect.getHeight();
        boolean bb = false;
        int x0 = rectCDraw.left;
        int y0 = rectCDraw.top;

        switch(ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if(!isInSVEditSect(x, y))
        	    return false;
        	clearCDraw();

    		System.arraycopy(mEditLedDot.nEditSectRGBBuf, 0, nCurRGBBuf, 0, nCurRGBBuf.length);
    		pixesTemp = null;
    		pixesTemp = new int[ww * hh];
    		mEditLedDot.bmpEditSect.getPixels(pixesTemp, 0, ww, 0, 0, ww, hh);

    		if(bFillMode) {
        		paintCDraw.setStyle (Paint.Style.FILL);
    		}else {
        		paintCDraw.setStyle (Paint.Style.STROKE);
    		}
    	    paintCDraw.setStrokeWidth(nCurLineW);
    		paintCDraw.setColor(nDotC);
            nStartX = x;
            nStartY = y;
    		bDown = true;
    		pushUndo();
    		bb = true;
           break;
        case MotionEvent.ACTION_MOVE:
            if(!bDown)
         	    return false;
    	    bb = true;

    		bmpCDraw.eraseColor(CLR_CANVASBK);
            nEndX = x;
            nEndY = y;
            RectF rc = new RectF(nStartX-x0, nStartY-y0, nEndX-x0, nEndY-y0);
            if(rc.left > rc.right) {
            	rc.right = rc.left;
            	rc.left = nEndX-x0;
            }
            if(rc.top > rc.bottom) {
            	rc.bottom = rc.top;
            	rc.top = nEndY-y0;
            }
            canvasCDraw.drawArc(rc, 0, 360, false, paintCDraw);
            System.arraycopy(mEditLedDot.nEditSectRGBBuf, 0, nCurRGBBuf, 0, nCurRGBBuf.length);
            mEditLedDot.bmpEditSect.setPixels(pixesTemp, 0, ww, 0, 0, ww, hh);
            doRefreshCanvasToEditSect(nCurRGBBuf, false);
            break;
        case MotionEvent.ACTION_UP:
            if(!bDown)
           	    return false;
            doRefreshCanvasToEditSect(null, true);		// 追加效果
    		paintCDraw.setStyle (Paint.Style.STROKE);
            bDown = false;
    	    bb = true;
    		break;
        }
        return bb;
     }
	
	/**
	 * Does nothing for the current tool. A valid i un-highlights the old button, commits the old
	 * tool and switches; -1 only highlights and refreshes controls. Text is set up at once so the
	 * kept text can be shown; other tools set bDownInit and are set up by their first touch.
	 */
	void doSetSlMode(int i) {
		if(mShape == i)
			return ;
		if(i>=0) {
    		findViewById(nBtnSlID[mShape]).setBackgroundResource(R.drawable.button_style3);
			doUpdateLastShape();
    		mShape = i;
		}
		findViewById(nBtnSlID[mShape]).setBackgroundResource(R.drawable.button_style3f);		// 按钮背景颜色

    	showControls();
		if(mShape == SL_TEXT) {
			doInitSlMode();					//初始化文本编辑
			if(strSlText != null)
				etInputTxt.setText(strSlText);
			etInputTxt.setTextColor(nDotC);
			etInputTxt.setBackgroundColor(mPasteMode==PASTEMODE_O ? nDotBC : nDotBC & 0xFFFFFF);
            doInputTxtChange(null);
		}else {
			bDownInit = true;
		}
	}

	/**
	 * Commits the tool being left: the clip tool loses its overlay and writes any floating clip;
	 * text keeps the box content in strSlText, redraws an empty string to drop the uncommitted
	 * preview, refreshes from the canvas and resets the position.
	 */
	void doUpdateLastShape() {
		if(mShape == SL_BCLIP) {
	    	removeDrawImageView();
	    	if(bHasBClip) {
	   		 	updateBClipToEditSect();
	    	}
		}
		if(mShape == SL_TEXT) {		// 转换位图
			strSlText = etInputTxt.getText().toString();
			doInputTxtChange("");
			doRefreshCanvasToEditSect(null, false);
	    	resetTxtPosXY();
		}
	}

    /**
     * Fill needs no canvas; clip gets fresh buffers and a new overlay; other tools size the
     * canvas, and text then takes its snapshot with the position reset.
     */
    void doInitSlMode() {
    	if(mShape == SL_CUR)			//无需初始化
    		return ;
		if(mShape == SL_BCLIP) {
    		doSetSlBclip();
    	}else
			if(mShape != SL_FILL) {		//计算出编辑区域的大小
				initCDraw();
			}
		if(mShape == SL_TEXT) {
			etInputTxt.setTextColor(nDotC);
	    	doSetSlText(true);
		}

	}

	/**
	 * Zoom buttons hide while text or a floating clip is active. When only BC is shown,
	 * background mode is selected; when only FC is shown, foreground mode. Color buttons hide
	 * only when both are hidden.
	 */
	void showControls() {
		// Text rows show only for text, the tool option bar for any tool but the pointer, and the
		// threshold sliders only for a floating clip from an image import.
		int i,vv,ng;
		ng = View.GONE;
		vv = mShape==SL_TEXT ? View.VISIBLE:ng;
		findViewById(R.id.hsvSlText1).setVisibility(vv);
		findViewById(R.id.hsvSlText2).setVisibility(vv);

		vv = mShape!=SL_CUR ? View.VISIBLE:ng;
		findViewById(R.id.widget2419).setVisibility(vv);
		vv = mShape==SL_BCLIP && bHasBClip && bUseRGBThresh ? View.VISIBLE:ng;
		findViewById(R.id.widgetThreshRGB).setVisibility(vv);

		int idv1[]={R.id.btnZoomFit, R.id.btnZoomIn, R.id.btnZoomOut, R.id.btnZoomMax, R.id.btnZoomMin};
		vv = (mShape==SL_TEXT ||
			(mShape==SL_BCLIP && bHasBClip)
			) ? ng:View.VISIBLE;
		for(i=0; i<idv1.length; i++) {
			findViewById(idv1[i]).setVisibility(vv);
		}

		if(mShape != SL_CUR) {
			vv = mShape==SL_DOT ||
					mShape == SL_LINE || mShape == SL_BOX || mShape == SL_CIRCLE ? View.VISIBLE:ng;
			findViewById(R.id.spLineW).setVisibility(vv);

			vv = mShape==SL_BCLIP ||  mShape==SL_TEXT ? View.VISIBLE:ng;
			findViewById(R.id.btnPasteMode1).setVisibility(vv);
			findViewById(R.id.btnPasteMode2).setVisibility(vv);
			findViewById(R.id.btnBC).setVisibility(vv);
			int vBC = vv;
			vv = mShape!=SL_CUR && mShape!=SL_BCLIP ? View.VISIBLE:ng;
			findViewById(R.id.btnFC).setVisibility(vv);
			if(vBC==View.VISIBLE && vv==ng) {
				doSelectFBCMode(1);
			}
			if(vv==View.VISIBLE && vBC==ng) {
				doSelectFBCMode(0);
			}
			if(vBC==ng && vv==ng) {
				vv = ng;
			}else {
				vv = View.VISIBLE;
			}
			for(i=0; i<nBtnClrID.length; i++)
				findViewById(nBtnClrID[i]).setVisibility(vv);
		}
	}
	
	/**
	 * Starts the clip tool empty: canvas buffers and the overlay window are sized to the scroll
	 * view's on-screen rectangle, and nothing is allocated before layout.
	 */
	void doSetSlBclip() {
    	bHasBClip = false;
    	bUseRGBThresh = false;
		svEditSect.getGlobalVisibleRect(rectCDraw);
		int sw = rectCDraw.width();
		int sh = rectCDraw.height();
		if(sw!=0 && sh!=0) {
			int ln = sw * sh;
			nPixelSrc = new int[ln];
			nPixelLast = new int[ln];
	    	createDrawImageView(rectCDraw.left, rectCDraw.top, sw, sh);
	    	Arrays.fill(nBClipRGBBuf, 0);
		}
	}

	void doTextChanged(String str) {
        doInputTxtChange(str);
	}

	void doUndo() {
		if(!popUndo()) {
		}
	}

	void doRedo() {
		if(!popRedo()) {
		}
	}

	/**
	 * EditLedDot takes the snapshot; each gesture or button pushes one before it changes pixels.
	 */
	int pushUndo() {
		return mEditLedDot.pushUndo(null);
	}

	/**
	 * After a successful step the preview is redrawn and the text snapshot retaken, so the text
	 * preview sits on the restored picture.
	 */
	boolean popUndo() {
		boolean bb = mEditLedDot.popUndo(ivEditSect);
		if(bb) {
			doRefreshPreview(null);
			if(mShape == SL_TEXT)
	    		doSetGridXs(mGridCur);
	    	refreshSlTextInput();
		}
		return bb;
	}

	boolean popRedo() {
		boolean bb = mEditLedDot.popRedo(ivEditSect);
		if(bb) {
			doRefreshPreview(null);
			if(mShape == SL_TEXT)
	    		doSetGridXs(mGridCur);
	    	refreshSlTextInput();
		}
		return bb;
	}

	/**
	 * Overlay window showing the clip tool's canvas above the activity.
	 */
	private ImageView mDrawImageView=null;
	private  WindowManager.LayoutParams mDrawWLayoutParams = null;
	private Bitmap mDrawBmp = null;

    /**
     * Detaches the overlay; does nothing when none exists.
     */
    private void removeDrawImageView() {
        if(mDrawImageView != null) {
            mWindowManager.removeView(mDrawImageView);
        	mDrawImageView = null;
        	mDrawBmp = null;
        }
    }

    // 通过更新LayoutParams的位置绘制移动的View
    private void moveDrawImageView(int moveX, int moveY) {
        // Moves the overlay to screen position moveX,moveY by updating its window layout.
        mDrawWLayoutParams.x = moveX;
        mDrawWLayoutParams.y = moveY;
        mWindowManager.updateViewLayout(mDrawImageView, mDrawWLayoutParams);
    }

    /**
     * Adds an ImageView as its own window at screen position x,y; FLAG_LAYOUT_IN_SCREEN lines it
     * up with getGlobalVisibleRect values. It takes no touches or focus, so gestures reach the
     * views underneath, and its translucent format lets pixels with zero alpha show the picture
     * below. Any earlier overlay is removed first.
     */
    private void createDrawImageView(int x, int y, int w, int h) {
    	removeDrawImageView();
    	mDrawBmp = Bitmap.createBitmap(w, h, mCurConfig);

        mDrawWLayoutParams = new WindowManager.LayoutParams();
        mDrawWLayoutParams.format = PixelFormat.TRANSLUCENT;
        mDrawWLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        mDrawWLayoutParams.x = x;
        mDrawWLayoutParams.y = y;
        mDrawWLayoutParams.alpha = 1.0f;
        mDrawWLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mDrawWLayoutParams.height= WindowManager.LayoutParams.WRAP_CONTENT;
        mDrawWLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        mDrawImageView = new ImageView(this);
        mDrawImageView.setBackgroundColor(Color.TRANSPARENT);
        mDrawImageView.setImageBitmap(mDrawBmp);
        mWindowManager.addView(mDrawImageView, mDrawWLayoutParams);
    }

    /**
     * Static, so the thresholds carry over between sessions; doRefreshBClipByRGBThresh copies them
     * into EditLedDot's globals.
     */
    public static int[] nCurRGBThresh = {128, 128, 128};		// 红绿蓝
    public static boolean bNotColor = false;
    private SeekBar mSeekBarR, mSeekBarG, mSeekBarB;

	/**
	 * Publishes the thresholds to EditLedDot and redraws the floating clip; without a clip
	 * doRefreshBClip returns at once.
	 */
	void doRefreshBClipByRGBThresh() {
		EditLedDot.g_nRThreshV = nCurRGBThresh[0];
		EditLedDot.g_nGThreshV = nCurRGBThresh[1];
		EditLedDot.g_nBThreshV = nCurRGBThresh[2];
		doRefreshBClip();

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		doRefreshBClipByRGBThresh();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Runs on every change, so the clip is redrawn live while a bar is dragged; the stop
		// callback redraws once more.
		switch(seekBar.getId()){
		case R.id.seekbarR:
			doSeekBarProgress(0, progress);
	        doRefreshBClipByRGBThresh();
			break;
		case R.id.seekbarG:
			doSeekBarProgress(1, progress);
	        doRefreshBClipByRGBThresh();
			break;
		case R.id.seekbarB:
			doSeekBarProgress(2, progress);
	        doRefreshBClipByRGBThresh();
			break;
		}
	}

	void doSeekBarProgress(int idx, int progress) {
		nCurRGBThresh[idx] = MAX_RGBTHRESH - progress;
		listRGBThreshPercent(idx);
	}

	/**
	 * Shows the bar position as a truncated percentage of 256: threshold 128 shows 50% and
	 * threshold 64 shows 75%.
	 */
	void listRGBThreshPercent(int idx) {
		float fv;
		fv = (MAX_RGBTHRESH - nCurRGBThresh[idx]) / (float)MAX_RGBTHRESH;
		int iv = (int)(fv * 100);
		((TextView)findViewById(idvPerRGB[idx])).setText(iv + "%");
	}

	void showPrompt(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

    /**
     * Set when any picture file was written or deleted; ReturnOK passes it to the caller.
     */
    boolean bHasModiUserEditBmp = false;

    /**
     * Writes only when CompareCurEdit reports a difference from nLastRGBBuf. An unsaved picture
     * gets the first name height_number.PNG, numbered from USEREDITBMP_STARTNO, not among the n
     * current user names; trying n+1 candidates guarantees a free one, and the name is appended
     * and the counts raised before writing. An index at or beyond mCurUserEditNum is refused with
     * a prompt. Returns true once a write has been attempted.
     */
    boolean saveCurEditDot() {
    	boolean changed = false;
		if(!mEditLedDot.CompareCurEdit(nLastRGBBuf)) {
			Bitmap bmp = Bitmap.createBitmap(nCurEditW, nCurEditH, EditLedSect.configClr);
			if(bmp!=null) {
				bmp.setPixels(mEditLedDot.nEditSectRGBBuf, 0, nCurEditW, 0, 0, nCurEditW, nCurEditH);
				String strFile;
				int idx = nCurEditIdx;
				if(idx < 0) {		// 生成新的文件名, 编号从100开始
					strFile = "";
					idx = mEditLedSect.mCurUserEditNum;
					int i,j;
					int n = idx;
					for(i=0; i<n+1; i++) {
						strFile = "" + nCurEditH + "_" + (EditLedSect.USEREDITBMP_STARTNO+i) + ".PNG";
						boolean bFind = false;	//是否找到文件名。
						for(j=0; j<n; j++) {
							if(mEditLedSect.mListUserEditBmp.get(j).compareTo(strFile) == 0) {
								bFind = true;
								break;
							}
						}
						if(!bFind)			//没有找到这个文件名，可以使用。
							break;
					}
					if(strFile.length() != 0){
						nCurEditIdx = idx;
						mEditLedSect.mListUserEditBmp.add(strFile);
						mEditLedSect.mCurUserBmpNum++;
						mEditLedSect.mCurUserEditNum++;
					}else {
						return changed;
					}
				}else {
					if(idx >= mEditLedSect.mCurUserEditNum) {
						showPrompt("当前图片已被删除,不能保存!");
						return changed;
					}
					strFile = mEditLedSect.mListUserEditBmp.get(idx);
				}
				if(!savePngFile(bmp, strFile, false)) {
					showPrompt("\u5199\u6587\u4ef6\u5931\u8d25:" + strFile + "!");
				}else {
					// Only a successful write moves the baseline, so a failed save is tried again
					// next time.
					System.arraycopy(mEditLedDot.nEditSectRGBBuf, 0, nLastRGBBuf, 0, nLastRGBBuf.length);
				}
				changed = true;
			}
		}
		return changed;
    }

    /**
     * bRoot writes to the external storage root, otherwise to app-private storage under strFile,
     * where delUserEditBmp looks. The finally block also closes the stream when compress or flush
     * throws.
     */
    public boolean savePngFile(Bitmap bmp, String strFile, boolean bRoot) {
		String root = null;
		if(bRoot)
			root = Environment.getExternalStorageDirectory().getAbsolutePath();
		File file = null;
		if(bRoot)
			file = new File(root, strFile);
		OutputStream os=null;
		try {
			if(bRoot)
				os = new FileOutputStream(file);
			else
				os = openFileOutput(strFile, MODE_PRIVATE);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.flush();
			os.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

    /**
     * Deletes from getFilesDir, the directory that openFileOutput writes to.
     */
    boolean delUserEditBmp(String filename) {
    	File file = new File(getFilesDir(), filename);
    	return file.delete();
    }
}
