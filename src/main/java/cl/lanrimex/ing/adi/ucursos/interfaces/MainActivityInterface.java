/*
 * Operations the main activity offers its content: rebuilding the module menu, navigating by URL
 * or Intent through director, managing the floating action button and checking permissions.
 */
package cl.lanrimex.ing.adi.ucursos.interfaces;

import android.content.Intent;

import org.json.JSONArray;

public interface MainActivityInterface {
    void menu(String code);
    void menu(JSONArray json, String code, String subtitle);
    void director(String url);
    void director(String url, String title, String channel);
    void director(Intent intent);
    boolean onKeyDownMenu();
    void setupFAB(String url);
    void cleanFAB();
    void hideFAB();
    void showFAB();
    boolean hasToRequestPermission(int requestCode, String[] permissions);
}
