/*
 * Keeps one database instance per process. It is built lazily on the first request and exposes the
 * album and track DAOs over it.
 */
package org.solvivia.gratefuldead.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The app's Room database of favoured and recommended albums and played tracks. Room builds the
 * AppDatabase_Impl beside it.
 */
public abstract class AppDatabase extends RoomDatabase {
    private static volatile AppDatabase instance;

    public abstract AlbumDao albumDao();

    public abstract TrackDao trackDao();

    /**
     * synchronized means concurrent first calls build only one instance.
     */
    public static synchronized AppDatabase getDatabase(Context context) {
        if (instance == null) {
            // The application context is passed so that the long-lived singleton never keeps a
            // reference to an activity handed in as context.
            instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "app_database").build();
        }
        return instance;
    }
}
