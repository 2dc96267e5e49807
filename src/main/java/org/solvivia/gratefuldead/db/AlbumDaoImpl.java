/*
 * Reads and writes album rows in the AlbumEntity SQLite table through Room. Two flag columns,
 * isRecommended and isFavored, mark which list a row belongs to. Writes use an insert adapter, a
 * delete-by-row-id adapter and two shared delete statements, all built once in the constructor and
 * reused on each call; each write runs inside a transaction it opens itself. The composite
 * operations (trimFavored, saveRecommended, removeFavored, addFavored) run the interface's default
 * logic inside one outer transaction, so the writes it makes commit or roll back together. Reads
 * are either LiveData queries that rerun whenever the table changes, or blocking one-shot queries
 * returning a list or a single entity, each mapping cursor columns to AlbumEntity by name.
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

import app.model.Album;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class AlbumDaoImpl implements AlbumDao {
   /**
    * Shared by every adapter, statement and query below; all transactions are opened and closed on
    * it.
    */
   private final RoomDatabase database;

   /**
    * Binds one entity per insert into the INSERT OR REPLACE statement; reused for single and list
    * inserts.
    */
   private final EntityInsertionAdapter<AlbumEntity> insertionAdapter;

   /**
    * Deletes by primary row id only, ignoring every other field of the entity passed in.
    */
   private final EntityDeletionOrUpdateAdapter<AlbumEntity> deletionAdapter;

   /**
    * Reusable compiled statement; must be acquired before use and released afterwards so later
    * calls can take it again.
    */
   private final SharedSQLiteStatement deleteRecommendedStatement;

   /**
    * Same acquire-and-release rule as the recommended delete; its one parameter is rebound on each
    * call.
    */
   private final SharedSQLiteStatement deleteFavoredBeforeStatement;

   /**
    * Only builds the statement holders; no SQL runs against the database until a method below uses
    * them.
    */
   public AlbumDaoImpl(RoomDatabase database) {
      this.database = database;
      this.insertionAdapter = new EntityInsertionAdapter<AlbumEntity>(database) {
        @Override
        public String createQuery() {
          // The 13 column names must stay in the same order as the bind indexes below. nullif(?,
          // 0) turns a row id of 0 into NULL, so the row is not stored with 0 as its key, and OR
          // REPLACE makes a conflicting existing row be replaced instead of the insert failing.
          return "INSERT OR REPLACE INTO `AlbumEntity` (`id_`,`id`,`slug`,`title`,`year`,`date`,`displayDate`,`venue`,`location`,`views`,`numTracks`,`isRecommended`,`isFavored`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
        }

        @Override
        public void bind(SupportSQLiteStatement statement,
            AlbumEntity entity) {
          // Example: rowId 0 is bound as 0 and becomes NULL through nullif; rowId 17 stays 17 and
          // targets that existing row id.
          statement.bindLong(1, entity.getRowId());
          statement.bindLong(2, entity.getAlbumId());
          // Nullable text columns are bound as NULL explicitly because bindString does not take a
          // null value; the same pattern repeats for each string column.
          if (entity.getSlug() == null) {
            statement.bindNull(3);
          } else {
            statement.bindString(3, entity.getSlug());
          }
          if (entity.getTitle() == null) {
            statement.bindNull(4);
          } else {
            statement.bindString(4, entity.getTitle());
          }
          statement.bindLong(5, entity.getYear());
          if (entity.getDate() == null) {
            statement.bindNull(6);
          } else {
            statement.bindString(6, entity.getDate());
          }
          if (entity.getDisplayDate() == null) {
            statement.bindNull(7);
          } else {
            statement.bindString(7, entity.getDisplayDate());
          }
          if (entity.getVenue() == null) {
            statement.bindNull(8);
          } else {
            statement.bindString(8, entity.getVenue());
          }
          if (entity.getLocation() == null) {
            statement.bindNull(9);
          } else {
            statement.bindString(9, entity.getLocation());
          }
          statement.bindLong(10, entity.getViews());
          statement.bindLong(11, entity.getNumTracks());
          // The two flags are plain ints; the queries below select rows where a flag equals 1.
          statement.bindLong(12, entity.getRecommended());
          statement.bindLong(13, entity.getFavored());
        }
      };
      this.deletionAdapter = new EntityDeletionOrUpdateAdapter<AlbumEntity>(database) {
        @Override
        public String createQuery() {
          // The only key used for deleting a single entity; an entity whose row id matches no row
          // deletes nothing.
          return "DELETE FROM `AlbumEntity` WHERE `id_` = ?";
        }

        @Override
        public void bind(SupportSQLiteStatement statement,
            AlbumEntity entity) {
          statement.bindLong(1, entity.getRowId());
        }
      };
      this.deleteRecommendedStatement = new SharedSQLiteStatement(database) {
        @Override
        public String createQuery() {
          // Clears every recommended row at once, whatever other columns it holds.
          final String _query = "DELETE FROM AlbumEntity WHERE isRecommended = 1";
          return _query;
        }
      };
      this.deleteFavoredBeforeStatement = new SharedSQLiteStatement(database) {
        @Override
        public String createQuery() {
          // Strict less-than: the row whose id_ equals the bound value is kept, and rows with
          // isFavored other than 1 are never touched.
          final String _query = "DELETE FROM AlbumEntity WHERE isFavored = 1 AND id_ < ?";
          return _query;
        }
      };
    }

    @Override
    public void trimFavored() {
        // The outer transaction makes the default trimming logic's reads and deletes commit
        // together, or roll back together if it throws.
        database.beginTransaction();
        try {
            AlbumDao.AlbumDaoDefaults.trimFavored(this);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public LiveData<List<AlbumEntity>> getRecommended() {
        // Text ordering on date, so rows sort by the string as stored; at most 200 rows are
        // returned.
        final String _sql = "SELECT * FROM AlbumEntity WHERE isRecommended = 1 ORDER BY date ASC LIMIT 200";
        // No parameters to bind, so the same statement serves every rerun of the query.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The LiveData reruns the callable whenever AlbumEntity is invalidated by a write; false
        // means each run is not wrapped in a transaction.
        return database.getInvalidationTracker().createLiveData(new String[]{"AlbumEntity"}, false, new Callable<List<AlbumEntity>>() {
            @Override
            public List<AlbumEntity> call() {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    // Indexes are looked up by column name once per run, before the row loop; a
                    // missing column throws here rather than yielding wrong fields.
                    final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "id_");
                    final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "slug");
                    final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
                    final int _cursorIndexOfYear = CursorUtil.getColumnIndexOrThrow(_cursor, "year");
                    final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
                    final int _cursorIndexOfDisplayDate = CursorUtil.getColumnIndexOrThrow(_cursor, "displayDate");
                    final int _cursorIndexOfVenue = CursorUtil.getColumnIndexOrThrow(_cursor, "venue");
                    final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
                    final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(_cursor, "views");
                    final int _cursorIndexOfNumTracks = CursorUtil.getColumnIndexOrThrow(_cursor, "numTracks");
                    final int _cursorIndexOfIsRecommended = CursorUtil.getColumnIndexOrThrow(_cursor, "isRecommended");
                    final int _cursorIndexOfIsFavored = CursorUtil.getColumnIndexOrThrow(_cursor, "isFavored");
                    // Presized from the row count, which is at most 200 because of the LIMIT.
                    final List<AlbumEntity> _result = new ArrayList<AlbumEntity>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final long _tmpRowId = _cursor.getLong(_cursorIndexOfRowId);
                        final int _tmpAlbumId = _cursor.getInt(_cursorIndexOfAlbumId);
                        final String _tmpSlug = _cursor.getString(_cursorIndexOfSlug);
                        final String _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                        final int _tmpYear = _cursor.getInt(_cursorIndexOfYear);
                        final String _tmpDate = _cursor.getString(_cursorIndexOfDate);
                        final String _tmpDisplayDate = _cursor.getString(_cursorIndexOfDisplayDate);
                        final String _tmpVenue = _cursor.getString(_cursorIndexOfVenue);
                        final String _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
                        final int _tmpViews = _cursor.getInt(_cursorIndexOfViews);
                        final int _tmpNumTracks = _cursor.getInt(_cursorIndexOfNumTracks);
                        final int _tmpIsRecommended = _cursor.getInt(_cursorIndexOfIsRecommended);
                        final int _tmpIsFavored = _cursor.getInt(_cursorIndexOfIsFavored);
                        // Argument order must match the AlbumEntity constructor exactly, since all
                        // nine string and int positions take plain values with no names.
                        _result.add(new AlbumEntity(_tmpRowId,_tmpAlbumId,_tmpSlug,_tmpTitle,_tmpYear,_tmpDate,_tmpDisplayDate,_tmpVenue,_tmpLocation,_tmpViews,_tmpNumTracks,_tmpIsRecommended,_tmpIsFavored));
                    }
                    return _result;
                } finally {
                    // Closed in finally so an exception while mapping a row still releases the
                    // cursor.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Released only when the callable is collected, because every rerun of the
                // LiveData reuses the same statement.
                _statement.release();
            }
        });
    }

    @Override
    public LiveData<List<AlbumEntity>> getFavored() {
        // Highest row id first, so when more than 200 rows are favored, the lowest row ids are the
        // ones left out.
        final String _sql = "SELECT * FROM AlbumEntity WHERE isFavored = 1 ORDER BY id_ DESC LIMIT 200";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return database.getInvalidationTracker().createLiveData(new String[]{"AlbumEntity"}, false, new Callable<List<AlbumEntity>>() {
            @Override
            public List<AlbumEntity> call() {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "id_");
                    final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "slug");
                    final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
                    final int _cursorIndexOfYear = CursorUtil.getColumnIndexOrThrow(_cursor, "year");
                    final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
                    final int _cursorIndexOfDisplayDate = CursorUtil.getColumnIndexOrThrow(_cursor, "displayDate");
                    final int _cursorIndexOfVenue = CursorUtil.getColumnIndexOrThrow(_cursor, "venue");
                    final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
                    final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(_cursor, "views");
                    final int _cursorIndexOfNumTracks = CursorUtil.getColumnIndexOrThrow(_cursor, "numTracks");
                    final int _cursorIndexOfIsRecommended = CursorUtil.getColumnIndexOrThrow(_cursor, "isRecommended");
                    final int _cursorIndexOfIsFavored = CursorUtil.getColumnIndexOrThrow(_cursor, "isFavored");
                    final List<AlbumEntity> _result = new ArrayList<AlbumEntity>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final long _tmpRowId = _cursor.getLong(_cursorIndexOfRowId);
                        final int _tmpAlbumId = _cursor.getInt(_cursorIndexOfAlbumId);
                        final String _tmpSlug = _cursor.getString(_cursorIndexOfSlug);
                        final String _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                        final int _tmpYear = _cursor.getInt(_cursorIndexOfYear);
                        final String _tmpDate = _cursor.getString(_cursorIndexOfDate);
                        final String _tmpDisplayDate = _cursor.getString(_cursorIndexOfDisplayDate);
                        final String _tmpVenue = _cursor.getString(_cursorIndexOfVenue);
                        final String _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
                        final int _tmpViews = _cursor.getInt(_cursorIndexOfViews);
                        final int _tmpNumTracks = _cursor.getInt(_cursorIndexOfNumTracks);
                        final int _tmpIsRecommended = _cursor.getInt(_cursorIndexOfIsRecommended);
                        final int _tmpIsFavored = _cursor.getInt(_cursorIndexOfIsFavored);
                        _result.add(new AlbumEntity(_tmpRowId,_tmpAlbumId,_tmpSlug,_tmpTitle,_tmpYear,_tmpDate,_tmpDisplayDate,_tmpVenue,_tmpLocation,_tmpViews,_tmpNumTracks,_tmpIsRecommended,_tmpIsFavored));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public void delete(final AlbumEntity albumEntity) {
        // Room's guard against running this blocking write inside a suspending transaction.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // Deletes only by the entity's row id; see the deletion adapter's query.
            deletionAdapter.handle(albumEntity);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void insert(final AlbumEntity albumEntity) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // A row id of 0 gets a new key from the database; see the nullif in the insert SQL.
            insertionAdapter.insert(albumEntity);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void deleteRecommended() {
        database.assertNotSuspendingTransaction();
        // Acquired before the transaction begins and released in finally after it ends, so the
        // statement is returned even when the delete throws.
        final SupportSQLiteStatement _stmt = deleteRecommendedStatement.acquire();
        database.beginTransaction();
        try {
            // The count of deleted rows that executeUpdateDelete returns is discarded.
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteRecommendedStatement.release(_stmt);
        }
    }

    @Override
    public LiveData<AlbumEntity> observeFavoredAlbum(int albumId) {
        // Matches on the album id column, not the row id; LIMIT 1 picks a single row if several
        // favored rows share that album id.
        final String _sql = "SELECT * FROM AlbumEntity WHERE id = ? AND isFavored = 1 LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // Bound once when the LiveData is created, so every rerun observes the same album id.
        _statement.bindLong(1, albumId);
        return database.getInvalidationTracker().createLiveData(new String[]{"AlbumEntity"}, false, new Callable<AlbumEntity>() {
            @Override
            public AlbumEntity call() {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "id_");
                    final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "slug");
                    final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
                    final int _cursorIndexOfYear = CursorUtil.getColumnIndexOrThrow(_cursor, "year");
                    final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
                    final int _cursorIndexOfDisplayDate = CursorUtil.getColumnIndexOrThrow(_cursor, "displayDate");
                    final int _cursorIndexOfVenue = CursorUtil.getColumnIndexOrThrow(_cursor, "venue");
                    final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
                    final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(_cursor, "views");
                    final int _cursorIndexOfNumTracks = CursorUtil.getColumnIndexOrThrow(_cursor, "numTracks");
                    final int _cursorIndexOfIsRecommended = CursorUtil.getColumnIndexOrThrow(_cursor, "isRecommended");
                    final int _cursorIndexOfIsFavored = CursorUtil.getColumnIndexOrThrow(_cursor, "isFavored");
                    final AlbumEntity _result;
                    // An empty result maps to null, so observers receive null while the album is
                    // not favored and an entity once it is.
                    if(_cursor.moveToFirst()) {
                        final long _tmpRowId = _cursor.getLong(_cursorIndexOfRowId);
                        final int _tmpAlbumId = _cursor.getInt(_cursorIndexOfAlbumId);
                        final String _tmpSlug = _cursor.getString(_cursorIndexOfSlug);
                        final String _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                        final int _tmpYear = _cursor.getInt(_cursorIndexOfYear);
                        final String _tmpDate = _cursor.getString(_cursorIndexOfDate);
                        final String _tmpDisplayDate = _cursor.getString(_cursorIndexOfDisplayDate);
                        final String _tmpVenue = _cursor.getString(_cursorIndexOfVenue);
                        final String _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
                        final int _tmpViews = _cursor.getInt(_cursorIndexOfViews);
                        final int _tmpNumTracks = _cursor.getInt(_cursorIndexOfNumTracks);
                        final int _tmpIsRecommended = _cursor.getInt(_cursorIndexOfIsRecommended);
                        final int _tmpIsFavored = _cursor.getInt(_cursorIndexOfIsFavored);
                        _result = new AlbumEntity(_tmpRowId,_tmpAlbumId,_tmpSlug,_tmpTitle,_tmpYear,_tmpDate,_tmpDisplayDate,_tmpVenue,_tmpLocation,_tmpViews,_tmpNumTracks,_tmpIsRecommended,_tmpIsFavored);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Kept until collection for the same reason as in the other LiveData queries: each
                // rerun reuses the bound statement.
                _statement.release();
            }
        });
    }

    @Override
    public void deleteFavoredBefore(long rowId) {
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = deleteFavoredBeforeStatement.acquire();
        // Bound before the transaction begins; the shared statement keeps this value until it is
        // rebound on the next call.
        _stmt.bindLong(1, rowId);
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteFavoredBeforeStatement.release(_stmt);
        }
    }

    @Override
    public List<AlbumEntity> getFavoredList() {
        // Same SQL as getFavored, but it runs once on the calling thread and returns a plain list
        // rather than a LiveData.
        final String _sql = "SELECT * FROM AlbumEntity WHERE isFavored = 1 ORDER BY id_ DESC LIMIT 200";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "id_");
            final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "slug");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            final int _cursorIndexOfYear = CursorUtil.getColumnIndexOrThrow(_cursor, "year");
            final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
            final int _cursorIndexOfDisplayDate = CursorUtil.getColumnIndexOrThrow(_cursor, "displayDate");
            final int _cursorIndexOfVenue = CursorUtil.getColumnIndexOrThrow(_cursor, "venue");
            final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
            final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(_cursor, "views");
            final int _cursorIndexOfNumTracks = CursorUtil.getColumnIndexOrThrow(_cursor, "numTracks");
            final int _cursorIndexOfIsRecommended = CursorUtil.getColumnIndexOrThrow(_cursor, "isRecommended");
            final int _cursorIndexOfIsFavored = CursorUtil.getColumnIndexOrThrow(_cursor, "isFavored");
            final List<AlbumEntity> _result = new ArrayList<AlbumEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final long _tmpRowId = _cursor.getLong(_cursorIndexOfRowId);
                final int _tmpAlbumId = _cursor.getInt(_cursorIndexOfAlbumId);
                final String _tmpSlug = _cursor.getString(_cursorIndexOfSlug);
                final String _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                final int _tmpYear = _cursor.getInt(_cursorIndexOfYear);
                final String _tmpDate = _cursor.getString(_cursorIndexOfDate);
                final String _tmpDisplayDate = _cursor.getString(_cursorIndexOfDisplayDate);
                final String _tmpVenue = _cursor.getString(_cursorIndexOfVenue);
                final String _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
                final int _tmpViews = _cursor.getInt(_cursorIndexOfViews);
                final int _tmpNumTracks = _cursor.getInt(_cursorIndexOfNumTracks);
                final int _tmpIsRecommended = _cursor.getInt(_cursorIndexOfIsRecommended);
                final int _tmpIsFavored = _cursor.getInt(_cursorIndexOfIsFavored);
                _result.add(new AlbumEntity(_tmpRowId,_tmpAlbumId,_tmpSlug,_tmpTitle,_tmpYear,_tmpDate,_tmpDisplayDate,_tmpVenue,_tmpLocation,_tmpViews,_tmpNumTracks,_tmpIsRecommended,_tmpIsFavored));
            }
            return _result;
        } finally {
            _cursor.close();
            // A one-shot query, so the statement is released right after its single run rather
            // than kept for reruns.
            _statement.release();
        }
    }

    @Override
    public void saveRecommended(final List<Album> albums) {
        database.beginTransaction();
        try {
            // Every insert or delete that the default logic makes joins this outer transaction, so
            // they commit as one unit.
            AlbumDao.AlbumDaoDefaults.saveRecommended(this, albums);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void removeFavored(final int albumId) {
        database.beginTransaction();
        try {
            // A failure anywhere in the default logic rolls back every change it made, because
            // setTransactionSuccessful is then skipped.
            AlbumDao.AlbumDaoDefaults.removeFavored(this, albumId);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void addFavored(final Album album) {
        database.beginTransaction();
        try {
            // Runs the default add logic as one unit with the same commit-or-rollback rule as the
            // other composite methods.
            AlbumDao.AlbumDaoDefaults.addFavored(this, album);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public AlbumEntity getFavoredAlbum(int albumId) {
        // Blocking twin of observeFavoredAlbum: same SQL and the same null result when no favored
        // row has this album id.
        final String _sql = "SELECT * FROM AlbumEntity WHERE id = ? AND isFavored = 1 LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, albumId);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "id_");
            final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "slug");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            final int _cursorIndexOfYear = CursorUtil.getColumnIndexOrThrow(_cursor, "year");
            final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
            final int _cursorIndexOfDisplayDate = CursorUtil.getColumnIndexOrThrow(_cursor, "displayDate");
            final int _cursorIndexOfVenue = CursorUtil.getColumnIndexOrThrow(_cursor, "venue");
            final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
            final int _cursorIndexOfViews = CursorUtil.getColumnIndexOrThrow(_cursor, "views");
            final int _cursorIndexOfNumTracks = CursorUtil.getColumnIndexOrThrow(_cursor, "numTracks");
            final int _cursorIndexOfIsRecommended = CursorUtil.getColumnIndexOrThrow(_cursor, "isRecommended");
            final int _cursorIndexOfIsFavored = CursorUtil.getColumnIndexOrThrow(_cursor, "isFavored");
            final AlbumEntity _result;
            if(_cursor.moveToFirst()) {
                final long _tmpRowId = _cursor.getLong(_cursorIndexOfRowId);
                final int _tmpAlbumId = _cursor.getInt(_cursorIndexOfAlbumId);
                final String _tmpSlug = _cursor.getString(_cursorIndexOfSlug);
                final String _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                final int _tmpYear = _cursor.getInt(_cursorIndexOfYear);
                final String _tmpDate = _cursor.getString(_cursorIndexOfDate);
                final String _tmpDisplayDate = _cursor.getString(_cursorIndexOfDisplayDate);
                final String _tmpVenue = _cursor.getString(_cursorIndexOfVenue);
                final String _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
                final int _tmpViews = _cursor.getInt(_cursorIndexOfViews);
                final int _tmpNumTracks = _cursor.getInt(_cursorIndexOfNumTracks);
                final int _tmpIsRecommended = _cursor.getInt(_cursorIndexOfIsRecommended);
                final int _tmpIsFavored = _cursor.getInt(_cursorIndexOfIsFavored);
                _result = new AlbumEntity(_tmpRowId,_tmpAlbumId,_tmpSlug,_tmpTitle,_tmpYear,_tmpDate,_tmpDisplayDate,_tmpVenue,_tmpLocation,_tmpViews,_tmpNumTracks,_tmpIsRecommended,_tmpIsFavored);
            } else {
                // No favored row with this album id leaves the result null rather than throwing.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void insertAll(final List<AlbumEntity> albumEntities) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // The whole list goes in within one transaction, so a failure on any entity rolls back
            // all of them; an empty list commits no rows.
            insertionAdapter.insert(albumEntities);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
