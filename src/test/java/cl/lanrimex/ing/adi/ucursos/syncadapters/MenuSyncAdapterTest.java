package cl.lanrimex.ing.adi.ucursos.syncadapters;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cl.lanrimex.ing.adi.ucursos.TestSupport;
import cl.lanrimex.ing.adi.ucursos.providers.MenuContentProvider;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MenuSyncAdapterTest {

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    @Test
    public void menuSyncFillsTheDrawerTable() throws Exception {
        TestSupport.signIn("jperez", "Alumno.2024");
        TestSupport.runSync(MenuContentProvider.AUTHORITY, UcursosApi.getInstance(TestSupport.context()).getAccount(), null);
        try (Cursor c = TestSupport.context().getContentResolver().query(MenuContentProvider.CONTENT_URI, null, null, null, null)) {
            assertTrue(c.getCount() > 3);
        }
    }
}
