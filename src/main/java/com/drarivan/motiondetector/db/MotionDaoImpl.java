/*
 * Runs the SQL behind MotionDao against the shared database. insert and deleteAll each run inside
 * their own transaction and reuse statements prepared in the constructor. The two queries each
 * bind a fresh query object, map every cursor row into a Motion, and release the cursor and query
 * in finally blocks. Both queries return rows newest first by date_time.
 */
package com.drarivan.motiondetector.db;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MotionDaoImpl implements MotionDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Motion> __insertionAdapterOfMotion;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public MotionDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMotion = new EntityInsertionAdapter<Motion>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an eventId of 0 into NULL, so SQLite assigns the next id. A new Motion with
        // id 0 on an empty table gets id 1. An explicit id that already exists aborts the insert
        // with an exception.
        return "INSERT OR ABORT INTO `Motion` (`event_id`,`date_time`,`percent`,`uri`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement,
          Motion entity) {
        statement.bindLong(1, entity.eventId);
        statement.bindLong(2, entity.getDateTime());
        // The float percent is widened to double for the REAL column.
        statement.bindDouble(3, entity.getPercent());
        // A null uri is bound as SQL NULL. bindString cannot take null.
        if (entity.uri == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.uri);
        }
      }
    };
    // One prepared DELETE is shared across calls. acquire and release hand the same statement out
    // and return it.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Motion";
        return _query;
      }
    };
  }

  @Override
  public void insert(Motion event) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
      // insert back.
      __insertionAdapterOfMotion.insert(event);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in finally, so it returns to
    // the pool even when the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<Motion> getAll() {
    // No limit is applied, so every stored event is loaded into memory at once.
    final String _sql = "SELECT * FROM Motion ORDER BY date_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once per query and throw if a column is missing.
      final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "event_id");
      final int _cursorIndexOfDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "date_time");
      final int _cursorIndexOfPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "percent");
      final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      final List<Motion> _result = new ArrayList<Motion>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final long _tmpDateTime;
        _tmpDateTime = _cursor.getLong(_cursorIndexOfDateTime);
        final float _tmpPercent;
        _tmpPercent = _cursor.getFloat(_cursorIndexOfPercent);
        // Motion has no no-argument constructor, so each row is built from its time and percent,
        // and eventId and uri are set afterwards.
        final Motion _item = new Motion(_tmpDateTime,_tmpPercent);
        _item.eventId = _cursor.getInt(_cursorIndexOfEventId);
        // A NULL uri column stays null instead of becoming a string.
        if (_cursor.isNull(_cursorIndexOfUri)) {
          _item.uri = null;
        } else {
          _item.uri = _cursor.getString(_cursorIndexOfUri);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Motion> getEventsSince(long date) {
    // The comparison is strict: with date 1000, an event at 1000 is left out and one at 1001 is
    // returned.
    final String _sql = "SELECT * FROM Motion WHERE date_time > ? ORDER BY date_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Query arguments are numbered from 1.
    _statement.bindLong(_argIndex, date);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "event_id");
      final int _cursorIndexOfDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "date_time");
      final int _cursorIndexOfPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "percent");
      final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      final List<Motion> _result = new ArrayList<Motion>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final long _tmpDateTime;
        _tmpDateTime = _cursor.getLong(_cursorIndexOfDateTime);
        final float _tmpPercent;
        _tmpPercent = _cursor.getFloat(_cursorIndexOfPercent);
        final Motion _item = new Motion(_tmpDateTime,_tmpPercent);
        _item.eventId = _cursor.getInt(_cursorIndexOfEventId);
        if (_cursor.isNull(_cursorIndexOfUri)) {
          _item.uri = null;
        } else {
          _item.uri = _cursor.getString(_cursorIndexOfUri);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because no type converters are needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
