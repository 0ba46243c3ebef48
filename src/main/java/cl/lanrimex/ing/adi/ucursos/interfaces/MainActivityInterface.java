package cl.lanrimex.ing.adi.ucursos.interfaces;

import android.content.Intent;

import org.json.JSONArray;

/**
 * Navigation, menu, FAB and permission operations that the main activity exposes to its fragments.
 */
public interface MainActivityInterface {
    void menu(String json);
    void menu(JSONArray json, String subtitle, String code);
    void director(String url);
    void director(String url, String code, String subtitle);
    void director(Intent w);
    boolean onKeyDownMenu();
    void setupFAB(String tag);
    void cleanFAB();
    void hideFAB();
    void showFAB();
    boolean hasToRequestPermission(int permission, String[] permissions);
}
