/*
 * Any Throwable raised while DrawerLayout intercepts a touch event is printed and swallowed. The
 * event is then reported as not intercepted, so it goes on to the child views.
 */
package cl.lanrimex.ing.adi.ucursos.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * DrawerLayout que atrapa los errores lanzados al interceptar eventos táctiles
 */

public class HackyDrawerLayout extends DrawerLayout {

    public HackyDrawerLayout(Context context) {
        super(context);
    }

    public HackyDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HackyDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Reached only after a caught Throwable; false leaves the event for the children.
        return false;
    }
}
