/*
 * Drives the section editor from the main screen under Robolectric. Each test opens a row's editor
 * with that row's edit button, works the editor's widgets, then checks the text, the preview
 * bitmap and what the main screen shows once the editor returns. Rendered bitmaps are turned into
 * rows of '#' and '.', so an expected picture can be built by shifting or inverting columns of a
 * base drawing and compared as strings. The draw and width helpers render through the static
 * DeviceScanActivity.mEditLedSect, so a main activity must be started before either is used.
 */
package com.ixreno.leddisplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The section editor's jobs, run from the main screen's edit buttons, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class EditSectTest {
	/**
	 * Maps a 1-based row to its edit button; open indexes it with row - 1, so only rows 1 to 3 can
	 * be opened here.
	 */
	private static final int[] EDIT = {R.id.btnEdit1, R.id.btnEdit2, R.id.btnEdit3};
	/**
	 * Set by the first open call and reused, so every later open in the same test clicks the same
	 * main screen the editor returns to.
	 */
	private DeviceScanActivity main;

	/** The shared sections start empty, as in a new app process. */
	private EditSectActivity open(int row) {
		// Starting main only once keeps the sections already returned in this test, which the
		// reopen step in editAndReturn depends on.
		if (main == null) main = AppHost.startMain().get();
		main.findViewById(EDIT[row - 1]).performClick();
		// The edit click only starts an intent; follow turns that intent into the running editor
		// activity.
		return AppHost.follow(main, EditSectActivity.class).get();
	}

	private static void pressBack(Activity a) {
		// Back is sent as a full press, down then up, and idle then runs whatever the key handlers
		// posted.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppHost.idle();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling after the click lets posted work such as preview redraws finish before the test
		// asserts on it.
		AppHost.idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** ToastUtil posts from its own thread. */
	private static String toast() throws InterruptedException {
		// Polls up to 100 times at 20 ms, about two seconds in all, idling the main looper each
		// round so a toast posted from the other thread gets shown.
		for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(20);
			AppHost.idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	private static View item(Activity a, int rowId, int i) {
		// Assumes the row view's first child is the container holding the items; for example,
		// item(main, R.id.hvPreview3, 0) is row 3's first preview page.
		return ((ViewGroup) ((ViewGroup) a.findViewById(rowId)).getChildAt(0)).getChildAt(i);
	}

	/** A bitmap as rows of '#' (a dot) and '.'. */
	private static String[] rows(Bitmap b) {
		String[] r = new String[b.getHeight()];
		for (int y = 0; y < r.length; y++) {
			StringBuilder sb = new StringBuilder();
			// RGB is masked with 0xffffff, so only a coloured pixel counts as a dot and opaque
			// black reads as '.'.
			for (int x = 0; x < b.getWidth(); x++) sb.append((b.getPixel(x, y) & 0xffffff) != 0 ? '#' : '.');
			r[y] = sb.toString();
		}
		return r;
	}

	private static String[] draw(String s, boolean rtl) {
		EditLedSect e = DeviceScanActivity.mEditLedSect;
		// The test fails here if drawing reports false; the result is read from the shared scratch
		// bitmap bmpCurEditLed.
		assertTrue(e.drawTextToCurEditLedBmp(s, false, rtl));
		return rows(e.bmpCurEditLed);
	}

	private static int width(String s) {
		// Every row of a drawing has the same length, so row 0 gives the width in columns.
		return draw(s, false)[0].length();
	}

	/** Columns from..to-1 moved down by dy rows (up when negative). */
	private static String[] shift(String[] r, int from, int to, int dy) {
		String[] o = new String[r.length];
		for (int y = 0; y < r.length; y++) {
			// With dy = 1, output row 3 takes row 2's columns and row 0's source is -1, so row 0
			// fills with '.'; with dy = -1, the last row reads past the end and goes blank.
			int sy = y - dy;
			String mid = sy >= 0 && sy < r.length ? r[sy].substring(from, to) : ".".repeat(to - from);
			o[y] = r[y].substring(0, from) + mid + r[y].substring(to);
		}
		return o;
	}

	/** Columns from..to-1 inverted. */
	private static String[] invert(String[] r, int from, int to) {
		String[] o = new String[r.length];
		for (int y = 0; y < r.length; y++) {
			// The swap goes through 'x' so the second replace does not undo the first.
			String mid = r[y].substring(from, to).replace('#', 'x').replace('.', '#').replace('x', '.');
			o[y] = r[y].substring(0, from) + mid + r[y].substring(to);
		}
		return o;
	}

	@Test
	public void editAndReturn() {
		EditSectActivity sect = open(3);
		// The editor's title carries the row number it was opened from.
		assertTrue(text(sect, R.id.title_text).endsWith("(No.3)"));
		EditText et = (EditText) sect.findViewById(R.id.EditText);
		et.append("Hi");
		StringBuilder typed = new StringBuilder("Hi");
		// Starts at index 1, so nBtnID[0] is never clicked; each key inserts its label at the
		// cursor, which stays at the end after append.
		for (int i = 1; i < EditSectActivity.KEYBTNID_N; i++) {
			Button key = (Button) sect.findViewById(EditSectActivity.nBtnID[i]);
			key.performClick();
			typed.append(key.getText());
			assertEquals(typed.toString(), et.getText().toString());
		}
		click(sect, R.id.imageButtondel);
		// The delete button removes the last character, so the expected text drops it as well.
		typed.setLength(typed.length() - 1);
		((Spinner) sect.findViewById(R.id.spinnerStart)).setSelection(3);
		((Spinner) sect.findViewById(R.id.spinnerMid)).setSelection(5);
		((Spinner) sect.findViewById(R.id.spinnerEnd)).setSelection(2);
		// This button turns on right to left, as p.bUseRTL[2] confirms later; the preview shown at
		// this point becomes the expected picture for the section.
		click(sect, R.id.ivLeftRightShow);
		String[] shown = rows(sect.mCurPreviewSect.bmpCurEditLed);
		// The length bar is still 0 here, because edits reach the main screen only when the editor
		// returns.
		assertEquals(0, ((MyProgressBar) main.findViewById(R.id.MyProgressDatalen)).getProgress());
		click(sect, R.id.btnBack);
		AppHost.back(main, sect);

		// Row 3 is stored at index 2 in every per-section array.
		EditLedSect.GEDParam p = DeviceScanActivity.mEditLedSect.mGEDParam;
		assertEquals(typed.toString(), main.mStrSectItem[2]);
		assertEquals(typed.toString(), text(main, R.id.tvSect3));
		assertArrayEquals(shown, rows(p.bmpCurEditLed[2]));
		assertTrue(p.bUseRTL[2]);
		Bitmap page = ((BitmapDrawable) ((ImageView) item(main, R.id.hvPreview3, 0)).getDrawable()).getBitmap();
		int[] px = new int[page.getWidth() * page.getHeight()];
		page.getPixels(px, 0, page.getWidth(), 0, 0, page.getWidth(), page.getHeight());
		// The first preview page must contain at least one pixel of the dot colour.
		assertTrue(Arrays.stream(px).anyMatch(c -> c == EditLedSect.CLR_DOT));
		Resources res = main.getResources();
		assertEquals(res.getStringArray(R.array.startmode)[3] + "," + res.getStringArray(R.array.midmode)[5] + ","
				+ res.getStringArray(R.array.endmode)[2], text(main, R.id.TvEffect3));
		// The length is the 64-byte head plus 11 rows of bytes, with the width rounded up to whole
		// bytes; for example, width 20 gives (20+7)/8 = 3 bytes per row and 64 + 33 = 97.
		assertEquals(64 + (shown[0].length() + 7) / 8 * 11, ((MyProgressBar) main.findViewById(R.id.MyProgressDatalen)).getProgress());

		// The row opens again as it came back; the Back key returns it too.
		sect = open(3);
		et = (EditText) sect.findViewById(R.id.EditText);
		assertEquals(typed.toString(), et.getText().toString());
		assertEquals(5, ((Spinner) sect.findViewById(R.id.spinnerMid)).getSelectedItemPosition());
		assertTrue(sect.mbUseRTL);
		et.append("!");
		// The Back key returns the edit just as the back button does, appended '!' included, and
		// leaves the effect label as it was.
		pressBack(sect);
		AppHost.back(main, sect);
		assertEquals(typed + "!", main.mStrSectItem[2]);
		assertEquals(res.getStringArray(R.array.startmode)[3] + "," + res.getStringArray(R.array.midmode)[5] + ","
				+ res.getStringArray(R.array.endmode)[2], text(main, R.id.TvEffect3));
	}

	@Test
	public void effectTagButtonsInsertTheirTagAndChangeThePreview() {
		EditSectActivity sect = open(1);
		EditText et = (EditText) sect.findViewById(R.id.EditText);
		int[] ids = {R.id.btnAReset, R.id.btnAReverse, R.id.btnANormal, R.id.btnAGap, R.id.btnAAgap, R.id.btnADGap,
				R.id.btnADAgap, R.id.btnAScale, R.id.btnAInsdot, R.id.btnADeldot, R.id.btnAUp, R.id.btnADown};
		String[] tags = {"<RESET/>", "<REV/>", "<NOR/>", "<GAP1/>", "<AGAP1/>", "<DGAP1/>", "<DAGAP1/>", "<SCALE1/>",
				"<INSDOT1/>", "<DELDOT1/>", "<UP1/>", "<DOWN1/>"};
		// The single-letter widths are measured before any tag is inserted, so the checks below
		// can use them.
		int a = width("A"), b = width("B"), c = width("C");
		et.setText("ABC");
		// Preview of plain "ABC"; every tag's result is compared with it.
		String[] base = rows(sect.mCurPreviewSect.bmpCurEditLed);
		int w = base[0].length();
		String[][] got = new String[ids.length][];
		for (int i = 0; i < ids.length; i++) {
			et.setText("ABC");
			// The cursor sits after 'A', so each tag is inserted between A and B.
			et.setSelection(1);
			click(sect, ids[i]);
			Editable t = et.getText();
			assertEquals("A" + tags[i] + "BC", t.toString());
			// Each inserted tag shows as exactly one ImageSpan, covering the tag's characters from
			// index 1 to 1 + tag length.
			ImageSpan[] icon = t.getSpans(0, t.length(), ImageSpan.class);
			assertEquals(1, icon.length);
			assertEquals(1, t.getSpanStart(icon[0]));
			assertEquals(1 + tags[i].length(), t.getSpanEnd(icon[0]));
			got[i] = rows(sect.mCurPreviewSect.bmpCurEditLed);
			// The size label tracks the preview's width, with a height of 11.
			assertEquals(got[i][0].length() + "x11", text(sect, R.id.tvCurSize));
		}
		// RESET and NOR leave the picture as it was, while REV inverts everything from the end of
		// A to the right edge.
		assertArrayEquals(base, got[0]);
		assertArrayEquals(invert(base, a, w), got[1]);
		assertArrayEquals(base, got[2]);
		// GAP and INSDOT each add one column and DGAP and DELDOT each take one away; AGAP narrows
		// the text, and DAGAP comes out one column narrower than AGAP.
		assertEquals(w + 1, got[3][0].length());
		assertTrue(got[4][0].length() < w);
		assertEquals(w - 1, got[5][0].length());
		assertEquals(got[4][0].length() - 1, got[6][0].length());
		// SCALE makes B and C 1.5 times as wide, with integer division; for example, b = 7 and c =
		// 6 give a + 10 + 9.
		assertEquals(a + b * 3 / 2 + c * 3 / 2, got[7][0].length());
		assertEquals(w + 1, got[8][0].length());
		assertEquals(w - 1, got[9][0].length());
		// UP moves the columns after A up one row and DOWN moves them down one, leaving A in
		// place.
		assertArrayEquals(shift(base, a, w, -1), got[10]);
		assertArrayEquals(shift(base, a, w, 1), got[11]);
	}

	@Test
	public void presetAndDrawnPicturesInsertFromTheirRows() throws Exception {
		EditSectActivity sect = open(1);
		EditText et = (EditText) sect.findViewById(R.id.EditText);
		// The preset row holds two pictures, and the row of drawn pictures stays hidden while none
		// has been saved.
		assertEquals(2, ((ViewGroup) ((ViewGroup) sect.findViewById(R.id.hvUserDefBmp)).getChildAt(0)).getChildCount());
		assertEquals(View.GONE, sect.findViewById(R.id.hvUserEditBmp1).getVisibility());
		item(sect, R.id.hvUserDefBmp, 0).performClick();
		AppHost.idle();
		// Clicking the first preset inserts a tag, shown as a single image span, and the preview
		// matches asset userbmp11/01.png.
		assertEquals("<BMP0/>", et.getText().toString());
		assertEquals(1, et.getText().getSpans(0, 7, ImageSpan.class).length);
		Bitmap preset = BitmapFactory.decodeStream(sect.getAssets().open("userbmp11/01.png"));
		assertArrayEquals(rows(preset), rows(sect.mCurPreviewSect.bmpCurEditLed));

		click(sect, R.id.btnEditDot);
		EditDotActivity dot = AppHost.follow(sect, EditDotActivity.class).get();
		// Inverting the empty drawing and going back saves it as file 11_100.PNG, which makes the
		// drawn-picture row visible.
		click(dot, R.id.btnInvertWhite);
		pressBack(dot);
		AppHost.back(sect, dot);
		assertTrue(new File(sect.getFilesDir(), "11_100.PNG").exists());
		assertEquals(View.VISIBLE, sect.findViewById(R.id.hvUserEditBmp1).getVisibility());
		item(sect, R.id.hvUserEditBmp1, 0).performClick();
		AppHost.idle();
		// The cursor is at the end, so the drawn picture's tag follows the preset's.
		assertEquals("<BMP0/><BMP100/>", et.getText().toString());
		String[] r = rows(sect.mCurPreviewSect.bmpCurEditLed);
		String full = "###########";
		// The drawn picture is an 11-column block of dots, so each preview row is the preset's row
		// followed by 11 '#'.
		for (int y = 0; y < r.length; y++) assertEquals(rows(preset)[y] + full, r[y]);
	}

	@Test
	public void sectionFullStopsKeysAndPicturesAndClearEmptiesIt() throws Exception {
		EditSectActivity sect = open(1);
		EditText et = (EditText) sect.findViewById(R.id.EditText);
		EditLedSect e = DeviceScanActivity.mEditLedSect;
		// One more W than fit in mledScrMaxW at the width getTextBounds gives for a W; for
		// example, max 100 and width 7 give 15 W, 105 columns.
		String text = "W".repeat(e.mledScrMaxW / e.mLedDotFont.getTextBounds("W", false, 0, 0) + 1);
		et.setText(text);
		assertEquals(sect.getString(R.string.sectfull), toast());
		// Overflowing text raises the sectfull toast, and both the preview and the size label are
		// held at mledScrMaxW.
		assertEquals(e.mledScrMaxW, sect.mCurPreviewSect.bmpCurEditLed.getWidth());
		assertEquals(e.mledScrMaxW + "x11", text(sect, R.id.tvCurSize));
		et.setSelection(text.length());
		// Clears the old toast so the wait below can only see one raised by the key.
		ShadowToast.reset();
		click(sect, R.id.keybutton2);
		assertEquals(sect.getString(R.string.sectfull), toast());
		item(sect, R.id.hvUserDefBmp, 0).performClick();
		AppHost.idle();
		// Clicking a preset picture inserts nothing either, so the text is unchanged.
		assertEquals(text, et.getText().toString());

		click(sect, R.id.btnClear);
		// Clear asks first; OK empties the text, sets the preview bitmap to null and sets the size
		// label to a single space.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertEquals("", et.getText().toString());
		assertNull(sect.mCurPreviewSect.bmpCurEditLed);
		assertEquals(" ", text(sect, R.id.tvCurSize));
	}

	@Test
	public void tagRulesOfDrawing() {
		// Only the main screen is needed here, to set up the shared renderer the helpers draw
		// with.
		AppHost.startMain();
		int a = width("A"), b = width("B"), bc = width("BC"), bcd = width("BCD");
		String[] abc = draw("ABC", false);
		// GAP: the first tag adds 1, a repeat steps on, a tag after text turns it off; DGAP mirrors.
		assertEquals(bc + 1, width("<GAP1/>BC"));
		assertEquals(bc + 2, width("<GAP1/><GAP1/>BC"));
		// The second GAP1 comes after text, so B gets the gap and C and D get none: bcd + 1, not
		// bcd + 2.
		assertEquals(bcd + 1, width("<GAP1/>B<GAP1/>CD"));
		assertEquals(bc - 2, width("<DGAP1/><DGAP1/>BC"));
		// REV runs until NOR or RESET.
		assertArrayEquals(invert(abc, a, a + b), draw("A<REV/>B<NOR/>C", false));
		assertArrayEquals(invert(abc, a, a + b), draw("A<REV/>B<RESET/>C", false));
		// SCALE: 1.5, a repeat 2, a tag after text back to 1.
		assertEquals(2 * b, width("<SCALE1/><SCALE1/>B"));
		// B is drawn at 1.5 times; the second SCALE1 comes after text and puts C back to its plain
		// width.
		assertEquals(b * 3 / 2 + width("C"), width("<SCALE1/>B<SCALE1/>C"));
		// UP/DOWN: a repeat shifts one more row, a tag after text ends the shift.
		assertArrayEquals(shift(draw("B", false), 0, b, -2), draw("<UP1/><UP1/>B", false));
		assertArrayEquals(shift(abc, a, a + b, 1), draw("A<DOWN1/>B<DOWN1/>C", false));
		// INSDOT/DELDOT add or take columns before what follows.
		assertEquals(a + 2 + b, width("A<INSDOT1/><INSDOT1/>B"));
		assertEquals(a - 1 + b, width("A<DELDOT1/>B"));
		// Right to left: text, reverse and shift ranges mirror.
		assertArrayEquals(draw("BA", false), draw("AB", true));
		assertArrayEquals(draw("<REV/>B<NOR/>A", false), draw("A<REV/>B", true));
		assertArrayEquals(draw("<UP1/>B<RESET/>A", false), draw("A<UP1/>B", true));
		// A reverse run wider than the badge memory, right to left, stops at the memory's edge.
		assertEquals(LedDotFont.LEDSCR_11W, draw("<REV/>" + "W".repeat(1000) + "<NOR/>A", true)[0].length());
	}

	@Test
	public void previewWindowEndsAtTheLastPage() {
		EditSectActivity sect = open(1);
		PreviewSect preview = sect.mCurPreviewSect;
		// pad is three preview pages less the width of "AA", so the text exactly fills three
		// pages, as getCount then confirms.
		int page = preview.mPreviewLedScrW, pad = 3 * page - width("AA");
		((EditText) sect.findViewById(R.id.EditText)).setText("A" + "<INSDOT/>".repeat(pad) + "A");
		AppHost.idle();
		assertEquals(3, preview.getCount());
		MyHorizontalScrollView hv = (MyHorizontalScrollView) sect.findViewById(R.id.hvPreview);
		// After scrolling to the last page's first column, every page view must show the same
		// bitmap getPreviewScrBmp gives for that page.
		hv.refreshScreen(2 * page);		// the last page's first column
		ViewGroup pages = (ViewGroup) hv.getChildAt(0);
		for (int i = 0; i < 3; i++) {
			Bitmap shown = ((BitmapDrawable) ((ImageView) pages.getChildAt(i)).getDrawable()).getBitmap();
			assertTrue("page " + i, preview.getPreviewScrBmp(i).sameAs(shown));
		}
	}

	@Test
	public void userPictureRowsStartAfterTheRowsBefore() throws Exception {
		// A 3x11 picture of all dots is saved as files 100 to 249 before the editor opens, so the
		// editor lists all 150.
		Bitmap pic = Bitmap.createBitmap(3, 11, Bitmap.Config.ARGB_8888);
		pic.eraseColor(EditLedSect.CLR_DOT);
		for (int n = 100; n < 250; n++) {
			try (FileOutputStream out = new FileOutputStream(new File(AppHost.app().getFilesDir(), "11_" + n + ".PNG"))) {
				pic.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		EditSectActivity sect = open(1);
		EditText et = (EditText) sect.findViewById(R.id.EditText);
		int[] rowIds = {R.id.hvUserEditBmp1, R.id.hvUserEditBmp2, R.id.hvUserEditBmp3};
		// The first row holds 100 pictures and the second holds 50, and the third stays hidden.
		assertEquals(100, ((ViewGroup) ((ViewGroup) sect.findViewById(rowIds[0])).getChildAt(0)).getChildCount());
		assertEquals(50, ((ViewGroup) ((ViewGroup) sect.findViewById(rowIds[1])).getChildAt(0)).getChildCount());
		assertEquals(View.GONE, sect.findViewById(rowIds[2]).getVisibility());
		// Tags number pictures across rows: row 2 item 0 is 200, row 2 item 49 is 249, and row 1
		// item 99 is 199.
		item(sect, rowIds[1], 0).performClick();
		item(sect, rowIds[1], 49).performClick();
		item(sect, rowIds[0], 99).performClick();
		AppHost.idle();
		assertEquals("<BMP200/><BMP249/><BMP199/>", et.getText().toString());
	}
}
