/*
 * Gives Room the concrete database. createOpenHelper wires a delegate that creates, drops and
 * opens the two tables. createInvalidationTracker names the same tables, so LiveData queries over
 * them re-run after writes. Each DAO getter creates its implementation on first use and returns
 * that same object afterwards. The version and identity hash go to RoomOpenHelper, which uses them
 * to recognise the schema of a database file it opens.
 */
package org.solvivia.gratefuldead.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;

/**
 * The implementation Room.databaseBuilder looks up by name: the schema of the two tables that
 * AlbumDaoImpl and TrackDaoImpl query, and the DAOs handed out over it.
 */
public final class AppDatabase_Impl extends AppDatabase {
    private static final int VERSION = 1;
    private static final String IDENTITY_HASH = "album-track-1";

    private volatile AlbumDao albumDao;
    private volatile TrackDao trackDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        RoomOpenHelper.Delegate delegate = new RoomOpenHelper.Delegate(VERSION) {
            @Override
            protected void createAllTables(SupportSQLiteDatabase db) {
                // id_ is the autoincrement row key, while id holds the album's own id. One album
                // can therefore have several rows, for example one recommended and one favoured,
                // as album 1002 does in DaoRulesTest.
                db.execSQL("CREATE TABLE IF NOT EXISTS `AlbumEntity` (`id_` INTEGER PRIMARY KEY AUTOINCREMENT, `id` INTEGER NOT NULL, `slug` TEXT, `title` TEXT, `year` INTEGER NOT NULL, `date` TEXT, `displayDate` TEXT, `venue` TEXT, `location` TEXT, `views` INTEGER NOT NULL, `numTracks` INTEGER NOT NULL, `isRecommended` INTEGER NOT NULL, `isFavored` INTEGER NOT NULL)");
                // Every track column is NOT NULL, unlike the album text columns, so SQLite rejects
                // an insert that binds null to any of them.
                db.execSQL("CREATE TABLE IF NOT EXISTS `TrackEntity` (`id_` INTEGER PRIMARY KEY AUTOINCREMENT, `id` INTEGER NOT NULL, `audioUrl` TEXT NOT NULL, `duration` TEXT NOT NULL, `title` TEXT NOT NULL, `albumId` INTEGER NOT NULL, `albumTitle` TEXT NOT NULL, `timestamp` INTEGER NOT NULL)");
            }

            @Override
            protected void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `AlbumEntity`");
                db.execSQL("DROP TABLE IF EXISTS `TrackEntity`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            protected void onOpen(SupportSQLiteDatabase db) {
                // mDatabase is set before the tracker is initialised, so the tracker starts
                // against the database that has just been opened.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        };
        // The factory from the builder's configuration opens the file named there, "app_database"
        // from AppDatabase, and RoomOpenHelper as its callback drives the delegate above.
        return configuration.sqliteOpenHelperFactory.create(
                SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                        .name(configuration.name)
                        .callback(new RoomOpenHelper(configuration, delegate, IDENTITY_HASH))
                        .build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // The two empty maps mean there are no shadow tables or views. Only the two named tables
        // are watched, so a write to either re-runs the LiveData queries that read it.
        return new InvalidationTracker(this, new HashMap<>(), new HashMap<>(), "AlbumEntity", "TrackEntity");
    }

    @Override
    public void clearAllTables() {
        // The tests call this through a background thread, because Room asserts it is not on the
        // main thread.
        super.assertNotMainThread();
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        // Both deletes share one transaction. endTransaction without setTransactionSuccessful
        // rolls back, so either both tables are emptied or neither is.
        beginTransaction();
        try {
            // DELETE keeps the tables and their AUTOINCREMENT counters, so row ids do not restart
            // from 1 after a clear.
            db.execSQL("DELETE FROM `AlbumEntity`");
            db.execSQL("DELETE FROM `TrackEntity`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    @Override
    public synchronized AlbumDao albumDao() {
        if (albumDao == null) {
            albumDao = new AlbumDaoImpl(this);
        }
        return albumDao;
    }

    @Override
    public synchronized TrackDao trackDao() {
        if (trackDao == null) {
            trackDao = new TrackDaoImpl(this);
        }
        return trackDao;
    }
}
