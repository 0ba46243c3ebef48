/*
 * Fragment hooks for its tag, the menu key, back presses and permission results.
 */
package cl.lanrimex.ing.adi.ucursos.interfaces;

public interface FragmentTitleInterface {
    String getCurrentTag();
    boolean onKeyDownMenu();
    boolean customBackPressed();
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
