/*
 * Lets the user pick a saved .SXT file or user bitmaps, then returns the choice to the calling
 * activity through the Intent that started it. onCreate reads ImportMode from the Intent extras
 * and uses it to set the title and to decide which of the file list, bitmap grid, preview image
 * and filename box are shown. It also decides whether grid cells carry checkboxes. A list click
 * calls refreshImportPic, which either moves the grid's window between the defined and edited
 * bitmap ranges of the shared EditLedSect or tries to load the named file. OK goes through
 * ReturnOK, which checks the input for the mode and then lets doReturnOKIntent put the extras and
 * finish with RESULT_OK; Back and the back key finish with RESULT_CANCELED.
 */
package com.ixreno.leddisplay;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ImportPicActivity extends Activity { 
	EditLedSect mEditLedSect;
	int mImportMode=0;	// 1:加载常用C板 2:保存常用C板   3:取用户单色滚动画屏; 4.显示编辑使用的; 5:删除定义不使用的
	
	Button btnOK;
	ImageButton imgBtnBack;
	GridView gridview;	// 选择使用的图 grid view
	TextView tvCurSelPic;	// 当前选择的图序号 
	ImageView ivCurSelPic; // 当前选择的图图像
	EditText etFilename;	//保存常用C板 的 文件名
	ImageAdapter imgAdapter;	
	ListView listFile;
	int mCurFNameSel=-1;	// 当前文件名选择
	int mCurSel=0;
	String[] strFName=null;	// 有.SXT 扩展名文件
	int mFNameNum=0;
	int mCurListFileIdx=0;
	
	int screenWidth,screenHeight;
	int nCurWinYc,nCurWinH;
	int statusBarHeight;
	
	boolean bUserBmpGridView=false;
	boolean bGridViewVisible=false;	// 用户单色滚动图
	boolean bListViewVisible=false;	// C板
	//=================== 如使用checkbox方式，每张图定义一个checkBox
	boolean [] bCheckBoxSel=null;
	
    @Override 
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.importpic);        
		
        ActionBar actionBar =getActionBar();
        actionBar.hide();       // 空行头的隐藏操作
        
        WindowManager manager = this.getWindowManager();  
        Display display= manager.getDefaultDisplay();  
        Point outSize=new Point();  
        display.getSize(outSize);  
        screenWidth=outSize.x;  
        screenHeight=outSize.y;    
        
        Rect frame = new Rect();  
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);  
        statusBarHeight = frame.top;
        
        mEditLedSect=DeviceScanActivity.mEditLedSect;
        Intent intent=getIntent();
        // The starting Intent must carry an extras bundle; when ImportMode is missing from it the
        // mode is 0, which sets no title and loads no names.
        mImportMode=intent.getExtras().getInt("ImportMode",0);
        TextView t=(TextView)findViewById(R.id.title_text);
        if ( mImportMode==1)
        	t.setText(R.string.title_loadcbmp);
        else if ( mImportMode==2)
        	t.setText(R.string.title_savecbmp);
        else if ( mImportMode==3)
        	t.setText(R.string.title_importuserbmp);
        else if ( mImportMode==4)
        	t.setText(R.string.title_edituserbmp);
        else if ( mImportMode==5)
        	t.setText(R.string.title_deluserbmp);
        
		btnOK=(Button)findViewById(R.id.btnOK);
		imgBtnBack=(ImageButton)findViewById(R.id.imageBtnBack);
		gridview=(GridView)findViewById(R.id.gridview);
		
		tvCurSelPic=(TextView)findViewById(R.id.tvCurSelPic);
		ivCurSelPic=(ImageView)findViewById(R.id.ivCurSelPic);
		etFilename=(EditText)findViewById(R.id.editFilename);
        // Modes 3, 4 and 5 work on user bitmaps, so they show the preview image and hide the
        // filename box; only mode 2, the save mode, lets a name be typed.
        bGridViewVisible=mImportMode==3||mImportMode==4||mImportMode==5;
        ivCurSelPic.setVisibility(bGridViewVisible?View.VISIBLE:View.GONE);
        etFilename.setVisibility(bGridViewVisible?View.GONE:View.VISIBLE);
        
		bUserBmpGridView=bGridViewVisible;
		etFilename.setEnabled(mImportMode==2);
		
		listFile=(ListView) findViewById(R.id.listFile);
		// The list is meant for modes 1, 2 and 3; in mode 3 its two rows are the defined and
		// edited bitmap ranges, labelled with their counts, rather than files.
		bListViewVisible=mImportMode==4||mImportMode==5?false:true;
		listFile.setVisibility(bListViewVisible?View.VISIBLE:View.GONE);
		if ( mImportMode==1||mImportMode==2 )
		{
			// browseFile fills strFName as a side effect and returns how many names it found.
			mFNameNum=browseFile();
		}
		else
		{
			mFNameNum=0;
			strFName=null;
			if ( mImportMode==3 )
			{
				mFNameNum=2;
				strFName=new String[mFNameNum];
				String strDefName=getString(R.string.userdefbmp);
				strDefName+="("+mEditLedSect.mCurUserDefNum+")";
				strFName[0]=strDefName;		// 定义
				
				strDefName=getString(R.string.usereditbmp);
				strDefName+="("+mEditLedSect.mCurUserEditNum+")";
				strFName[1]=strDefName;		// 定义
			}
		}
		if ( strFName!=null )
		{
			ArrayAdapter<String> adapter =new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,strFName);
			listFile.setAdapter(adapter);
		}
		else
		{
			// With no names, because there are no .SXT files or the mode is not 1 to 3, the list
			// stays hidden and no list click handler is installed.
			listFile.setVisibility(View.GONE);
			bListViewVisible=false;
		}
		imgAdapter=new ImageAdapter(this);
		gridview.setAdapter(imgAdapter);
		imgAdapter.mbUseCheckBox=mImportMode==5?true:false;
		//如使用checkbox方式，当前选择的图不显示，所有选择都可以有效
		if ( imgAdapter.mbUseCheckBox==true )
			ivCurSelPic.setVisibility(View.GONE);
		
		// 只要是用户单色滚动画屏，设置此处的点击，
		if ( bUserBmpGridView==true )
		{
			// Checkbox flags are sized to the edited bitmap count, which matches the edited range
			// that modes 4 and 5 start on below.
			if ( imgAdapter.mbUseCheckBox==true)
				initCheckBoxSel();
			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{ 
			    public void onItemClick(AdapterView<?> parent, View view,
			          int position, long id) 
			    { 
					ImageAdapter.ViewHolder holder=(ImageAdapter.ViewHolder)view.getTag();
					if (imgAdapter.mbUseCheckBox==true && holder!=null && holder.checkBox!=null)
					{
						boolean bChecked=holder.checkBox.isChecked();
						// A click flips the cell's checkbox and records the new state by grid
						// position; positions beyond the flag array only change the checkbox.
						bChecked=bChecked?false:true;
						if (bCheckBoxSel!=null && position<bCheckBoxSel.length)
							bCheckBoxSel[position]=bChecked;
						holder.checkBox.setChecked(bChecked);
					}
					if (imgAdapter.mbUseCheckBox)
						doListSelTotal();
					else
						doSelectPic(position);
			    } 
			      
			});
		}		
		SetButtonHandle();
		if ( bListViewVisible)
		{
			listFile.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{ 
			    public void onItemClick(AdapterView<?> parent, View view,
			          int position, long id) 
			    { 
			    	setListItemColor(position);
			    	refreshImportPic(position);
			    } 
			      
			});
		}
		// Index 1 selects the edited bitmap range; other modes start on index 0, which is the
		// first file or the defined range.
		if ( mImportMode==4|| mImportMode==5)
		{
			refreshImportPic(1);		// 编辑使用 
		}
		else
			refreshImportPic(0);
    } 

    /**
     * Highlights row idx and darkens the others; child i is adapter position i plus the first
     * visible position, so with first visible 3 and idx 5, child 2 is highlighted.
     */
    private void setListItemColor(int idx)
    {
    	int i;
    	int count=listFile.getChildCount();
		for ( i=0;i<count;i++  )
		{
			View vv=listFile.getChildAt(i);
			// Child indexes count only the rows currently laid out, from the first visible one.
			vv.setBackgroundColor(i==idx-listFile.getFirstVisiblePosition()?0xffa0a0ff:0xff404040);
		}
    }
    /**
     * Starts with nothing checked, one flag per edited bitmap; with a count of 0 the array stays
     * null and the total shown is 0.
     */
    void initCheckBoxSel()
    {
    	int i;
    	bCheckBoxSel=null;
    	if ( mEditLedSect.mCurUserEditNum>0 )
    		bCheckBoxSel=new boolean[mEditLedSect.mCurUserEditNum];
    	for ( i=0;i<mEditLedSect.mCurUserEditNum;i++ )
    	{
    		bCheckBoxSel[i]=false;
    	}    		
    	doListSelTotal();
    }
    int getCheckBoxSelTotal()
    {
    	int i;
    	int nm=0;
    	if ( bCheckBoxSel==null)
			nm=0;
		else
		{
			for ( i=0;i<bCheckBoxSel.length;i++ )
			{
				if ( bCheckBoxSel[i]==true)
					nm++;
			}
		}
    	return nm;
    }
    /**
     * For bitmap grids, idx 0 windows onto the first mCurUserDefNum bitmaps and idx 1 onto the
     * mCurUserEditNum bitmaps after them; for example, 4 defined and 3 edited give indexes 0 to 3
     * and 4 to 6. For file modes it appends .SXT and returns early, leaving mCurFNameSel at -1,
     * when the file is missing or empty.
     */
    void refreshImportPic(int idx)
    {
    	mCurFNameSel=-1;
    	if ( bUserBmpGridView)	// 只要是用户单色滚动画屏，设置此处的刷新
    	{
    		mCurListFileIdx=idx;
    		if ( idx==0)
    		{
    			imgAdapter.mStartIdx=0;
    			imgAdapter.mCount=mEditLedSect.mCurUserDefNum;
    		}
    		else
    		{
    			imgAdapter.mStartIdx=mEditLedSect.mCurUserDefNum;
    			imgAdapter.mCount=mEditLedSect.mCurUserEditNum;
    		}
    	}
    	else if ( strFName!=null )
    	{
    		String strFile=strFName[idx]+".SXT";
       		if ( loadImportFile(strFile)==false )
    			return;
    	}
    	// The name box mirrors the selected list row; in mode 3 that is the range label.
    	if ( strFName==null || mFNameNum<=0 )
    		etFilename.setText("");
    	else
    		etFilename.setText(strFName[idx]);
    	mCurFNameSel=idx;
        imgAdapter.notifyDataSetChanged();
        // Single-select modes reset the selection to the first cell after every refresh.
        if (imgAdapter.mbUseCheckBox==false)
        	doSelectPic(0);
    }
   
    /**
     * Shows the 1-based position, and for bitmap grids the section index on a second line as well;
     * an empty grid or a negative position clears the label, but mCurSel still records the
     * position.
     */
    void doSelectPic(int position)
    {
		String strSel="";
		if ( position>=0)
			strSel=Integer.toString(position+1);
		// 只要是用户单色滚动画屏，设置此处的选择改变
		if ( bUserBmpGridView )
		{
    		int nn=imgAdapter.getCount();
    		if ( nn<=0 || position<0)
    			strSel="";
    		else
    		{
    			int bmpidx=position+imgAdapter.mStartIdx;
				int nSectIdx=mEditLedSect.doRefreshImportUserBmp(ivCurSelPic,bmpidx);
    			strSel+="\n("+nSectIdx+")";
    		}
		}
		tvCurSelPic.setText(strSel);
		mCurSel=position;
    }
    void doListSelTotal()
    {
		int nm=getCheckBoxSelTotal();
    	String strSel=""+nm;
		tvCurSelPic.setText(strSel);
    	
    }
    /**
     * Returns true only when the file opens from the app's private files and reports a nonzero
     * available length; a missing file or an IOException gives false.
     */
    private boolean loadImportFile(String strName)
    {
    	boolean bOk=false;
	    FileInputStream fis=null;
		try 
		{
			fis=openFileInput(strName);
			int len=fis.available();
			if ( len==0)
			{
				fis.close();
				bOk=false;
			}
			else
			{
				byte[] imgbuf=new byte[len];
				fis.read(imgbuf);
				fis.close();
				bOk=true;
			}
		}
		catch (FileNotFoundException e) 
		{
			bOk=false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return bOk;
    }
    
    /**
     * Makes two passes over the app files directory. The first counts non-directory names ending
     * in .SXT in any letter case. The second stores each such name without its last four
     * characters, so "Show1.sxt" becomes "Show1". strFName is left null when nothing matches.
     */
    int browseFile()
    {
    	File[] files=getFilesDir().listFiles();
    	int nm=0;
    	for ( File currentFile : files)
    	{
    		if(!currentFile.isDirectory())
    		{  
    			if(currentFile.getName().toUpperCase().endsWith(".SXT"))
            	{
    				nm++;
            	} 
            }      		
    	}
    	if ( nm==0)
    		strFName=null;
    	else
    	{
    		strFName=new String[nm];
    		nm=0;
    	   	for ( File currentFile : files)
        	{
        		if(!currentFile.isDirectory())
        		{  
        			if(currentFile.getName().toUpperCase().endsWith(".SXT"))
                	{
            			String strN=currentFile.getName();
            			String s=strN.substring(0,strN.length()-".SXT".length());
            			strFName[nm]=s;	// 无扩展名部分
                		nm++;
                	} 
                }      		
        	} 
    	}
    	return nm;
    }
    @Override protected void onResume() {
      super.onResume();
    }
    /**
     * Sizes are worked out once the window has focus and the views have screen rects. The grid
     * gets the height from its top down to the OK button. When only the grid is shown, that height
     * is measured from the list's top instead; widget2500 is then hidden and widget2422 gets the
     * same height.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) 
    {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus)
        {
    		Rect rListView=new Rect();
    		Rect rGridView=new Rect();
    		Rect rBtn=new Rect();
    		listFile.getGlobalVisibleRect(rListView);
    		gridview.getGlobalVisibleRect(rGridView);
    		btnOK.getGlobalVisibleRect(rBtn);
    		int nHeight; 
    		nHeight=rBtn.top-rGridView.top;
    		if ( bListViewVisible==false && bGridViewVisible==true )
    		{
    			nHeight=rBtn.top-rListView.top;
				View vx=findViewById(R.id.widget2500);
				vx.setVisibility(View.GONE);
				vx=findViewById(R.id.widget2422);
		        ViewGroup.LayoutParams ll=vx.getLayoutParams();  
		        ll.height=nHeight;
		        vx.setLayoutParams(ll);
    		}
    		ViewGroup.LayoutParams l =gridview.getLayoutParams();  
    	    l.height=nHeight; //减去空行头高度和按钮高度
    	    gridview.setLayoutParams(l);  
    		
    	    tvCurSelPic.getGlobalVisibleRect(rListView);
    	    // The filename box takes half the gap between the right edge of the selection label
    	    // and the right edge of the OK button.
    	    int nWidth=(rBtn.right-rListView.right)/2;
    		l=etFilename.getLayoutParams();  
    	    l.width=nWidth; 
    	    etFilename.setLayoutParams(l);  
    	    
    	    if ( bListViewVisible)
    	    {
    	    	setListItemColor(mCurListFileIdx);
    	    }
        }
    } 
    public boolean onKeyDown(int keyCode,KeyEvent event)  
    {  
        // The result is set to cancelled before the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK )   
        {  
        	ReturnCancel();
        }
        return super.onKeyDown(keyCode, event) ;
    }
    
    void ReturnCancel() 
    {
        Intent myintent = getIntent(); 
        setResult (RESULT_CANCELED, myintent); 
        finish();
    }
    
	/**
	 * Mode 5 needs at least one checked bitmap and passes no filename. Mode 2 needs a non-empty
	 * trimmed name, and a name that matches an existing file ignoring case goes through the
	 * overwrite dialog instead of returning at once. Every other mode returns whatever the
	 * filename box holds.
	 */
	void ReturnOK() 
	{
		String strFilename = null;
		if ( mImportMode == 5)
		{
			int nm = getCheckBoxSelTotal();
			if (nm == 0)
			{
				DeviceScanActivity.msgBox(this, getString(R.string.noseltodel));
			} else
				doReturnOKIntent(strFilename);
		} else
		{
			strFilename = etFilename.getText().toString().trim();
			if (mImportMode == 2)
			{
				if (strFilename.length() == 0)
				{
					DeviceScanActivity.msgBox(this, getString(R.string.noname));
					return;
				}
	
				if (strFName != null)
				{
					int i;
					boolean bFind = false;
					for (i = 0; i < strFName.length; i++)
					{
						if (strFilename.compareToIgnoreCase(strFName[i]) == 0)
						{
							bFind = true;
							break;
						}
					}
					if (bFind)
					{
						dialogIsOverwrite();
						return;
					}
				}
			}
			doReturnOKIntent(strFilename);
		}
	}
    /**
     * CurSel is -1 unless the bitmap grid is in use; the caller adds StartIdx to it to get the
     * bitmap index, and CheckBoxSel is indexed by grid position in the same way.
     */
    void doReturnOKIntent(String strFilename)
    {
        Intent myintent = getIntent(); 
        int sel=-1;
        if (bUserBmpGridView)
        {
        	sel=mCurSel;
        	myintent.putExtra("StartIdx", imgAdapter.mStartIdx);
        	myintent.putExtra("Count", imgAdapter.mCount);
        }
    	myintent.putExtra("CurSel", sel);
        if ( strFilename!=null )
        	myintent.putExtra("CurFName", strFilename);
        if ( imgAdapter.mbUseCheckBox==true )
        {
        	myintent.putExtra("CheckBoxSel", bCheckBoxSel);
        }
        setResult (RESULT_OK, myintent); 
        finish();
    }
    /** 若存在同名文件，询问是否覆盖 */
    protected void dialogIsOverwrite() {
	    
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);

	    builder.setMessage(R.string.fileexist_overwrite);
	    builder.setTitle(R.string.app_name);
		builder.setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    	// The name is read again here, so any edit made while the dialog was open is
			    	// what gets returned.
			    	String strFilename=etFilename.getText().toString().trim();
			    	dialog.dismiss();
					doReturnOKIntent(strFilename);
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
	 * One listener serves both buttons and dispatches on the clicked view's id.
	 */
	void SetButtonHandle()
	{
	   	View.OnClickListener listener=new View.OnClickListener()  
	   	{
			public void onClick(View v) 
			{
				int id=v.getId();
				if ( id==R.id.btnOK )
				{
					ReturnOK();
				}
				else if ( id==R.id.imageBtnBack)
				{
					ReturnCancel();
				}
			}
	   	};  
   		btnOK.setOnClickListener(listener);
   		imgBtnBack.setOnClickListener(listener);
	}
   	
}
