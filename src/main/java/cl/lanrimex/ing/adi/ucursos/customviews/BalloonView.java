/*
 * Draws a balloon figure by handing SpriteKit a frame built from an integer multiplier and a fill
 * color. Both values come from XML style attributes when the view is built, and the accessors can
 * change them later.
 */
package cl.lanrimex.ing.adi.ucursos.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import cl.lanrimex.ing.adi.ucursos.R;

/**
 * A Simple view for PaintCode generated balloon.
 */
public class BalloonView extends View {

    /**
     * Base frame size in canvas units, multiplied by dimension in onDraw; dimension 2 gives a 102
     * by 192 frame.
     */
    private static final int BASE_WIDTH = 51;
    private static final int BASE_HEIGHT = 96;
    private int color = Color.RED;
    /**
     * Stays 0 until init runs, which sets it to the XML value or to 1 when the attribute is
     * absent; at 0 the frame is empty and nothing shows.
     */
    private int dimension = 0;

    public BalloonView(Context context) {
        super(context);
        init(null, 0);
    }

    public BalloonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public BalloonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {

        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.BalloonView, defStyle, 0);

        dimension = a.getInt(R.styleable.BalloonView_dimension, 1);
        color = a.getColor(R.styleable.BalloonView_color, Color.RED);

        // Returns the TypedArray to the framework once both values have been copied into fields.
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The frame is 51*d wide and 96*d tall.
        SpriteKit.drawBalloon(canvas, color, BASE_WIDTH * dimension, BASE_HEIGHT * dimension);
    }

    public int getDimension() {
        return dimension;
    }

    /**
     * Only stores the value; it applies the next time the view draws.
     */
    public void setDimension(int dimension) {
        this.dimension = dimension;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
