/*
 * Holds the result of one decode, an SVG or a bitmap, and renders it to a Picture.
 */
package cl.lanrimex.ing.adi.ucursos.glide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.RectF;

import com.caverock.androidsvg.SVG;

@SuppressWarnings("WeakerAccess")
class UcampusImageResource {
    public SVG svg;
    public Bitmap bm;

    public UcampusImageResource(){}

    public void setSvg(SVG svg) {
        this.svg = svg;
    }

    public void setBm(Bitmap bm) {
        this.bm = bm;
    }

    public boolean hasImage(){
        return svg != null || bm != null;
    }

    /**
     * Prefers the SVG when both are set; otherwise it records the bitmap at its own pixel size, so
     * a 40x30 bitmap yields a 40x30 picture. Requires hasImage to be true.
     */
    public Picture renderToPicture() {
        if (svg != null) {
            return svg.renderToPicture();
        } else {
            Picture pic = new Picture();
            Canvas canvas = pic.beginRecording(bm.getWidth(), bm.getHeight());
            canvas.drawBitmap(bm, null, new RectF(0, 0, bm.getWidth(), bm.getHeight()), null);
            pic.endRecording();
            return pic;
        }
    }
}
