/*
 * Opens the SQLite database file "devtodev.db" at schema version 3 and creates its schema.
 * SQLiteOpenHelper calls onCreate for a new file and onUpgrade for a file with a lower version,
 * and onUpgrade simply reruns onCreate, so every schema step has to be safe to repeat. onCreate
 * first creates the tables and then checks deviceIdentifiers for a missing column, in that order.
 */
package app.value

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.devtodev.analytics.internal.logger.Logger

/**
 * If the version argument is raised past 3, existing files go through onUpgrade, which here means
 * a full rerun of onCreate.
 */
internal class StorageHelper(context: Context, sqlContract: ColumnsContract) : SQLiteOpenHelper(context, "devtodev.db", null, 3) {

    /**
     * Exposes the contract given at construction.
     */
    val contract = sqlContract

    override fun onCreate(db: SQLiteDatabase) {
        // This message is also logged when onUpgrade reruns onCreate, so on its own it does not
        // mean a fresh install.
        Logger.debug("It's a clean launch of the SDK", null)
        Logger.debug("[Database Module] Successfully opened connection to database at ${db.path}", null)
        // Each statement uses IF NOT EXISTS, so an existing table is left untouched and no column
        // is added to it; a new column needs its own ALTER step like the one below. In users,
        // UNIQUE(projectId, userId) still allows several rows with a null userId for one project,
        // because SQLite treats nulls as distinct.
        val createTableStatements = listOf(
            "CREATE TABLE IF NOT EXISTS projects (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                    "applicationKey TEXT NOT NULL UNIQUE,\n" +
                    "activeUserId INTEGER,\n" +
                    "trackingAvailable INTEGER,\n" +
                    "applicationBundle TEXT,\n" +
                    "applicationVersion TEXT,\n" +
                    "applicationBuildVersion TEXT,\n" +
                    "configuration TEXT DEFAULT '{}' NOT NULL,\n" +
                    "isReferralSent TEXT,\n" +
                    "savedTime INTEGER,\n" +
                    "categoriesVersion INTEGER,\n" +
                    "isMigrated INTEGER DEFAULT 0 NOT NULL\n" +
                    ");",

            "CREATE TABLE IF NOT EXISTS users (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                    "projectId INTEGER NOT NULL CONSTRAINT users_projects_id_fk REFERENCES projects (_id),\n" +
                    "level INTEGER DEFAULT 1 NOT NULL,\n" +
                    "sessionId INTEGER,\n" +
                    "userId TEXT,\n" +
                    "previousUserId TEXT,\n" +
                    "lastForegroundTime INTEGER,\n" +
                    "lastBackgroundTime INTEGER,\n" +
                    "isDefaultUser INTEGER,\n" +
                    "isResourceAggregationEnable INTEGER,\n" +
                    "UNIQUE(projectId, userId));",
            "CREATE TABLE IF NOT EXISTS events (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                    "userId INTEGER CONSTRAINT events_users_id_fk REFERENCES users(_id),\n" +
                    "code TEXT,\n" +
                    "eventJson TEXT\n" +
                    ");",
            "CREATE TABLE IF NOT EXISTS reports (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                    "userId INTEGER CONSTRAINT reports_users_id_fk REFERENCES users(_id),\n" +
                    "packagesJson TEXT,\n" +
                    "uuid TEXT DEFAULT '{}' NOT NULL\n" +
                    ");",
            "CREATE TABLE IF NOT EXISTS levelResource (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                    "userId INTEGER CONSTRAINT levelResource_users_id_fk REFERENCES users(_id),\n" +
                    "type INTEGER NOT NULL,\n" +
                    "name TEXT,\n" +
                    "amount INTEGER NOT NULL\n" +
                    ");",
            "CREATE TABLE IF NOT EXISTS currencyAccrualResources (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                    "userId INTEGER CONSTRAINT currencyAccrualResources_users_id_fk REFERENCES users(_id),\n" +
                    "type INTEGER NOT NULL,\n" +
                    "name TEXT,\n" +
                    "amount INTEGER NOT NULL,\n" +
                    "source TEXT,\n" +
                    "timestamp INTEGER NOT NULL\n" +
                    ");",
            "CREATE TABLE IF NOT EXISTS deviceIdentifiers (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                    "projectId INTEGER NOT NULL CONSTRAINT identifiers_projects_id_fk REFERENCES projects (_id),\n" +
                    "deviceIdentifier TEXT,\n" +
                    "previousDeviceIdentifier TEXT,\n" +
                    "devtodevId INTEGER,\n" +
                    "crossPlatformDevtodevId INTEGER,\n" +
                    "uuid TEXT\n" +
                    ");",
            "CREATE TABLE IF NOT EXISTS devToDevUuid (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                    "uuid TEXT\n" +
                    ");",
            "CREATE TABLE IF NOT EXISTS paymentMarks (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                    "projectId INTEGER CONSTRAINT realPaymentMarks_projects_id_fk REFERENCES projects(_id),\n" +
                    "orderId TEXT\n" +
                    ");",
            "CREATE TABLE IF NOT EXISTS tutorialMarkEntry (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                    "userId INTEGER CONSTRAINT tutorialMarkEntry_users_id_fk REFERENCES users(_id),\n" +
                    "step INTEGER\n" +
                    ");",
            "CREATE TABLE IF NOT EXISTS peopleCards (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                    "userId INTEGER CONSTRAINT peopleCardEntry_users_id_fk REFERENCES  users(_id),\n" +
                    "json TEXT DEFAULT '[]',\n" +
                    "updated INTEGER DEFAULT 0 NOT NULL,\n" +
                    "cleared INTEGER DEFAULT 0 NOT NULL,\n" +
                    "changedKeys TEXT\n" +
                    ");",

            "CREATE TABLE IF NOT EXISTS messagingCategory (\n" +
                    "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                    "identifier TEXT,\n" +
                    "buttons TEXT);",
            "CREATE TABLE IF NOT EXISTS sdkTools (\n" +
                    "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                    "metadata TEXT DEFAULT '[]');",

            "CREATE TABLE IF NOT EXISTS subscriptions (\n" +
                    "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                    "projectId INTEGER NOT NULL CONSTRAINT identifiers_projects_id_fk REFERENCES projects (_id),\n" +
                    "alreadySendRestoreEvent INTEGER DEFAULT 0 NOT NULL \n" +
                    ");"
        )

