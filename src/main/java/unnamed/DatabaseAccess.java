/*
 * Base for classes that reach the shared SQLite database. Subclasses call openDatabase to obtain a
 * writable handle from the helper singleton, then call closeDatabase when finished.
 */
package unnamed;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public abstract class DatabaseAccess {
    protected SQLiteDatabase db;
    protected Context context;

    protected DatabaseAccess(Context context) {
        // Keeps the application context, not the caller's, so a long-lived instance holds no
        // activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Open a writable database to perform any
     * operations.
     */

    protected final void openDatabase() throws SQLException {
        SdkDatabaseHelper dbHelper = SdkDatabaseHelper.getInstance(context);
        this.db = dbHelper.getWritableDatabase();
    }

    protected final void closeDatabase() {
        // Passes db to the helper's recreateActionTables without closing it, so openDatabase must
        // have set db first.
        SdkDatabaseHelper.recreateActionTables(this.db);
    }
}
