/*
 * Implements TrackDao on Room. The constructor builds three write statements once, and later calls
 * reuse them. Each read acquires a pooled RoomSQLiteQuery, copies every cursor row column by
 * column into a new TrackEntity, and then closes the cursor. upsert, deleteTrack and trimToLimit
 * open a transaction and hand this DAO to TrackDao.TrackDaoDefaults helpers, so whatever those
 * helpers do through the DAO runs inside that outer transaction. observeAll gives its query to
 * Room's invalidation tracker, which runs it again after the TrackEntity table changes.
 */
package org.solvivia.gratefuldead.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room access for TrackEntity rows. Each write runs in a transaction, so a throw rolls it back.
 * Reads return only rows with a positive timestamp, so rows stored with timestamp 0 or below never
 * show up and deleteOlderThan never removes them.
 */
public final class TrackDaoImpl implements TrackDao {
    /**
     * Every statement, query and transaction in this DAO goes through this one database.
     */
    private final RoomDatabase database;

    /**
     * Writes a whole entity with INSERT OR REPLACE, so a conflicting row is replaced instead of
     * the insert failing.
     */
    private final EntityInsertionAdapter<TrackEntity> insertAdapter;

    /**
     * Matches rows on id_ only, so the entity's other fields play no part in a delete.
     */
    private final EntityDeletionOrUpdateAdapter<TrackEntity> deleteAdapter;

    /**
     * One compiled statement reused across calls. It must be released after each use, which
     * deleteOlderThan does in its finally block.
     */
    private final SharedSQLiteStatement deleteOlderAdapter;

