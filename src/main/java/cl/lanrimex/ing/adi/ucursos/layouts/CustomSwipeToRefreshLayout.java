/*
 * Swipe-to-refresh container that leaves horizontal drags to its children. When it is given a
 * listener of its own OnRefreshListener type, it only starts a pull while that listener reports
 * the content is at the top. Both constructors apply the app's refresh indicator colours.
 */
package cl.lanrimex.ing.adi.ucursos.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cl.lanrimex.ing.adi.ucursos.R;

/**
 * SwipeRefreshLayout que ignora los gestos horizontales y solo refresca cuando el listener indica que se está arriba
 */

@SuppressWarnings("unused")
public class CustomSwipeToRefreshLayout extends SwipeRefreshLayout{
    /**
     * Consulted while touches are intercepted; returning false keeps a pull from starting even if
     * the gesture is vertical.
     */
    public interface OnRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
        boolean onTop();
    }
    private OnRefreshListener listener;

    private float mPrevX;
    private int mTouchSlop;

    public CustomSwipeToRefreshLayout(Context context) {
        super(context);
        color();
    }

    public CustomSwipeToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        color();
    }

    private void color(){
        setProgressBackgroundColorSchemeResource(R.color.general_background);
        setColorSchemeResources(
                R.color.primary,
                R.color.primary_dark,
                R.color.primary_pressed,
                R.color.accent);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPrevX = MotionEvent.obtain(event).getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: with a slop of 8 px, a touch down at x=100 that moves to x=110 differs
                // by 10, so the gesture is left to the child.
                boolean horizontal = Math.abs(event.getX() - mPrevX) > mTouchSlop;
                if (horizontal) {
                    return false;
                }
        }
        // Without a custom listener the base behaviour applies unchanged; with one, both onTop and
        // the base check must agree to intercept.
        return listener == null ?
                super.onInterceptTouchEvent(event) :
                (listener.onTop() && super.onInterceptTouchEvent(event));
    }

    /**
     * onTop only takes effect through this overload, since the field is set only here; the base
     * listener is still registered so refreshes fire.
     */
    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
        super.setOnRefreshListener(listener);
    }
}
