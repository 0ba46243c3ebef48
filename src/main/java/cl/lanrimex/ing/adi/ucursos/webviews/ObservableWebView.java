package cl.lanrimex.ing.adi.ucursos.webviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import cl.lanrimex.ing.adi.ucursos.enums.ScrollState;
import cl.lanrimex.ing.adi.ucursos.interfaces.ObservableScrollViewCallbacks;
import cl.lanrimex.ing.adi.ucursos.interfaces.Scrollable;

/**
 * WebView that reports its vertical scroll and the start and end of each touch to an
 * ObservableScrollViewCallbacks.
 */
public class ObservableWebView extends WebView implements Scrollable {
    private ObservableScrollViewCallbacks callbacks;
    private ViewGroup touchInterceptionViewGroup;
    private ScrollState scrollState = ScrollState.STOP;
    private int prevScrollY;
    private boolean firstScroll;
    private boolean dragging;

    public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Without callbacks, neither firstScroll nor prevScrollY is updated.
        if (callbacks == null) {
            return;
        }
        // Reported before firstScroll is cleared, so the callback sees true only on the first
        // change after a touch down.
        callbacks.onScrollChanged(t, firstScroll, dragging);
        // Only the first change after a touch down is reported as the first scroll.
        firstScroll = false;
        // Content moving up (scrollY growing) is UP, as in the scroll state of the callbacks.
        if (prevScrollY < t) {
            scrollState = ScrollState.UP;
        } else if (t < prevScrollY) {
            scrollState = ScrollState.DOWN;
        }
        // Equal offsets keep the last direction; prevScrollY follows every change.
        prevScrollY = t;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touch state is tracked only while callbacks are set.
        if (callbacks != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    firstScroll = dragging = true;
                    // Each touch starts with no direction, so the state reported on up or cancel
                    // comes only from scroll changes since this down.
                    scrollState = ScrollState.STOP;
                    callbacks.onDownMotionEvent();
                    if (touchInterceptionViewGroup != null) {
                        // Stops the parent from taking the gesture over while this view scrolls.
                        touchInterceptionViewGroup.requestDisallowInterceptTouchEvent(true);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    firstScroll = dragging = false;
                    callbacks.onUpOrCancelMotionEvent(scrollState);
                    break;
            }
        }
        // The event always reaches WebView as well, so its own scrolling and clicks still work;
        // the callbacks only observe.
        return super.onTouchEvent(ev);
    }

    @Override
    public void setScrollViewCallbacks(ObservableScrollViewCallbacks scrollViewCallbacks) {
        callbacks = scrollViewCallbacks;
    }

    @Override
    public int getCurrentScrollY() {
        return getScrollY();
    }

    @Override
    public void scrollVerticallyTo(int y) {
        scrollTo(0, y);
    }

    /**
     * While a touch scrolls this view, the given parent is asked not to intercept it.
     */
    @Override
    public void setTouchInterceptionViewGroup(ViewGroup viewGroup) {
        touchInterceptionViewGroup = viewGroup;
    }
}
