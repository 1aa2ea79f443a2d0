/*
 * Stand-in for the Nokia UI API's DirectGraphics (com.nokia.mid.ui), which no registry serves.
 * It does the real drawing through MIDP 2.0: flips and counter-clockwise turns become Sprite
 * transforms of drawRegion, and 4444 pixels are drawn with drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    // Sprite transforms by clockwise quarter turns, without and with a mirror first.
    private static final int[] TURNS = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
    private static final int[] MIRRORED_TURNS = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90,
            Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), toTransform(manipulation), x, y, anchor);
    }

    /**
     * The format argument is ignored and every pixel is read as 4444 ARGB, while the Nokia class
     * also takes other pixel formats.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int argb = 0;
                for (int shift = 0; shift < 16; shift += 4) {
                    argb |= ((p >> shift) & 0xf) * 0x11 << (shift * 2);
                }
                rgb[row * width + col] = transparency ? argb : argb | 0xff000000;
            }
        }
        if (manipulation == 0) {
            g.drawRGB(rgb, 0, width, x, y, width, height, true);
        } else {
            drawImage(Image.createRGBImage(rgb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT, manipulation);
        }
    }

    // A flip comes first, then the counter-clockwise turn; both flips make a half turn.
    private static int toTransform(int manipulation) {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        int turns = (4 - (manipulation & 0x1ff) / 90 % 4 + (flipV ? 2 : 0)) % 4;
        return flipH != flipV ? MIRRORED_TURNS[turns] : TURNS[turns];
    }
}
