/*
 * Draws one square board cell, filled by its number and shown with the number in white on top. The
 * border and corner radius are static and shared by every cell; they come from initSize and the
 * theme from initTheme, so both should be called before cells are drawn. Each view keeps its own
 * BlockItem and cellSize. onDraw reads the item's number once to pick the fill, draws the shape
 * inset by the border, then draws the number centered in the cell if it is positive.
 */
package com.md.numunite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.md.numunite.Model.BlockItem;

public class BlockView extends View {
    /**
     * Gap in pixels between the cell edge and the drawn shape, shared by all cells and set by
     * initSize.
     */
    static int border;
    static boolean isBlackTheme;
    /**
     * Corner radius for drawRoundRect, set together with border by initSize.
     */
    static float round;
    private BlockItem blockItem;
    private int cellSize;
    /**
     * Reused on every draw to hold the measured bounds of the number's text, so no new Rect is
     * made per frame.
     */
    private final Rect textBounds = new Rect();

    public BlockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only the empty-cell gradient depends on this flag; numbered cells use the same colors in
     * both themes.
     */
    public static void initTheme(boolean isBlackTheme) {
        BlockView.isBlackTheme = isBlackTheme;
    }

    // Border width and corner radius grow with the screen width
    public static void initSize(int widthScreen) {
        // The checks run in order and each later match overwrites the earlier one, so the last
        // threshold the width passes wins. For example, 800 passes 320, 480 and 720 but not 1080,
        // giving border 3 and round 12. Because the checks use strict greater-than, exactly 720
        // gives border 3 and round 10.
        border = 2;
        round = 5.0f;
        if (widthScreen > 320) {
            border = 2;
            round = 7.0f;
        }
        if (widthScreen > 480) {
            border = 3;
            round = 10.0f;
        }
        if (widthScreen > 720) {
            border = 3;
            round = 12.0f;
        }
        if (widthScreen > 1080) {
            border = 4;
            round = 14.0f;
        }
        if (widthScreen > 1200) {
            border = 4;
            round = 16.0f;
        }
    }

    /**
     * Only this constructor sets blockItem and cellSize, which onDraw needs for the shape and text
     * size.
     */
    public BlockView(Context context, BlockItem blockItem, int cellSize) {
        super(context);
        this.cellSize = cellSize;
        this.blockItem = blockItem;
    }

    public BlockItem getBlockItem() {
        return this.blockItem;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A new Paint is built on every draw, so style, shader and color left from the last frame
        // never carry over.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        int num = this.blockItem.getNum();
        // The gradient shader takes over from the color. A negative number matches none of these
        // branches, so the Paint keeps its default color and no text is drawn.
        if (num == 0) {
            // Empty cell: diagonal gradient from the bottom-right corner to the top-left
            if (isBlackTheme) {
                paint.setShader(new LinearGradient(this.cellSize, this.cellSize, 0.0f, 0.0f, ContextCompat.getColor(getContext(), R.color.colorEmptyDark1), ContextCompat.getColor(getContext(), R.color.colorEmptyDark2), Shader.TileMode.CLAMP));
            } else {
                paint.setShader(new LinearGradient(this.cellSize, this.cellSize, 0.0f, 0.0f, ContextCompat.getColor(getContext(), R.color.colorEmptyLight1), ContextCompat.getColor(getContext(), R.color.colorEmptyLight2), Shader.TileMode.CLAMP));
            }
        }
        if (num == 1) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.color_1));
        }
        if (num == 2) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.color_2));
        }
        if (num == 3) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.color_3));
        }
        if (num == 4) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.color_4));
        }
        if (num == 5) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.color_5));
        }
        if (num == 6) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.color_6));
        }
        if (num == 7) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.color_7));
        }
        if (num == 8) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.color_8));
        }
        if (num == 9) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.color_9));
        }
        if (num == 10) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.color_10));
        }
        if (num == 11) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.color_11));
        }
        if (num == 12) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.color_12));
        }
        if (num == 13) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.color_13));
        }
        if (num == 14) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.color_14));
        }
        if (num == 15) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.color_15));
        }
        if (num == 16) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.color_16));
        }
        if (num == 17) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.color_17));
        }
        if (num == 18) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.color_18));
        }
        if (num == 19) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.color_19));
        }
        if (num == 20) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.color_20));
        }
        if (num == 21) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.color_21));
        }
        if (num == 22) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.color_22));
        }
        if (num == 23) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.color_23));
        }
        if (num == 24) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.color_24));
        }
        // All numbers above 24 share one last color.
        if (num > 24) {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.color_25));
        }
        // The float-coordinate drawRoundRect overload needs API 21, so older devices get square
        // corners. With cellSize 100 and border 3 the shape spans 3 to 97, leaving a 6-pixel gap
        // between neighbouring cells.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawRoundRect(border, border, this.cellSize - border, this.cellSize - border, round, round, paint);
        } else {
            canvas.drawRect(border, border, this.cellSize - border, this.cellSize - border, paint);
        }
        if (this.blockItem.getNum() > 0) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(Color.WHITE);
            // For example, cellSize 210 gives a text size of 100.
            paint.setTextSize(this.cellSize / 2.1f);
            String textString = String.valueOf(this.blockItem.getNum());
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            paint.getTextBounds(textString, 0, textString.length(), this.textBounds);
            // The text bounds are measured from the baseline origin, so subtracting their exact
            // center from half the cell puts the glyphs' visual center at the cell center. Note
            // that cellSize / 2 is integer division.
            canvas.drawText(textString, this.cellSize / 2 - this.textBounds.exactCenterX(), this.cellSize / 2 - this.textBounds.exactCenterY(), paint);
        }
    }
}
