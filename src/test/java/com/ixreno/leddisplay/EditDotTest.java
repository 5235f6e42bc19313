/*
 * Drives the dot picture editor and picture chooser through their real screens under Robolectric,
 * plus direct checks of EditLedDot's undo, fill and flip rules. openEditor walks from the main
 * screen through the section editor to the dot editor and stores the activities in fields that the
 * other helpers read, so those helpers only work after it. at, touch, drag and tap turn dot
 * coordinates into screen touches at the current zoom, while px and picture read the editor's
 * colour buffer back. Pictures are stored as PNG files in the app's files directory; png seeds
 * them and files lists them for the assertions.
 */
package com.ixreno.leddisplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The picture editor and picture chooser jobs, run through the screens as a user runs them, and
 * the rules they rest on. Colours and paste mode are static in the app and outlive a test, so each
 * test picks those it relies on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h640dp")
public class EditDotTest {
	/**
	 * Opaque ARGB colours; px ORs in BLACK, so buffer values are compared with full alpha.
	 */
	static final int RED = 0xFFFF0000, BLACK = 0xFF000000;
	DeviceScanActivity main;
	ActivityController<EditSectActivity> sectC;
	ActivityController<EditDotActivity> dotC;
	EditDotActivity dot;
	/**
	 * Shared by every event of one gesture; drag and tap set it before ACTION_DOWN so the moves
	 * and the release belong to that gesture.
	 */
	long downTime;

	/** Main screen -> row edit button -> section editor -> its picture button: a new picture. */
	void openEditor() {
		// startMain resets the static section and dot editors, so each test starts without earlier
		// pictures in memory.
		main = AppHost.startMain().get();
		main.findViewById(R.id.btnEdit1).performClick();
		sectC = AppHost.follow(main, EditSectActivity.class);
		sectC.get().findViewById(R.id.btnEditDot).performClick();
		// Pausing the caller before the child is built follows Android's order; back later resumes
		// it.
		sectC.pause();
		dotC = AppHost.follow(sectC.get(), EditDotActivity.class);
		dot = dotC.get();
	}

	/** Hands the finished child's result to its caller, which then comes back to the front. */
	static void back(ActivityController<?> to, Activity child) {
		AppHost.back(to.get(), child);
		// The caller gets its result first, then resumes and regains focus, as on a device.
		to.resume().windowFocusChanged(true);
		AppHost.idle();
	}

	void click(int... ids) {
		for (int id : ids) {
			dot.findViewById(id).performClick();
			// Running posted work after each click lets it finish before the next button is
			// pressed.
			AppHost.idle();
		}
	}

	String text(int id) {
		return ((TextView) dot.findViewById(id)).getText().toString();
	}

	/** Screen point of the centre of dot (x, y) at the current zoom. */
	float[] at(float x, float y) {
		int[] l = new int[2];
		dot.findViewById(R.id.ivEditSect).getLocationOnScreen(l);
		// For example, with the view at screen x 0 and mGridCur 29 px per dot, dot x 2 maps to 0 +
		// 2.5 × 29 = 72.5.
		return new float[] {l[0] + (x + .5f) * dot.mGridCur, l[1] + (y + .5f) * dot.mGridCur};
	}

