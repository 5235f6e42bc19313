/*
 * Main screen of an LED badge editor. It holds eight text sections edited through the shared
 * EditLedSect, shows a preview of each, saves and loads them as .SXT text files in app storage,
 * and sends the encoded bytes to a device over Bluetooth LE through BluetoothLeService. Sending
 * starts in doBtnSend: it builds the buffer, then either writes at once or queues the send behind
 * a scan or connect. After that, mGattUpdateReceiver answers each device reply with the next page
 * of 16-byte blocks until the last block is acknowledged, and doEndSend stops the watchdog, closes
 * the dialog and disconnects. The receiver, the 250 ms watchdog handler and the AsyncTasks
 * coordinate only through shared fields such as mCommRetStat, mTimeOutCount, mbSending and
 * mbUserBreak. Long-pressing a section label lets the user drag that row to a new position.
 */
package com.ixreno.leddisplay;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class DeviceScanActivity extends Activity {

	/**
	 * Log tag used by the permission-result logging.
	 */
	private final static String TAG = DeviceScanActivity.class.getSimpleName();
	/**
	 * Holds the "Language" and "LedType" integers restored in onCreate and written whenever either
	 * one changes.
	 */
	SharedPreferences preferences;
	private String mDeviceName;
	/**
	 * Null means no device is chosen. It is set from the DeviceListActivity result and cleared by
	 * doEndSend and by NotifyThread when a connect attempt gives up, so the next send scans again.
	 */
	private String mDeviceAddress = null;
	private BluetoothLeService mBluetoothLeService = null;
	private BluetoothGattCharacteristic mNotifyCharacteristic = null;

	/**
	 * Values stored in mCommRetStat. Zero means no reply yet, positive values mean progress or
	 * success, and negative values mean failure; ReadDataTask.waitCommStat counts any value >= 0
	 * as success.
	 */
	private static final int COMMRETSTAT_NO = 0;
	private static final int COMMRETSTAT_SENDBLKOK = 1;
	private static final int COMMRETSTAT_SENDALLOK = 2;
	private static final int COMMRETSTAT_READPAGEOK = 3;
	private static final int COMMRETSTAT_READALLOK = 4;
	private static final int COMMRETSTAT_ENDWR = 130;
	private static final int COMMRETSTAT_READYW = 128;
	private static final int COMMRETSTAT_READYR = 129;
	private static final int COMMRETSTAT_RFMT = -2;
	private static final int COMMRETSTAT_RSECTRANGE = -3;
	private static final int COMMRETSTAT_OUTTIME = -4;
	private static final int COMMRETSTAT_RETERR = -1;

	/**
	 * Public because the static doNewEditDot uses it for whatever activity opened the dot-width
	 * dialog.
	 */
	public static final int REQUEST_EDITDOTOK = 4;
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_EDITSECTOK = 3;

	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	public static final String DEVICE_NAME = "device_name";

	public static final String TOAST = "toast";

	/**
	 * Set true only by the GATT connected broadcast, and cleared on disconnect, by StartConnect,
	 * by doBtnScan and by doEndSend.
	 */
	private boolean mConnected = false;
	private boolean mbUserBreak = false;
	/**
	 * Written by the broadcast receiver, the watchdog handler and ReadDataTask; reset to
	 * COMMRETSTAT_NO before each exchange so a new reply can be told apart from an old one.
	 */
	private int mCommRetStat = COMMRETSTAT_NO;
	/**
	 * When true, the receiver only records read status and ReadDataTask drives the page requests.
	 * When false, the receiver itself requests each next page and ends the read.
	 */
	private boolean mbUseReadDataTask = false;
	/**
	 * Also serves as the message.what the watchdog timer posts, so timeouts are counted only while
	 * this is WRMODE_WRITE or WRMODE_READ.
	 */
	private int mWRMode = WRMODE_NO;

	/**
	 * Payload bytes carried by one data block; both the block count and the buffer offsets are in
	 * these units.
	 */
	private static final int nDataBlkLen = 16;

	/**
	 * Blocks sent in one burst after each acknowledgement. For example, when block 4 is
	 * acknowledged, blocks 5 to 8 go out 15 ms apart.
	 */
	public int nE2PromPageBlkN = 4;

	private static final int WRMODE_NO = 0;
	private static final int WRMODE_WRITE = 1;
	private static final int WRMODE_READ = 2;

	/**
	 * First-byte markers of the packets. A handshake header is five 0xBB bytes plus a checksum,
	 * and a three-byte reply starting with two 0xBB bytes makes the receiver send the
	 * ready-to-write header.
	 */
	private static final byte FLAG_SENDHANDSHAKE_CHR = (byte) 0xBB;
	private static final byte FLAG_SENDHEADBLK_CHR = (byte) 0xAA;
	private static final byte FLAG_SENDDATABLK_CHR = (byte) 90;
	private static final byte FLAG_READDATABLK_CHR = (byte) 0xA5;

	/**
	 * Mode codes carried in byte 3 of a header packet and echoed in byte 2 of a three-byte header
	 * reply.
	 */
	private static final byte FLAG_ENDWR_CHR = (byte) 2;
	private static final byte FLAG_READYW_CHR = (byte) 0;
	private static final byte FLAG_READYR_CHR = (byte) 1;

	/**
	 * Six-byte header: marker, block count low byte, block count high byte, mode, bank, checksum.
	 * It is reused and rewritten for every header sent.
	 */
	private byte[] mSendHeadBlk = { (byte) 0xAA, 0, 0, 0, 0, 0 };
	/**
	 * Twenty bytes: marker, block index low and high bytes, 16 payload bytes, checksum.
	 */
	private static final int nSendDataBlkLen = nDataBlkLen + 4;
	private byte[] mSendDataBlk = new byte[nSendDataBlkLen];
	/**
	 * Only the length of mRecvDataOK (3) is used, to recognise control replies; only
	 * mRecvDataErr[0] is used, as the error marker.
	 */
	private byte[] mRecvDataOK = { (byte) 0xAA, (byte) 0x00, 0x00 };
	private byte[] mRecvDataErr = { (byte) 0x20, (byte) 0x00, 0x00 };
	/**
	 * Four-byte read request: marker, block index low byte, block index high byte, checksum.
	 */
	private byte[] mSendReadDataBlk = { (byte) 90, (byte) 0, (byte) 0, 0 };
	/**
	 * Only its length (20) is used, to recognise replies that carry read data.
	 */
	private byte[] mRecvDataBlk = new byte[nSendDataBlkLen];

	private int mReadCurBlkNum = 0;
	/**
	 * Block count expected on a read; a data reply whose index equals it ends the read.
	 */
	private int mReadBlkNum = 0;
	/**
	 * Read target. Block n is stored at offset (n-1)*16, and bytes that would fall outside these
	 * 92160 bytes are dropped.
	 */
	private byte[] mReadDataBuff = new byte[92160];

	private int mReadDataLen = 0;
	private int mSendDataLen = 0;
	/**
	 * Equals ceil(mSendDataLen/16); for example, 50 bytes give (50+15)/16 = 4 blocks. sendDataBlk
	 * rejects any index above it.
	 */
	private int mSendBlkNum = 0;
	/**
	 * Index of the last data block requested; set to 0 when a send starts.
	 */
	private int mSendCurBlkNum = -1;

	/**
	 * True from DoSendData until doEndSend or the end of ReadDataTask. doBtnSend returns early
	 * while it is set, and enableControls disables the send button.
	 */
	private boolean mbSending = false;
	/**
	 * Set when a send must wait for a scan or connect. The connected broadcast then clears it and
	 * calls DoSendData, and a timed-out connect or any manual connect, scan or disconnect cancels
	 * it.
	 */
	private boolean mbNextSendData = false;
	private boolean mbReturnDeviceName = false;

	private ArrayAdapter<String> adapter;
	private Spinner mySpinner;
	private Spinner spinnerMode;
	
	private ArrayAdapter spAdapterLightness;
	private Spinner spinnerLightness;
	

	private AdapterView.OnItemSelectedListener listenerLightness;


	public ArrayList<BluetoothGattCharacteristic> mCharacteristics;
	public int mLedTypeSel = -1;
	private StringBuffer strTxtBuffer = new StringBuffer();
	private String strRootPath = null;
	private String strMyFilePath = null;
	private ProgressDialog progressDialog = null;

	public static final String strSXT_EXT = ".SXT";
	/**
	 * Per-type autosave files, indexed by mLedTypeSel (0 to 2). doSetLedType reloads them, and
	 * doSaveNonameFile writes them.
	 */
	private String[] strNonameFile = { "Noname11.CURSXT", "Noname12.CURSXT",
			"Noname16.CURSXT" };
	public String strCurName = "";
	public int mLanguageSel = 1;
	private int mCurSendBlkIdx = -1;

	/**
	 * Set on each new service binding so DoConnect issues one connect per binding, not one per
	 * resume.
	 */
	boolean bDoConnectDevice = false;
	private boolean bDemo = false;
	boolean mConnecting = false;
	int mCurEditSect = 0;
	/**
	 * Set by a successful drag move. The click that follows the same ACTION_UP then leaves the
	 * selection and the editor alone, because its row index is not taken.
	 */
	boolean mbMoveSectOK = false;

	/**
	 * All these id arrays are parallel: entry i (0 to 7) of each one addresses the same section
	 * row, and every loop over them runs exactly 8 times.
	 */
	private static int[] nlinearEditID = { R.id.linearEdit1,
			R.id.linearEdit2, R.id.linearEdit3, R.id.linearEdit4,
			R.id.linearEdit5, R.id.linearEdit6, R.id.linearEdit7,
			R.id.linearEdit8 };
	private static int[] nlinearSplitID = { R.id.linearSplit1,
			R.id.linearSplit2, R.id.linearSplit3, R.id.linearSplit4,
			R.id.linearSplit5, R.id.linearSplit6, R.id.linearSplit7,
			R.id.linearSplit8 };
	private static int[] nChkSelectID = { R.id.chkSelect1, R.id.chkSelect2,
			R.id.chkSelect3, R.id.chkSelect4, R.id.chkSelect5, R.id.chkSelect6,
			R.id.chkSelect7, R.id.chkSelect8 };
	private static int[] nTextViewID = { R.id.tvSect1, R.id.tvSect2,
			R.id.tvSect3, R.id.tvSect4, R.id.tvSect5, R.id.tvSect6,
			R.id.tvSect7, R.id.tvSect8 };
	private static int[] nHVPreviewID = { R.id.hvPreview1, R.id.hvPreview2,
			R.id.hvPreview3, R.id.hvPreview4, R.id.hvPreview5, R.id.hvPreview6,
			R.id.hvPreview7, R.id.hvPreview8 };
	private static int[] nTvEffectID = { R.id.TvEffect1, R.id.TvEffect2,
			R.id.TvEffect3, R.id.TvEffect4, R.id.TvEffect5, R.id.TvEffect6,
			R.id.TvEffect7, R.id.TvEffect8 };
	private static int[] nBtnEditID = { R.id.btnEdit1, R.id.btnEdit2,
			R.id.btnEdit3, R.id.btnEdit4, R.id.btnEdit5, R.id.btnEdit6,
			R.id.btnEdit7, R.id.btnEdit8 };
	private static int[] nLabelID = { R.id.Label1, R.id.Label2, R.id.Label3,
			R.id.Label4, R.id.Label5, R.id.Label6, R.id.Label7, R.id.Label8 };

	private static int[] nTableLayoutID = { R.id.tableLayout1,
			R.id.tableLayout2, R.id.tableLayout3, R.id.tableLayout4,
			R.id.tableLayout5, R.id.tableLayout6, R.id.tableLayout7,
			R.id.tableLayout8 };
	private static int[] nTableRow1ID = { R.id.tableRow1_1, R.id.tableRow2_1,
			R.id.tableRow3_1, R.id.tableRow4_1, R.id.tableRow5_1,
			R.id.tableRow6_1, R.id.tableRow7_1, R.id.tableRow8_1 };
	private static int[] nTableRow2ID = { R.id.tableRow1_2, R.id.tableRow2_2,
			R.id.tableRow3_2, R.id.tableRow4_2, R.id.tableRow5_2,
			R.id.tableRow6_2, R.id.tableRow7_2, R.id.tableRow8_2 };

	/**
	 * Activity that opened the dot-width dialog; the dialog's OK handler starts EditDotActivity
	 * from it.
	 */
	private static Activity actCur = null;

	/**
	 * Last width entered in the dot-width dialog, clamped to 1..EditLedDot.MAX_DOT_W. It is
	 * static, so the next dialog opens with it prefilled.
	 */
	public static int mInputDotW = 11;
	public static EditText mEtinputDotW = null;

	private ProgressDialog dialog = null;

	private String[] strFName;

	private MyProgressBar mMyProgress;

	private static final String[] strLedType = { "11 LED", "12 LED", "16 LED" };

	public static EditLedSect mEditLedSect = new EditLedSect();
	public static EditLedDot mEditLedDot = new EditLedDot();

	private ScrollView mSectSV;
	private Handler mDHandler = new Handler();

	/**
	 * Height of the dragged row; the drop target is found at the vertical middle of the floating
	 * image.
	 */
	int mDragItemH;
	/**
	 * Long-press delay in milliseconds before a touch on a label turns into a drag.
	 */
	private long dragResponseMS = 1000;
	private boolean isDrag = false;

	private View mStartDragItemView = null;
	private ImageView mDragImageView = null;
	/**
	 * Raw screen coordinates of the latest touch, as compared against global visible rects.
	 */
	private int moveX, moveY;
	private int mDownX, mDownY;
	/**
	 * Top-left corner of the floating drag image. X stays at the row's left edge, and Y moves by
	 * each finger delta.
	 */
	private int mDragX, mDragY;
	/**
	 * Source and current target rows of a drag, or -1 when there is none.
	 */
	private int mCurMoveSect = -1;
	private int mCurToSect = -1;
	private WindowManager mWindowManager;
	private Bitmap mDragBitmap;
	private Rect rcSectSV = new Rect();

	// 为拖动创建的镜像
	private WindowManager.LayoutParams mWindowLayoutParams;
	private int mUpDownDy = 0;// 上下滚动

	// Preview
	private boolean bInitPreviewOK = false;
	/**
	 * One scrolling preview per section. Its adapter is rebuilt by initPreviewSect and handed back
	 * in by doRefreshSectView.
	 */
	private MyHorizontalScrollView[] mPSectHsView = new MyHorizontalScrollView[8];
	private HorizontalScrollViewAdapter[] mPSectHsvAdapter = new HorizontalScrollViewAdapter[8];
	int nPSectHsvH = 0;

	/* Spinner listeners. */
	class SpinnerXMLSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {

		}

		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}

	/**
	 * Radio button ids indexed by LED type 0 to 2, matching strLedType and strNonameFile.
	 */
	private int[] idSelLedType = { R.id.radioLed11, R.id.radioLed12,
			R.id.radioLed16 };

	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
	 */
	private final int ACCESS_LOCATION = 0x1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getMyFilePath();

		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		// Metrics and screen size are read before setContentView and stored in the static
		// screenWidth and screenHeight.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Point outSize = new Point();
		getWindowManager().getDefaultDisplay().getSize(outSize);
		screenWidth = outSize.x;
		screenHeight = outSize.y;

		setContentView(R.layout.activity_main);
		btnSend = (Button) findViewById(R.id.btnSend);
		btnSend.setEnabled(true);
		getPermission();
		
		// Use this check to determine whether BLE is supported on the device.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT)
					.show();
			finish();
		}

		// Initializes a Bluetooth adapter.
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// Kept in a static field; onResume checks it each time to ask the user to turn Bluetooth
		// on.
		mBluetoothAdapter = bluetoothManager.getAdapter();
		// Checks if Bluetooth is supported on the device.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.error_bluetooth_not_supported,
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		listenerLightness = new SpinnerXMLSelectedListener();

		mySpinner = (Spinner) findViewById(R.id.spinnerLang);
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, strLanguages);
		adapter.setDropDownViewResource(R.layout.myspinnerdropdown);
		mySpinner.setAdapter(adapter);
		// Attaching the listener before setSelection below means restoring the saved language also
		// fires it, which applies the locale.
		mySpinner.setOnItemSelectedListener(listenerLanguage);
		
		spAdapterLightness = ArrayAdapter.createFromResource(this,
				R.array.lightness, R.layout.spinnermode);
		spAdapterLightness.setDropDownViewResource(R.layout.spinnermode_dropdown);

		spinnerLightness = (Spinner) findViewById(R.id.spinnerLightness);
		spinnerLightness.setAdapter(spAdapterLightness);
		spinnerLightness.setOnItemSelectedListener(listenerLightness);

		// Both editors must be initialised before doSetLedType and the preview code, which read
		// mEditLedSect.
		mEditLedSect.Init(this);
		mEditLedDot.Init(this);

		int i;
		for (i = 0; i < 8; i++) {
			mStrSectItem[i] = "";
			mPSectHsView[i] = (MyHorizontalScrollView) findViewById(nHVPreviewID[i]);
			mTvSect[i] = (TextView) findViewById(nTextViewID[i]);
			mTvSect[i].setBackgroundColor(0xffe0e0e0);
			mTvSect[i].setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);

			// Lets long section text scroll inside the fixed-size TextView.
			mTvSect[i].setMovementMethod(ScrollingMovementMethod.getInstance());
		}

		mSectSV = (ScrollView) findViewById(R.id.widget2422);
		mMyProgress = (MyProgressBar) findViewById(R.id.MyProgressDatalen);
		mMyProgress.setProgress(0);
		// The bar shows the encoded data length, which RefreshLabelDataLen updates after each
		// refresh.
		mMyProgress.setVisibility(bDemo ? View.GONE : View.VISIBLE);

		preferences = getSharedPreferences("wwj", Context.MODE_PRIVATE);
		mLanguageSel = preferences.getInt("Language", 1);
		mySpinner.setSelection(mLanguageSel);
		mySpinner.setEnabled(bDemo ? false : true);

		// A negative stored type falls back to 0. With the flag true, doSetLedType loads the
		// autosave file but skips preview sizing (views are not measured yet) and does not save or
		// persist anything.
		mLedTypeSel = preferences.getInt("LedType", 0);
		if (mLedTypeSel < 0)
			mLedTypeSel = 0;
		doSetLedType(mLedTypeSel, true);

		SetButtonHandle();
		SetSectViewHandle();

		setBtnFont(mLanguageSel);
	}

	/**
	 * Any index up to 4 gets 16, and the others keep 14. For example, index 5 (Français) gives
	 * 14sp and index 2 gives 16sp.
	 */
	void setBtnFont(int idxLang) {
		float fv = 14;
		if (idxLang <= 3) {
			fv = 16;
		} else if (idxLang == 4) {
			fv = 16;
		}
		// Only the first five entries of nBtnID are text buttons
		for (int i = 0; i < 5; i++) {
			Button btn = (Button) this.findViewById(nBtnID[i]);
			btn.setTextSize(fv);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if (hasFocus && (!bInitPreviewOK)) {
			nPSectHsvH = calcPSectHsvH();
			initPreviewSect();
			spinnerLightness.setSelection(mEditLedSect.mGEDParam.nLightness);
			doRefreshSectView(-1, RSV_ALL);
		}
	}

	
	/**
	 * Uses whichever of section 0's preview or text view is visible, and falls back to 40dp when
	 * neither is.
	 */
	int calcPSectHsvH() {
		int hh = 0;
		if (mPSectHsView[0].getVisibility() == View.VISIBLE) {
			hh = mPSectHsView[0].getHeight();
		} else if (mTvSect[0].getVisibility() == View.VISIBLE) {
			hh = mTvSect[0].getHeight();
		} else {
			hh = EditLedSect.dp2px(40);
		}
		return hh;
	}


	/**
	 * Derives a dot scale gn from the available height: kh = 2*rows+3 and gn = 2*hh/kh. For
	 * example, with hh=80 and 11 rows, kh=25 and gn=6, so the width is rounded down to a multiple
	 * of 6 and the height becomes 6*11+12 = 78. With 16 rows, gn=4 and the height becomes 4*16+10
	 * = 74.
	 */
	void initPreviewSect() {
		int ww = this.findViewById(R.id.tableRow1_1).getWidth();
		int hh = nPSectHsvH;
		int kh = mEditLedSect.mledScrH * 2 + 3; // Ver Gap=3
		int gn = hh * 2 / kh;

		// When the row width or height is still 0, the raw values are applied unchanged.
		if (ww != 0 && hh != 0) {
			ww = (ww / gn) * gn;
			if (mEditLedSect.mledScrH > 12) {
				hh = gn * mEditLedSect.mledScrH + ((gn * 5) / 2); // HOR Gap=5
			} else {
				hh = gn * mEditLedSect.mledScrH + ((gn * 4) / 2); // HOR Gap=4
			}

		}
		LinearLayout.LayoutParams linearParams;
		// Preview and text views get identical sizes, so toggling between them does not move the
		// layout. Each preview's adapter is recreated against the current mEditLedSect.
		for (int i = 0; i < 8; i++) {
			linearParams = (LinearLayout.LayoutParams) mPSectHsView[i]
					.getLayoutParams();
			linearParams.width = ww;
			linearParams.height = hh;
			mPSectHsView[i].setLayoutParams(linearParams);

			linearParams = (LinearLayout.LayoutParams) mTvSect[i]
					.getLayoutParams();
			linearParams.width = ww;
			linearParams.height = hh;
			mTvSect[i].setLayoutParams(linearParams);

			mEditLedSect.mPreviewSect[i].initPreview(ww, hh, gn,
					mEditLedSect.mledScrH);
			mPSectHsvAdapter[i] = new HorizontalScrollViewAdapter(
					DeviceScanActivity.this, mEditLedSect, i);
			mPSectHsView[i].initDatas(DeviceScanActivity.this,
					mPSectHsvAdapter[i]);

		}
		bInitPreviewOK = true;

	}



	AdapterView.OnItemSelectedListener listenerLanguage = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Positions follow strLanguages in order, 0 to 8. Setting the spinner in onCreate also
			// fires this, applying the saved language.
			if (position == 0)
				updateLange(Locale.ENGLISH);
			else if (position == 1)
				updateLange(Locale.SIMPLIFIED_CHINESE);
			else if (position == 2)
				updateLange(Locale.TRADITIONAL_CHINESE);
			else if (position == 3)
				updateLange(Locale.KOREA);
			else if (position == 4)
				updateLange(Locale.JAPAN);
			else if (position == 5)
				updateLange(Locale.FRANCE);
			else if (position == 6)
				updateLange(Locale.GERMANY);
			else if (position == 7)
				updateLange(Locale.ITALY);
			else if (position == 8)
				updateLange(new Locale("es", "ES"));

			// Persisted with commit, so the choice survives the next onCreate.
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("Language", position);
			editor.commit();

			mLanguageSel = position;

			setBtnFont(mLanguageSel);
		}


		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}

	};

	/**
	 * Changes the locale of this app's Resources only; refresh then re-reads every string shown on
	 * this screen.
	 */
	private void updateLange(Locale locale) {
		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		config.locale = locale;
		DisplayMetrics dm = resources.getDisplayMetrics();
		resources.updateConfiguration(config, dm);
		refresh();
	}

	/**
	 * Entry 0 is a plain TextView label and the rest are Buttons, hence the split.
	 * RefreshSectMode(-1) re-reads the localized effect names for all eight sections.
	 */
	public void refresh() {
		int[] btnId = { R.id.LabeLight, R.id.btnSetting, R.id.btnClear,
				R.id.btnLoad, R.id.btnSave, R.id.btnSend };
		int[] btnTextId = { R.string.lightness, R.string.setting,
				R.string.clear, R.string.load, R.string.save, R.string.send };
		for (int i = 0; i < btnId.length; i++) {
			if (i == 0) {
				TextView tv = (TextView) this.findViewById(btnId[i]);
				if (tv != null) {
					tv.setText(btnTextId[i]);
				}
			} else {
				Button btn = (Button) this.findViewById(btnId[i]);
				if (btn != null) {
					btn.setText(btnTextId[i]);
				}
			}
		}
		RefreshSectMode(-1);
		enableControls();
	}

	private static final String[] strLanguages = { "English", "简体中文",
			"繁体中文", "한국의", "日本語", "Français", "Deutsch", "Italiano", "Español", };



	DisplayMetrics dm = new DisplayMetrics();
 
	public static int screenWidth = 0;
	public static int screenHeight = 0;

	// definitions and methods for Bluetooth
	public static BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Extra key under which DeviceListActivity returns the chosen address.
	 */
	public static String EXTRA_DEVICE_ADDRESS = "device_address";

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			if (!mBluetoothLeService.initialize()) {
				finish();
			}

			bDoConnectDevice = true;
			mConnected = false;
			enableControls();
			DoConnect();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {

			// Called when the service process dies, not after unbindService, so the reference is
			// dropped here as well as in StartConnect and onDestroy.
			mBluetoothLeService = null;
		}
	};

	// Handles various events fired by the Service.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	// ACTION_DATA_AVAILABLE: received data from the device. This can be a
	// result of read or notification operations.
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				mConnected = true;
				// After connecting it waits 2.5 s, plus 1.5 s more when a send is queued, before
				// updating the UI and starting the queued send.
				lConnectTimeMs = System.currentTimeMillis();
				try{  Thread.sleep(2500); } catch (InterruptedException e) { e.printStackTrace(); }
				if (mbNextSendData) {
					try{  Thread.sleep(1500); } catch (InterruptedException e) { e.printStackTrace(); }
				}
				updateConnectionState(mConnected);
				if(mbNextSendData){
					mbNextSendData = false;
					mbReturnDeviceName = false;
					DoSendData();
				}
				 
			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				// A disconnect also cancels any queued send.
				mbNextSendData = false;
				mConnected = false;
				updateConnectionState(mConnected);

				lConnectTimeMs = -1;
			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				 
			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				byte[] data = intent
						.getExtras()
						.getByteArray("com.example.bluetooth.le.EXTRA_DATA");

				// Three-byte replies are control replies: byte 0 is the marker and bytes 1 and 2
				// carry a block index or a mode.
				if (data != null && data.length == mRecvDataOK.length) {
					int idx = 0;
					// The device echoed the handshake, so the ready-to-write header (block 0) goes
					// out next.
					if (data[0] == FLAG_SENDHANDSHAKE_CHR && data[1] == FLAG_SENDHANDSHAKE_CHR) {
						sendDataBlk(0);
					} else if (data[0] == FLAG_SENDHEADBLK_CHR) {
						// The device is ready for data: the watchdog is reset and the first page,
						// blocks 1 to 4, is sent. A dialog exists only while a transfer runs, so
						// stray replies are ignored.
						if (data[2] == FLAG_READYW_CHR) {
							mCommRetStat = COMMRETSTAT_READYW;
							mTimeOutCount = 0;
							if (dialog != null) {
								dialog.setProgress(0);
								mSendCurBlkNum = 1; 
								doSendDataBlk(1, nE2PromPageBlkN, 15);
							}
						} else if (data[2] == FLAG_READYR_CHR) {
							mCommRetStat = COMMRETSTAT_READYR;
							if(!mbUseReadDataTask){
								mTimeOutCount = 0;
								if (dialog != null) {
								mReadCurBlkNum = 1; 
								SendReadPageBlk(1);
								}							
							}
							
						}
					} else if (data[0] == FLAG_SENDDATABLK_CHR) {
						// Little-endian acknowledged index; for example, data[1]=0x2C and
						// data[2]=0x01 give 300. With 10 blocks, an acknowledgement of 8 sends 9
						// and 10 (11 is rejected and ends the burst), and an acknowledgement of 10
						// sends the end header and finishes.
						idx = ((data[2] & 0x00FF) << 8) + (data[1] & 0x00FF);
						mTimeOutCount = 0;
						if (idx < mSendBlkNum) {							
								mCommRetStat = COMMRETSTAT_SENDBLKOK;
								if (dialog != null) {
									dialog.setProgress(idx);
									mSendCurBlkNum = idx+1; 
									doSendDataBlk(idx + 1, nE2PromPageBlkN, 15);
								}						
						} else {
							mCommRetStat = COMMRETSTAT_SENDALLOK;
							mSendCurBlkNum = idx;
							sendDataBlk(-1);
							doEndSend();
						}
					} else if (data[0] == mRecvDataErr[0]) {
						mCommRetStat = COMMRETSTAT_RETERR;
						if (mWRMode == WRMODE_WRITE || (mWRMode == WRMODE_READ && !mbUseReadDataTask)) {
							mTimeOutCount = 0;
							doEndSend();
						}
					}
				} else if (data != null && data.length == mRecvDataBlk.length) {
					if (data[0] == FLAG_READDATABLK_CHR) {
						int idx = ((data[2] & 0x00FF) << 8) + (data[1] & 0x00FF);
						if(!mbUseReadDataTask){
							mTimeOutCount = 0;
						}
						for (int i = 0; i < nDataBlkLen; i++) {
							// For example, idx 3 lands in bytes 32 to 47 of mReadDataBuff.
							int j = (idx - 1) * nDataBlkLen + i;
							if (j < 0 || j >= mReadDataBuff.length) {
								break;
							}

							mReadDataBuff[j] = data[i + 3];
						}

						// At each page boundary the next page is requested, unless this was the
						// last block. The dialog progress is updated only from block 9 on.
						if ((idx % nE2PromPageBlkN) == 0) {
							mCommRetStat = COMMRETSTAT_READPAGEOK;
							if ((!mbUseReadDataTask) && idx != mReadBlkNum) {
							
								if (dialog != null) {
									if (idx >= 9)
										dialog.setProgress(idx);

									mReadCurBlkNum = idx + 1;
									SendReadPageBlk(idx + 1);

								}
							}

						}
						// The last expected block ends the read with the end header and the shared
						// cleanup, unless ReadDataTask is driving the read.
						if (idx == mReadBlkNum) {
							mCommRetStat = COMMRETSTAT_READALLOK;
							if (!mbUseReadDataTask) {
								mReadCurBlkNum = idx;
								SendReadPageBlk(-1);
								doEndSend();
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Unbinds only if a binding is still held.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mBluetoothLeService != null) {
			unbindService(mServiceConnection);
			mBluetoothLeService = null;
		}
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				// mbReturnDeviceName records whether this address arrived while a send was queued.
				// StartConnect then rebinds the service, and onServiceConnected performs the
				// actual connect.
				mDeviceAddress = data.getExtras().getString(
						EXTRA_DEVICE_ADDRESS);
				if (mDeviceAddress != null && mbNextSendData) {
					mbReturnDeviceName = true;
				} else {
					mbReturnDeviceName = false;
				}
				StartConnect(true);
				if (mBluetoothLeService != null) {

				}
			}
			break;
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode != Activity.RESULT_OK) {
				Toast.makeText(this, R.string.bt_not_enabled_leaving,
						Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		case REQUEST_EDITSECTOK:// Edit OK return
			if (resultCode == Activity.RESULT_OK) {
				// Stored section text uses NUL in place of newline. SectMode packs begin, middle
				// and end modes into bits 16-23, 8-15 and 0-7; for example, 0x010203 gives begin
				// 1, middle 2, end 3.
				String str = data.getStringExtra("EditSect");
				str = str.replace("\n", "\0");
				int idx = data.getIntExtra("SectIndex", 0);
				int nBEM = data.getIntExtra("SectMode", 0);
				int nBM = (nBEM >> 16) & 0x00FF;
				int nMM = (nBEM >> 8) & 0x00FF;
				int nEM = nBEM & 0x00FF;
				boolean bRTL = data.getBooleanExtra("SectRTL", false);
				// Only the parts that changed are redrawn: the effect label for a mode change, the
				// preview for RTL, and both preview and text for new text.
				int nRefeshMask = 0;
				if (nBM != mEditLedSect.mGEDParam.nBeginMode[idx]
						|| nMM != mEditLedSect.mGEDParam.nMidMode[idx]
						|| nEM != mEditLedSect.mGEDParam.nEndMode[idx]) {
					mEditLedSect.mGEDParam.nBeginMode[idx] = nBM;
					mEditLedSect.mGEDParam.nMidMode[idx] = nMM;
					mEditLedSect.mGEDParam.nEndMode[idx] = nEM;
					nRefeshMask |= RSV_SECTMODE;
				}
				mCurEditSect = idx;
				if (mEditLedSect.mGEDParam.bUseRTL[idx] != bRTL) {
					mEditLedSect.mGEDParam.bUseRTL[idx] = bRTL;
					nRefeshMask |= RSV_PREVIEW;
				}
				if (!str.equals(mStrSectItem[idx])) {
					nRefeshMask |= (RSV_PREVIEW | RSV_TVSECT);
					mStrSectItem[idx] = str;
				}
				doRefreshSectView(idx, nRefeshMask);
				setSectSelectColor(mCurEditSect, true);
			}
			break;
		default:
			break;
		}
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
			        finish();
		}
	}
	@Override
	public void onResume(){
		super.onResume();
		// Runs on every resume, so Bluetooth is requested again each time the user returns with it
		// off; a refusal finishes the activity in onActivityResult.
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		// Does nothing unless a fresh binding and a device address both exist.
		DoConnect();
}

	/**
	 * Time of the last GATT connect in milliseconds, or -1 after a disconnect.
	 */
	private  long lConnectTimeMs = -1;
	/**
	 * The receiver is registered once in onResume, not here, since a new binding calls this again;
	 * onPause unregisters it. The connect itself runs 333 ms later and only when both a bound
	 * service and a device address exist.
	 */
	private void  DoConnect(){
		// Any earlier connecting dialog is dismissed before a new one can be shown.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (mBluetoothLeService != null && mDeviceAddress != null) {
			// Connect only once per new service binding
			if (bDoConnectDevice) {
				bDoConnectDevice = false;
				mConnecting = false;
				String s1 = getString(R.string.connectble4);
				String s2 = getString(R.string.connectingdevice);
				progressDialog = ProgressDialog.show(
						DeviceScanActivity.this, s1, s2);
				// On a successful connect request, NotifyThread watches for up to 120 s and then
				// closes the dialog.
				mHandler.postDelayed(new Runnable() {
					public void run() {
						if(mBluetoothLeService!=null){
							boolean bb = mBluetoothLeService
							.connect(mDeviceAddress);
							if(bb){
								mConnecting = true;
								new NotifyThread().execute();
							}
						}
					}					
				}, 333);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mGattUpdateReceiver);
	}
	/**
	 * Polls mConnected once per second for at most 120 s and waits one more second after a
	 * connect. onPostExecute closes the connecting dialog; if there is still no connection, it
	 * drops the address and the queued send, so the next send starts a scan.
	 */
	class NotifyThread extends AsyncTask<String, String, String> {
		
		@Override
		protected String doInBackground(String... params) {
			try {
				for(int i=0;i<120;i++){
					Thread.sleep(1000);
					if(mConnected)
						break;
				}
				if(mConnected)
					Thread.sleep(1000);
				return null;
			
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if(mConnecting){
				Log.e("successful", "connectting success");
				if(progressDialog != null){
					progressDialog.dismiss();
					}
				
				progressDialog = null;
				if(!mConnected){
					mbNextSendData = false;
					mDeviceAddress = null;
				}
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Tears down any connection and binding, then binds afresh; the new onServiceConnected leads
	 * to DoConnect. bUpdatestate chooses whether the UI is refreshed before disconnecting, and
	 * close follows disconnect after 100 ms.
	 */
	private void StartConnect(boolean bUpdatestate) {
		if (mBluetoothLeService != null) { 
			if (mConnected) {
				if(bUpdatestate) updateConnectionState(false);
				mBluetoothLeService.disconnect();
				try{ Thread.sleep(100); }catch(InterruptedException e){e.printStackTrace();}
				mBluetoothLeService.close();
				mConnected = false;
			}
			unbindService(mServiceConnection);
			mBluetoothLeService = null;
		}
		 
		mConnected = false;
		if (mBluetoothLeService == null) {
			Intent gattServiceIntent = new Intent(this,
					BluetoothLeService.class);
			bindService(gattServiceIntent, mServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

	}

	/**
	 * One listener serves every id in nBtnID. Clear asks for confirmation only when at least one
	 * section has text.
	 */
	void SetButtonHandle() {
		View.OnClickListener handler = new View.OnClickListener() {
			public void onClick(View v) {
				int idv = v.getId();
				if (idv == R.id.btnSetting) {
					dialogSetLedType();
				}
				if (idv == R.id.btnClear && (!isEditSectEmpty())) {
					dialogClear();
				}
				if (idv == R.id.btnLoad) {
					dialogOpen();

				}
				if (idv == R.id.btnSave) {
					saveDlg();
				}
				if (idv == R.id.btnSend) {
					doBtnSend();
				}
				// Manual connect, scan and disconnect each cancel a queued send first.
				if (idv == R.id.iBtnConnect) {
					mbNextSendData = false;
					mbReturnDeviceName = false;
					if (mBluetoothLeService != null && mDeviceAddress != null) {
						StartConnect(false);
					}
				} else if (idv == R.id.iBtnScan) {
					mbNextSendData = false;
					mbReturnDeviceName = false;
					doBtnScan();
				} else if (idv == R.id.iBtnDisconnect) {
					if (mBluetoothLeService != null) {
						mbNextSendData = false;
						mbReturnDeviceName = false;
						mBluetoothLeService.disconnect();
					}
				} else if (idv == R.id.btnShowPreview) {
					doShowTvSectPreview(-1);
				}
			}
		};

		View btn;
		for (int i = 0; i < nBtnID.length; i++) {
			btn = findViewById(nBtnID[i]);
			btn.setOnClickListener(handler);
		}
	}

	/**
	 * A click on any of the six views in a row selects that row. The checkbox also updates the
	 * row's select flag, and the edit button opens the editor. Right after a drag move, idx stays
	 * -1, so neither the selection nor the editor changes.
	 */
	void SetSectViewHandle() {
		View.OnClickListener handler = new View.OnClickListener() {
			public void onClick(View v) {
				int idv = v.getId();
				int i = 0;
				int chki = -1;
				int idx = -1;
				int nEditIdx = -1;

				for (; i < 8; i++) {
					if (idv == nLabelID[i] || idv == nHVPreviewID[i]
							|| idv == nTextViewID[i] || idv == nBtnEditID[i]
							|| idv == nTvEffectID[i]
							|| (idv == nChkSelectID[i]))
						break;
				}
				if (i < 8) {
					if (!mbMoveSectOK) {
						idx = i;
					}
					mbMoveSectOK = false;
					if (idv == nChkSelectID[i]) {
						chki = i;
					} else if (idv == nBtnEditID[i]) {
						nEditIdx = idx;
					}
				}
				if (idx != -1
						&& (mCurEditSect != idx)) {
					setSectSelectColor(mCurEditSect, false);
					mCurEditSect = idx;
					setSectSelectColor(mCurEditSect, true);
				}

				if (chki != -1) {
					doGetSelect(chki);
				}
				if (nEditIdx != -1) {
					doEditSect(nEditIdx);
				}
			}
		};
		View vw;
		for (int i = 0; i < 8; i++) {
			vw = findViewById(nLabelID[i]);
			vw.setOnClickListener(handler);
			vw = findViewById(nTextViewID[i]);
			vw.setOnClickListener(handler);
			vw = findViewById(nHVPreviewID[i]);
			vw.setOnClickListener(handler);
			vw = findViewById(nTvEffectID[i]);
			vw.setOnClickListener(handler);
			vw = findViewById(nBtnEditID[i]);
			vw.setOnClickListener(handler);
			vw = findViewById(nChkSelectID[i]);
			vw.setOnClickListener(handler);

		}
	}

	/**
	 * OK clears all eight texts; Cancel just closes.
	 */
	protected void dialogClear() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.wantclear);
		builder.setTitle(R.string.app_name);

		builder.setPositiveButton(R.string.ok,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						doClearEditSect();

						dialog.dismiss();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
					}
				});
		AlertDialog ad = builder.create();

		ad.show();
	}

	/**
	 * idx 0 sends the ready-to-read header, a negative idx sends the end header, and a positive
	 * idx sends a four-byte read request. The checksum is the low byte of the sum of the preceding
	 * signed bytes; for A5 01 00 that is -91+1 = -90, which gives 0xA6.
	 */
	public boolean SendReadPageBlk(int idx) {
		if (mBluetoothLeService == null || mCharacteristics == null)
			return false;
		if (idx <= 0) {
			mSendHeadBlk[0] = FLAG_SENDHEADBLK_CHR;// Head byte
			mSendHeadBlk[1] = (byte) 0x00;// Total packets lsb
			mSendHeadBlk[2] = (byte) 0x00;// Total packets msb
			if (idx == 0)
				mSendHeadBlk[3] = FLAG_READYR_CHR;
			else
				mSendHeadBlk[3] = FLAG_ENDWR_CHR;
			mSendHeadBlk[4] = 0; // Bank select
			int sm = 0, i;
			for (i = 0; i < (mSendHeadBlk.length - 1); i++) {
				sm += mSendHeadBlk[i];
			}
			mSendHeadBlk[i] = (byte) ((sm) & (0x00FF));

			writeData(BluetoothLeService.UUID_WRITE_MEASUREMENT,
					mSendHeadBlk);
			return true;
		}
		mSendReadDataBlk[0] = FLAG_READDATABLK_CHR;
		mSendReadDataBlk[1] = (byte) (idx & (0x00FF));
		mSendReadDataBlk[2] = (byte) (idx >> 8);
		mSendReadDataBlk[3] = (byte) 0x00;

		int sm = 0, i;
		for (i = 0; i < (mSendReadDataBlk.length - 1); i++) {
			sm += mSendReadDataBlk[i];
		}
		mSendReadDataBlk[i] = (byte) ((sm) & (0x00FF));

		writeData(BluetoothLeService.UUID_WRITE_MEASUREMENT,
				mSendReadDataBlk);
		return true;
	}

	/**
	 * Encodes the sections with the spinner's lightness and writes the first mSendDataLen bytes to
	 * external storage as "<rows>LedBadge.bin", then shows the section count and length.
	 */
	private boolean doSaveToBin() {
		getLinghtnessFromSpinner(mEditLedSect.mGEDParam);
		mSendDataLen = mEditLedSect.GetE2PromDataFromLedSect(false,
				mEditLedSect.mGEDParam, false);
		mLedSectDataBuff = mEditLedSect.mGEDParam.byteE2promBuf;
		mSendBlkNum = (mSendDataLen + nDataBlkLen - 1) / nDataBlkLen;
		if (mSendBlkNum == 0) {
			toastShow("没有数据!");
			return false;
		}
		String strFile = mEditLedSect.mledScrH + "LedBadge.bin";
		if (!saveBinFileToSD(strFile, mLedSectDataBuff, mSendDataLen)) {
			toastShow("不能保存数据!");
			return false;
		} else {
			msgBox("保存" + strFile + " OK\nSN=" + mEditLedSect.mGEDParam.nSectNum
					+ " Len=" + mSendDataLen);
			return true;
		}

	}  
	/**
	 * Three paths: send now when connected and bound; scan first when no address is known;
	 * otherwise rebind and connect. The queued cases set mbNextSendData so the connected broadcast
	 * starts the send.
	 */
	public void doBtnSend() {
		if (mbSending)
			return;
		mbNextSendData = false;
		mbReturnDeviceName = false;

		// Nothing happens when encoding fails or yields no blocks.
		if (getDataFromLedSect() <= 0) {
			return;
		}		
			 
		if (mConnected && mBluetoothLeService != null) {
			DoSendData();
		} else {
			if (mDeviceAddress == null) {
				mbNextSendData = true;
				doBtnScan();
			} else {
				if (mBluetoothLeService != null && mDeviceAddress != null) {
					mbNextSendData = true;
					StartConnect(false);
				}
			}
		}
	}

	/**
	 * The first pass (flag true) only measures the data, as RefreshLabelDataLen does, and rejects
	 * anything over 92160 bytes, the size of mReadDataBuff. The second pass fills byteE2promBuf
	 * with the current lightness. It returns the block count, or -1 when there is too much data.
	 */
	int getDataFromLedSect() {

		mSendDataLen = mEditLedSect.GetE2PromDataFromLedSect(true,
				mEditLedSect.mGEDParam, false);
		if (mSendDataLen > 92160) {
			String str = getString(R.string.toomuchdata) + mSendDataLen + ">"
					+ 92160;
			toastShow(str);
			return -1;
		}
		getLinghtnessFromSpinner(mEditLedSect.mGEDParam);
		mSendDataLen = mEditLedSect.GetE2PromDataFromLedSect(false,
				mEditLedSect.mGEDParam, false);
		mLedSectDataBuff = mEditLedSect.mGEDParam.byteE2promBuf;
		mSendBlkNum = (mSendDataLen + nDataBlkLen - 1) / nDataBlkLen;
		if (mSendBlkNum == 0) {
			String str = getString(R.string.no_data);
			toastShow(str);
		}
		return mSendBlkNum;
	}

	/**
	 * Order matters: characteristics are fetched and notifications enabled before any write; then
	 * the mode, dialog and watchdog are set up; then the handshake (-2) is written. The screen
	 * stays on until doEndSend.
	 */
	public boolean DoSendData() {
		if (mBluetoothLeService == null || !mConnected) {
			return false;
		}
		mbNextSendData = false;
		mSendCurBlkNum = 0;
		mCharacteristics = getCharacteristics();
		setNotifyReceive(mCharacteristics, null);

		mWRMode = WRMODE_WRITE;
		mbUserBreak = false;
		mCommRetStat = COMMRETSTAT_NO;
		mbSending = true;
		enableControls();
		createProgressDialog(true, mSendBlkNum);
		mTimeOutCount = 0;
		startTimerCommstat();
		sendDataBlk(-2);

		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		return true;
	}

	private Timer mTimerCommstat = null;
	private TimerTask mTaskCommstat = null;
	/**
	 * After 100 ms, then every 250 ms, posts mWRMode to handlerCommstat on the main thread.
	 * stopTimerCommstat nulls both objects, so each start after a stop builds a fresh Timer and
	 * task, since a cancelled java.util.Timer cannot schedule again.
	 */
	void startTimerCommstat() {
		if (mTimerCommstat == null)
			mTimerCommstat = new Timer();
		if (mTaskCommstat == null) {
			mTaskCommstat = new TimerTask() {
				@Override
				public void run() {
					Message message = new Message();
					message.what = mWRMode;
					handlerCommstat.sendMessage(message);
				}
			};
		}
		mTimerCommstat.schedule(mTaskCommstat, 100, 250);
	}

	void stopTimerCommstat() {
		if (mTimerCommstat != null) {
			mTimerCommstat.cancel();
		}
		mTimerCommstat = null;
		if (mTaskCommstat != null) {
			mTaskCommstat.cancel();
		}
		mTaskCommstat = null;
	}

	/**
	 * Shared end of every write, and of receiver-driven reads. It always disconnects and forgets
	 * the address, so each new send goes through device selection again.
	 */
	void doEndSend() {
		stopTimerCommstat();
		closeProgressDialog();
		mbSending = false;

		ToastListCommStat();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (mCommRetStat == COMMRETSTAT_READALLOK) {

		}

		if (mBluetoothLeService != null) {
			mBluetoothLeService.disconnect();
			mDeviceAddress = null;
			mConnected = false;		
		}
		enableControls();
	}

	/**
	 * Sends num consecutive blocks starting at idx, pausing sleepms between them. It returns false
	 * at the first index sendDataBlk rejects or when the sleep is interrupted.
	 */
	boolean doSendDataBlk(int idx, int num, int sleepms) {
		int i = 0;
		for (i = 0; i < num; i++) {
			if (!sendDataBlk(idx + i))
				return false;
			if (sleepms > 0) {
				try {
					Thread.sleep(sleepms);
				} catch (Exception ex) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * datblk -2 writes the handshake, -1 the end header, 0 the ready-to-write header, and
	 * 1..mSendBlkNum a data block. Any other value, or an empty buffer, returns false without
	 * writing.
	 */
	public boolean sendDataBlk(int datblk) {
		if (mLedSectDataBuff == null || mLedSectDataBuff.length == 0)
			return false;
		if (datblk < -2 || datblk > mSendBlkNum)
			return false;

		int sm = 0, i, m;
		if (datblk <= 0) {
			if (datblk == -2) {
				for (i = 0; i < (mSendHeadBlk.length - 1); i++) {
					mSendHeadBlk[i] = FLAG_SENDHANDSHAKE_CHR;
				}
			} else {
				mSendHeadBlk[0] = FLAG_SENDHEADBLK_CHR;// Head byte
				mSendHeadBlk[1] = (byte) ((mSendBlkNum) & (0x00FF));// Total packets lsb
				mSendHeadBlk[2] = (byte) (mSendBlkNum >> 8);// Total packets msb
				if (datblk == 0)
					mSendHeadBlk[3] = FLAG_READYW_CHR;
				else
					mSendHeadBlk[3] = FLAG_ENDWR_CHR;
				mSendHeadBlk[4] = 0; // Bank select
			}

			// The checksum covers the five bytes before it, summed as signed bytes and truncated
			// to 8 bits.
			for (i = 0; i < (mSendHeadBlk.length - 1); i++) {
				sm += mSendHeadBlk[i];
			}
			mSendHeadBlk[i] = (byte) ((sm) & (0x00FF));
			writeData(BluetoothLeService.UUID_WRITE_MEASUREMENT,
					mSendHeadBlk);
			return true;
		}

		mSendDataBlk[0] = FLAG_SENDDATABLK_CHR;
		mSendDataBlk[1] = (byte) (datblk & (0x00FF));
		mSendDataBlk[2] = (byte) ((datblk >> 8) & (0x00FF));

		// Block n copies bytes (n-1)*16 onward and stops at mSendDataLen. For example, block 4 of
		// 50 bytes copies bytes 48 and 49, and the other 14 payload bytes keep what the previous
		// block left there.
		for (i = 0, m = (datblk - 1) * nDataBlkLen; i < nDataBlkLen; i++, m++) {
			if (m < mSendDataLen)
				mSendDataBlk[i + 3] = mLedSectDataBuff[m];
			else
				break;
		}

		for (i = 0; i < (mSendDataBlk.length - 1); i++) {
			sm += mSendDataBlk[i];
		}
		mSendDataBlk[i] = (byte) ((sm) & (0x00FF));

		writeData(BluetoothLeService.UUID_WRITE_MEASUREMENT,
				mSendDataBlk);

		return true;
	}

	/**
	 * Progress max is the block count when sending and 100 (percent) when reading. The only cancel
	 * route is the button, which sets mbUserBreak for the watchdog or waitCommStat to act on.
	 */
	void createProgressDialog(boolean bSendMode, int nMax) {
		dialog = new ProgressDialog(DeviceScanActivity.this);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.setTitle(bSendMode ? R.string.sending : R.string.reading);
		dialog.setMessage(null);
		dialog.setIndeterminate(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		dialog.setMax(nMax);
		dialog.setProgress(0);
		String ss = getString(R.string.cancel);
		dialog.setButton(DialogInterface.BUTTON2, ss, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// 让进度对话框强制消失
						mbUserBreak = true;
						dialog.cancel();
					}
				});
		dialog.show();
	}

	void closeProgressDialog() {
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception ex) {
			}

			dialog = null;
		}

	}

	/**
	 * Reset by each device reply and incremented by every watchdog tick. 32 ticks of 250 ms, about
	 * 8 s without a reply, end the transfer as a timeout.
	 */
	int mTimeOutCount = 0;

	/**
	 * Drives a read from a background thread: a ready-to-read header, then one page request per
	 * nE2PromPageBlkN blocks, each waiting for the receiver to set mCommRetStat. It returns "1"
	 * only when every block arrived without a user break.
	 */
	class ReadDataTask extends AsyncTask<Object, Integer, String> {

		protected void onPreExecute() {
			createProgressDialog(false, 100);
		}

		/**
		 * Polls every 10 ms, at most 500 times (about 5 s), until a status arrives or the user
		 * cancels. With no reply it records a timeout; it returns true only for a non-negative
		 * status without a break.
		 */
		boolean waitCommStat() {
			boolean bb = false;
			int j;
			try {
				for (j = 0; j < 500; j++) {
					if (mCommRetStat != COMMRETSTAT_NO)
						break;
					if (mbUserBreak)
						break;
					Thread.sleep(10);
				}
			} catch (InterruptedException e) {
			}
			if (!mbUserBreak) {
				if (mCommRetStat == COMMRETSTAT_NO) {
					mCommRetStat = COMMRETSTAT_OUTTIME;
				} else {
					if (mCommRetStat >= 0) {
						bb = true;
					}
				}
			}
			return bb;

		}

		@Override
		protected String doInBackground(Object... arg0) {
			int i;
			String strResult = "0";
			try {
				boolean bb = false;
				mCommRetStat = COMMRETSTAT_NO;
				SendReadPageBlk(0);
				bb = waitCommStat();
				// Steps one page at a time. With mReadBlkNum=12, i takes 0, 4 and 8, requesting
				// blocks 1, 5 and 9 and showing 0%, 33% and 66%.
				for (i = 0; bb && i < mReadBlkNum; i += nE2PromPageBlkN) {
					mCommRetStat = COMMRETSTAT_NO;
					SendReadPageBlk(i + 1);
					Thread.sleep(10);	
					mReadCurBlkNum = i;					
					publishProgress(i * 100 / mReadBlkNum, i);
					bb = waitCommStat();
					if (!bb) {
						break;
					}
					if (mCommRetStat == COMMRETSTAT_READALLOK)
						break;
					else if (mCommRetStat == COMMRETSTAT_READPAGEOK) {

					} else {
						break;
					}
				}
				if (mCommRetStat == COMMRETSTAT_READALLOK && !mbUserBreak)
					strResult = "1";
				// The end header is sent whether the read succeeded or not.
				SendReadPageBlk(-1);

			} catch (Exception ex) {
			}
			mbSending = false;
			return strResult;

		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			dialog.setProgress(progress[0]);
			dialog.setMessage(progress[1] + "/" + mReadBlkNum);
		}

		protected void onPostExecute(String result) {
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			try {
				if ("1".equals(result)) {
					Toast.makeText(DeviceScanActivity.this, R.string.readok,
							Toast.LENGTH_LONG).show();
				} else {
					ToastListCommStat();
				}
			}  
			catch (Exception ex) {
			}
			finally{
				try {
					dialog.dismiss();
					enableControls();
				} catch (Exception ex) {
				}
			}
			
		}
	}

	/**
	 * Runs on the main thread for each watchdog tick. A user cancel ends the transfer on the next
	 * tick; otherwise 32 ticks without a reply end it as a timeout.
	 */
	Handler handlerCommstat = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == WRMODE_WRITE || msg.what == WRMODE_READ) {
				mTimeOutCount++;
				if (mbUserBreak)
					doEndSend();
				else if (mTimeOutCount >= 32) {
					mCommRetStat = COMMRETSTAT_OUTTIME;
					doEndSend();
				}

			}
			super.handleMessage(msg);

		}
	};

	/**
	 * A user cancel takes priority over any status. Statuses not listed here, such as READYW or
	 * SENDBLKOK, show "Unknown".
	 */
	void ToastListCommStat() {
		String str = "Unknown";
		if (mbUserBreak)
			str = getString(R.string.cstat_userbreak);
		else if (mCommRetStat == COMMRETSTAT_OUTTIME)
			str = getString(R.string.cstat_outtime);
		else if (mCommRetStat == COMMRETSTAT_RETERR)
			str = getString(R.string.cstat_reterr);
		else if (mCommRetStat == COMMRETSTAT_RFMT)
			str = getString(R.string.cstat_rfmt);
		else if (mCommRetStat == COMMRETSTAT_RSECTRANGE)
			str = getString(R.string.cstat_rsectrange);
		else if (mCommRetStat == COMMRETSTAT_SENDALLOK)
			str = getString(R.string.cstat_sendallok);
		else if (mCommRetStat == COMMRETSTAT_READALLOK)
			str = getString(R.string.cstat_readallok);

		Toast.makeText(this, str, Toast.LENGTH_LONG).show();

	}

	public void enableControls() {
		// Makes the system call onCreateOptionsMenu again, which rebuilds the item visibility from
		// the connection state.
		invalidateOptionsMenu();

		btnSend.setEnabled(!(mbSending));
		refreshScanState();
	}

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_BATTLEVEL_AVAILABLE");
		return intentFilter;
	}

	/**
	 * Dismisses the connecting dialog only when a connection was made; NotifyThread dismisses it
	 * otherwise.
	 */
	private void updateConnectionState(boolean bConnect) {
		enableControls();
		if(bConnect){
		  	if( progressDialog!=null && progressDialog.isShowing()){                 
                progressDialog.dismiss();
                progressDialog=null;
            } 
		}
	}

	/**
	 * Main-thread handler used for the delayed connect in DoConnect.
	 */
	private Handler mHandler = new Handler();
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);

		menu.findItem(R.id.menu_scan).setTitle(getString(R.string.menu_scan));
		menu.findItem(R.id.menu_scan).setVisible(true);
		menu.findItem(R.id.menu_connect).setTitle(getString(R.string.menu_connect));
		// Connect appears only with a known address, no connection and a bound service; disconnect
		// appears only when connected and bound.
		menu.findItem(R.id.menu_connect).setVisible((mDeviceAddress != null) && !mConnected && (mBluetoothLeService != null));
		
		menu.findItem(R.id.menu_disconnect).setTitle(getString(R.string.menu_disconnect));
		menu.findItem(R.id.menu_disconnect).setVisible(mConnected && (mBluetoothLeService != null));

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.menu_disconnect:
			mBluetoothLeService.disconnect();
			break;

		case R.id.menu_connect:
			if (mBluetoothLeService != null && mDeviceAddress != null) {
				StartConnect(false);
			}
			break;

		case R.id.menu_scan:
			Intent serverIntent = new Intent(this, DeviceListActivity.class);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
			break;
		}

		return true;
	}

	/**
	 * Disconnects first, then opens the device list. The queued-send flag is passed along, and the
	 * result returns to onActivityResult under REQUEST_CONNECT_DEVICE.
	 */
	void doBtnScan() {
		if (mBluetoothLeService != null) {
			mBluetoothLeService.disconnect();
			mConnected = false;
		}
		Intent serverIntent = new Intent(this, DeviceListActivity.class);
		serverIntent.putExtra("bNextSendData", mbNextSendData);
		startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
	}



	/**
	 * Acts only on the read and write measurement characteristics, further limited to uuid when it
	 * is not null. Enabling notification makes device replies arrive as data broadcasts in
	 * mGattUpdateReceiver.
	 */
	public void setNotifyReceive(
			ArrayList<BluetoothGattCharacteristic> characteristics, UUID uuid) {
		if (mBluetoothLeService == null) {
			return;
		}
		if (characteristics == null) {
			return;
		}
		for (final BluetoothGattCharacteristic characteristic : characteristics) {
			UUID uid = characteristic.getUuid();
			if (uuid != null && !uuid.equals(uid)) {
				continue;
			}

			if (BluetoothLeService.UUID_READ_MEASUREMENT.equals(uid)
					|| BluetoothLeService.UUID_WRITE_MEASUREMENT.equals(uid)) {
				// characteristic.getProperties() returns an integer
				// describing its properties (PROPERTY_READ, PROPERTY_WRITE,
				// PROPERTY_NOTIFY, etc).
				final int charaProp = characteristic.getProperties();

				if ((charaProp | BluetoothGattCharacteristic.PROPERTY_READ) > 0) {

					mBluetoothLeService.readCharacteristic(characteristic);
				}
				if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {

					mNotifyCharacteristic = characteristic;
					mBluetoothLeService.setCharacteristicNotification(
							mNotifyCharacteristic, true);

				}
			}

		}

		// 200 ms pause after the read and notify requests.
		try { Thread.sleep(200); } catch (InterruptedException e) {  e.printStackTrace(); }
	}

	/**
	 * Flattens the characteristics of every discovered service into one list. It needs a bound
	 * service, because it calls mBluetoothLeService directly.
	 */
	public ArrayList<BluetoothGattCharacteristic> getCharacteristics() {
		ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();
		List<BluetoothGattService> services = mBluetoothLeService
				.getSupportedGattServices();

		for (int i = 0; i < services.size(); i++) {
			BluetoothGattService gattService = services.get(i);
			List<BluetoothGattCharacteristic> characteristics = gattService
					.getCharacteristics();
			for (BluetoothGattCharacteristic bluetoothGattCharacteristic : characteristics) {
				charas.add(bluetoothGattCharacteristic);
			}
		}
		return charas;
	}

	/**
	 * Writes the buffer to every characteristic whose UUID matches. The list is fetched on first
	 * use and then reused until DoSendData refreshes it.
	 */
	private void writeData(UUID uuid, byte[] sendbuf) {
		if (mBluetoothLeService == null)
			return;  
		if (mCharacteristics == null) {
			mCharacteristics = getCharacteristics();
		}
		for (final BluetoothGattCharacteristic characteristic : mCharacteristics) {
			if (uuid.equals(characteristic.getUuid())) {
				mBluetoothLeService.writeCharacteristic(characteristic, sendbuf);
			}
		}

	}

	 
	/**
	 * Shows items at a fixed 15sp, both closed and in the dropdown, and reuses convertView when
	 * one is given.
	 */
	private class SpinnerAdapter extends ArrayAdapter<String> {
		String[] items = new String[] {};
		Context context;

		public SpinnerAdapter(Context context, int textViewResourceId,
				String[] objects) {
			super(context, textViewResourceId, objects);
			items = objects;
			this.context = context;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(
						android.R.layout.simple_spinner_item, parent, false);
			}
			TextView tv = (TextView) convertView
					.findViewById(android.R.id.text1);
			tv.setText(items[position]);
			tv.setTextSize(15);
			return convertView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(
						android.R.layout.simple_spinner_item, parent, false);
			}
			TextView tv = (TextView) convertView
					.findViewById(android.R.id.text1);
			tv.setText(items[position]);
			tv.setTextSize(15);
			return convertView;
		}
	}

	/**
	 * A measure-only encode (flag true); the progress bar shows the resulting byte length.
	 */
	public void RefreshLabelDataLen() {
		mSendDataLen = mEditLedSect.GetE2PromDataFromLedSect(true,
				mEditLedSect.mGEDParam, false);
		mMyProgress.setProgress(mSendDataLen);
	}

	/**
	 * The spinner position is used directly as the lightness level.
	 */
	void getLinghtnessFromSpinner(EditLedSect.GEDParam gedparam) {
		gedparam.nLightness = spinnerLightness.getSelectedItemPosition();
	}

	public void toastShow(CharSequence s) {
		Toast.makeText(this, s, Toast.LENGTH_LONG).show();
	}
	public void toastShow(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
	}

	/**
	 * OK saves the current sections to the autosave file of the current LED type and then
	 * finishes; a null message uses the default exit prompt.
	 */
	protected void dialogExit(String str) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (str == null)
			builder.setMessage(R.string.wantexit);
		else
			builder.setMessage(str);
		builder.setTitle(R.string.app_name);
		builder.setPositiveButton(R.string.ok,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						doSaveNonameFile(); 
						dialog.dismiss();
						finish();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
					}
				});
		AlertDialog ad = builder.create();

		ad.show();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of Back (no repeat) opens the exit prompt, and false is returned
		// for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {

			dialogExit(null);
		}
		return false;
	}

	public void msgBox(String strMsg) {
		msgBox(this, strMsg);
	}



	/**
	 * Static, so other code can show a one-button message dialog over any activity.
	 */
	public static void msgBox(Activity act, String strMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setMessage(strMsg);
		builder.setTitle(R.string.app_name);
		// Add the button
		builder.setPositiveButton(R.string.ok,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog ad = builder.create();

		ad.show();
	}

	/**
	 * "Yes" saves as "11.SXT" and then opens the file list only if the save worked; "No" opens the
	 * list straight away.
	 */
	private void DoSavePrompt() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage("Have modified ,Do you want to save?");
		builder.setTitle(R.string.app_name);
		builder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (DoSaveSxtFile("11", false)) {
							dialogOpen();
						}

					}
				});

		builder.setNegativeButton("No",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						dialogOpen();
					}
				});

		builder.create().show();

	}


	/**
	 * Makes two passes over the app's files: one counts the names ending in .SXT in any letter
	 * case, the other fills strFName with each name minus the extension; for example, "Demo.SXT"
	 * is listed as "Demo". With none found, a message appears instead of the list.
	 */
	protected void dialogOpen() {
		int i = 0;
		int datLen = 0;
		File[] files = getFilesDir().listFiles();

		for (File currentFile : files) {

			if (!currentFile.isDirectory()) {
				if (currentFile.getName().toUpperCase()
						.endsWith(DeviceScanActivity.strSXT_EXT)) {
					datLen++;
				}
			}
		}
		if (datLen == 0) {
			strFName = null;
			String str = getString(R.string.nofile);
			msgBox(str);
			return;
		}

		strFName = new String[datLen];

		for (File currentFile : files) {

			if (!currentFile.isDirectory()) {
				if (currentFile.getName().toUpperCase()
						.endsWith(DeviceScanActivity.strSXT_EXT)) {

					String fileName = currentFile.getName();
					int end = fileName.length()
							- DeviceScanActivity.strSXT_EXT.length();
					strFName[i++] = fileName.substring(0, end);
				}
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.open);
		builder.setItems(strFName, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) {
				String str = strFName[which] + DeviceScanActivity.strSXT_EXT;                			
				// A successful load restores the lightness spinner and redraws all sections.
				if(DoLoadSxtFile(str)){
					spinnerLightness.setSelection(mEditLedSect.mGEDParam.nLightness);
					doRefreshSectView(-1, RSV_ALL);
					}                			
			}
		});
		builder.create().show();
		
	}

	/**
	 * Returns null when the file is absent, and otherwise an array sized by available() and filled
	 * by a single read.
	 */
	public byte[] readBinFile(String strName) {
		File file = new File(getFilesDir(), strName);
		byte[] buff = null;
		if (!file.exists()) {
			return buff;
		}
		try {
			FileInputStream is = openFileInput(strName);

			buff = new byte[is.available()];
			is.read(buff);
			is.close();

		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buff;
	}

	/**
	 * Bit flags for doRefreshSectView; RSV_ALL sets every bit, so every kind of refresh runs.
	 */
	static final int RSV_PREVIEW = 0x01;
	static final int RSV_TVSECT = 0x02;
	static final int RSV_SELECT = 0x04;
	static final int RSV_SECTMODE = 0x08;
	static final int RSV_ALL = 0xFF;

	public static final int IMPORTMODE_NO = 0;
	public static final int IMPORTMODE_LOAD = 1;
	public static final int IMPORTMODE_SAVE = 2;
	public static final int IMPORTMODE_USERBMP = 3;
	public static final int IMPORTMODE_EDITUSERBMP = 4;
	public static final int IMPORTMODE_DELUSERBMP = 5;    

	private byte[] mLedSectDataBuff = null;


	/**
	 * Reads one character at a time into strTxtBuffer. At end of file, non-empty text is parsed
	 * into mStrSectItem and mGEDParam, and an empty file still returns true with the sections
	 * unchanged. A missing file returns false.
	 */
	private boolean DoLoadSxtFile(String strName) {
		boolean bb = false;
		strTxtBuffer.setLength(0);
		char c;
		InputStreamReader isr;
		try {
			FileInputStream is = openFileInput(strName);
			isr = new InputStreamReader(is);
			try {
				for (;;) {
					int nn = isr.read();
					if (nn == -1) {
						isr.close();
						is.close();
						if (strTxtBuffer.length() > 0)
							mEditLedSect.parseEditSectString(
									strTxtBuffer.toString(), mStrSectItem,
									mEditLedSect.mGEDParam);
						bb = true;
						break;
					}
					c = (char) nn;
					strTxtBuffer.append(c);
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
		}
		return bb;
	}

	/**
	 * The lightness is captured from the spinner before serialising. bPrompt controls only the
	 * success message; failures are always shown.
	 */
	private boolean DoSaveSxtFile(String strTitle, boolean bPrompt) {
		if (strTitle == null || strTitle.length() == 0) {
			msgBox("No Title!");
			return false;
		}

		boolean bb = false;
		getLinghtnessFromSpinner(mEditLedSect.mGEDParam);
		String ss = mEditLedSect.getCurEditSectString(mStrSectItem);

		String strName = strTitle + strSXT_EXT;
		if (SaveSxtFile(strName, ss)) {
			ss = getString(R.string.saveok);
			if (bPrompt)
				msgBox(ss);
			bb = true;
		} else {
			ss = getString(R.string.saveerr);
			msgBox(ss);
		}

		return bb;
	}

	/**
	 * Overwrites strName in app-private storage and returns false on any write error.
	 */
	private boolean SaveSxtFile(String strName, String strText) {
		boolean bb = false;
		try {

			FileOutputStream os = openFileOutput(strName, Context.MODE_PRIVATE);
			OutputStreamWriter osw = new OutputStreamWriter(os);
			osw.write(strText);
			// Clean up.
			osw.close();
			os.close();
			bb = true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return bb;

	}

	/**
	 * Cached after the first call. With no mounted SD card it becomes "", so getMyFilePath yields
	 * "/LedBadge/".
	 */
	private String getRootPath() {
		if (strRootPath == null || strRootPath.length() == 0) {
			if (hasSdcard()) {
				strRootPath = Environment.getExternalStorageDirectory()
						.getAbsolutePath();// 获取跟目录
			} else {
				strRootPath = "";
			}
			createPath(strRootPath);
		}
		return strRootPath;
	}

	public String getMyFilePath() {
		if (strMyFilePath == null || strMyFilePath.length() == 0) {
			strMyFilePath = getRootPath() + "/LedBadge/";
			createPath(strMyFilePath);
		}
		return strMyFilePath;
	}

	public static boolean hasSdcard() {

		String state = Environment.getExternalStorageState();

		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}

		return false;

	}

	/**
	 * A single mkdir, so missing parent folders are not created.
	 */
	public static void createPath(String path) {

		File file = new File(path);

		if (!file.exists()) {

			file.mkdir();

		}

	}

	public boolean fileIsExists(String strFileName) {
		File f = new File(strFileName);
		return f.exists();
	}
	
	/**
	 * Prefilled with the last name used. A blank or all-space name is ignored, and a valid one
	 * becomes strCurName and is saved with a confirmation message.
	 */
	private void saveDlg() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.inputtxt, null);
		final EditText inputTxt = (EditText) textEntryView
				.findViewById(R.id.editinput);
		inputTxt.setText(strCurName);
		builder.setTitle(R.string.saveas);
		builder.setView(textEntryView);
		builder.setPositiveButton(R.string.ok,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						strCurName = inputTxt.getText().toString();
						strCurName = strCurName.trim();

						if (strCurName.length() > 0) {
							DoSaveSxtFile(strCurName, true);
						}

					}
				});
		builder.setNegativeButton(R.string.cancel,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		builder.create().show();

		return;
	}

	/**
	 * The connect button is always hidden; the disconnect button shows only when connected with a
	 * bound service.
	 */
	void refreshScanState() {
		View view = findViewById(R.id.iBtnConnect);
		boolean bShow = false;
		view.setVisibility(bShow ? View.VISIBLE : View.GONE);
		view = findViewById(R.id.iBtnDisconnect);
		bShow = mConnected && (mBluetoothLeService != null);
		view.setVisibility(bShow ? View.VISIBLE : View.GONE);
	}

	public Button btnSend;

	/**
	 * The first five entries are text buttons, as setBtnFont assumes; SetButtonHandle attaches one
	 * listener to all of them.
	 */
	public static int[] nBtnID = { R.id.btnSetting, R.id.btnClear, R.id.btnLoad,
			R.id.btnSave, R.id.btnSend, R.id.btnShowPreview, R.id.iBtnScan,
			R.id.iBtnConnect, R.id.iBtnDisconnect };


	
	/**
	 * Fails when external storage is not mounted or there is nothing to write. nLen is clamped to
	 * the buffer, and only that prefix is written to the storage root.
	 */
	boolean saveBinFileToSD(String fileName, byte[] cSrcBuff, int nLen) {

		String sdStatus = Environment.getExternalStorageState();

		// 检测sd是否可用
		if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			return false;

		}
		if (cSrcBuff == null || nLen <= 0) {
			return false;
		}
		if (nLen > cSrcBuff.length)
			nLen = cSrcBuff.length;

		FileOutputStream fileOutputStream = null;
		// 得到SD卡根目录
		File file = new File(Environment.getExternalStorageDirectory(),
				fileName);

		byte[] buff = Arrays.copyOf(cSrcBuff, nLen);
		try {
			fileOutputStream = new FileOutputStream(file);

			fileOutputStream.write(buff);

			if (fileOutputStream != null) {
				fileOutputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
 
	/**
	 * The drag image is a separate window at the row's screen position. It is marked not
	 * touchable, so touches keep reaching this activity's dispatchTouchEvent.
	 */
	private void createDragImage(Bitmap bitmap, int downX, int downY) {
		removeDragImage();
		mWindowLayoutParams = new WindowManager.LayoutParams();
		mWindowLayoutParams.format = PixelFormat.TRANSLUCENT; // 图片之外的其他地方透明
		mWindowLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		mWindowLayoutParams.x = downX;
		mWindowLayoutParams.y = downY;
		mWindowLayoutParams.alpha = 0.85f; // 透明度
		mWindowLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		mDragImageView = new ImageView(this);
		mDragImageView.setImageBitmap(bitmap);

		mWindowManager.addView(mDragImageView, mWindowLayoutParams);

	}

	// 移动镜像
	private void onDragItem(int moveX, int moveY) {
		mWindowLayoutParams.x = moveX;
		mWindowLayoutParams.y = moveY;
		mWindowManager.updateViewLayout(mDragImageView, mWindowLayoutParams); // 更新镜像的位置
	}

	// 移除镜像
	private void removeDragImage() {
		if (mDragImageView != null) {
			mWindowManager.removeView(mDragImageView);
			mDragImageView = null;
		}
	}

	// 停止拖动
	private void onStopDrag() {
		 
		removeDragImage();
	}

	/**
	 * Returns false for an index outside 0 to 7, or when the row is not visible on screen.
	 */
	private boolean getSectRect(int idx, Rect rc) {
		if (idx < 0 || idx >= 8)
			return false;
		LinearLayout ll = (LinearLayout) findViewById(nlinearEditID[idx]);
		return ll.getGlobalVisibleRect(rc);
	}

	/**
	 * Returns the first row whose visible rect contains the point, or -1. bInLabel tests only the
	 * labels (drag start); otherwise whole rows are tested (drop target).
	 */
	int findSect(int x, int y, boolean bInLabel) {
		View vw;
		int idx = -1;
		Rect rc = new Rect();
		for (int i = 0; i < 8; i++) {
			vw = findViewById(bInLabel ? nLabelID[i] : nlinearEditID[i]);
			if (vw.getGlobalVisibleRect(rc)) {
				if (x >= rc.left && x < rc.right && y >= rc.top
						&& y < rc.bottom) {
					idx = i;
					break;
				}
			}

		}
		return idx;
	}

	private boolean isTouchInItem(View dragView, int x, int y) {
		Rect rc = new Rect();
		if (dragView.getGlobalVisibleRect(rc) &&x >= rc.left&& x < rc.right &&y >= rc.top && y < rc.bottom) {
				return true;
			} 
		else
			return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Outside a drag this behaves normally; during one, only ACTION_UP is acted on here.
		if (!isDrag || mDragImageView == null) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {

		case MotionEvent.ACTION_UP:

			onStopDrag();

			isDrag = false;

			break;

		}
		return true;

	}

	/**
	 * On ACTION_DOWN over a label, snapshots that row as a bitmap and schedules the long press. A
	 * move that leaves the row cancels the pending long press. Once dragging, moves scroll at the
	 * edges, slide the image and highlight the target row; ACTION_UP performs the move.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		switch (ev.getAction()) {

		case MotionEvent.ACTION_DOWN:

			mSectSV.getGlobalVisibleRect(rcSectSV);
			mDragBitmap = null;
			mStartDragItemView = null;
			mCurMoveSect = -1;
			mCurToSect = -1;
			isDrag = false;

			moveX = (int) ev.getRawX();

			moveY = (int) ev.getRawY();

			int idx = findSect(moveX, moveY, true);

			if (idx == -1) {

				return super.dispatchTouchEvent(ev);

			}

			Rect rc = new Rect();
			mCurMoveSect = idx;
			mStartDragItemView = findViewById(nlinearEditID[idx]);

			mStartDragItemView.getGlobalVisibleRect(rc);

			mDragItemH = mStartDragItemView.getHeight();
			mDownX = moveX;
			mDownY = moveY;
			
			mDragX = rc.left;
			mDragY = rc.top;

			mStartDragItemView.setDrawingCacheEnabled(true);

			mDragBitmap = Bitmap.createBitmap(mStartDragItemView
					.getDrawingCache());

			mStartDragItemView.destroyDrawingCache();

			mDHandler.postDelayed(mLongClickRunnable, dragResponseMS);

			break;

		case MotionEvent.ACTION_MOVE:
			moveX = (int) ev.getRawX();
			moveY = (int) ev.getRawY();
			if (mCurMoveSect != -1) {
				if (!isTouchInItem(mStartDragItemView, moveX, moveY)) {
					mDHandler.removeCallbacks(mLongClickRunnable);
				}
			}
			if (isDrag) {
				boolean bb = false;
				// A finger above or below the ScrollView scrolls it 25 px per move event.
				if (moveY <= rcSectSV.top) {
					bb = true;
					mUpDownDy = -25;
				}
				if (moveY >= rcSectSV.bottom) {
					bb = true;
					mUpDownDy = 25;
				}

				if (bb) {
					mSectSV.smoothScrollBy(0, mUpDownDy);
				}

				// The image follows only vertical movement, and only within 20 px of the
				// ScrollView.
				if (moveY != mDownY
						&& moveY > rcSectSV.top - 20 && moveY < rcSectSV.bottom + 20) {
					int dY = moveY - mDownY;
					mDragY += dY;
					onDragItem(mDragX, mDragY);
				}
				mDownX = moveX;
				mDownY = moveY;
				// The target is probed at the image's vertical middle; for example, a top of 500
				// with a row height of 120 probes y=560.
				int nToIdx = findSect(mDragX, mDragY+mDragItemH/2, false);
				if (nToIdx != -1 && nToIdx != mCurToSect) {
					if (mCurToSect >= 0 && mCurToSect != mCurMoveSect) {
						setSectDragColor(mCurToSect, 0);
					}
					mCurToSect = nToIdx;
					if (mCurToSect != mCurMoveSect) {
						setSectDragColor(mCurToSect, 2);
					}
				}
				// Moves are consumed while dragging
				return true;

			}

			break;

		// Without a valid, different target, moveSectItem fails and only the selection colour of
		// the current row is restored.
		case MotionEvent.ACTION_UP:
			onStopDrag();
			mDHandler.removeCallbacks(mLongClickRunnable);
			if (mCurMoveSect >= 0)
				setSectDragColor(mCurMoveSect, 0);
			if (mCurToSect >= 0)
				setSectDragColor(mCurToSect, 0);
			if (moveSectItem(mCurMoveSect, mCurToSect)) {
				if (mCurEditSect >= 0 && mCurToSect != mCurEditSect)
					setSectSelectColor(mCurEditSect, false);
				mCurEditSect = mCurToSect;
				setSectSelectColor(mCurEditSect, true);
				mbMoveSectOK = true;
			} else
				setSectSelectColor(mCurEditSect, true);
			break;

		}
		return super.dispatchTouchEvent(ev);

	}

	/**
	 * Fires after dragResponseMS unless a move or an up cancelled it; starts the drag and marks
	 * the source row.
	 */
	private Runnable mLongClickRunnable = new Runnable() {

		@Override
		public void run() {
			if (mCurMoveSect != -1) {
				isDrag = true; // 设置可以拖动
				createDragImage(mDragBitmap, mDragX, mDragY);

				setSectDragColor(mCurMoveSect, 1);
			}

		}

	};

	/**
	 * Takes the source row out and inserts it at the destination, shifting the rows between. For
	 * example, moving 1 to 4 shifts rows 2, 3 and 4 up to 1, 2 and 3 and puts the saved row at 4.
	 * Only rows lo..hi are redrawn, and the section count is set to 8.
	 */
	boolean moveSectItem(int nSrcIdx, int nDstIdx) {
		if (nSrcIdx == nDstIdx || nSrcIdx < 0 || nDstIdx < 0 || nSrcIdx >= 8
				|| nDstIdx >= 8)
			return false;
		int nm = 8;
		int i;

		String strSect = mStrSectItem[nSrcIdx];
		int nBM = mEditLedSect.mGEDParam.nBeginMode[nSrcIdx];
		int nMM = mEditLedSect.mGEDParam.nMidMode[nSrcIdx];
		int nEM = mEditLedSect.mGEDParam.nEndMode[nSrcIdx];
		boolean bSel = mEditLedSect.mGEDParam.bSelect[nSrcIdx];
		boolean bRTL = mEditLedSect.mGEDParam.bUseRTL[nSrcIdx];

		if (nSrcIdx > nDstIdx) {
			for (i = nSrcIdx; i > nDstIdx; i--) {
				mStrSectItem[i] = mStrSectItem[i - 1];
				mEditLedSect.mGEDParam.nBeginMode[i] = mEditLedSect.mGEDParam.nBeginMode[i - 1];
				mEditLedSect.mGEDParam.nMidMode[i] = mEditLedSect.mGEDParam.nMidMode[i - 1];
				mEditLedSect.mGEDParam.nEndMode[i] = mEditLedSect.mGEDParam.nEndMode[i - 1];
				mEditLedSect.mGEDParam.bSelect[i] = mEditLedSect.mGEDParam.bSelect[i - 1];
				mEditLedSect.mGEDParam.bUseRTL[i] = mEditLedSect.mGEDParam.bUseRTL[i - 1];
			}
		}

		if (nSrcIdx < nDstIdx) {
			for (i = nSrcIdx; i < nDstIdx; i++) {

				mStrSectItem[i] = mStrSectItem[i + 1];
				mEditLedSect.mGEDParam.nBeginMode[i] = mEditLedSect.mGEDParam.nBeginMode[i + 1];
				mEditLedSect.mGEDParam.nMidMode[i] = mEditLedSect.mGEDParam.nMidMode[i + 1];
				mEditLedSect.mGEDParam.nEndMode[i] = mEditLedSect.mGEDParam.nEndMode[i + 1];
				mEditLedSect.mGEDParam.bSelect[i] = mEditLedSect.mGEDParam.bSelect[i + 1];
				mEditLedSect.mGEDParam.bUseRTL[i] = mEditLedSect.mGEDParam.bUseRTL[i + 1];
			}
		}

		i = nDstIdx;
		mStrSectItem[i] = strSect;
		mEditLedSect.mGEDParam.nBeginMode[i] = nBM;
		mEditLedSect.mGEDParam.nMidMode[i] = nMM;
		mEditLedSect.mGEDParam.nEndMode[i] = nEM;
		mEditLedSect.mGEDParam.bSelect[i] = bSel;
		mEditLedSect.mGEDParam.bUseRTL[i] = bRTL;

		int lo, hi;
		if (nSrcIdx < nDstIdx) {
			lo = nSrcIdx;
			hi = nDstIdx;
		} else {
			hi = nSrcIdx;
			lo = nDstIdx;
		}
		doRefreshSectView(lo, hi - lo + 1, RSV_ALL);
		mEditLedSect.mGEDParam.nSectNum = nm;
		return true;
	}

	void setSectSelectColor(int idx, boolean bSelect) {
		if (idx < 0)
			return;
		// The effect label's background is kept the same as the row's.
		int bc = bSelect ? 0xFF1E2930 : 0xFF202020;
		LinearLayout ll = (LinearLayout) findViewById(nlinearEditID[idx]);
		ll.setBackgroundColor(bc);
		TextView tv = (TextView) findViewById(nTvEffectID[idx]);
		tv.setTextColor(bSelect ? 0xFF305569 : 0xFF8f8f8f);
		tv.setBackgroundColor(bc);
	}


	/**
	 * m 1 colours the drag source and m 2 the current target; any other value restores the colour
	 * from the row's checkbox.
	 */
	void setSectDragColor(int idx, int m) {
		int bc;
		if (m ==1) {
			bc = 0xFF202040;
		} else if (m==2) {
			bc = 0xFFA0B0A0;
		} else {

			CheckBox chkbox = (CheckBox) findViewById(nChkSelectID[idx]);
			bc = chkbox.isChecked() ? 0xFF1E2930 : 0xFF202020;
		}
		LinearLayout ll = (LinearLayout) findViewById(nlinearEditID[idx]);
		ll.setBackgroundColor(bc);
		TextView tv = (TextView) findViewById(nTvEffectID[idx]);
		tv.setBackgroundColor(bc);
	}



	/**
	 * Copies the checkbox state into the row's select flag, then updates the data-length bar.
	 */
	void doGetSelect(int idx) {
		if (idx < 0 || idx >= 8)
			return;
		CheckBox chkbox = (CheckBox) findViewById(nChkSelectID[idx]);
		mEditLedSect.mGEDParam.bSelect[idx] = chkbox.isChecked();

		RefreshLabelDataLen();
	}

	/**
	 * An index outside 0 to 7 (such as -1) refreshes all eight rows.
	 */
	void RefreshSectMode(int idx) {
		int i = 0;
		int n = 8;
		if (idx >= 0 && idx < n) {
			i = idx;
			n = 1;
		}
		RefreshSectMode(i, n);
	}

	void RefreshSectMode(int idx, int num) {
		int nEnd = idx + num;
		// Mode names are rebuilt for all sections, even when only some labels are updated.
		mEditLedSect.getModeString(getResources(), mStrSectMode);
		for (int i = idx; i < nEnd; i++) {
			if (i < 0 || i >= 8)
				continue;
			TextView tv = (TextView) findViewById(nTvEffectID[i]);
			tv.setText(mStrSectMode[i]);
		}
	}

	String[] mStrSectMode = new String[8];

	/**
	 * Toggles between preview and text, chosen from the visibility of the first row in range; -1
	 * toggles all eight. The button icon then offers the other view.
	 */
	void doShowTvSectPreview(int idx) {
		int i = 0;
		int n = 8;
		if (idx >= 0 && idx <n) {
			i = idx; 
			n = i + 1;
		}
		int vh = View.GONE;
		int vp = View.VISIBLE;
		if (mPSectHsView[i].getVisibility() == View.GONE) {
			vh = View.VISIBLE;
			vp = View.GONE;
		}

		for (; i < n; i++) {
			mPSectHsView[i].setVisibility(vh);
			mTvSect[i].setVisibility(vp);
		}
		ImageButton btn = (ImageButton) this.findViewById(R.id.btnShowPreview);

		btn.setImageResource(vp == View.VISIBLE ? R.drawable.text48 : R.drawable.preview48);
	}

	TextView[] mTvSect = new TextView[8];
	String[] mStrSectItem = new String[8];

	/**
	 * An index outside 0 to 7 is ignored.
	 */
	void showSectControl(int idx, boolean bShow) {
		int vv = bShow ? View.VISIBLE : View.GONE;
		if (idx < 0 || idx >= 8)
			return;
		View view = findViewById(nChkSelectID[idx]);
		view.setVisibility(vv);
		view = findViewById(nHVPreviewID[idx]);
		view.setVisibility(vv);
		view = findViewById(nTvEffectID[idx]);
		view.setVisibility(vv);
		view = findViewById(nlinearSplitID[idx]);
		view.setVisibility(vv);
		view = findViewById(nLabelID[idx]);
		view.setVisibility(vv);
		view = findViewById(nBtnEditID[idx]);
		view.setVisibility(vv);
		view = findViewById(nTableLayoutID[idx]);
		view.setVisibility(vv);
		view = findViewById(nTableRow1ID[idx]);
		view.setVisibility(vv);
		view = findViewById(nTableRow2ID[idx]);
		view.setVisibility(vv);
	}

	/**
	 * Packs the three modes as in onActivityResult; for example, modes 1, 2 and 3 give
	 * (1<<16)+(2<<8)+3 = 66051. The result comes back under REQUEST_EDITSECTOK.
	 */
	private void doEditSect(int idx) {

		Intent intent = new Intent(this, EditSectActivity.class);
		intent.putExtra("SectIndex", idx);
		int nBM = mEditLedSect.mGEDParam.nBeginMode[idx];
		int nMM = mEditLedSect.mGEDParam.nMidMode[idx];
		int nEM = mEditLedSect.mGEDParam.nEndMode[idx];
		intent.putExtra("SectMode", (nBM << 16) + (nMM << 8) + nEM);
		intent.putExtra("SectRTL", mEditLedSect.mGEDParam.bUseRTL[idx]);
		intent.putExtra("EditSect", mStrSectItem[idx]);
		startActivityForResult(intent, REQUEST_EDITSECTOK);
	}

	/**
	 * -1, or any index outside 0 to 7, refreshes all rows. The length bar is updated afterwards.
	 */
	void doRefreshSectView(int nCurIdx, int nRefeshMask) {
		int i = 0;
		int n = 8;
		if (nCurIdx >= 0 && nCurIdx < 8) {
			i = nCurIdx;
			n = 1;
		}		 
		doRefreshSectView(i, n, nRefeshMask);
		RefreshLabelDataLen();
	}

	void doRefreshSectView(int nCurIdx, int num, int nRefeshMask) {
		int nEnd = nCurIdx + num;
		for (int i = nCurIdx; i < nEnd; i++) {
			if (i < 0 || i >= 8)
				continue;
			if ((nRefeshMask & RSV_PREVIEW) != 0) {
				// The text is drawn into mEditLedSect.bmpCurEditLed, and that bitmap reference is
				// then given to both the section's preview and mGEDParam before the preview
				// rebinds its adapter.
				boolean bRTL = mEditLedSect.mGEDParam.bUseRTL[i];
				mEditLedSect.drawTextToCurEditLedBmp(mStrSectItem[i], false,
						bRTL);
				mEditLedSect.mPreviewSect[i].bmpCurEditLed = mEditLedSect.bmpCurEditLed; 
				mEditLedSect.mGEDParam.bmpCurEditLed[i] = mEditLedSect.bmpCurEditLed;				 
				
				mPSectHsView[i].initDatas(DeviceScanActivity.this, 	mPSectHsvAdapter[i]);

			}
			if ((nRefeshMask & RSV_TVSECT) != 0) {
				mEditLedSect.parseStrToTextView(mStrSectItem[i], mTvSect[i]);
			}
			if ((nRefeshMask & RSV_SELECT) != 0) {
				CheckBox chkbox = (CheckBox) findViewById(nChkSelectID[i]);
				chkbox.setChecked(mEditLedSect.mGEDParam.bSelect[i]);
			}

			// Every refreshed row is reset to the unselected colour, so callers re-highlight the
			// selected row afterwards.
			setSectSelectColor(i, false);
		}
		if ((nRefeshMask & RSV_SECTMODE) != 0)
			RefreshSectMode(nCurIdx, num);

	}

	

	/**
	 * Copies an asset into the cache folder of the same name. An existing copy longer than 10
	 * bytes is treated as already written and skipped.
	 */
	private boolean copyAssetAndWrite(String strBmpDir, String fileName) {
		String strSrcFile = strBmpDir + "/" + fileName;
		try {
			File cacheDir = new File(this.getCacheDir(), strBmpDir);
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
			File outFile = new File(cacheDir, fileName);
			if (!outFile.exists()) {
				boolean res = outFile.createNewFile();
				if (!res) {
					return false;
				}
			} else {
				if (outFile.length() > 10)// 表示已经写入一次
				{
					return true;
				}
			}
			InputStream is = this.getAssets().open(strSrcFile);
			FileOutputStream fos = new FileOutputStream(outFile);
			byte[] buffer = new byte[1024];
			int byteCount = 0;
			while ((byteCount = is.read(buffer)) != -1) {// 循环从输入流读取字节
				fos.write(buffer, 0, byteCount);// 将读取的输入流写入到输出流
			}
			fos.flush();// 刷新缓冲区
			is.close();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Lists the assets in "userbmp<rows>" for the type, records the sorted names and counts them,
	 * copies each to the cache, and returns how many there are (0 when listing fails).
	 */
	int copyUserBmpToCache(int nLedType) {
		mEditLedSect.mListUserDefBmp.clear();
		mEditLedSect.mCurUserDefNum = 0;
		String strDir = "userbmp" + LedDotFont.nLedScrH[nLedType];
		String[] strArr = null;

		try {
			strArr = this.getAssets().list(strDir);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		int n = 0;
		if (strArr != null) {
			n = strArr.length;
			int i = 0;
			for (i = 0; i < n; i++) {
				mEditLedSect.mListUserDefBmp.add(strArr[i]);
				mEditLedSect.mCurUserDefNum++;

			}
			Collections.sort(mEditLedSect.mListUserDefBmp);
			for (i = 0; i < n; i++) {
				copyAssetAndWrite(strDir, strArr[i]);
			}
		}
		return n;
	}

	/**
	 * Collects the sorted names of files in app storage that start with "<rows>_" and counts them
	 * in mCurUserEditNum. The return value is the number of all entries in the directory.
	 */
	int findUserEditBmp(int nLedType) {
		mEditLedSect.mListUserEditBmp.clear();
		mEditLedSect.mCurUserEditNum = 0;

		File f = getFilesDir();
		String[] strArr = f.list();
		int n = 0;
		if (strArr != null) {
			int i = 0;
			String strPre = LedDotFont.nLedScrH[nLedType] + "_";
			String strTemp = "";

			n = strArr.length;
			for (i = 0; i < n; i++) {
				if (strArr[i].indexOf(strPre) == 0) {
					mEditLedSect.mListUserEditBmp.add(strArr[i]);
					mEditLedSect.mCurUserEditNum++;

					if (strTemp.length() == 0)
						strTemp = strArr[i];
				}
			}
			Collections.sort(mEditLedSect.mListUserEditBmp);
		}
		return n;
	}

	/**
	 * The total user bitmap count is the sum of the counts of edited and default bitmaps.
	 */
	int doLoadUserBmp(int nLedTypeSel) {
		copyUserBmpToCache(nLedTypeSel);
		findUserEditBmp(nLedTypeSel);

		mEditLedSect.mCurUserBmpNum = mEditLedSect.mCurUserEditNum
				+ mEditLedSect.mCurUserDefNum;
		return mEditLedSect.mCurUserBmpNum;
	}

	/**
	 * Index -1 tells EditDotActivity to create a new pattern of the given width.
	 */
	public static void doNewEditDot(Activity act, int nInputDotW) {

		Intent intent = new Intent(act, EditDotActivity.class);
		intent.putExtra("EditDotW", nInputDotW); // 输入点宽   

		intent.putExtra("EditDotIdx", -1); // 点阵索引

		act.startActivityForResult(intent, REQUEST_EDITDOTOK);

	}
	
	void doBtnNewEdit(){
		 doNewEditDotDialog(this, null);
	}

	/**
	 * Static, so any activity can open it. The default OK handler parses the width, so a blank,
	 * non-numeric or zero entry becomes 1 and larger entries are capped at MAX_DOT_W; a supplied
	 * listener replaces that handler.
	 */
	public static void doNewEditDotDialog(Activity act,
			android.content.DialogInterface.OnClickListener listener) {

		actCur = act;
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		LayoutInflater factory = LayoutInflater.from(act);

		final View textEntryView = factory.inflate(R.layout.inputtxt, null);
		TextView tv = (TextView) textEntryView.findViewById(R.id.textname);
		tv.setText(R.string.inputdotw);

		mEtinputDotW = (EditText) textEntryView.findViewById(R.id.editinput);
		mEtinputDotW.setText("" + mInputDotW);
		builder.setTitle(R.string.neweditdot);
		builder.setView(textEntryView);

		DialogInterface.OnClickListener handlerDlg = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				String str = mEtinputDotW.getText().toString();
				str = str.trim();
				mInputDotW = EditLedSect.strToInt(str, 0);
				if (mInputDotW <= 0)
					mInputDotW = 1;
				if (mInputDotW > EditLedDot.MAX_DOT_W)
					mInputDotW = EditLedDot.MAX_DOT_W;

				doNewEditDot(actCur, mInputDotW);
			}
		};

		// Add the button
		if (listener == null)
			builder.setPositiveButton(R.string.ok, handlerDlg);
		else
			builder.setPositiveButton(R.string.ok, listener);

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		AlertDialog dialog = builder.create();
		// Show the dialog at the bottom with full screen width
		Window window = dialog.getWindow();

		window.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);

		dialog.show();

		return;
	}

	/**
	 * The current sections are autosaved under the old mLedTypeSel before it changes, and then the
	 * new type's autosave is loaded. When that file is missing or unreadable, the sections are
	 * cleared; the new type is then persisted.
	 */
	void doSetLedType(int sel, boolean bWhenOnCreate) {
		if (!bWhenOnCreate)
			doSaveNonameFile();
		mLedTypeSel = sel;

		mEditLedSect.setLedType(mLedTypeSel);
		TextView tv = (TextView) this.findViewById(R.id.labelLedType);
		tv.setText(mEditLedSect.mledScrH + "LED");

		doLoadUserBmp(mLedTypeSel);
		boolean bb = DoLoadSxtFile(strNonameFile[mLedTypeSel]);
		if (!bWhenOnCreate) {
			initPreviewSect();
			if (!bb)
				doClearEditSect();
			else {
				spinnerLightness.setSelection(mEditLedSect.mGEDParam.nLightness);
				doRefreshSectView(-1, RSV_ALL);
			}

			SharedPreferences.Editor editor = preferences.edit();
			// 存入数据
			editor.putInt("LedType", mLedTypeSel);
			// 提交修改
			editor.commit();
		}
	}

	/**
	 * OK maps the checked radio button back to an index. Choosing the type already in use changes
	 * nothing, and with nothing checked the dialog just closes.
	 */
	public void dialogSetLedType() {
		final View layoutSetLedType;

		LayoutInflater inflater = getLayoutInflater();
		int idx = mLedTypeSel;
		layoutSetLedType = inflater.inflate(R.layout.setledtype,
				(ViewGroup) findViewById(R.id.setLedType));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String str = getString(R.string.setting);
		builder.setTitle(str);

		// Set up the radio buttons
		RadioGroup group;
		group = (RadioGroup) layoutSetLedType.findViewById(R.id.radioGroupType);
		if (idx > 0) {
			group.check(idSelLedType[idx]);
		}

		builder.setView(layoutSetLedType);

		builder.setPositiveButton(R.string.ok,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int i, idv;
						RadioGroup group = (RadioGroup) layoutSetLedType
								.findViewById(R.id.radioGroupType);
						idv = group.getCheckedRadioButtonId();

						for (i = 0; i < 3; i++) {
							if (idv == idSelLedType[i])
								break;
						}
						if (i < 3) {
							if (i != mLedTypeSel) {
								doSetLedType(i, false);
							}
						}
						dialog.dismiss();
					}
				});
		builder.show();

		return;
	}

	/**
	 * True only when all eight texts are empty.
	 */
	boolean isEditSectEmpty() {
		int i = 0;
		for (; i < 8; i++) {
			if (mStrSectItem[i].length() != 0)
				break;
		}
		return (i == 8);
	}

	/**
	 * Clears only the texts; modes, select flags and RTL stay as they were.
	 */
	void doClearEditSect() {
		int i = 0;
		for (; i < 8; i++) {
			mStrSectItem[i] = "";
		}
		doRefreshSectView(-1, RSV_ALL);

	}

	/**
	 * Saves the sections, with the current lightness, to the autosave file of the current LED
	 * type.
	 */
	void doSaveNonameFile() {
		getLinghtnessFromSpinner(mEditLedSect.mGEDParam);
		SaveSxtFile(strNonameFile[mLedTypeSel],
				mEditLedSect.getCurEditSectString(mStrSectItem));
	}



	/**
	 * On API 23 and later, requests both location permissions unless both are granted; granted is
	 * 0 and denied is -1, so the sum is non-zero if either is missing.
	 */
	private void getPermission() {
		if (Build.VERSION.SDK_INT >= 23) {
			int permissionCheck = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
			permissionCheck += checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
	
			if (permissionCheck != 0) {
				String[] array = new String[2];
				array[0] = Manifest.permission.ACCESS_FINE_LOCATION;
				array[1] = Manifest.permission.ACCESS_COARSE_LOCATION;
				this.requestPermissions(array, ACCESS_LOCATION);
			} 
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		 switch (requestCode){

		    case ACCESS_LOCATION:

		        if(hasAllPermissionGranted(grantResults)){
		            Log.i(TAG,"onRequestPermissionsResult: 用户允许权限");
		        }else {
		            Log.i(TAG,"onRequestPermissionsResult: 拒绝搜索设备权限");
		        }

		        break;

		    default:
		        break;

		}

		
	}

	/**
	 * True only when no entry is PERMISSION_DENIED; an empty array also counts as granted.
	 */
	private boolean hasAllPermissionGranted(int[] grantResults) {
		for (int grantResult : grantResults) {

			if (grantResult == PackageManager.PERMISSION_DENIED) {

				return false;

			}

		}
		return true;
	}
}