        // Statements run one at a time in list order; if one fails, execSQL throws out of onCreate
        // and the remaining statements are skipped.
        for (item in createTableStatements) {
            db.execSQL(item)
        }


        // The query is used only for its column names, which the cursor reports even when the
        // table is empty; it must run after the CREATE loop, or it would fail on a missing table.
        val query = "SELECT * FROM deviceIdentifiers"
        val cursor = db.rawQuery(query, null)

        val columnNames = cursor.columnNames
        val requiredColumnName = "devtodevIdTimestamp"

        // The name array is already held in a local, so the cursor can be closed before the ALTER
        // runs.
        cursor.close()

        // ADD COLUMN fails when the column already exists, so it is issued only if the column is
        // missing. A fresh install always takes this branch, since the CREATE statement above
        // lacks devtodevIdTimestamp.
        val queries = if(columnNames.asSequence().contains(requiredColumnName).not())
            listOf("ALTER TABLE deviceIdentifiers ADD COLUMN devtodevIdTimestamp INTEGER")
        else
            listOf()

        for (item in queries) {
            db.execSQL(item)
        }

    }

    /**
     * Ignores both version numbers and reruns onCreate. For example, opening a version 2 file adds
     * any listed table it lacks and the timestamp column if it is absent, and leaves the other
     * columns of existing tables as they are.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onCreate(db)
    }

    /**
     * The empty body stops the base class from throwing when a lower version is requested, so such
     * a file opens with its schema unchanged.
     */
    override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }
}
