package cl.lanrimex.ing.adi.ucursos.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cl.lanrimex.ing.adi.ucursos.models.Event;
import cl.lanrimex.ing.adi.ucursos.models.Feed;
import cl.lanrimex.ing.adi.ucursos.models.Menu;

import java.util.Locale;

/**
 * Manages database access. Using getInstance to get instance.
 */
public class DBHelper extends SQLiteOpenHelper implements Cloneable {

    private final static String DATABASE_NAME = "UCURSOS.db";

    //Never decrement this value
    private final static int DATABASE_VERSION = 98;

    private static volatile DBHelper INSTANCE = null;

    /***Singleton***/

    private DBHelper(Context context) {
        // A change to DATABASE_VERSION is what triggers onUpgrade on installed databases.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Gets DBHelper instance or creates a new one if necessary
     * @param context app context
     * @return DBHelper instance
     */
    public static DBHelper getInstance(Context context) {
        // Double-checked locking; INSTANCE is volatile, so no thread sees a half-built helper.
        if (INSTANCE == null) {
            synchronized (DBHelper.class){
                if(INSTANCE == null)
                    INSTANCE = new DBHelper(context);
            }
        }
        return INSTANCE;
    }

    /**
     * Prevents cloning
     * @return nothing
     * @throws CloneNotSupportedException
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Keeps a second instance from escaping the singleton.
        throw new CloneNotSupportedException();
    }

    /***Model***/

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(Menu.getSqlCreateQuery());
        sqLiteDatabase.execSQL(Event.getSqlCreateQuery());
        sqLiteDatabase.execSQL(Feed.getSqlCreateQuery());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // These names must match the tables made by the model create queries, or old tables
        // survive the upgrade.
        String tableNames[] = {"menu_elements","events","feeds"};
        for(String tableName: tableNames)
            sqLiteDatabase.execSQL(String.format(Locale.getDefault(),"DROP TABLE IF EXISTS '%s';", tableName));
        this.onCreate(sqLiteDatabase);
    }
}
