/*
 * Reads one line style from a stream and serves its colours, padding and font. It also measures,
 * once for all instances, the vertical ink extent of the system font in three sizes and four
 * styles. initMetrics draws a sample string into an offscreen image for each font and scans pixel
 * rows to fill three static 3×4 tables. getGlyphHeight, getGlyphTop and getSampleWidth read those
 * tables, so initMetrics has to run before any of them. Instance fields are set only by the
 * constructor.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Line style read from a data stream, together with the measured ink
 * metrics of the system fonts.
 */
public final class FontMetrics {
    /**
     * The constructor fills these fields in stream order; the fill and border colours use
     * Integer.MIN_VALUE to mean no colour, which is what hasFillColor and hasBorderColor test.
     */
    private byte kind;
    private int fillColor;
    private int borderColor;
    private int textColor;
    private byte fontFace;
    private byte fontStyle;
    private byte fontSize;

    private byte padTop;
    private byte padBottom;
    private byte padLeft;
    private byte padRight;

    private int backgroundArgb;

    /**
     * Never changed in this class, so initMetrics always widens each measured ink range.
     */
    private static boolean measured = true;

    /**
     * Each table is indexed [size row][style column]. Rows are 0 small, 1 medium and 2 large;
     * columns are 0 plain, 1 bold, 2 underlined and 3 bold and underlined. All three stay null
     * until initMetrics runs.
     */
    private static int[][] glyphHeights = null; // Actual height of used glyphs
    private static int[][] glyphTops = null;    // Offset of ink from top of font line
    private static int[][] glyphBottoms = null; // Offset of ink from bottom of font line

    /**
     * Create a FontMetrics object
     *
     * @param in Input stream to read content from
     */
    public FontMetrics(DataInputStream in) throws IOException {
        // The record is 28 bytes: a kind byte, three colour ints, one int that is read and
        // dropped, face, style and size bytes, four padding bytes and a background ARGB int.
        kind = in.readByte();

        fillColor = in.readInt();
        borderColor = in.readInt();
        textColor = in.readInt();

        in.readInt();

        fontFace = in.readByte();
        fontStyle = in.readByte();
        fontSize = in.readByte();

        padTop = in.readByte();
        padBottom = in.readByte();
        padLeft = in.readByte();
        padRight = in.readByte();

        backgroundArgb = in.readInt();
    }

    /**
     * Measured ink height of the plain medium system font; the argument
     * is not used.
     *
     * @return The stored font height
     */
    public static int getSampleWidth(int sizeIndex) {
        // Throws NullPointerException if initMetrics has not yet filled the table.
        return glyphHeights[1][0];
    }

    public final Byte getKind() {
        return new Byte(kind);
    }

    public final boolean hasFillColor() {
        return fillColor != Integer.MIN_VALUE;
    }

    public final int getBackgroundArgb() {
        return backgroundArgb;
    }

    public final boolean hasBorderColor() {
        return borderColor != Integer.MIN_VALUE;
    }

    public final boolean hasPadding() {
        // Only vertical padding counts, so a line with just left or right padding reports false.
        return padTop > 0 || padBottom > 0;
    }

    public final int getFillColor() {
        return fillColor;
    }

    public final int getBorderColor() {
        return borderColor;
    }

    public final int getTextColor() {
        return textColor;
    }

    public final Font getFont() {
        return Font.getFont(fontFace, fontStyle, fontSize);
    }

    public final int getPadTop() {
        return padTop;
    }

    public final int getPadBottom() {
        return padBottom;
    }

    public final int getPadLeft() {
        return padLeft;
    }

    public final int getPadRight() {
        return padRight;
    }

    private int sizeIndex() {
        // Any size other than large or medium, including small, maps to row 0.
        if (fontSize == Font.SIZE_LARGE) {
            return 2;
        }
        if (fontSize == Font.SIZE_MEDIUM) {
            return 1;
        }
        return 0;
    }

    /**
     * Height used by glyph
     */
    public final int getGlyphHeight() {
        int sizeIdx = sizeIndex();
        // The combined style is tested before the single flags, and the column numbers must stay
        // in step with the switch cases in initMetrics.
        if (TextUtil.hasFlag(fontStyle, Font.STYLE_BOLD | Font.STYLE_UNDERLINED)) {
            return glyphHeights[sizeIdx][3];
        }
        if (TextUtil.hasFlag(fontStyle, Font.STYLE_BOLD)) {
            return glyphHeights[sizeIdx][1];
        }
        if (TextUtil.hasFlag(fontStyle, Font.STYLE_UNDERLINED)) {
            return glyphHeights[sizeIdx][2];
        }
        return glyphHeights[sizeIdx][0];
    }

