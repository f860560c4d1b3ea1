/*
 * Draws one BlockView into a 100×100 bitmap with native graphics and checks pixels. Numbered
 * blocks fill with their colour resource and show white digits, empty cells (0) shade between the
 * theme's two empty colours, and the transparent margin at the edge widens with the screen width
 * given to initSize. Theme and size are static, so every draw sets both first.
 */
package com.md.numunite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.md.numunite.Model.BlockItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlockViewTest {

    private static Bitmap draw(int num, boolean blackTheme, int screenWidth) {
        // Both calls set static BlockView state, so each draw sets them again rather than relying
        // on a previous test.
        BlockView.initTheme(blackTheme);
        BlockView.initSize(screenWidth);
        BlockView view = new BlockView(Game.context(), new BlockItem(1, num), 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int color(int resId) {
        return ContextCompat.getColor(Game.context(), resId);
    }

    private static void assertNear(int expected, int actual) {
        // Gradient pixels land near, not exactly on, the end colours, so each of red, green and
        // blue may differ by up to 4; alpha is not compared.
        assertTrue(Math.abs(Color.red(expected) - Color.red(actual)) <= 4
                && Math.abs(Color.green(expected) - Color.green(actual)) <= 4
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 4);
    }

    @Test
    public void numbersHaveTheirColourAndWhiteText() {
        assertEquals(color(R.color.color_1), draw(1, false, 800).getPixel(10, 50));
        assertEquals(color(R.color.color_24), draw(24, false, 800).getPixel(10, 50));
        assertEquals(color(R.color.color_25), draw(31, true, 800).getPixel(10, 50));
        Bitmap seven = draw(7, false, 800);
        int white = 0;
        // The digit sits in the 50×50 middle; more than 50 pure white pixels there means the text
        // was drawn in white.
        for (int x = 25; x < 75; x++) {
            for (int y = 25; y < 75; y++) {
                if (seven.getPixel(x, y) == Color.WHITE) {
                    white++;
                }
            }
        }
        assertTrue(white > 50);
    }

    @Test
    public void emptyCellsAreGradientsOfTheTheme() {
        Bitmap light = draw(0, false, 800);
        // The corners sample the gradient ends: bottom-right (92,92) shows the first colour,
        // top-left (8,8) the second.
        assertNear(color(R.color.colorEmptyLight1), light.getPixel(92, 92));
        assertNear(color(R.color.colorEmptyLight2), light.getPixel(8, 8));
        Bitmap dark = draw(0, true, 800);
        assertNear(color(R.color.colorEmptyDark1), dark.getPixel(92, 92));
        assertNear(color(R.color.colorEmptyDark2), dark.getPixel(8, 8));
    }

    @Test
    public void borderGrowsWithScreenWidth() {
        assertEquals(color(R.color.color_3), draw(3, false, 320).getPixel(2, 50));
        // Pixel (2,50) is already block colour at width 320 but still transparent (0) at width
        // 1300, so the margin grows with the screen.
        assertEquals(0, draw(3, false, 1300).getPixel(2, 50));
    }
}
