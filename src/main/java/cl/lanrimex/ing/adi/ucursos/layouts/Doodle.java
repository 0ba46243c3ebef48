/*
 * Persists a single doodle (title, image, link, position and size) in a private SharedPreferences
 * file and reads it back. set copies the fields from a JSON object with short keys, or wipes them
 * on null. get rebuilds a Doodle and treats a missing or empty title as no doodle.
 */
package cl.lanrimex.ing.adi.ucursos.layouts;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class Doodle {
    private static final String PREFS_NAME = "UCURSOS_DOODLE";
    public String title;
    public String image;
    public String url;
    public int top, left;
    public int width, height;

    public Doodle(){}

    public static void set(Context context, JSONObject doodle){
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        if(doodle == null){
            editor.clear();
        } else {
            // Missing JSON keys are stored as empty strings or 0; for example {"t":"Hi","w":120}
            // saves width 120 and height 0.
            editor.putString("doodle_title", doodle.optString("t", ""))
                    .putString("doodle_image", doodle.optString("i", ""))
                    .putInt("doodle_width", doodle.optInt("w", 0))
                    .putInt("doodle_height", doodle.optInt("h", 0))
                    .putString("doodle_url", doodle.optString("u", ""))
                    .putInt("doodle_top", doodle.optInt("top", 0))
                    .putInt("doodle_left", doodle.optInt("left", 0));
        }
        // commit writes synchronously, so a following get sees the new values.
        editor.commit();
    }

    public static void clear(Context context){
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }

    public static Doodle get(Context context){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Doodle d = new Doodle();
        d.title = prefs.getString("doodle_title", "");
        // Returns before reading anything else, so callers get null rather than a Doodle without a
        // title.
        if(d.title.equals("")) return null;
        d.image = prefs.getString("doodle_image", "");
        d.url = prefs.getString("doodle_url", "");
        d.top = prefs.getInt("doodle_top", 0);
        d.left = prefs.getInt("doodle_left", 0);
        d.width = prefs.getInt("doodle_width", 0);
        d.height = prefs.getInt("doodle_height", 0);
        return d;
    }
}