    /**
     * Offset of ink from top of font line
     */
    public final int getGlyphTop() {
        int sizeIdx = sizeIndex();
        if (TextUtil.hasFlag(fontStyle, Font.STYLE_BOLD | Font.STYLE_UNDERLINED)) {
            return glyphTops[sizeIdx][3];
        }
        if (TextUtil.hasFlag(fontStyle, Font.STYLE_BOLD)) {
            return glyphTops[sizeIdx][1];
        }
        if (TextUtil.hasFlag(fontStyle, Font.STYLE_UNDERLINED)) {
            return glyphTops[sizeIdx][2];
        }
        return glyphTops[sizeIdx][0];
    }


    public static void initMetrics() {
        // The sample covers capitals, descenders, digits, currency signs and punctuation, so the
        // scanned rows span the highest and lowest ink the font draws.
        String sampleString =
                "@€£¿$%&*1i()#AaGgJjPpQqYy0?!;/\\_"+'\'';

        int[] sizes = new int[] {
            Font.SIZE_SMALL,
            Font.SIZE_MEDIUM,
            Font.SIZE_LARGE
        };

        glyphHeights = new int[3][4];
        glyphTops = new int[3][4];
        glyphBottoms = new int[3][4];

        for (int i = 0; i < sizes.length; i++) {
            for (int j = 0; j < 4; j++) {
                Font font;
                switch(j) {
                case 1:
                    font = Font.getFont(Font.FACE_SYSTEM,
                                        Font.STYLE_BOLD,
                                        sizes[i]);
                    break;
                case 2:
                    font = Font.getFont(Font.FACE_SYSTEM,
                                        Font.STYLE_UNDERLINED,
                                        sizes[i]);
                    break;
                case 3:
                    font = Font.getFont(Font.FACE_SYSTEM,
                                        Font.STYLE_BOLD |
                                        Font.STYLE_UNDERLINED,
                                        sizes[i]);
                    break;
                default:
                    font = Font.getFont(Font.FACE_SYSTEM,
                                        Font.STYLE_PLAIN,
                                        sizes[i]);
                    break;
                }

                int width = font.stringWidth(sampleString);
                int height = font.getHeight();

                // The image is exactly one text line tall and as wide as the sample, and it is
                // filled white so only drawn glyphs are dark.
                Image image = Image.createImage(width, height);
                Graphics g = image.getGraphics();

                g.setFont(font);
                g.setColor(0xffffff);
                g.fillRect(0, 0, width, height);
                g.setColor(0x000000);
                g.drawString(sampleString, 0, 0, Graphics.TOP | Graphics.LEFT);

                int[] rgb = new int[width];

                // If no row holds ink, top stays 0 and bottom stays height-1, so the full line
                // height is recorded.
                int top = 0;
                int bottom = height-1;

                boolean done = false;
                for (int y = 0; y < height && done == false; y++) {
                    image.getRGB(rgb, 0, width, 0, y, width, 1);
                    for (int x = 0; x < width; x++) {
                        int color = rgb[x];
                        color &= 0xffffff;
                        // A pixel counts as ink when the average of its red, green and blue
                        // channels is below 128; alpha is masked off first.
                        int gray = ((color & 0xff) +
                                    (color>>8 & 0xff) +
                                    (color>>16 & 0xff))/3;
                        if (gray < 128) {
                            top = y;
                            done = true;
                            break;
                        }
                    }
                }

                done = false;
                // Scans upward from the last row for the lowest row with ink.
                for (int y = height-1; y >= 0 && done == false; y--) {
                    image.getRGB(rgb, 0, width, 0, y, width, 1);
                    for (int x = 0; x < width; x++) {
                        int color = rgb[x];
                        color &= 0xffffff;
                        int gray = ((color & 0xff) +
                                    (color>>8 & 0xff) +
                                    (color>>16 & 0xff))/3;
                        if (gray < 128) {
                            bottom = y;
                            done = true;
                            break;
                        }
                    }
                }

                // Widen the measured ink range by one pixel on each end
                if (measured) {
                    if (top > 0) {
                        top -= 1;
                    }
                    if (bottom < height-1) {
                        bottom += 1;
                    }
                }

                // Example: on a 16-pixel line with ink on rows 3 to 12, widening gives rows 2 to
                // 13. That yields height 12, top 2 and bottom 16-1-13 = 2, the gap below the ink.
                height = (bottom - top + 1);
                bottom = image.getHeight() - 1 - bottom;

                glyphHeights[i][j] = height;
                glyphTops[i][j] = top;
                glyphBottoms[i][j] = bottom;

                // Requests collection after each of the twelve fonts, so the discarded image and
                // row buffer can be reclaimed before the next font.
                System.gc();
            }
        }
    }

}