    /**
     * Only builds the adapters. No SQL runs until one of the DAO methods is called.
     */
    public TrackDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter<TrackEntity>(database) {
            @Override
            public String createQuery() {
                // nullif turns a bound row id of 0 into NULL. A new entity built with the default
                // row id of 0 therefore writes NULL for id_ rather than 0, while a row id such as
                // 7 is written as given.
                return "INSERT OR REPLACE INTO `TrackEntity` (`id_`,`id`,`audioUrl`,`duration`,`title`,`albumId`,`albumTitle`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, TrackEntity value) {
                // Bind positions 1 to 8 follow the column order in createQuery. Adding or
                // reordering a column means changing both places together.
                statement.bindLong(1, value.getRowId());
                statement.bindLong(2, value.getId());
                // Nullable strings go through bindNull, so a null getter stores SQL NULL in that
                // column.
                if (value.getAudioUrl() == null) {
                    statement.bindNull(3);
                }
                else {
                    statement.bindString(3, value.getAudioUrl());
                }
                if (value.getDuration() == null) {
                    statement.bindNull(4);
                }
                else {
                    statement.bindString(4, value.getDuration());
                }
                if (value.getTitle() == null) {
                    statement.bindNull(5);
                }
                else {
                    statement.bindString(5, value.getTitle());
                }
                statement.bindLong(6, value.getAlbumId());
                if (value.getAlbumTitle() == null) {
                    statement.bindNull(7);
                }
                else {
                    statement.bindString(7, value.getAlbumTitle());
                }
                // The stored timestamp decides visibility: reads skip the row unless this value is
                // above 0.
                statement.bindLong(8, value.getTimestamp());
            }
        };
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter<TrackEntity>(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `TrackEntity` WHERE `id_` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, TrackEntity value) {
                // Only the row id is bound, so an entity whose row id was never assigned cannot
                // match a stored row by its other fields.
                statement.bindLong(1, value.getRowId());
            }
        };
        this.deleteOlderAdapter = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Both bounds are strict. With a cutoff of 1000, rows at 1 to 999 are deleted and
                // a row at exactly 1000 stays.
                return "DELETE FROM TrackEntity WHERE timestamp > 0 AND timestamp < ?";
            }
        };
    }

    @Override
    public void delete(TrackEntity track) {
        // Room check that fails fast if this blocking call is made from inside a suspending Room
        // transaction.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Runs the DELETE bound to this entity's row id. The count of deleted rows is
            // discarded.
            this.deleteAdapter.handle(track);
            // Marking success before endTransaction is what commits; reaching endTransaction
            // without it rolls back.
            this.database.setTransactionSuccessful();
        }
        finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void upsert(TrackEntity track) {
        this.database.beginTransaction();
        try {
            // Passes this DAO to the shared helper, so any DAO calls the helper makes join the
            // transaction opened above.
            TrackDao.TrackDaoDefaults.upsert(this, track);
            this.database.setTransactionSuccessful();
        }
        finally {
            this.database.endTransaction();
        }
    }

    /**
     * Delegates to deleteIfTimestampPositive in one transaction, so whatever it writes commits or
     * rolls back as a unit.
     */
    @Override
    public void deleteTrack(TrackEntity track) {
        this.database.beginTransaction();
        try {
            TrackDao.TrackDaoDefaults.deleteIfTimestampPositive(this, track);
            this.database.setTransactionSuccessful();
        }
        finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void deleteOlderThan(long timestamp) {
        this.database.assertNotSuspendingTransaction();
        // Takes the shared compiled statement; the finally block must hand it back.
        final SupportSQLiteStatement _stmt = this.deleteOlderAdapter.acquire();
        // Binding happens before the transaction opens; only the execution runs inside it.
        _stmt.bindLong(1, timestamp);
        this.database.beginTransaction();
        try {
            // Returns the number of deleted rows, which this method does not use.
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        }
        finally {
            this.database.endTransaction();
            // Released after endTransaction so the next caller can reuse the same statement, even
            // when the delete threw.
            this.deleteOlderAdapter.release(_stmt);
        }
    }

    @Override
    public TrackEntity getById(int id) {
        // Filters on the id column, not the row key id_. LIMIT 1 returns at most one row even if
        // several share the id, and a row with timestamp 0 or below makes this return null.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM TrackEntity WHERE id = ? AND timestamp > 0 LIMIT 1", 1);
        _statement.bindLong(1, id);
        this.database.assertNotSuspendingTransaction();
        // No in-memory copy of the cursor and no cancellation signal.
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            // Column positions are looked up by name once per query; a missing column throws here
            // before any row is read.
            final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "id_");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfAudioUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "audioUrl");
            final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "albumId");
            final int _cursorIndexOfAlbumTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "albumTitle");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            final TrackEntity _result;
            // An empty result makes moveToFirst false, so the method returns null instead of
            // throwing.
            if (_cursor.moveToFirst()) {
                final long _tmpRowId = _cursor.getLong(_cursorIndexOfRowId);
                final int _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpAudioUrl = _cursor.getString(_cursorIndexOfAudioUrl);
                final String _tmpDuration = _cursor.getString(_cursorIndexOfDuration);
                final String _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                final int _tmpAlbumId = _cursor.getInt(_cursorIndexOfAlbumId);
                final String _tmpAlbumTitle = _cursor.getString(_cursorIndexOfAlbumTitle);
                final long _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                // The TrackEntity constructor rejects null strings, so a NULL in audioUrl,
                // duration, title or albumTitle throws here.
                _result = new TrackEntity(_tmpRowId, _tmpId, _tmpAudioUrl, _tmpDuration, _tmpTitle, _tmpAlbumId, _tmpAlbumTitle, _tmpTimestamp);
            }
            else {
                _result = null;
            }
            return _result;
        }
        finally {
            // Runs on success and on a throw, returning the cursor and the pooled query.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public LiveData<List<TrackEntity>> observeAll() {
        // Acquired once for the LiveData and reused on every rerun. The order is newest timestamp
        // first, capped at 200 rows.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM TrackEntity WHERE timestamp > 0 ORDER BY timestamp DESC LIMIT 200", 0);
        // Watching the TrackEntity table makes Room run the callable again after writes to it;
        // false means the query is not wrapped in a transaction.
        return this.database.getInvalidationTracker().createLiveData(new String[] {"TrackEntity"}, false, new Callable<List<TrackEntity>>() {
            @Override
            public List<TrackEntity> call() {
                // Room runs this callable on its query executor, once per invalidation while the
                // LiveData is active.
                final Cursor _cursor = DBUtil.query(TrackDaoImpl.this.database, _statement, false, null);
                try {
                    final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "id_");
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfAudioUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "audioUrl");
                    final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
                    final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
                    final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "albumId");
                    final int _cursorIndexOfAlbumTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "albumTitle");
                    final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
                    // Presized to the row count, so adding up to 200 items never grows the list.
                    final List<TrackEntity> _result = new ArrayList<TrackEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final TrackEntity _item;
                        final long _tmpRowId = _cursor.getLong(_cursorIndexOfRowId);
                        final int _tmpId = _cursor.getInt(_cursorIndexOfId);
                        final String _tmpAudioUrl = _cursor.getString(_cursorIndexOfAudioUrl);
                        final String _tmpDuration = _cursor.getString(_cursorIndexOfDuration);
                        final String _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                        final int _tmpAlbumId = _cursor.getInt(_cursorIndexOfAlbumId);
                        final String _tmpAlbumTitle = _cursor.getString(_cursorIndexOfAlbumTitle);
                        final long _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                        _item = new TrackEntity(_tmpRowId, _tmpId, _tmpAudioUrl, _tmpDuration, _tmpTitle, _tmpAlbumId, _tmpAlbumTitle, _tmpTimestamp);
                        _result.add(_item);
                    }
                    return _result;
                }
                finally {
                    // Only the cursor is closed here; the statement stays bound to this LiveData
                    // for later reruns.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The pooled query goes back only when this callable is garbage collected, not
                // after each run.
                _statement.release();
            }
        });
    }

    @Override
    public void trimToLimit() {
        this.database.beginTransaction();
        try {
            // Delegates under a transaction, so the helper's writes commit together or not at all.
            TrackDao.TrackDaoDefaults.trimToLimit(this);
            this.database.setTransactionSuccessful();
        }
        finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void insertTrack(TrackEntity track) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Goes through the INSERT OR REPLACE adapter, so a row id of 0 is written as NULL.
            this.insertAdapter.insert(track);
            this.database.setTransactionSuccessful();
        }
        finally {
            this.database.endTransaction();
        }
    }

    @Override
    public List<TrackEntity> getAllSnapshot() {
        // Same filter, order and 200-row cap as observeAll, but runs once on the calling thread
        // and returns a plain list.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM TrackEntity WHERE timestamp > 0 ORDER BY timestamp DESC LIMIT 200", 0);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "id_");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfAudioUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "audioUrl");
            final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "albumId");
            final int _cursorIndexOfAlbumTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "albumTitle");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            final List<TrackEntity> _result = new ArrayList<TrackEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final TrackEntity _item;
                final long _tmpRowId = _cursor.getLong(_cursorIndexOfRowId);
                final int _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpAudioUrl = _cursor.getString(_cursorIndexOfAudioUrl);
                final String _tmpDuration = _cursor.getString(_cursorIndexOfDuration);
                final String _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                final int _tmpAlbumId = _cursor.getInt(_cursorIndexOfAlbumId);
                final String _tmpAlbumTitle = _cursor.getString(_cursorIndexOfAlbumTitle);
                final long _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                _item = new TrackEntity(_tmpRowId, _tmpId, _tmpAudioUrl, _tmpDuration, _tmpTitle, _tmpAlbumId, _tmpAlbumTitle, _tmpTimestamp);
                _result.add(_item);
            }
            return _result;
        }
        finally {
            _cursor.close();
            _statement.release();
        }
    }
}
