/*
 * Receives scroll position changes and the start and end of touch gestures from a scrollable view.
 */
package cl.lanrimex.ing.adi.ucursos.interfaces;

import cl.lanrimex.ing.adi.ucursos.enums.ScrollState;

public interface ObservableScrollViewCallbacks {
    void onScrollChanged(final int scrollY, final boolean firstScroll, final boolean dragging);
    void onDownMotionEvent();
    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
