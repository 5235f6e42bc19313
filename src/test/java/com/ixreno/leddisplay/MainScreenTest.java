/*
 * Runs the main screen as a user would. Rows get their text through AppHost.editSection with the
 * extras the editor returns, and buttons, dialogs, spinners, label drags and the Back key are
 * driven through views and Robolectric shadows. Checks read the activity's row strings, the shared
 * EditLedSect parameters in p, the data-length bar and the files written to the app's files dir.
 * start must run before any helper, since it sets main and p; after finish, calling it again shows
 * what the app restores on its own.
 */
package com.ixreno.leddisplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The main screen's jobs, run from the started app as a user runs them, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private DeviceScanActivity main;
	private EditLedSect.GEDParam p;

	private void start() {
		main = AppHost.startMain().get();
		p = DeviceScanActivity.mEditLedSect.mGEDParam;
	}

	private View view(String name, int row) {
		// Ids are looked up by name with a 1-based suffix, so row 0's tick box is chkSelect1.
		return main.findViewById(main.getResources().getIdentifier(name + (row + 1), "id", main.getPackageName()));
	}

	private CheckBox tick(int row) {
		return (CheckBox) view("chkSelect", row);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** Returns from the section editor with this text, as the app receives it. */
	private void edit(int row, String text, int mode, boolean rtl) {
		// mode packs the begin, mid and end modes into one int, high byte first: 0x010203 gives
		// begin 1, mid 2, end 3, as the load test confirms.
		AppHost.editSection(main, row, new Intent().putExtra("EditSect", text).putExtra("SectMode", mode).putExtra("SectRTL", rtl));
	}

	private int len() {
		return ((MyProgressBar) main.findViewById(R.id.MyProgressDatalen)).getProgress();
	}

	private int share(int row) {
		Bitmap b = p.bmpCurEditLed[row];
		// A row's share is bytes per row, with the width rounded up to 8 columns, times the
		// height; width 13 at height 11 gives 2 * 11 = 22.
		return (b.getWidth() + 7) / 8 * b.getHeight();
	}

	private AlertDialog click(int id) {
		// Resetting first makes a click that opens no dialog return null, which the clear test
		// relies on.
		ShadowAlertDialog.reset();
		main.findViewById(id).performClick();
		AppHost.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		AppHost.idle();
	}

	private void save(String name) {
		AlertDialog d = click(R.id.btnSave);
		((EditText) d.findViewById(R.id.editinput)).setText(name);
		press(d, DialogInterface.BUTTON_POSITIVE);
	}

	private File file(String name) {
		return new File(main.getFilesDir(), name);
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(file(name).toPath()));
	}

	private void touch(int action, View v) {
		Rect r = new Rect();
		// Fails if the view is not on screen; otherwise its centre is used as the touch point.
		assertTrue(v.getGlobalVisibleRect(r));
		long t = SystemClock.uptimeMillis();
		main.dispatchTouchEvent(MotionEvent.obtain(t, t, action, r.centerX(), r.centerY(), 0));
	}

	/** Holds row `from`'s label for holdMs, drags it onto row `to`'s label and lets go. */
	private void drag(int from, int to, long holdMs) {
		touch(MotionEvent.ACTION_DOWN, view("Label", from));
		// How long the press is held decides whether a drag starts: 300 ms moves nothing and 1100
		// ms does.
		AppHost.idleFor(holdMs);
		touch(MotionEvent.ACTION_MOVE, view("Label", to));
		touch(MotionEvent.ACTION_UP, view("Label", to));
		AppHost.idleFor(200);
	}

	private byte[] sentData() {
		main.findViewById(R.id.btnSend).performClick();
		AppHost.idle();
		// The bytes sent are read from the activity's private send buffer.
		return ReflectionHelpers.getField(main, "mLedSectDataBuff");
	}

	@Test
	public void untickedRowsLeaveTheDataAndStayUntickedAfterSaveAndLoad() {
		start();
		edit(0, "AB", 0, false);
		edit(1, "ABCDEFGH", 0, false);
		int both = len();
		int second = share(1);
		tick(1).performClick();
		assertFalse(p.bSelect[1]);
		// Unticking row 1 takes its share off the length, and the data sent then holds a single
		// section with row 0's width.
		assertEquals(both - second, len());
		byte[] data = sentData();
		assertEquals(1, data[6]);
		assertEquals(p.bmpCurEditLed[0].getWidth(), data[32] & 0xff);
		save("Sel");
		// Ticking again puts the full length back; loading the file saved earlier brings row 1
		// back unticked, with the shorter length.
		tick(1).performClick();
		assertEquals(both, len());
		shadowOf(click(R.id.btnLoad)).clickOnItem(0);
		AppHost.idle();
		assertFalse(tick(1).isChecked());
		assertTrue(tick(0).isChecked());
		assertEquals(both - second, len());
	}

	@Test
	public void dataLengthIsTheHeadPlusTheTickedRowsThatHoldText() {
		start();
		assertEquals(0, len());
		edit(0, "A", 0, false);
		edit(2, "ABCDEFGHIJK", 0, false);
		edit(4, "W", 0, false);
		tick(4).performClick();
		int n = len();
		// Row 4 was unticked, so only rows 0 and 2 count, and the section count byte is 2.
		assertEquals(64 + share(0) + share(2), n);
		assertEquals(n, DeviceScanActivity.mEditLedSect.GetE2PromDataFromLedSect(false, p, false));
		assertEquals(2, p.byteE2promBuf[6]);
		for (int i : new int[] {0, 2})
			tick(i).performClick();
		// With no ticked row left the length is 0, head included.
		assertEquals(0, len());
	}

	@Test
	public void holdingALabelAndDraggingMovesTheSection() {
		start();
		edit(0, "A", 0x010203, true);
		edit(1, "B", 0x020000, false);
		edit(2, "C", 0, false);
		tick(0).performClick();
		// The short hold is no drag, so row 0 keeps "A".
		drag(0, 2, 300);
		assertEquals("A", main.mStrSectItem[0]);
		drag(0, 2, 1100);
		// A moves to the end and B and C move up, with their modes, right-to-left flags and ticks
		// moving along.
		assertArrayEquals(new String[] {"B", "C", "A"}, Arrays.copyOf(main.mStrSectItem, 3));
		assertArrayEquals(new int[] {2, 0, 1}, Arrays.copyOf(p.nBeginMode, 3));
		assertEquals(2, p.nMidMode[2]);
		assertEquals(3, p.nEndMode[2]);
		assertTrue(p.bUseRTL[2] && !p.bUseRTL[0]);
		assertFalse(tick(2).isChecked());
		assertTrue(tick(0).isChecked());
		// The current edit row follows the moved section to index 2, and the highlight background
		// moves with it.
		assertEquals(2, main.mCurEditSect);
		assertEquals(0xFF1E2930, ((ColorDrawable) view("linearEdit", 2).getBackground()).getColor());
		assertEquals(0xFF202020, ((ColorDrawable) view("linearEdit", 0).getBackground()).getColor());
	}

	@Test
	public void moveSectItemShiftsTheRowsBetweenBothWaysAndRefusesBadMoves() {
		start();
		for (int i = 0; i < 8; i++) {
			main.mStrSectItem[i] = "S" + i;
			p.nBeginMode[i] = i;
			p.nMidMode[i] = i;
			p.nEndMode[i] = i % 4;
			p.bSelect[i] = i % 2 == 0;
			p.bUseRTL[i] = i % 5 == 1;
		}
		main.doRefreshSectView(-1, DeviceScanActivity.RSV_ALL);
		// Moving 1 to 4 shifts rows 2 to 4 up by one, and moving 6 to 2 shifts rows 2 to 5 down by
		// one.
		assertTrue(main.moveSectItem(1, 4));
		assertEquals(order(0, 2, 3, 4, 1, 5, 6, 7), rows());
		assertTrue(main.moveSectItem(6, 2));
		assertEquals(order(0, 2, 6, 3, 4, 1, 5, 7), rows());
		// A move to the same index, or from or to an index outside 0 to 7, is refused and changes
		// nothing.
		int[][] bad = {{3, 3}, {-1, 2}, {2, -1}, {8, 0}, {0, 8}};
		for (int[] m : bad)
			assertFalse(main.moveSectItem(m[0], m[1]));
		assertEquals(order(0, 2, 6, 3, 4, 1, 5, 7), rows());
	}

	private String rows() {
		// Encodes each row's text, modes, flags, tick and effect label in one string, so a whole
		// reorder is checked in one compare.
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < 8; i++)
			s.append(main.mStrSectItem[i]).append(p.nBeginMode[i]).append(p.nMidMode[i]).append(p.nEndMode[i])
					.append(p.bSelect[i] ? '+' : '-').append(p.bUseRTL[i] ? 'R' : 'L').append(tick(i).isChecked() ? '+' : '-')
					.append(((TextView) view("TvEffect", i)).getText()).append(' ');
		return s.toString();
	}

	private String order(int... k) {
		// Builds the expected row string from original row numbers, matching the fill in the test:
		// modes i, i and i % 4, ticked when even, right to left when i % 5 == 1.
		StringBuilder s = new StringBuilder();
		String[] b = main.getResources().getStringArray(R.array.startmode), m = main.getResources().getStringArray(R.array.midmode),
				e = main.getResources().getStringArray(R.array.endmode);
		for (int i : k)
			s.append("S" + i + i + i + i % 4).append(i % 2 == 0 ? '+' : '-').append(i % 5 == 1 ? 'R' : 'L').append(i % 2 == 0 ? '+' : '-')
					.append(b[i] + "," + m[i] + "," + e[i % 4]).append(' ');
		return s.toString();
	}

	@Test
	public void previewButtonSwitchesAllRowsBetweenPreviewAndTagText() {
		start();
		edit(0, "AB", 0, false);
		ImageButton btn = (ImageButton) main.findViewById(R.id.btnShowPreview);
		for (int pass = 0; pass < 2; pass++) {
			click(R.id.btnShowPreview);
			// The first click switches every row to tag text and the second switches back to
			// preview; the button's icon changes with each switch.
			boolean text = pass == 0;
			for (int i = 0; i < 8; i++) {
				assertEquals(text ? View.GONE : View.VISIBLE, view("hvPreview", i).getVisibility());
				assertEquals(text ? View.VISIBLE : View.GONE, view("tvSect", i).getVisibility());
			}
			assertEquals(text ? R.drawable.text48 : R.drawable.preview48, shadowOf(btn.getDrawable()).getCreatedFromResId());
		}
		assertEquals("AB", ((TextView) view("tvSect", 0)).getText().toString());
	}

	private void setLedType(int radioId) {
		AlertDialog d = click(R.id.btnSetting);
		d.findViewById(radioId).performClick();
		press(d, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void settingsDialogSwitchesTheLedTypeKeepingEachTypesSections() throws Exception {
		start();
		assertEquals("11LED", text(R.id.labelLedType));
		edit(0, "AB", 0, false);
		setLedType(R.id.radioLed16);
		// Switching type saves the current rows to Noname11.CURSXT and loads the 16-row type's
		// rows, which are still empty here.
		assertTrue(read("Noname11.CURSXT").contains("<T/>AB\n"));
		assertEquals("16LED", text(R.id.labelLedType));
		assertEquals("", main.mStrSectItem[0]);
		assertEquals(0, len());
		edit(0, "CD", 0, false);
		assertEquals(16, p.bmpCurEditLed[0].getHeight());
		assertEquals(64 + share(0), len());
		setLedType(R.id.radioLed11);
		// Each type keeps its own rows, and switching back reloads them at that type's height.
		assertEquals("AB", main.mStrSectItem[0]);
		assertEquals(11, p.bmpCurEditLed[0].getHeight());
		setLedType(R.id.radioLed16);
		assertEquals("CD", main.mStrSectItem[0]);
		main.finish();
		start();
		// After a restart, the type and its rows come back, and the settings dialog has the
		// matching radio button checked.
		assertEquals("16LED", text(R.id.labelLedType));
		assertEquals("CD", main.mStrSectItem[0]);
		AlertDialog d = click(R.id.btnSetting);
		assertTrue(((RadioButton) d.findViewById(R.id.radioLed16)).isChecked());
		press(d, DialogInterface.BUTTON_NEGATIVE);
		setLedType(R.id.radioLed12);
		assertEquals("12LED", text(R.id.labelLedType));
		assertEquals("", main.mStrSectItem[0]);
		// Switching to a third type also saves the 16-row sections to their own file.
		assertTrue(read("Noname16.CURSXT").contains("<T/>CD\n"));
	}

	@Test
	public void clearAsksOnlyWhenARowHoldsTextAndOkEmptiesAllRows() {
		start();
		assertNull(click(R.id.btnClear));
		edit(3, "AB", 0, false);
		edit(7, "C", 0, false);
		press(click(R.id.btnClear), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("AB", main.mStrSectItem[3]);
		press(click(R.id.btnClear), DialogInterface.BUTTON_POSITIVE);
		for (int i = 0; i < 8; i++)
			assertEquals("", main.mStrSectItem[i]);
		assertEquals(0, len());
	}

	@Test
	public void saveWritesTheNamedFileAndLoadRestoresItFromTheList() throws Exception {
		start();
		// With no saved file, Load shows the nofile message.
		assertEquals(main.getString(R.string.nofile), shadowOf(click(R.id.btnLoad)).getMessage().toString());
		edit(0, "AB", 0x010203, true);
		edit(1, "ok\nHi", 0, false);		// typed with Enter
		edit(5, "<GAP/>C", 0x040000, false);
		tick(5).performClick();
		((Spinner) main.findViewById(R.id.spinnerLightness)).setSelection(3);
		// A blank name saves nothing, so only Show.SXT is written.
		save("  ");
		save("Show");
		assertEquals("[Show.SXT]", Arrays.toString(main.getFilesDir().list((d, n) -> n.endsWith(".SXT"))));
		press(click(R.id.btnClear), DialogInterface.BUTTON_POSITIVE);
		edit(0, "", 0, false);
		tick(5).performClick();
		((Spinner) main.findViewById(R.id.spinnerLightness)).setSelection(0);
		AlertDialog d = click(R.id.btnLoad);
		assertArrayEquals(new CharSequence[] {"Show"}, shadowOf(d).getItems());
		shadowOf(d).clickOnItem(0);
		AppHost.idle();
		assertEquals("AB", main.mStrSectItem[0]);
		// The typed newline comes back from the file as "\0".
		assertEquals("ok\0Hi", main.mStrSectItem[1]);
		assertEquals("<GAP/>C", main.mStrSectItem[5]);
		assertEquals(1, p.nBeginMode[0]);
		assertEquals(2, p.nMidMode[0]);
		assertEquals(3, p.nEndMode[0]);
		assertEquals(4, p.nBeginMode[5]);
		assertTrue(p.bUseRTL[0]);
		assertFalse(p.bUseRTL[5]);
		assertFalse(tick(5).isChecked());
		assertEquals(3, ((Spinner) main.findViewById(R.id.spinnerLightness)).getSelectedItemPosition());
		// The loaded begin mode shows in the effect label.
		assertTrue(text(R.id.TvEffect1).startsWith("开始 2"));
	}

	@Test
	public void sxtRoundTripKeepsEightSectionsAndAnEmptyFileChangesNothing() throws Exception {
		start();
		EditLedSect s = DeviceScanActivity.mEditLedSect;
		String[] items = new String[8];
		for (int i = 0; i < 8; i++) {
			items[i] = i == 7 ? "" : "R" + i + "<GAP/>x";
			p.nBeginMode[i] = i;
			p.nMidMode[i] = 8 - i;
			p.nEndMode[i] = i % 4;
			p.bSelect[i] = i % 2 == 1;
			p.bUseRTL[i] = i % 3 == 1;
		}
		p.nLightness = 2;
		p.nLedType = 2;
		// q is an empty GEDParam bound to s, so the parse result does not overwrite p.
		EditLedSect.GEDParam q = s.new GEDParam();
		String[] back = new String[8];
		// The round trip reports 8 sections, and parsing an empty string reports 0.
		assertEquals(8, s.parseEditSectString(s.getCurEditSectString(items), back, q));
		assertArrayEquals(items, back);
		assertArrayEquals(p.nBeginMode, q.nBeginMode);
		assertArrayEquals(p.nMidMode, q.nMidMode);
		assertArrayEquals(p.nEndMode, q.nEndMode);
		assertArrayEquals(p.bSelect, q.bSelect);
		assertArrayEquals(p.bUseRTL, q.bUseRTL);
		assertEquals(2, q.nLightness);
		assertEquals(2, q.nLedType);
		assertEquals(0, s.parseEditSectString("", back, q));

		edit(2, "Keep", 0, false);
		assertTrue(file("Empty.SXT").createNewFile());
		// Empty.SXT is the only saved file, so it is item 0; loading it leaves row 2 unchanged.
		shadowOf(click(R.id.btnLoad)).clickOnItem(0);
		AppHost.idle();
		assertEquals("Keep", main.mStrSectItem[2]);
	}

	@Test
	public void chosenLightnessGoesIntoTheSavedFileAndByte4OfTheSentData() throws Exception {
		start();
		edit(0, "AB", 0, false);
		((Spinner) main.findViewById(R.id.spinnerLightness)).setSelection(2);
		AppHost.idle();
		save("Light");
		// The file's first line holds the type, a section count of 8 and the lightness.
		assertTrue(read("Light.SXT").startsWith("<LEDTYPE0/><SECTN8/><LIGHT2/>\n"));
		assertEquals(2, sentData()[4]);
	}

	/**
	 * For each language spinner position, the send button's text and the first begin mode's name.
	 */
	private static final String[][] LANG = {{"Send", "Begin 1"}, {"发送", "开始 1"}, {"傳送", "開始 1"}, {"보내기", "시작 1"},
			{"送信", "開始 1"}, {"Envoyer", "Début 1"}, {"Senden", "Anfang 1"}, {"Invia", "Inizio 1"}, {"Enviar", "Inicio 1"}};
	private static final int[] REFRESHED = {R.id.LabeLight, R.id.btnSetting, R.id.btnClear, R.id.btnLoad, R.id.btnSave, R.id.btnSend};

	@Test
	public void eachLanguageEntrySwitchesTheButtonTextsAndModeNamesAndSurvivesARestart() {
		start();
		Spinner lang = (Spinner) main.findViewById(R.id.spinnerLang);
		// Language position 1 is selected when nothing has been chosen.
		assertEquals(1, lang.getSelectedItemPosition());
		assertEquals("发送", text(R.id.btnSend));
		String[] english = new String[REFRESHED.length];
		for (int i = 0; i < 9; i++) {
			lang.setSelection(i);
			AppHost.idle();
			assertEquals(LANG[i][0], text(R.id.btnSend));
			assertEquals(LANG[i][1] + ",", text(R.id.TvEffect1).substring(0, LANG[i][1].length() + 1));
			// Position 0's texts are recorded, and every other language must change all six of
			// those views.
			for (int k = 0; k < REFRESHED.length; k++) {
				if (i == 0)
					english[k] = text(REFRESHED[k]);
				else
					assertNotEquals(english[k], text(REFRESHED[k]));
			}
		}
		// The chosen language is stored, so after a restart the spinner and the texts come back in
		// it.
		lang.setSelection(6);
		AppHost.idle();
		main.finish();
		start();
		assertEquals(6, ((Spinner) main.findViewById(R.id.spinnerLang)).getSelectedItemPosition());
		assertEquals("Senden", text(R.id.btnSend));
		assertEquals("Helligkeit", text(R.id.LabeLight));
	}

	@Test
	public void backAsksAndOkSavesTheNonameFileAndLeaves() throws Exception {
		start();
		edit(1, "Bye", 0, false);
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.wantexit), shadowOf(d).getMessage().toString());
		press(d, DialogInterface.BUTTON_NEGATIVE);
		// Cancelling the exit question keeps the activity and writes no file; OK finishes it and
		// writes the rows to Noname11.CURSXT.
		assertFalse(main.isFinishing());
		assertFalse(file("Noname11.CURSXT").exists());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		assertTrue(read("Noname11.CURSXT").contains("<T/>Bye\n"));
	}
}
