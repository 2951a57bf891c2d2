package com.drarivan.motiondetector.db;

import G0.h_2;
import G0.t_2;
import G0.w_2;
import G0.z_2;

import J0.k_2;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import I0.a_2;
import I0.b_2;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MotionDaoImpl implements MotionDao {
  private final t_2 __db;

  private final h_2<MotionEvent2> __insertionAdapterOfMotionEvent2;

  private final z_2 __preparedStmtOfDeleteAll;

  public MotionDaoImpl(t_2 __db) {
    this.__db = __db;
    this.__insertionAdapterOfMotionEvent2 = new h_2<MotionEvent2>(__db) {
      @Override
      public String e() {
        // nullif(?, 0) turns an eventId of 0 into NULL so AUTOINCREMENT assigns the id. Any other
        // value is used as given, and a duplicate aborts the insert.
        return "INSERT OR ABORT INTO `Motion` (`event_id`,`date_time`,`percent`,`uri`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void i(k_2 statement,
          MotionEvent2 entity) {
        statement.b0(1, entity.eventId);
        statement.b0(2, entity.getDateTime());
        statement.I(3, entity.getPercent());
        // A missing uri is bound as NULL, matching the nullable column.
        if (entity.uri == null) {
          statement.G(4);
        } else {
          statement.y(4, entity.uri);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new z_2(__db) {
      @Override
      public String e() {
        final String _query = "DELETE FROM Motion";
        return _query;
      }
    };
  }

  @Override
  public void insert(MotionEvent2 event) {
    __db.d();
    __db.e();
    // try/finally guarantees the closing call on __db runs even if the insert throws.
    try {
      __insertionAdapterOfMotionEvent2.j(event);
      __db.z();
    } finally {
      __db.i();
    }
  }

  @Override
  public void deleteAll() {
    __db.d();
    // The statement is acquired before the transaction and handed back in finally once the
    // transaction ends, even on failure.
    final k_2 _stmt = __preparedStmtOfDeleteAll.b();
    __db.e();
    try {
      _stmt.D();
      __db.z();
    } finally {
      __db.i();
      __preparedStmtOfDeleteAll.h(_stmt);
    }
  }

  @Override
  public List<MotionEvent2> getAll() {
    // All rows are loaded into memory at once, newest first.
    final String _sql = "SELECT * FROM Motion ORDER BY date_time DESC";
    final w_2 _statement = w_2.j(_sql, 0);
    __db.d();
    final Cursor _cursor = b_2.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfEventId = a_2.e(_cursor, "event_id");
      final int _cursorIndexOfDateTime = a_2.e(_cursor, "date_time");
      final int _cursorIndexOfPercent = a_2.e(_cursor, "percent");
      final int _cursorIndexOfUri = a_2.e(_cursor, "uri");
      // Sized from the row count; an empty table gives an empty list, never null.
      final List<MotionEvent2> _result = new ArrayList<MotionEvent2>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final long _tmpDateTime;
        _tmpDateTime = _cursor.getLong(_cursorIndexOfDateTime);
        final float _tmpPercent;
        _tmpPercent = _cursor.getFloat(_cursorIndexOfPercent);
        final MotionEvent2 _item = new MotionEvent2(_tmpDateTime,_tmpPercent);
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
      // The cursor and statement are released even if reading a row throws.
      _cursor.close();
      _statement.q();
    }
  }

  @Override
  public List<MotionEvent2> getEventsSince(long date) {
    // Strictly later than date. With 1000 passed, a row at 1000 is left out and a row at 1001 is
    // returned.
    final String _sql = "SELECT * FROM Motion WHERE date_time > ? ORDER BY date_time DESC";
    final w_2 _statement = w_2.j(_sql, 1);
    int _argIndex = 1;
    _statement.b0(_argIndex, date);
    __db.d();
    final Cursor _cursor = b_2.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfEventId = a_2.e(_cursor, "event_id");
      final int _cursorIndexOfDateTime = a_2.e(_cursor, "date_time");
      final int _cursorIndexOfPercent = a_2.e(_cursor, "percent");
      final int _cursorIndexOfUri = a_2.e(_cursor, "uri");
      final List<MotionEvent2> _result = new ArrayList<MotionEvent2>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final long _tmpDateTime;
        _tmpDateTime = _cursor.getLong(_cursorIndexOfDateTime);
        final float _tmpPercent;
        _tmpPercent = _cursor.getFloat(_cursorIndexOfPercent);
        final MotionEvent2 _item = new MotionEvent2(_tmpDateTime,_tmpPercent);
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
      _statement.q();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
