package cl.lanrimex.ing.adi.ucursos.adapters;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter over a Cursor; subclasses bind each row in onBindViewHolderCursor, with the
 * cursor already moved to that row. Rows are identified by their "_id" column.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private Cursor cursor;

    public CursorRecyclerAdapter(Cursor cursor) {
        this.cursor = cursor;
        // Stable ids depend on every row carrying an "_id" column.
        setHasStableIds(true);
    }

    public abstract void onBindViewHolderCursor(VH holder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // The cursor is moved before binding, so subclasses read the current row and must not move
        // it themselves.
        cursor.moveToPosition(position);
        onBindViewHolderCursor(holder, cursor);
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public long getItemId(int position) {
        // This also moves the cursor, so the cursor's position after this call is not the last
        // bound row.
        if (cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(cursor.getColumnIndex("_id"));
        }
        return RecyclerView.NO_ID;
    }

    /**
     * Swaps in a new cursor and returns the old one without closing it (the loader owns it).
     */
    public Cursor swapCursor(Cursor newCursor) {
        // Returning null here keeps changeCursor from closing the cursor that is still in use.
        if (newCursor == cursor) {
            return null;
        }
        Cursor oldCursor = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        return oldCursor;
    }

    /**
     * Changes the cursor and closes the old one.
     */
    public void changeCursor(Cursor newCursor) {
        // Unlike swapCursor, this adapter becomes the owner of the old cursor and closes it.
        Cursor oldCursor = swapCursor(newCursor);
        if (oldCursor != null) {
            oldCursor.close();
        }
    }
}
