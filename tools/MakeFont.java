import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Makes the LED dot fonts of src/main/assets/userfont from every char of 0x20..0xFFFF (not the
 * surrogates) that DejaVu Sans (Debian's fonts-dejavu-core) draws, and for the chars it lacks from
 * WenQuanYi Zen Hei (fonts-wqy-zenhei), rendered without anti-aliasing:
 * `java tools/MakeFont.java src/main/assets/userfont`.
 * NnnUnicodeW.idx: byte i is the width in columns of char i (0 = no glyph).
 * NUserZKnn.fnt: the glyphs in char order, 2 bytes a column, the first column stored being the
 * glyph's right edge; bits run from the MSB of the first byte, bottom row first, upward.
 */
public class MakeFont {
    static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
    static final String CJK_FONT = "/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc";
    // The chars each font is fitted to the rows by
    static final String SAMPLE = "Hgjpqy";
    static final String CJK_SAMPLE = "\u4e2d\u570b\u6c38\ud55c\uae00\u3042\u30a2";
    // LedDotFont reads at most this many bytes of glyph data
    static final int MAX_FNT = 2065408;
    // The symbols of the on-screen keys (EditSectActivity.strKeyTab and EditDotActivity.strKeyTab)
    static final String SYMBOLS = "\u2600\u2601\u2665\u2605\u2606\u260e\u263a\u261c\u261e\u2640\u2642\u2660\u2661"
            + "\u2663\u2666\u266a\u266d\u266f\u2702\u2708\u2709\u2714\u2715\u271a\u271e\u2724\u272a\u2736\u2740\u27b5";

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        dir.mkdirs();
        Font base = Font.createFont(Font.TRUETYPE_FONT, new File(FONT));
        // WenQuanYi Zen Hei Sharp, the face of the collection that holds bitmap glyphs of 12 to 16
        // pixels: its outlines lose strokes at these sizes
        Font cjk = Font.createFonts(new File(CJK_FONT))[2];
        for (int rows : new int[] {11, 12, 16}) {
            make(base, cjk, rows, dir);
        }
    }

    static void make(Font base, Font cjk, int rows, File dir) throws IOException {
        Font font = fit(base, rows, SAMPLE), cjkFont = fit(cjk, rows, CJK_SAMPLE);
        int top = -inkBounds(font, SAMPLE).y, cjkTop = -inkBounds(cjkFont, CJK_SAMPLE).y;
        byte[][] glyphs = new byte[0x10000][];
        int last = 0, size = 0;
        for (int c = 0x20; c <= 0xffff; c++) {
            if (Character.isSurrogate((char) c)) {
                continue;
            }
            if (font.canDisplay(c)) {
                glyphs[c] = render(font, top, rows, (char) c);
            } else if (cjkFont.canDisplay(c)) {
                glyphs[c] = render(cjkFont, cjkTop, rows, (char) c);
            } else {
                continue;
            }
            last = c;
            size += glyphs[c].length;
        }
        for (char c : SYMBOLS.toCharArray()) {
            if (glyphs[c] == null) {
                throw new IllegalStateException("no glyph for U+" + Integer.toHexString(c));
            }
        }
        System.out.println("NUserZK" + rows + ".fnt: " + size + " bytes");
        if (size > MAX_FNT) {
            throw new IllegalStateException("NUserZK" + rows + ".fnt is over " + MAX_FNT + " bytes");
        }
        byte[] widths = new byte[last + 1];
        try (OutputStream idx = new FileOutputStream(new File(dir, "N" + rows + "UnicodeW.idx"));
                OutputStream fnt = new FileOutputStream(new File(dir, "NUserZK" + rows + ".fnt"))) {
            for (int c = 0; c <= last; c++) {
                if (glyphs[c] != null) {
                    widths[c] = (byte) (glyphs[c].length / 2);
                    fnt.write(glyphs[c]);
                }
            }
            idx.write(widths);
        }
    }

    /** The largest size at which the sample's ink fits the rows. */
    static Font fit(Font base, int rows, String sample) {
        Font font = base;
        for (int size = 4; ; size++) {
            Font next = base.deriveFont((float) size);
            if (inkBounds(next, sample).getHeight() > rows) {
                return font;
            }
            font = next;
        }
    }

    static Rectangle inkBounds(Font font, String sample) {
        return font.createGlyphVector(new FontRenderContext(null, false, false), sample).getPixelBounds(null, 0, 0);
    }

    static byte[] render(Font font, int top, int rows, char c) {
        int box = rows * 3;
        BufferedImage img = new BufferedImage(box, rows, BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        java.awt.FontMetrics fm = g.getFontMetrics();
        // The top of the sample's ink on the top row
        g.drawString(String.valueOf(c), 0, top);
        int inkEnd = 0;
        for (int x = 0; x < box; x++) {
            for (int y = 0; y < rows; y++) {
                if ((img.getRGB(x, y) & 0xffffff) != 0) {
                    inkEnd = x + 1;
                }
            }
        }
        // One blank column at least separates a glyph from the next one
        int width = Math.min(box, Math.max(fm.charWidth(c), inkEnd + 1));
        byte[] out = new byte[width * 2];
        for (int col = 0; col < width; col++) {
            int x = width - 1 - col;
            for (int bit = 0; bit < rows; bit++) {
                int y = rows - 1 - bit;
                if ((img.getRGB(x, y) & 0xffffff) != 0) {
                    out[col * 2 + bit / 8] |= (byte) (0x80 >> (bit % 8));
                }
            }
        }
        return out;
    }
}
