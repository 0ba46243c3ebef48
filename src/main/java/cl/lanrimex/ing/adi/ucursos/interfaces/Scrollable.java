/*
 * A view whose vertical scroll can be read, set and reported to observable-scroll callbacks.
 */
package cl.lanrimex.ing.adi.ucursos.interfaces;

import android.view.ViewGroup;

public interface Scrollable {
    void setScrollViewCallbacks(ObservableScrollViewCallbacks scrollViewCallbacks);

    int getCurrentScrollY();

    void scrollVerticallyTo(int y);

    void setTouchInterceptionViewGroup(ViewGroup viewGroup);
}
