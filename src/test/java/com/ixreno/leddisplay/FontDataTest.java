/*
 * Checks that section text and the first preset picture render from the dot fonts and pictures
 * under src/main/assets, reading those files directly to get the expected dots. Each test stores
 * the LED type in the "wwj" preferences, starts the main screen, passes section text in through
 * the editor's return path, then reads the shared EditLedSect's rendered bitmap or device data.
 */
package com.ixreno.leddisplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Section text and pictures render with the shipped dot fonts and preset pictures. */
@RunWith(RobolectricTestRunner.class)
public class FontDataTest {
	static void setSection(DeviceScanActivity main, int idx, String text) {
		// Only the text extra is sent, so no mode or right-to-left extras reach the main screen.
		AppHost.editSection(main, idx, new Intent().putExtra("EditSect", text));
	}

	static DeviceScanActivity startWithType(int type) {
		// commit writes synchronously, so the type is stored before the main screen reads it.
		AppHost.app().getSharedPreferences("wwj", 0).edit().putInt("LedType", type).commit();
		return AppHost.startMain().get();
	}

	static byte[] asset(String name) throws Exception {
		return Files.readAllBytes(Paths.get("src/main/assets", name));
	}

	/** The dots of one char as the font file holds them: [x][y], x from the left, y from the top. */
	static boolean[][] glyph(int rows, char c) throws Exception {
		byte[] widths = asset("userfont/N" + rows + "UnicodeW.idx");
		byte[] font = asset("userfont/NUserZK" + rows + ".fnt");
		int offset = 0;
		// A char's columns start after the widths of every lower char code; the width file has one
		// byte per code, so 'A' (65) starts after the sum of widths[0..64].
		for (int i = 0; i < c; i++) {
			offset += widths[i];
		}
		int w = widths[c];
		boolean[][] dots = new boolean[w][rows];
		for (int col = 0; col < w; col++) {
			for (int bit = 0; bit < rows; bit++) {
				// Each column takes two bytes, and bit 0 is the high bit of the first one. Columns
				// and bits are stored reversed, so column 0 lands at the rightmost x and bit 0 at
				// the bottom row.
				dots[w - 1 - col][rows - 1 - bit] = (font[(offset + col) * 2 + bit / 8] & (0x80 >> (bit % 8))) != 0;
			}
		}
		return dots;
	}

	static Bitmap section(int idx) {
		return DeviceScanActivity.mEditLedSect.mGEDParam.bmpCurEditLed[idx];
	}

	@Test
	public void textRendersAsTheFontsDots() throws Exception {
		DeviceScanActivity main = startWithType(LedDotFont.LEDTYPE_11);
		// Includes a char with no glyph, which must take no width at all.
		String text = "A\u0378\u00e9\u4e2d\ud55cB";	// U+0378 has no glyph
		setSection(main, 0, text);
		Bitmap bmp = section(0);
		assertEquals(11, bmp.getHeight());
		int x0 = 0;
		for (char c : text.toCharArray()) {
			boolean[][] g = glyph(11, c);
			int lit = 0;
			for (int x = 0; x < g.length; x++) {
				for (int y = 0; y < 11; y++) {
					assertEquals(c + " dot " + x + "," + y, g[x][y], bmp.getPixel(x0 + x, y) != 0);
					lit += g[x][y] ? 1 : 0;
				}
			}
			// Every char with a glyph must light more than five dots.
			assertTrue(c == '\u0378' ? g.length == 0 : lit > 5);
			// Glyphs sit side by side with no gap, so the bitmap's width is the sum of the glyph
			// widths.
			x0 += g.length;
		}
		assertEquals(x0, bmp.getWidth());
	}

	@Test
	public void sixteenRowTypeRendersSixteenHigh() throws Exception {
		DeviceScanActivity main = startWithType(LedDotFont.LEDTYPE_16);
		setSection(main, 0, "AB");
		assertEquals(glyph(16, 'A').length + glyph(16, 'B').length, section(0).getWidth());
		assertEquals(16, section(0).getHeight());
	}

	@Test
	public void sectionDataIsHeadAndColumns() throws Exception {
		DeviceScanActivity main = startWithType(LedDotFont.LEDTYPE_11);
		setSection(main, 1, "AB");
		Bitmap bmp = section(1);
		int w = bmp.getWidth();
		int len = DeviceScanActivity.mEditLedSect.GetE2PromDataFromLedSect(false, DeviceScanActivity.mEditLedSect.mGEDParam, false);
		// For example, "AB" 12 columns wide gives 64 + 2 * 11 = 86 bytes.
		assertEquals(64 + (w + 7) / 8 * 11, len);
		assertEquals(len, ((MyProgressBar) main.findViewById(R.id.MyProgressDatalen)).getProgress());

		byte[] data = DeviceScanActivity.mEditLedSect.mGEDParam.byteE2promBuf;
		// The first four bytes are a fixed marker.
		assertArrayEquals(new byte[] {0x18, 0x08, 0x19, 0x20}, Arrays.copyOf(data, 4));
		assertEquals(0, data[4]);	// lightness
		assertEquals(11, data[5]);	// LED rows
		assertEquals(1, data[6]);	// one section
		int[] modes = DeviceScanActivity.mEditLedSect.mGEDParam.nBeginMode;
		assertEquals(modes[1], data[8]);
		// The section's width is stored little-endian in bytes 32 and 33.
		assertEquals(w, (data[32] & 0xff) | (data[33] & 0xff) << 8);
		assertEquals(0, data[48] | data[49]);	// block position of the first section
		// 8 columns a byte, one byte per row, bit i is column 8k+i
		for (int k = 0; k < (w + 7) / 8; k++) {
			for (int y = 0; y < 11; y++) {
				int expect = 0;
				for (int i = 0; i < 8 && 8 * k + i < w; i++) {
					expect |= bmp.getPixel(8 * k + i, y) != 0 ? 1 << i : 0;
				}
				// Column data starts at byte 64, with 11 bytes per group of 8 columns; for w = 13,
				// the second group's bits 5 to 7 stay 0.
				assertEquals("byte " + k + "," + y, (byte) expect, data[64 + k * 11 + y]);
			}
		}
	}

	@Test
	public void bmpTagDrawsTheFirstPresetPicture() throws Exception {
		DeviceScanActivity main = startWithType(LedDotFont.LEDTYPE_11);
		setSection(main, 0, "<BMP0/>");
		byte[] png = asset("userbmp11/01.png");
		Bitmap preset = BitmapFactory.decodeByteArray(png, 0, png.length);
		Bitmap bmp = section(0);
		assertEquals(11, bmp.getHeight());
		int lit = 0;
		for (int y = 0; y < 11; y++) {
			for (int x = 0; x < preset.getWidth(); x++) {
				// A preset pixel counts as a dot unless it is exactly opaque black.
				boolean dot = preset.getPixel(x, y) != 0xff000000;
				assertEquals("dot " + x + "," + y, dot, bmp.getPixel(x, y) != 0);
				lit += dot ? 1 : 0;
			}
		}
		assertTrue(lit > 0);
	}
}
