/*
 * Stand-in for the maker's own snackbar library (cl.lanrimex.ing.adi.adisnackbarlib.ADISnackbar), which may not
 * be fetched: shows a Material Snackbar whose background colour tells the type of the message.
 */
package cl.lanrimex.ing.adi.adisnackbarlib;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

/**
 * Shows short messages in a Material {@link Snackbar}, coloured per {@link Type}.
 */
public class ADISnackbar {

	/**
	 * Kind of message, telling the background colour.
	 */
	public enum Type {
		NORMAL(0xFF323232),
		SUCCESS(0xFF2E7D32),
		WARNING(0xFFE65100),
		ERROR(0xFFC62828);

		private final int color;

		Type(int color) {
			this.color = color;
		}
	}

	public static void snackbar(String text, Fragment fragment) {
		snackbar(text, Type.NORMAL, fragment);
	}

	public static void snackbar(int textId, Type type, Fragment fragment) {
		snackbar(fragment.getString(textId), type, fragment);
	}

	/**
	 * Shows the text on the fragment's view (or its activity's content when the fragment has no view).
	 */
	public static void snackbar(String text, Type type, Fragment fragment) {
		View view = fragment.getView();
		if (view == null && fragment.getActivity() != null)
			view = fragment.getActivity().findViewById(android.R.id.content);
		show(text, type, view);
	}

	public static void snackbar(String text, Type type, View view, Context context) {
		show(text, type, view);
	}

	/**
	 * Shows the snackbar from the view's UI thread, as the callers may run on other threads (e.g. a page's
	 * script interface).
	 */
	private static void show(final String text, final Type type, final View view) {
		if (view == null)
			return;
		view.post(new Runnable() {
			@Override
			public void run() {
				Snackbar snackbar = Snackbar.make(view, text == null ? "" : text, Snackbar.LENGTH_LONG);
				snackbar.setBackgroundTint(type.color);
				snackbar.setTextColor(Color.WHITE);
				snackbar.show();
			}
		});
	}
}
