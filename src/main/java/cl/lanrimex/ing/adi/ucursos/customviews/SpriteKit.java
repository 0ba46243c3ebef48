/*
 * Draws a fixed balloon onto a Canvas from shapes laid out in a 102 by 193 design space.
 * resizingBehaviorApply maps that space into the caller's target rectangle. drawBalloon then
 * translates and scales the canvas to the mapped frame, fills the body and basket with the given
 * color, and strokes the black string. It restores the canvas at the end.
 */
package cl.lanrimex.ing.adi.ucursos.customviews;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

public class SpriteKit {

    public enum ResizingBehavior {
        AspectFit, //!< The content is proportionally resized to fit into the target rectangle.
        AspectFill, //!< The content is proportionally resized to completely fill the target rectangle.
        Stretch, //!< The content is stretched to match the entire target rectangle.
        Center, //!< The content is centered in the target rectangle, but it is NOT resized.
    }

    /**
     * Keeps proportions inside a frame at the origin; for 51 by 96 the scale is min(51/102,
     * 96/193) ≈ 0.497, giving about 50.7 by 96, about 0.13 from the left edge.
     */
    public static void drawBalloon(Canvas canvas, int color, float width, float height) {
        drawBalloon(canvas, new RectF(0, 0, width, height), ResizingBehavior.AspectFit, color);
    }

    public static void drawBalloon(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int color) {

//// Resize to Target Frame
        canvas.save();
        RectF resizedFrame = resizingBehaviorApply(resizing, new RectF(0, 0, 102f, 193f), targetFrame);

        // Moving the origin to the frame corner and then scaling by frame size over design size
        // lets later coordinates stay in design units.
        canvas.translate(new PointF(resizedFrame.left, resizedFrame.top).x, new PointF(resizedFrame.left, resizedFrame.top).y);
        canvas.scale(resizedFrame.width() / 102f, resizedFrame.height() / 193f);

//// BalloonBody Drawing
        RectF balloonBodyRect = new RectF(3, 3, 99f, 114f);
        Path balloonBodyPath = new Path();
        balloonBodyPath.addOval(balloonBodyRect, Path.Direction.CW);
        Paint balloonBodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        balloonBodyPaint.setStyle(Paint.Style.FILL);
        balloonBodyPaint.setColor(color);
        canvas.drawPath(balloonBodyPath, balloonBodyPaint);

//// Knot Drawing
        RectF knotRect = new RectF(51f, 114f, 51f, 114f);
        Path knotPath = new Path();
        knotPath.moveTo(51f, 114f);
        Paint knotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        knotPaint.setStyle(Paint.Style.FILL);
        knotPaint.setColor(Color.GRAY);
        canvas.drawPath(knotPath, knotPaint);

//// RLine Drawing
        RectF rLineRect = new RectF(32.5f, 116f, 57.88f, 190.5f);
        // Two cubic curves run from under the body to the lower left, stroked 1 design unit wide,
        // so the width follows the scale.
        Path rLinePath = new Path();
        rLinePath.moveTo(53f, 116f);
        rLinePath.cubicTo(53f, 116f, 36.5f, 128.5f, 53.5f, 149.5f);
        rLinePath.cubicTo(70.5f, 170.5f, 32.5f, 190.5f, 32.5f, 190.5f);
        Paint rLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rLinePaint.setStrokeWidth(1f);
        rLinePaint.setStrokeJoin(Paint.Join.ROUND);
        rLinePaint.setStrokeCap(Paint.Cap.ROUND);
        rLinePaint.setStrokeMiter(10f);
        canvas.save();
        rLinePaint.setStyle(Paint.Style.STROKE);
        rLinePaint.setColor(Color.BLACK);
        canvas.drawPath(rLinePath, rLinePaint);
        canvas.restore();

//// Basket Drawing
        RectF basketRect = new RectF(42.5f, 108.35f, 58.5f, 120.35f);
        Path basketPath = new Path();
        basketPath.moveTo(50.5f, 120.35f);
        basketPath.lineTo(58.11f, 116.21f);
        basketPath.lineTo(55.2f, 109.5f);
        basketPath.lineTo(45.8f, 109.5f);
        basketPath.lineTo(42.89f, 116.21f);
        basketPath.lineTo(50.5f, 120.35f);
        basketPath.close();
        Paint basketPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        basketPaint.setStyle(Paint.Style.FILL);
        basketPaint.setColor(color);
        canvas.drawPath(basketPath, basketPaint);

        // Balances the first save so the translate and scale do not leak into the caller's later
        // drawing.
        canvas.restore();

    }

    /**
     * Returns rect scaled per behavior and centered on target; rect comes back unchanged when
     * equal to target or target is null, and Stretch returns target itself.
     */
    public static RectF resizingBehaviorApply(ResizingBehavior behavior, RectF rect, RectF target) {
        if (rect.equals(target) || target == null) {
            return rect;
        }

        if (behavior == ResizingBehavior.Stretch) {
            return target;
        }

        PointF size = new PointF();
        size.x = Math.abs(target.width() / rect.width());
        size.y = Math.abs(target.height() / rect.height());

        float scale = 0.0f;
        switch (behavior) {
            case AspectFit:
                scale = Math.min(size.x, size.y);
                break;
            case AspectFill:
                scale = Math.max(size.x, size.y);
                break;
            case Center:
                scale = 1.0f;
                break;
            default:
                break;
        }

        PointF newSize = new PointF(Math.abs(rect.width() * scale), Math.abs(rect.height() * scale));

        // Grows a zero-size rectangle at the target's center outward by half the new size each
        // way; with Center the result keeps rect's size even if it spills past target.
        RectF result = new RectF(target.centerX(), target.centerY(), target.centerX(), target.centerY());
        result.inset(-newSize.x / 2, -newSize.y / 2);

        return result;
    }
}