	void touch(int action, float[] p) {
		MotionEvent ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, p[0], p[1], 0);
		// Dispatching from the decor view lets the touch reach whatever view lies under the point,
		// including the clip overlay, as a finger would.
		dot.getWindow().getDecorView().dispatchTouchEvent(ev);
		ev.recycle();
		AppHost.idle();
	}

	void drag(float x1, float y1, float x2, float y2) {
		downTime = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, at(x1, y1));
		// Four evenly spaced moves: drag(1, 1, 5, 1) moves through x 2, 3, 4 and 5, then lifts at
		// 5.
		for (int i = 1; i <= 4; i++) {
			touch(MotionEvent.ACTION_MOVE, at(x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4));
		}
		touch(MotionEvent.ACTION_UP, at(x2, y2));
	}

	void tap(float x, float y) {
		downTime = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, at(x, y));
		touch(MotionEvent.ACTION_UP, at(x, y));
	}

	/** Runs the main looper until the condition holds (the app posts from its own threads). */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of 10 ms of looper time plus 10 ms of real sleep, about 5 s, leave time
		// for work the app posts from background threads.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			AppHost.idleFor(10);
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	int px(int x, int y) {
		// Row-major index y × width + x; OR-ing BLACK makes a zero entry read as black.
		return dot.mEditLedDot.nEditSectRGBBuf[y * dot.nCurEditW + x] | BLACK;
	}

	int[] picture() {
		int[] p = new int[dot.nCurEditW * dot.nCurEditH];
		for (int i = 0; i < p.length; i++) {
			p[i] = px(i % dot.nCurEditW, i / dot.nCurEditW);
		}
		return p;
	}

	/** Asserts the colour of the dots at the (x, y) pairs. */
	void dots(int color, int... xy) {
		for (int i = 0; i < xy.length; i += 2) {
			// Hex strings and the x,y message make a failing colour readable.
			assertEquals(xy[i] + "," + xy[i + 1], Integer.toHexString(color), Integer.toHexString(px(xy[i], xy[i + 1])));
		}
	}

	/** Writes a w x h PNG into app storage: red at the given pixel indexes, black elsewhere. */
	static void png(String name, int w, int h, int... red) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// For example, png(name, 3, 2, 0, 4) paints index 0 at (0, 0) and index 4 at (1, 1) red.
		bmp.eraseColor(BLACK);
		for (int i : red) {
			bmp.setPixel(i % w, i / w, RED);
		}
		try (FileOutputStream out = new FileOutputStream(new File(AppHost.app().getFilesDir(), name))) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	String[] files() {
		String[] names = main.getFilesDir().list();
		// File.list gives no set order, so the names are sorted before comparing.
		Arrays.sort(names);
		return names;
	}

	@Test
	public void drawWithEachToolAndKeep() throws Exception {
		openEditor();
		assertEquals("11x11", text(R.id.tvInfo1));
		click(R.id.btnSlDot, R.id.btnFC, R.id.btnClrRed);
		// The dot tool paints every dot the drag passes through, from x 1 to 4 on row 1.
		drag(1, 1, 4, 1);
		dots(RED, 1, 1, 3, 1);
		dots(BLACK, 1, 2, 1, 0);
		click(R.id.btnSlLine);
		drag(1, 3, 9, 3);
		dots(RED, 1, 3, 5, 3, 9, 3);
		click(R.id.btnSlBox);
		// The box tool draws an outline only: corners red, inner dots black.
		drag(1, 5, 4, 8);
		dots(RED, 1, 5, 4, 8);
		dots(BLACK, 2, 6, 3, 7);
		click(R.id.btnSlFbox);
		drag(6, 5, 9, 8);
		dots(RED, 7, 6, 9, 8);
		click(R.id.btnClear);
		dots(BLACK, 1, 1, 5, 3, 7, 6);
		click(R.id.btnUndo);
		dots(RED, 1, 1, 5, 3, 7, 6);
		click(R.id.btnRedo);
		dots(BLACK, 1, 1, 5, 3, 7, 6);
		((Spinner) dot.findViewById(R.id.spLineW)).setSelection(1);	// a wider line
		AppHost.idle();
		click(R.id.btnSlCircle);
		drag(0, 0, 10, 10);
		// Edge midpoints of the 0..10 box are red while the centre and the corner stay black.
		dots(RED, 0, 5, 5, 0, 10, 5, 1, 2);
		dots(BLACK, 5, 5, 0, 0);
		click(R.id.btnSlFcircle);
		drag(4, 4, 6, 6);
		dots(RED, 5, 5);
		click(R.id.btnSlFill);
		// The circle bounds the fill, so only the area around the tapped corner turns red and the
		// other corners stay black.
		tap(0, 0);
		dots(RED, 0, 0);
		dots(BLACK, 10, 0, 0, 10, 3, 5);

		// Pairs of zoom button and expected pixels per dot: in to 30, out to 29, max 64, min 9,
		// fit back to 29.
		int[] zoom = {R.id.btnZoomIn, 30, R.id.btnZoomOut, 29, R.id.btnZoomMax, 64, R.id.btnZoomMin, 9, R.id.btnZoomFit, 29};
		for (int i = 0; i < zoom.length; i += 2) {
			click(zoom[i]);
			// The view is 11 dots wide, so at 29 px per dot it is 319 px.
			assertEquals(zoom[i + 1] * 11, dot.findViewById(R.id.ivEditSect).getWidth());
		}
		// The red corner dot travels (0,0) to (0,10) on the vertical flip, to (10,10) on the
		// horizontal one, and back to (0,0) on the 180° turn.
		click(R.id.btnFlipVert);
		dots(RED, 0, 10);
		dots(BLACK, 0, 0);
		click(R.id.btnFlipHori);
		dots(RED, 10, 10);
		dots(BLACK, 0, 10);
		click(R.id.btnRotate180);
		dots(RED, 0, 0);
		dots(BLACK, 10, 10);
		Bitmap shown = dot.mEditLedDot.bmpEditSect;		// only the last grid line moves inward
		// At 29 px per dot, x 290 is where dot 10 starts and 289 is dot 9's last pixel; 318 is the
		// bitmap's last column, 11 × 29 − 1.
		assertEquals(0xFF646464, shown.getPixel(290, 40));
		assertEquals(RED, shown.getPixel(289, 40));
		assertEquals(0xFF646464, shown.getPixel(318, 40));
		AppHost.screenshot(dot.getWindow().getDecorView(), "editdot");
		// Red and black swap, as flipPixels mode 3 does, so the red corner and centre turn black
		// and the black dots turn red.
		click(R.id.btnInvertWhite);
		dots(BLACK, 0, 0, 5, 5);
		dots(RED, 10, 10, 3, 5);

		// Captured before leaving so the saved file can be compared with what was on screen.
		int[] drawn = picture();
		click(R.id.imageBtnBack);
		back(sectC, dot);
		// The unnamed picture is saved under the first free name; PNG alpha is masked by OR-ing
		// BLACK.
		Bitmap saved = BitmapFactory.decodeFile(new File(main.getFilesDir(), "11_100.PNG").getPath());
		for (int i = 0; i < 121; i++) {
			assertEquals(drawn[i], saved.getPixel(i % 11, i / 11) | BLACK);
		}
		ViewGroup row = (ViewGroup) sectC.get().findViewById(R.id.hvUserEditBmp1);
		assertEquals(View.VISIBLE, row.getVisibility());
		// The section's user-picture row holds exactly one thumbnail.
		assertEquals(1, ((ViewGroup) row.getChildAt(0)).getChildCount());
	}

	@Test
	public void newPictureTakesAClampedWidth() throws Exception {
		openEditor();
		click(R.id.btnSlDot);
		drag(1, 1, 3, 3);
		// Pairs of typed width and expected size: 300 is held to 128, an empty entry gives 1, and
		// " 20 " is read as 20.
		String[] entries = {"300", "128x11", "", "1x11", " 20 ", "20x11"};
		for (int i = 0; i < entries.length; i += 2) {
			click(R.id.btnAddNew);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) d.findViewById(R.id.editinput)).setText(entries[i]);
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppHost.idle();
			assertEquals(entries[i + 1], text(R.id.tvInfo1));
		}
		// The three new pictures were never drawn on and left no files behind.
		assertArrayEquals(new String[] {"11_100.PNG"}, files());		// the drawn one, kept first
	}

	@Test
	@Config(qualifiers = "w320dp-h470dp")
	public void newPictureTakesTheFirstFreeNumber() throws Exception {
		// 100 and 102 are taken, so the new picture should get 101.
		png("11_100.PNG", 2, 2);
		png("11_102.PNG", 2, 2);
		openEditor();
		click(R.id.btnSlDot);
		View area = dot.findViewById(R.id.svEditSect);
		area.scrollTo(0, area.getHeight());			// scrolled in code: a Pen drag draws, and in View it all fits
		drag(1, 10, 3, 10);
		// Back saves the drawn picture and finishes the editor.
		dot.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(dot.isFinishing());
		assertArrayEquals(new String[] {"11_100.PNG", "11_101.PNG", "11_102.PNG"}, files());
		// The new name is appended after the two seeded ones, at index 2.
		assertEquals("11_101.PNG", main.mEditLedSect.mListUserEditBmp.get(2));
	}

	/** The dots the dot font gives for str, centred on the 11-dot picture and moved by dx. */
	int[] textOver(int[] picture, String str, int dx, int fg, int bg) {
		LedDotFont font = main.mEditLedSect.mLedDotFont;
		// Centres the text like the editor does: for a width of 6 and dx 2, x = 5 + 2 − 3 = 4.
		int tw = font.getTextBounds(str, false, 0, 1f), x = 11 / 2 + dx - tw / 2;
		int[] buf = new int[128 * 11], out = picture.clone();
		if (bg != 0) {
			// The background box is only painted when bg is non-zero, as in overwrite mode.
			EditLedDot.fillPixels(buf, 128, x, 0, tw, 11, bg);
		}
		font.drawText(str, x, 0, fg, buf, 128, false, 0, 1f, false, null, 0);
		for (int i = 0; i < out.length; i++) {
			// The buffer rows are 128 wide while the picture is 11, so index i maps to row i / 11,
			// column i % 11; a zero entry leaves the picture dot unchanged.
			int c = buf[i / 11 * 128 + i % 11];
			out[i] = c == 0 ? out[i] : c;
		}
		return out;
	}

	@Test
	public void textIsTypedMovedAndCommitted() {
		openEditor();
		// Transparent paste mode with red text on a black background, so only the text's own dots
		// land.
		click(R.id.btnSlText, R.id.btnPasteMode2, R.id.btnFC, R.id.btnClrRed, R.id.btnBC, R.id.btnClrBlack);
		EditText box = (EditText) dot.findViewById(R.id.editInputTxt);
		box.append("1");
		// keybutton8 types a heart after the typed "1".
		click(R.id.keybutton8);
		assertEquals("1\u2665", box.getText().toString());
		int[] before = picture();
		// The extra 0.2 of a dot is dropped, matching dx 2 in textOver.
		drag(5, 5, 7.2f, 5.4f);			// two dots right
		assertArrayEquals(before, picture());	// shown, not yet in the picture
		// Refresh commits the floating text into the picture and empties the input box.
		click(R.id.btnTxtRefresh);
		int[] expected = textOver(before, "1\u2665", 2, RED, 0);
		assertFalse(Arrays.equals(before, expected));
		assertArrayEquals(expected, picture());
		assertEquals("", box.getText().toString());

		// Overwrite mode with black text on red, so the text's box turns red around black glyphs.
		click(R.id.btnPasteMode1, R.id.btnFC, R.id.btnClrBlack, R.id.btnBC, R.id.btnClrRed);
		box.append("1");
		click(R.id.btnTxtRefresh);		// overwrite paints the background behind the text
		assertArrayEquals(textOver(expected, "1", 0, BLACK, RED), picture());
	}

	@Test
	public void eachKeyTypesTheSymbolItShows() {
		openEditor();
		click(R.id.btnSlText);
		EditText box = (EditText) dot.findViewById(R.id.editInputTxt);
		// Keys 1 to 35 of nBtnID each type exactly their label into an empty box.
		for (int i = 1; i <= 35; i++) {
			box.setText("");
			Button key = (Button) dot.findViewById(EditDotActivity.nBtnID[i]);
			click(key.getId());
			assertEquals("key " + i, key.getText().toString(), box.getText().toString());
		}
		// The box holds the last key's single symbol, and delete removes it.
		click(R.id.imageButtondel);
		assertEquals("", box.getText().toString());
	}

	@Test
	public void clipIsMovedCopiedAndPasted() throws Exception {
		openEditor();
		click(R.id.btnSlFbox, R.id.btnFC, R.id.btnClrRed);
		// A 2 by 2 red block at dots (1..2, 1..2).
		drag(1, 1, 2, 2);
		click(R.id.btnSlBclip, R.id.btnClrBlack, R.id.btnPasteMode2);
		// Corner points at −0.5 and 2.5 enclose dots 0..2 completely.
		drag(-.5f, -.5f, 2.5f, 2.5f);		// select dots 0..2 by their corners
		// A drag that starts inside the selection moves it rather than starting a new one.
		drag(1, 1, 5, 1);				// move it 4 dots right
		click(R.id.btnCopy);
		// Tapping outside commits the clip and clears bHasBClip; the block's old place is black.
		tap(9, 9);						// a tap outside commits it
		assertFalse(dot.bHasBClip);
		dots(RED, 5, 1, 6, 2);
		dots(BLACK, 1, 1, 2, 2, 4, 1, 7, 1);
		// Paste completes on another thread, so the test waits for the clip to appear.
		click(R.id.btnPaste);
		waitFor(() -> dot.bHasBClip);
		drag(1, 1, 6, 1);				// transparent: its black dots let the picture show
		tap(9, 9);
		// The pasted copy lands one dot right of the block, and both sets of red dots remain.
		dots(RED, 5, 1, 5, 2, 6, 1, 7, 2);
		click(R.id.btnPasteMode1, R.id.btnPaste);
		waitFor(() -> dot.bHasBClip);
		drag(1, 1, 6, 1);				// overwrite: they cover it
		tap(9, 9);
		// In overwrite mode the clip's black dots cover the picture's red ones beneath them.
		dots(BLACK, 5, 1, 5, 2, 8, 1);
		dots(RED, 6, 1, 7, 2);
		// The overlay view lives in a window of its own, checked through its attachment.
		View overlay = ReflectionHelpers.getField(dot, "mDrawImageView");
		assertTrue(overlay.isAttachedToWindow());
		dot.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppHost.idle();
		assertTrue(dot.isFinishing());
		assertFalse(overlay.isAttachedToWindow());		// Back takes the clip's overlay window away
	}

	/** Opens the picture chooser with the editor's button, its grid listing count pictures. */
	ImportPicActivity chooser(int button, int count) {
		click(button);
		dotC.pause();
		ImportPicActivity pic = AppHost.follow(dot, ImportPicActivity.class).get();
		// getChildCount counts the cells laid out on screen, which holds all of them for these
		// small counts.
		assertEquals(count, ((GridView) pic.findViewById(R.id.gridview)).getChildCount());
		return pic;
	}

	static void tapItem(AbsListView list, int pos) {
		// The position also serves as the item id.
		list.performItemClick(list.getChildAt(pos), pos, pos);
		AppHost.idle();
	}

	@Test
	public void openAUserPicture() throws Exception {
		png("11_100.PNG", 11, 11, 0);
		png("11_101.PNG", 5, 11, 1, 7);
		// The 12_ file is not among the two pictures the chooser lists.
		png("12_100.PNG", 12, 12);
		openEditor();
		click(R.id.btnSlDot);
		drag(1, 1, 3, 3);
		int[] drawn = picture();
		ImportPicActivity pic = chooser(R.id.btnOpenUserBmp, 2);
		tapItem((GridView) pic.findViewById(R.id.gridview), 1);
		// The second picture is selected and its width of 5 is shown.
		assertEquals("2\n(5)", ((TextView) pic.findViewById(R.id.tvCurSelPic)).getText().toString());
		pic.findViewById(R.id.btnOK).performClick();
		back(dotC, pic);
		assertEquals("5x11", text(R.id.tvInfo1));
		// In a 5-wide picture, red indexes 1 and 7 are dots (1, 0) and (2, 1), the same row-major
		// positions in the buffer.
		assertArrayEquals(new int[] {BLACK, RED, BLACK, BLACK, BLACK, BLACK, BLACK, RED}, Arrays.copyOf(picture(), 8));
		// The unsaved drawing was stored as 11_102 when another picture was opened.
		Bitmap left = BitmapFactory.decodeFile(new File(main.getFilesDir(), "11_102.PNG").getPath());
		for (int i = 0; i < 121; i++) {
			assertEquals(drawn[i], left.getPixel(i % 11, i / 11) | BLACK);
		}
	}

	@Test
	public void importAPresetOrUserPicture() throws Exception {
		png("11_100.PNG", 3, 2, 0, 4);
		openEditor();
		ImportPicActivity pic = chooser(R.id.btnImportUserBmp, 2);		// the presets
		ListView list = (ListView) pic.findViewById(R.id.listFile);
		GridView grid = (GridView) pic.findViewById(R.id.gridview);
		assertEquals("Preset(2)", list.getAdapter().getItem(0));
		tapItem(list, 1);
		// The second entry is the user folder with its one picture; back on presets the grid lists
		// two.
		assertEquals(1, grid.getAdapter().getCount());
		tapItem(list, 0);
		assertEquals(2, grid.getAdapter().getCount());
		tapItem(grid, 1);
		pic.findViewById(R.id.btnOK).performClick();
		back(dotC, pic);
		waitFor(() -> dot.bHasBClip);
		// The preset is placed as a floating clip 11 dots wide.
		assertEquals(11 * dot.mGridCur, dot.rcBClip.width());
		Bitmap preset = main.mEditLedSect.getCurUserBmp(1);
		click(R.id.btnSlCur);		// leaving the clip tool commits the clip
		int n = 0;
		for (int i = 0; i < 121; i++) {
			// A pixel counts as lit when any channel has its top bit set; lit pixels become red,
			// others black.
			boolean light = (preset.getPixel(i % 11, i / 11) & 0x808080) != 0;
			n += light ? 1 : 0;
			assertEquals(light ? RED : BLACK, px(i % 11, i / 11));
		}
		assertTrue(n > 0);
	}

	@Test
	public void importAnImageFromTheGallery() throws Exception {
		int[] row = new int[11];		// white, grey and black columns on rows 1..7, black rows around
		Arrays.fill(row, 0, 4, 0xFFFFFFFF);
		Arrays.fill(row, 4, 8, 0xFF606060);
		Arrays.fill(row, 8, 11, BLACK);
		Bitmap img = Bitmap.createBitmap(11, 11, Bitmap.Config.ARGB_8888);
		img.eraseColor(BLACK);
		for (int y = 1; y < 8; y++) {
			img.setPixels(row, 0, 11, 0, y, 11, 1);
		}
		File file = new File(AppHost.app().getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			img.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		openEditor();
		click(R.id.btnPasteMode2, R.id.btnImportImage);
		Intent pick = shadowOf(dot).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		dotC.pause();			// the picker app is the host's: it returns the file's Uri
		shadowOf(dot).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		dotC.resume().windowFocusChanged(true);
		waitFor(() -> dot.bHasBClip);
		assertEquals(11 * dot.mGridCur, dot.rcBClip.width());		// squeezed into the picture
		assertEquals(11 * dot.mGridCur, dot.rcBClip.height());
		assertEquals(View.VISIBLE, dot.findViewById(R.id.widgetThreshRGB).getVisibility());
		SeekBar r = (SeekBar) dot.findViewById(R.id.seekbarR);
		// Progress 128 of 255 shows as 50%; the grey columns are 0x60, 96 of 255.
		r.setProgress(128);
		assertEquals("50%", text(R.id.tvPercentR));
		Bitmap shown = ReflectionHelpers.getField(dot, "mDrawBmp");
		float[] grey = at(5, 5);
		// The screen point of dot (5, 5), in a grey column, is turned into mDrawBmp coordinates by
		// subtracting rectCDraw's origin.
		int gx = (int) grey[0] - dot.rectCDraw.left, gy = (int) grey[1] - dot.rectCDraw.top;
		assertEquals(0, shown.getPixel(gx, gy) & 0xFFFFFF);
		r.setProgress(192);
		assertEquals("75%", text(R.id.tvPercentR));
		assertEquals(0xFFFFFF, shown.getPixel(gx, gy) & 0xFFFFFF);
		click(R.id.btnSlCur);		// committed where it floated: nothing shifted, nothing lost
		int[] want = new int[121];
		for (int i = 0; i < 121; i++) {
			// At 75% the white and grey columns, 0..7 on rows 1..7, are red and everything else
			// black.
			want[i] = i / 11 >= 1 && i / 11 < 8 && i % 11 < 8 ? RED : BLACK;
		}
		assertArrayEquals(want, picture());
	}

	@Test
	public void deleteTickedUserPictures() throws Exception {
		for (int i = 0; i < 4; i++) {
			// Four 2-wide pictures named 11_100 to 11_103.
			png("11_10" + i + ".PNG", 2, 11);
		}
		openEditor();
		openUserPicture(4, 0);			// 11_100, then drawn on
		ImportPicActivity pic = chooser(R.id.btnRemove, 4);
		pic.findViewById(R.id.btnOK).performClick();
		AppHost.idle();
		// OK with nothing ticked keeps the chooser open and shows a message.
		assertFalse(pic.isFinishing());
		assertEquals("Nothing selected", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		GridView grid = (GridView) pic.findViewById(R.id.gridview);
		tapItem(grid, 0);
		tapItem(grid, 2);
		// The label counts the ticked pictures.
		assertEquals("2", ((TextView) pic.findViewById(R.id.tvCurSelPic)).getText().toString());
		pic.findViewById(R.id.btnOK).performClick();
		back(dotC, pic);
		assertEquals("2 picture(s) deleted", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The ticked 11_100 and 11_102 are gone, the open one included, and the editor's list
		// matches the files.
		assertArrayEquals(new String[] {"11_101.PNG", "11_103.PNG"}, files());
		assertEquals(Arrays.asList("11_101.PNG", "11_103.PNG"), main.mEditLedSect.mListUserEditBmp);
		openUserPicture(2, 1);			// the deleted one is not saved over the one now in its place
		// 11_101 keeps its black corner: the drawing on the deleted picture was not written there.
		assertEquals(BLACK, savedDot("11_101.PNG"));
		pic = chooser(R.id.btnRemove, 2);
		tapItem((GridView) pic.findViewById(R.id.gridview), 0);		// one listed before the open 11_103
		pic.findViewById(R.id.btnOK).performClick();
		back(dotC, pic);
		click(R.id.imageBtnBack);
		back(sectC, dot);
		// 11_101 was deleted and the open 11_103 was saved with its red dot on leaving.
		assertArrayEquals(new String[] {"11_103.PNG"}, files());
		assertEquals(RED, savedDot("11_103.PNG"));
		ViewGroup row = (ViewGroup) sectC.get().findViewById(R.id.hvUserEditBmp1);
		assertEquals(1, ((ViewGroup) row.getChildAt(0)).getChildCount());
	}

	/** Opens user picture idx of count with the editor's open button and draws a red dot at 0,0. */
	void openUserPicture(int count, int idx) {
		ImportPicActivity pic = chooser(R.id.btnOpenUserBmp, count);
		tapItem((GridView) pic.findViewById(R.id.gridview), idx);
		pic.findViewById(R.id.btnOK).performClick();
		back(dotC, pic);
		click(R.id.btnSlDot, R.id.btnFC, R.id.btnClrRed);
		// A drag that does not move paints the single dot at (0, 0).
		drag(0, 0, 0, 0);
	}

	int savedDot(String name) {
		// Reads dot (0, 0) of the saved file with alpha forced to full.
		return BitmapFactory.decodeFile(new File(main.getFilesDir(), name).getPath()).getPixel(0, 0) | BLACK;
	}

	@Test
	public void undoKeepsTenStepsAndANewStepDropsRedo() {
		EditLedDot d = new EditLedDot();
		d.setEditRGBBuf(4, 1, new int[4]);
		// Twelve pushes are made, but only ten undo steps are kept.
		for (int k = 1; k <= 12; k++) {		// as the app does: push, then change to state k
			d.pushUndo(null);
			for (int x = 0; x < 4; x++) {
				// State k sets dot x red when bit x of k is set; for example, k 3 gives red, red,
				// black, black.
				d.nEditSectRGBBuf[x] = (k >> x & 1) != 0 ? RED : BLACK;
			}
		}
		for (int k = 11; k >= 2; k--) {
			assertTrue(d.popUndo(true, null));
			for (int x = 0; x < 4; x++) {
				assertEquals((k >> x & 1) != 0 ? RED : BLACK, d.nEditSectRGBBuf[x]);
			}
		}
		// The eleventh pop fails because states before 2 were dropped.
		assertFalse(d.popUndo(true, null));
		// Redo from state 2 goes forward to state 3.
		assertTrue(d.popRedo((int[]) null));
		assertArrayEquals(new int[] {RED, RED, BLACK, BLACK}, d.nEditSectRGBBuf);	// state 3
		// A new push drops the redo history.
		d.pushUndo(null);
		assertFalse(d.popRedo((int[]) null));
	}

	@Test
	public void fillReachesOnlyTheTouchingArea() {
		int R = RED, B = BLACK;
		EditLedDot d = new EditLedDot();
		// A 4 by 3 picture with a red diagonal; filling from (3, 0) recolours the black area that
		// touches it.
		d.setEditRGBBuf(4, 3, new int[] {B, B, R, B, B, R, B, B, R, B, B, R});
		d.setEditSectGridXs(1, null);
		d.doFillColorToEditSect(3, 0, RED, null, null);
		// (3,0) spreads to (3,1), (2,1), (2,2) and (1,2); the black dots (0,0), (1,0) and (0,1)
		// stay black because they meet that area only at corners, so fill moves through edges
		// only.
		assertArrayEquals(new int[] {B, B, R, R, B, R, R, R, R, R, R, R}, d.nEditSectRGBBuf);
	}

	@Test
	public void flipsAndInvert() {
		int[] p = {1, 2, 3, 4, 5, 6};
		// Mode 0 swaps the rows, mode 1 reverses each row, mode 2 turns the picture 180°, and mode
		// 3 swaps red and black while leaving other colours.
		EditLedDot.flipPixels(0, p, 3, 2);
		assertArrayEquals(new int[] {4, 5, 6, 1, 2, 3}, p);
		EditLedDot.flipPixels(1, p, 3, 2);
		assertArrayEquals(new int[] {6, 5, 4, 3, 2, 1}, p);
		EditLedDot.flipPixels(2, p, 3, 2);
		assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6}, p);
		int[] c = {RED, BLACK, EditLedDot.CLR_EDITSECTBK, 0xFF00FF00};
		EditLedDot.flipPixels(3, c, 4, 1);
		assertArrayEquals(new int[] {BLACK, RED, EditLedDot.CLR_EDITSECTBK, 0xFF00FF00}, c);
	}
}
