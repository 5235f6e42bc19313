/*
 * Edits the text of one display section and hands it back to the caller. The section text, its
 * index, a packed begin/middle/end mode and a right-to-left flag arrive as intent extras, and
 * ReturnOK sends them back the same way. The user builds the text with on-screen key buttons,
 * control-span buttons and rows of bitmap thumbnails. Every text change goes through the
 * TextWatcher, which renders the text into the shared mEditLedSect bitmap and scrolls the
 * horizontal preview to the cursor. The preview itself is built only once, on the first window
 * focus, and only then are the incoming values loaded into the views.
 */
package com.ixreno.leddisplay;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

public class EditSectActivity extends Activity{
	static final int SECT_N=8;		//Number of editing Section
	
	private static final int REQUEST_EDITDOTOK = 1;			//Request code
	
	EditLedSect mEditLedSect;
	EditText mEditText;
	private MyHorizontalScrollView mHorizontalScrollView;
	private HorizontalScrollViewAdapter mAdapter;
	public int mSelStartMode=0,				// Begin editing mode
			mSelMidMode=0,				// Middle editing mode
			mSelEndMode=0;				// End show mode
	public boolean mbEnNextSect=false;
	public String strCurName="";
	/**
	 * Six thumbnail rows, one per id in idMyUserbmpHSV. Row 0 shows user-defined bitmaps; rows 1
	 * to 5 show user-edit bitmaps in blocks of at most 100.
	 */
	private MyUserbmpHScrollView[]  mMyUserbmpHSView=new MyUserbmpHScrollView[6];
	private UserbmpHScrollViewAdapter[] mUserbmpHSVAdapter=new UserbmpHScrollViewAdapter[6];
	/**
	 * The first 35 entries of nBtnID are the delete button and 34 character keys. Entry ii (ii >=
	 * 1) inserts strKeyTab.charAt(ii-1), and strKeyTab has exactly 34 characters. Since
	 * keybutton18 is not in the array, button names and array indices differ from keybutton19 on.
	 */
	public final static int KEYBTNID_N=35;
	int[] idMyUserbmpHSV=new int[]{R.id.hvUserDefBmp,R.id.hvUserEditBmp1,R.id.hvUserEditBmp2,R.id.hvUserEditBmp3,R.id.hvUserEditBmp4,R.id.hvUserEditBmp5};
	int mSectIndex=0; 
	String strEditSect="";
	public static final String strKeyTab=" +-*:☀☁♥★☆☎☺☜☞♀♂♠♣♦♪♭♯✂✈✉✔✕✚✞✤✪✶❀➵";
	/**
	 * Spinner positions unpacked from the SectMode extra (bits 16-23, 8-15 and 0-7). They are
	 * pushed into the spinners by doRefreshSectView and read back in ReturnOK.
	 */
	int nBeginM=2,nMidM=0,nEndM=0;
	boolean mbUseRTL=false;
	/**
	 * Keeps the preview setup and the first load of the views to the first time the window gains
	 * focus.
	 */
	boolean bFirstRefresh=true;
	/**
	 * Entries from index 35 on are action buttons and the EditText itself. All entries share the
	 * single click handler built in SetButtonHandle.
	 */
	public static int[] nBtnID=new int[]{
		R.id.imageButtondel,R.id.keybutton1,R.id.keybutton2,R.id.keybutton3,R.id.keybutton4,R.id.keybutton5,
		R.id.keybutton6,R.id.keybutton7,R.id.keybutton8,R.id.keybutton9,R.id.keybutton10,
		R.id.keybutton11,R.id.keybutton12,R.id.keybutton13,R.id.keybutton14,R.id.keybutton15,
		R.id.keybutton16,R.id.keybutton17,
		R.id.keybutton19,R.id.keybutton20,R.id.keybutton21,R.id.keybutton22,R.id.keybutton23,
		R.id.keybutton24,R.id.keybutton25,R.id.keybutton26,R.id.keybutton27,R.id.keybutton28,
		R.id.keybutton29,R.id.keybutton30,R.id.keybutton31,R.id.keybutton32,R.id.keybutton33,
		R.id.keybutton34,R.id.keybutton35,
		R.id.btnClear,R.id.btnEditDot,R.id.btnBack,
		R.id.ivLeftRightShow,
		R.id.btnAReset,R.id.btnAReverse,R.id.btnANormal,
		R.id.btnAGap,R.id.btnADGap,R.id.btnAAgap,R.id.btnADAgap,
		R.id.btnAScale,R.id.btnAInsdot,R.id.btnADeldot,R.id.btnAUp,R.id.btnADown,
		R.id.EditText};
	/**
	 * 0 means not set yet; doEditDot then uses the screen height mEditLedSect.mledScrH.
	 */
	int nInputDotW=0;
	/**
	 * Last text fully rendered, so a repeated afterTextChanged with the same text does no second
	 * redraw.
	 */
	String strCurEditText=null;
	private TextView tv;
	PreviewSect mCurPreviewSect=new PreviewSect();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editsect);//Set the interface
		ActionBar actionBar = getActionBar();
		actionBar.hide();

		// Screen size and status bar height
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		screenWidth = outMetrics.widthPixels;
		screenHeight = outMetrics.heightPixels;
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		statusBarHeight = frame.top;
		strCurEditText=null;
        // Shared instance from DeviceScanActivity, so rendering here draws into the same object
        // the caller holds.
        mEditLedSect=DeviceScanActivity.mEditLedSect;
		Bundle bundle = this.getIntent().getExtras();
		strEditSect=bundle.getString("EditSect");
		mSectIndex=bundle.getInt("SectIndex", 0);
		// Mode is packed as begin<<16 | mid<<8 | end. For example 0x020103 gives begin 2, middle 1
		// and end 3; the default gives 2, 0, 0.
		int nSectMode=bundle.getInt("SectMode",(2*0x10000)+(0*0x100)+0*0x100);
		nBeginM=(nSectMode>>16)&0xff;
		nMidM=(nSectMode>>8)&0xff;
		nEndM=(nSectMode)&0xff;
		mbUseRTL=bundle.getBoolean("SectRTL",false);
		bFirstRefresh=true;
		
		TextView tvTitle = (TextView) findViewById(R.id.title_text);
		String strTitle=getString(R.string.title_editsect)+"(No."+(mSectIndex+1)+")";
		tvTitle.setText(strTitle);//Set up the title
		
		mEditText= (EditText)findViewById(R.id.EditText);
		mEditText.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL );  
		setSectTextWatcher();

		//Initialize mode option
		listenerMode=new SpinnerXMLSelectedListener();
		InitSpinnerMode();
		
		//Set up PreView and virtual keyboard
		mHorizontalScrollView = (MyHorizontalScrollView) findViewById(R.id.hvPreview);
        // false builds all six rows, including the user-defined row 0.
        initMyUserbmpHSV(false);
		SetButtonHandle();
		SetSectButtonHandle();
	    setEditSectOnFocusChangeListener();
	}
	
	/**
	 * Builds the thumbnail rows and gives each one a global bitmap index range. Row 0 covers 0 to
	 * mCurUserDefNum-1; the edit rows follow in blocks of 100. Example: 10 user-defined and 250
	 * user-edit bitmaps give row 1 start 10 with 100, row 2 start 110 with 100, row 3 start 210
	 * with 50, and rows 4 and 5 get 0 and are hidden.
	 */
	private void initMyUserbmpHSV(boolean bOnlyUserEditBmpHSV){
		int nCount = idMyUserbmpHSV.length;
		int nTotalUserDefBmp=0,nTotalUserEditBmp=0;
		for (int i = 0; i < nCount; i++)
		{
			// When only edit rows are rebuilt, row 0 is kept and its count just seeds the offset,
			// so edit-row start indices still skip past the user-defined bitmaps.
			if(bOnlyUserEditBmpHSV && i==0 && mUserbmpHSVAdapter[i]!=null){
				nTotalUserDefBmp=mUserbmpHSVAdapter[i].mUserBmpCount;
				continue;
			}
			mMyUserbmpHSView[i] = (MyUserbmpHScrollView) findViewById(idMyUserbmpHSV[i]);
			mUserbmpHSVAdapter[i] = new UserbmpHScrollViewAdapter(this,mEditLedSect,mMyUserbmpHSView[i]);
			mUserbmpHSVAdapter[i].nSrcBmpBackColor=EditLedSect.DEFCLR_SRCUSERBMPBK;
			mUserbmpHSVAdapter[i].nSetBmpDotColor=EditLedSect.DEFCLR_SETUSERBMPDOT;
			if(i==0){
				mUserbmpHSVAdapter[i].nSetGridColor=0xa0ffffff;
				mUserbmpHSVAdapter[i].nSetBmpBackColor=0xfff0f0f0;
				mUserbmpHSVAdapter[i].mStartUserBmpIdx=0;
				mUserbmpHSVAdapter[i].mUserBmpCount=mEditLedSect.mCurUserDefNum;
				nTotalUserDefBmp+=mUserbmpHSVAdapter[i].mUserBmpCount;
			}else{
				mUserbmpHSVAdapter[i].nSetGridColor=0x80ffffff;
				mUserbmpHSVAdapter[i].nSetBmpBackColor=(i%2==1)?0xf0f0f0f0:0xffd0d0d0;
				mUserbmpHSVAdapter[i].mStartUserBmpIdx=nTotalUserDefBmp+nTotalUserEditBmp;
				// Each user edit bitmap row holds at most 100 bitmaps
				if(nTotalUserEditBmp>=mEditLedSect.mCurUserEditNum){
					mUserbmpHSVAdapter[i].mUserBmpCount=0;
				}else{
					if(nTotalUserEditBmp+100<=mEditLedSect.mCurUserEditNum)
						mUserbmpHSVAdapter[i].mUserBmpCount=100;
					else
						mUserbmpHSVAdapter[i].mUserBmpCount=mEditLedSect.mCurUserEditNum-nTotalUserEditBmp;
				}
				nTotalUserEditBmp+=mUserbmpHSVAdapter[i].mUserBmpCount;
			}
			mMyUserbmpHSView[i].initDatas(this,mUserbmpHSVAdapter[i]);//Response of the items in Pre Views
			mMyUserbmpHSView[i].setOnItemClickListener(new MyUserbmpHScrollView.OnItemClickListener()
			{
				@Override
				public void onClick(View view, int position){
					// A full section ignores taps; isCanInsert shows the toast.
					if(!isCanInsert()) return;
					UserbmpHScrollViewAdapter.ViewHolder holder=(UserbmpHScrollViewAdapter.ViewHolder)view.getTag();
					// The holder's mBmpIdx is the global bitmap index; the row position is the
					// fallback when the view has no holder.
					int nItemNo=position;
					if(holder!=null)
						nItemNo=holder.mBmpIdx;
					doAddBmpToEdit(nItemNo);
				}
				
				
			});
			mMyUserbmpHSView[i].initFirstScreenChildren(-1);
			mMyUserbmpHSView[i].setVisibility((mUserbmpHSVAdapter[i].mUserBmpCount==0)?View.GONE:View.VISIBLE);
		}
		
	}
	
	private AdapterView.OnItemSelectedListener listenerMode;
	private ArrayAdapter spAdapterStart;
	private ArrayAdapter spAdapterMid;
	private ArrayAdapter spAdapterEnd;
	/**
	 * All three spinners share listenerMode, whose handlers are empty, so a selection has no
	 * immediate effect; ReturnOK reads the positions when leaving.
	 */
	private void InitSpinnerMode(){
		spAdapterStart=ArrayAdapter.createFromResource(this,R.array.startmode,R.layout.spinnermode);
		spAdapterStart.setDropDownViewResource(R.layout.spinnermode_dropdown);
		spAdapterMid=ArrayAdapter.createFromResource(this,R.array.midmode,R.layout.spinnermode);
		spAdapterMid.setDropDownViewResource(R.layout.spinnermode_dropdown);
		spAdapterEnd=ArrayAdapter.createFromResource(this,R.array.endmode,R.layout.spinnermode);
		spAdapterEnd.setDropDownViewResource(R.layout.spinnermode_dropdown);
		Spinner spinnerMode=(Spinner)findViewById(R.id.spinnerStart);
		spinnerMode.setAdapter(spAdapterStart);
		spinnerMode.setOnItemSelectedListener(listenerMode);
		spinnerMode=(Spinner)findViewById(R.id.spinnerMid);
		spinnerMode.setAdapter(spAdapterMid);
		spinnerMode.setOnItemSelectedListener(listenerMode);
		spinnerMode=(Spinner)findViewById(R.id.spinnerEnd);
		spinnerMode.setAdapter(spAdapterEnd);
		spinnerMode.setOnItemSelectedListener(listenerMode);	
	}
	
	class SpinnerXMLSelectedListener implements AdapterView.OnItemSelectedListener{
	    @Override
	    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
	            long arg3) {
	    }

	    @Override
	    public void onNothingSelected(AdapterView<?> arg0) {
	    }
	}
	
	/**
	 * One listener serves every id in nBtnID. Action buttons are matched by id first; anything
	 * else is looked up among the first KEYBTNID_N entries as a key.
	 */
	void SetButtonHandle(){
		// The virtual keyboard button response
		View.OnClickListener handler=new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				int nViewId=v.getId();
				if(nViewId==R.id.btnClear){
					dialogClear();
				}else if(nViewId==R.id.btnEditDot){
					doEditDot();
				}else if(nViewId==R.id.btnBack){
					ReturnOK();
				}else if(nViewId==R.id.ivLeftRightShow){
					doIvLeftRightShow();
				}else if(nViewId==R.id.btnAReset){
					doAddReset();
				}else if(nViewId==R.id.btnAReverse){
					doAddReverse();
				}else if(nViewId==R.id.btnANormal){
					doAddNormal();
				}else if(nViewId==R.id.btnAScale){
					doAddScale();
				}else if(nViewId==R.id.btnAGap){
					doAddGap(false);
				}else if(nViewId==R.id.btnAAgap){
					doAddGap(true);
				}else if(nViewId==R.id.btnADGap){
					doAddDGap(false);
				}else if(nViewId==R.id.btnADAgap){
					doAddDGap(true);
				}else if(nViewId==R.id.btnAInsdot){
					doAddInsDelDot(true);
				}else if(nViewId==R.id.btnADeldot){
					doAddInsDelDot(false);
				}else if(nViewId==R.id.btnAUp){
					doAddUpdn(0);
				}else if(nViewId==R.id.btnADown){
					doAddUpdn(1);
				}else if(nViewId==R.id.EditText){
					// Tapping the text field scrolls the preview to the current cursor.
					refreshPreview(-1);
				}else{
					for(int ii=0;ii<KEYBTNID_N;ii++){
						if(nBtnID[ii]==nViewId){
							if(nViewId==R.id.imageButtondel){//if you click the icon "X",Then delete a character
								// A synthetic DEL key press lets the EditText do the deleting, and
								// the change still reaches the TextWatcher.
								mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)); // delete keyboard selection part of the string,if no selected then delete one character
								mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
							}else{
								// The length check runs only for character keys, not for delete.
								if(!isCanInsert()) return;
								doInsertCharToEditText(strKeyTab.charAt(ii-1));
							}
						}
					}
				}
			}
			
		};
		// Each listed id must exist in the layout, because findViewById is used without a null
		// check.
		for(int ii=0;ii<nBtnID.length;ii++){
			findViewById(nBtnID[ii]).setOnClickListener(handler);
		}
		
	}
	
	/**
	 * Returns the drawing cache of key button ii, with the same 0 to 34 range as the key lookup;
	 * null outside it.
	 */
	public Bitmap getKeyBitmap(int ii){
		if(ii<0 || ii>=KEYBTNID_N)
			return null;
		return findViewById(nBtnID[ii]).getDrawingCache();
	}
	
	/**
	 * Copies the activity fields into the views: direction icon, the three spinner positions, then
	 * the section text through parseStrToEditText. Clear relies on this to reset the field.
	 */
	void doRefreshSectView(){
		refreshLeftRightShowImage();
		Spinner spinnerMode=(Spinner)findViewById(R.id.spinnerStart);
		spinnerMode.setSelection(nBeginM);
		spinnerMode=(Spinner)findViewById(R.id.spinnerMid);
		spinnerMode.setSelection(nMidM);
		spinnerMode=(Spinner)findViewById(R.id.spinnerEnd);
		spinnerMode.setSelection(nEndM);
		mEditLedSect.parseStrToEditText(strEditSect, mEditText);
	}
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
    	super.onWindowFocusChanged(hasFocus);
    	if(hasFocus){
	       // Only the first focus gain loads the views; -2 scrolls the preview to its start
	       // instead of to the cursor.
	       if(bFirstRefresh){
	    	   initPreviewSect();
		       doRefreshSectView();
		       refreshPreview(-2);
	       }
	       bFirstRefresh=false;
    	}
    }
	/**
	 * Sizes the preview so that four squares of screen-height dots fit across the screen. Example:
	 * mledScrH 16 and screenWidth 1080 give 64 dots, dot width 1080/64 = 16, width 1080/16*16 =
	 * 1072 and height 16*16 + 16*3/2 = 280.
	 */
	void initPreviewSect(){
       int nAreaWidth,nPreViewDotW,nDotCountX;
       int nPreViewW,nPreViewH;
       int nDotCountY;
       nDotCountX=4;				//Set to 4 grid
       nDotCountY=mEditLedSect.mledScrH;
       nPreViewW=nPreViewDotW=nDotCountX*nDotCountY;
       nAreaWidth=screenWidth;
       nPreViewDotW=nAreaWidth/nPreViewDotW;
       nPreViewW=nAreaWidth/nPreViewDotW*nPreViewDotW;
       nPreViewH=nDotCountY*nPreViewDotW+nPreViewDotW*3/2;
       LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)mHorizontalScrollView.getLayoutParams();
       params.width=nPreViewW;//设置宽度
       params.height=nPreViewH;//设置高度
       mHorizontalScrollView.setLayoutParams(params);
       mCurPreviewSect.initPreview(nPreViewW, nPreViewH, nPreViewDotW, nDotCountY);

       // The adapter is bound to this section's index and to mCurPreviewSect, which later receives
       // each newly rendered bitmap.
       mAdapter=new HorizontalScrollViewAdapter(this,mEditLedSect,mSectIndex);
       mAdapter.setCurPreviewSect(mCurPreviewSect);
       mHorizontalScrollView.initDatas(this, mAdapter);
		
	}
	
	// Set up multi text detection
	public void setSectTextWatcher(){
        mEditText.addTextChangedListener(mTextWatcher);
	}
	
	TextWatcher mTextWatcher=new TextWatcher(){ 
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {   
        }   
   
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {   
        }   
    	 
        // First a dry-run render checks that the text fits, then unchanged text is skipped, then a
        // full render updates the preview.
        @Override
        public void afterTextChanged(Editable s) {   
        	if(!doCheckSectFull(s)) return;
        	String strNewText=s.toString();
        	if(strCurEditText!=null){
        		if(strNewText.equals(strCurEditText)) return;
        	}
        	strCurEditText=strNewText;
        	doTextChanged(strCurEditText,false);
       }
	};

	void SetSectButtonHandle(){
	}
	
	/**
	 * The cursor moves to the end only if the field had no focus; a field that already had focus
	 * keeps its cursor. The soft keyboard is hidden again after requesting focus.
	 */
	void setEditSectFocus(){
		boolean bIsFocused=mEditText.isFocused();
		mEditText.setFocusable(true); 
		mEditText.setFocusableInTouchMode(true);
		mEditText.requestFocus();
		mEditText.requestFocusFromTouch();    
		if(!bIsFocused)
	        mEditText.setSelection(mEditText.getText().length());
        hideSoftKeyboard();
	}
	
	
	
	void setEditSectOnFocusChangeListener(){
		View.OnFocusChangeListener handler=new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
			
		};
		mEditText.setOnFocusChangeListener(handler);
	}
	
	void setSectFocusColor(int idx,boolean bFocus){
			}
	
	int screenWidth; 
	int screenHeight;
	int statusBarHeight;
	int nCurWinH,nCurWinYc;
	void hideSoftKeyboard(){
		// peekDecorView returns null if the window has no decor view yet; then there is nothing to
		// hide.
		View view = this.getWindow().peekDecorView();
		if (view != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),0);
		}
	}
	   
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bHandle=false;
		switch (item.getItemId()) {
		case android.R.id.home:// 回退箭头
			ReturnOK();
			bHandle=true;
			break;
		default:
			bHandle=super.onOptionsItemSelected(item);
		}
		return bHandle;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		// Back stores the result and finishes; the event is still passed on to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {  
			ReturnOK();
		}  
		return super.onKeyDown(keyCode, event);  
	} 	
	
	/**
	 * Reuses the launching intent, so any extras it carried go back along with the updated ones.
	 * The modes are repacked the same way onCreate unpacked them, e.g. 2, 1, 3 gives 0x020103.
	 */
	void ReturnOK(){
        Intent myIntent = getIntent();
        strEditSect=mEditText.getText().toString();
        myIntent.putExtra("EditSect",strEditSect);
        myIntent.putExtra("SectIndex", mSectIndex);
        Spinner spinnerMode=(Spinner)findViewById(R.id.spinnerStart);
        nBeginM=spinnerMode.getSelectedItemPosition();
        spinnerMode=(Spinner)findViewById(R.id.spinnerMid);
        nMidM=spinnerMode.getSelectedItemPosition();
        spinnerMode=(Spinner)findViewById(R.id.spinnerEnd);
        nEndM=spinnerMode.getSelectedItemPosition();
        myIntent.putExtra("SectMode",((nBeginM)<<16)+(nMidM<<8)+(nEndM));
        myIntent.putExtra("SectRTL",mbUseRTL);
        setResult(RESULT_OK,myIntent);
        finish();
	}

	// Result from EditDotActivity
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
		case REQUEST_EDITDOTOK:		
			if(resultCode==RESULT_OK){
            	// The edit rows are rebuilt only when the dot editor reports a changed user-edit
            	// bitmap; row 0 is kept.
            	boolean bHasModiUserEditBmp=data.getBooleanExtra("HasModiUserEditBmp", false);
            	if(bHasModiUserEditBmp)
            		initMyUserbmpHSV(true);
			}
			break;
		default:
			break;
        }
	}
	
	  /**
	   * Empty text counts as fitting and is not rendered. A full section only shows the toast
	   * here; the result is still true, so afterTextChanged keeps the text and goes on to render
	   * it.
	   */
	  boolean doCheckSectFull(Editable s){
	        boolean bRet=false;
	        String strNewText=s.toString();
	        if(strNewText.length()==0) 
	        	return true;
	        bRet=doTextChanged(strNewText,true);
	        if(!bRet){
	        	ToastUtil.showMessage(this,R.string.sectfull); 
	        	return true;
	        }
	        return bRet;
	  }
	  /**
	   * With bOnlyJudgeFullSect true, this only asks whether the text fits and updates the size
	   * label. With false, it also gives the new bitmap to the preview and scrolls there. A cursor
	   * at or past the end is turned into -2, the 'scroll to start' case.
	   */
	  boolean doTextChanged(String strNewText,boolean bOnlyJudgeFullSect){
		    boolean bRet=true;
			bRet=mEditLedSect.drawTextToCurEditLedBmp(strNewText,bOnlyJudgeFullSect,mbUseRTL);
			if(!bRet) return bRet;
	        if(!bOnlyJudgeFullSect){
	        	mCurPreviewSect.bmpCurEditLed=mEditLedSect.bmpCurEditLed;
	        }
	        listCurEditSize();
	        if(!bOnlyJudgeFullSect){
	        	int nLen=strNewText.length();
	        	int nCurPos=mEditText.getSelectionStart();
	        	if(nCurPos>=nLen)
	        		nCurPos=-2;
	        	refreshPreview(nCurPos);
	        }
	        return bRet;
	  }
	
	/**
	 * -1 forces the first call to write the label; 0 marks a label already blanked for a missing
	 * bitmap.
	 */
	private int nLastW=-1;
	private int nLastH=-1;
	private void listCurEditSize(){
		int nW,nH;
		if(mEditLedSect.bmpCurEditLed==null){
			if(nLastW!=0){
				tv=(TextView)findViewById(R.id.tvCurSize);
				if(tv==null) 
					return;
				tv.setText(" ");
			}
			nLastW=0;
			nLastH=0;
	        return;
		}
		nW=mEditLedSect.bmpCurEditLed.getWidth();
		nH=mEditLedSect.bmpCurEditLed.getHeight();
		// The label is rewritten only when the size changes, e.g. a 64x16 bitmap gives "64x16".
		if(nW!=nLastW || nH!=nLastH){
			tv=(TextView)findViewById(R.id.tvCurSize);
			if(tv==null) 
				return;
			tv.setText((nW+"").trim()+"x"+(nH+"").trim());
			nLastW=nW;
			nLastH=nH;
		}
	}
	
	/**
	 * Turns a cursor position into a scroll x. -2 passes -1 (LTR) or 0 (RTL); other negative
	 * values use the current selection start. The x is moved back one screen height unless it lies
	 * in the last two screen heights, clamped at 0 and mirrored for RTL. Example: height 16, width
	 * 200, x 100 gives 100 < 168, so 84, or 116 for RTL.
	 */
	void refreshPreview(int nCurPos){
		int nCurX=-1;
		if(nCurPos==-2){
			if(mbUseRTL)
				nCurX=0;
		}else{
			if(nCurPos<0)
				nCurPos=mEditText.getSelectionStart();
			int nSectWidth=mCurPreviewSect.getCurEditSectW();
			nCurX=mEditLedSect.findCurELBXPos(nCurPos,true);
			if(nCurX<nSectWidth-mEditLedSect.mledScrH*2)
				nCurX-=mEditLedSect.mledScrH;
			if(nCurX<0) nCurX=0;
			if(mbUseRTL){
				nCurX=nSectWidth-nCurX;
				if(nCurX<0)	nCurX=0;
			}
		}
        mHorizontalScrollView.refreshScreen(nCurX);
	}
	
	  /**
	   * If the text no longer fits, one character is removed: the one before the cursor when there
	   * is a selection or the cursor is not at the end (and cursor > 0), otherwise the last one.
	   * Example: "ABC" with the cursor at 2 deletes 'B'; with the cursor at 3 it deletes 'C'.
	   */
	  boolean doCheckSectFull(Editable s,int nItemNo){
	        String strNewText=s.toString();
	        boolean bRet=doTextChanged(strNewText,true);
	        if(!bRet){
	        	ToastUtil.showMessage(this,R.string.sectfull);
	        	// Remove the character before the cursor, or the last one
	        	int nDelPos=s.length()-1;
	        	int nStart=mEditText.getSelectionStart();
	        	int nEnd=mEditText.getSelectionEnd();
	        	if((nStart!=nEnd || nStart!=s.length()) && nStart>0)
	        		nDelPos=nStart-1;
	        	s.delete(nDelPos, nDelPos+1);
	        	bRet=true;
	        	setEditSectFocus();
	        }
	        return bRet;
	  }
	
	public void msgBox(String str)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(str);
		builder.setTitle(R.string.app_name);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * A confirmed clear sets empty text, which passes through the TextWatcher like any other edit.
	 */
	protected void dialogClear() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.wantclear);
		builder.setTitle(R.string.app_name);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mEditText.setText("");
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}	
		});
		builder.create().show();
	}
	
  /**
   * The result comes back to onActivityResult under REQUEST_EDITDOTOK; -1 is passed as the
   * EditDotIdx extra.
   */
  void doEditDot(){
	  if(nInputDotW==0)
		  nInputDotW=mEditLedSect.mledScrH;
	  Intent intent = new Intent(this, EditDotActivity.class);
      intent.putExtra("EditDotW", nInputDotW);
      int nIdx=-1;
      intent.putExtra("EditDotIdx", nIdx);
      startActivityForResult(intent, REQUEST_EDITDOTOK);
  }
  
  public boolean isEmpty(){
      String strText=mEditText.getText().toString();
      return (strText==null || strText.length()<=0);
  }
  
  /**
   * Resets the stored text and reloads the views from the fields, including the spinner positions.
   */
  public void Clear(){
      strEditSect="";
	  doRefreshSectView();
  }
  
	void refreshLeftRightShowImage(){
		ImageView ivLeftRightShow = (ImageView)(findViewById(R.id.ivLeftRightShow));
		ivLeftRightShow.setImageResource(mbUseRTL?R.drawable.rightshow:R.drawable.leftshow);
		ivLeftRightShow.setBackgroundColor(mbUseRTL?0xffa0e0a0:0xf0e0e0e0);
	}

	/**
	 * Toggling direction does not change the text, so the TextWatcher would not fire; the bitmap
	 * is redrawn and handed to the preview here directly.
	 */
	void doIvLeftRightShow()
	{
		mbUseRTL=!mbUseRTL;
		refreshLeftRightShowImage();
		String strNewText=mEditText.getText().toString();
		mEditLedSect.drawTextToCurEditLedBmp(strNewText,false,mbUseRTL);
		mCurPreviewSect.bmpCurEditLed=mEditLedSect.bmpCurEditLed;
		refreshPreview(-1);
	}

	/**
	 * Each doAdd method builds an empty SpannableStringBuilder, lets mEditLedSect attach a control
	 * span of one type, and inserts it at the cursor.
	 */
	void doAddReset(){
		SpannableStringBuilder spanBuilder=new SpannableStringBuilder();
		spanBuilder.append("");
		mEditLedSect.addSpanTo(spanBuilder, EditLedSect.SPAN_RESET);
		doInsertToEditText(spanBuilder,mEditText);
	}

	void doAddReverse(){
		SpannableStringBuilder spanBuilder=new SpannableStringBuilder();
		spanBuilder.append("");
		mEditLedSect.addSpanTo(spanBuilder, EditLedSect.SPAN_REV);
		doInsertToEditText(spanBuilder,mEditText);
	}

	void doAddNormal(){
		SpannableStringBuilder spanBuilder=new SpannableStringBuilder();
		spanBuilder.append("");
		mEditLedSect.addSpanTo(spanBuilder, EditLedSect.SPAN_NOR);
		doInsertToEditText(spanBuilder,mEditText);
	}

	/**
	 * bAutoGap selects the auto variant of the span type; the step is always 1.
	 */
	void doAddGap(boolean bAutoGap){
		int nGap=1;
		int nDataType=EditLedSect.SPAN_GAP;
		if(bAutoGap)
			nDataType=EditLedSect.SPAN_AGAP;
		// The span name is the type's name with the step appended, e.g.
		// strSPAN_NAME[SPAN_GAP]+"1". The auto variant uses the type one below.
		String strSpanName=EditLedSect.strSPAN_NAME[nDataType]+nGap;
		SpannableStringBuilder spanBuilder=new SpannableStringBuilder();
		spanBuilder.append("");
		mEditLedSect.addSpanTo(spanBuilder, nDataType, strSpanName);
		doInsertToEditText(spanBuilder,mEditText);
	}

	void doAddDGap(boolean bAutoGap){
		int nGap=1;
		int nDataType=EditLedSect.SPAN_DGAP;
		if(bAutoGap)
			nDataType=EditLedSect.SPAN_DAGAP;
		String strSpanName=EditLedSect.strSPAN_NAME[nDataType]+nGap;
		SpannableStringBuilder spanBuilder=new SpannableStringBuilder();
		spanBuilder.append("");
		mEditLedSect.addSpanTo(spanBuilder, nDataType, strSpanName);
		doInsertToEditText(spanBuilder,mEditText);
	}

	void doAddInsDelDot(boolean bInsDot){
		int nGap=1;
		int nDataType=EditLedSect.SPAN_DELDOT;
		if(bInsDot)
			nDataType=EditLedSect.SPAN_INSDOT;
		String strSpanName=EditLedSect.strSPAN_NAME[nDataType]+nGap;
		SpannableStringBuilder spanBuilder=new SpannableStringBuilder();
		spanBuilder.append("");
		mEditLedSect.addSpanTo(spanBuilder, nDataType, strSpanName);
		doInsertToEditText(spanBuilder,mEditText);
	}

	/**
	 * The scale span's name is its type name followed by "1".
	 */
	void doAddScale(){
		String strSpanName="1";
		int nDataType=EditLedSect.SPAN_SCALE;
		strSpanName=EditLedSect.strSPAN_NAME[nDataType]+strSpanName;
		SpannableStringBuilder spanBuilder=new SpannableStringBuilder();
		spanBuilder.append("");
		mEditLedSect.addSpanTo(spanBuilder, nDataType, strSpanName);
		doInsertToEditText(spanBuilder,mEditText);
	}
	
	void doAddUpdn(int nUpDn){
		int nGap=1;
		int nDataType=EditLedSect.SPAN_UP;
		if(nUpDn!=0)
			nDataType=EditLedSect.SPAN_DOWN;
		String strSpanName=EditLedSect.strSPAN_NAME[nDataType]+nGap;
		SpannableStringBuilder spanBuilder=new SpannableStringBuilder();
		spanBuilder.append("");
		mEditLedSect.addSpanTo(spanBuilder, nDataType, strSpanName);
		doInsertToEditText(spanBuilder,mEditText);
	}

	/**
	 * The thumbnail height is 1.2 times the text size, e.g. 40 px text gives 48. Numbers below
	 * mCurUserDefNum name the bitmap by that number. Others use the part of the mListUserEditBmp
	 * entry between the first '_' and the first '.'. For example "u_12.bmp" gives "12", and a name
	 * without '_' or '.' is used whole.
	 */
	void doAddBmpToEdit(int nItemNo){
        int nNewBmpH=(int)(mEditText.getTextSize()*1.2F);
		int nDataType=EditLedSect.SPAN_BMP;
        String strFileName="";
        if(nItemNo<mEditLedSect.mCurUserDefNum){
        	strFileName=nItemNo+"";
        }else{
        	// Use the part of the file name between '_' and '.'
        	int nIdx=nItemNo-mEditLedSect.mCurUserDefNum;
        	String strTemp=mEditLedSect.mListUserEditBmp.get(nIdx);
        	int nBindx=strTemp.indexOf('_');
        	int nEindx=strTemp.indexOf('.');
        	if(nEindx<0) nEindx=strTemp.length();
        	if(nBindx<0) nBindx=0;else nBindx++;
        	strFileName=strTemp.substring(nBindx, nEindx);
        }
		SpannableStringBuilder spanBuilder=new SpannableStringBuilder();
		spanBuilder.append("");
		mEditLedSect.addSpanBmpTo(spanBuilder, nDataType, strFileName, nNewBmpH);
		doInsertToEditText(spanBuilder,mEditText);
	}

	private void doInsertCharToEditText(char ch){
		String strAdd=String.valueOf(ch);
		doInsertToEditText(strAdd,mEditText);
	}
	/**
	 * insertToEditText returns the new cursor position, which is used to scroll the preview.
	 */
	private void doInsertToEditText(CharSequence strAdd,EditText etText){
		int nCurPos=mEditLedSect.insertToEditText(strAdd, etText);
		refreshPreview(nCurPos);
	}
	
    /**
     * Insertion is blocked only when nothing is selected and the rendered bitmap is already at
     * least mledScrMaxW wide. With a selection, the check is skipped.
     */
    boolean isCanInsert(){
        boolean bRet=true;
        int start = mEditText.getSelectionStart();
        int end = mEditText.getSelectionEnd();
		if(start==end && mEditLedSect.bmpCurEditLed!=null 
				&& mEditLedSect.bmpCurEditLed.getWidth()>=mEditLedSect.mledScrMaxW){
        	bRet=false;
        	ToastUtil.showMessage(this,R.string.sectfull); 
        }
        return bRet;
    }
    
}
