package cl.lanrimex.ing.adi.ucursos.decorations;

import android.content.Context;

/**
 * Divider between the rows of a RecyclerView, drawn with the theme's android:listDivider.
 */
public class DividerItemDecoration extends androidx.recyclerview.widget.DividerItemDecoration {

    /**
     * @param orientation 1 (vertical) for a vertical list, 0 (horizontal) for a horizontal one
     */
    public DividerItemDecoration(Context context, int orientation) {
        // Same behaviour as the androidx decoration; the orientation is passed through unchanged.
        super(context, orientation);
    }
}
