package com.drarivan.motiondetector.db;

import G0.n_2;
import G0.t_2;
import G0.v_2;

import J0.g_2;
import J0.h_2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  private volatile MotionDao _motionDao;

  @Override
  protected h_2 h(G0.f_2 config) {
    // Schema version 1. The identity string inserted into room_master_table must stay identical to
    // the first string passed at the end of this constructor.
    final v_2 _openCallback = new v_2(config, new v_2.b_2(1) {
      @Override
      public void a(g_2 db) {
        // AUTOINCREMENT keeps ids from being reused after deletes. uri is the only nullable
        // column.
        db.w("CREATE TABLE IF NOT EXISTS `Motion` (`event_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `date_time` INTEGER NOT NULL, `percent` REAL NOT NULL, `uri` TEXT)");
        db.w("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.w("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7bbc4e2bf6e49ce7244971f84e7e1258')");
      }

      @Override
      public void b(g_2 db) {
        // Drops Motion entirely, so all stored events are lost.
        db.w("DROP TABLE IF EXISTS `Motion`");
        if (AppDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.h.size(); _i < _size; _i++) {
            ((t_2.b_2) AppDatabase_Impl.this.h.get(_i)).b(db);
          }
        }
      }

      @Override
      public void c(g_2 db) {
        if (AppDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.h.size(); _i < _size; _i++) {
            ((t_2.b_2) AppDatabase_Impl.this.h.get(_i)).a(db);
          }
        }
      }

      @Override
      public void d(g_2 db) {
        AppDatabase_Impl.this.a = db;
        AppDatabase_Impl.this.u(db);
        if (AppDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.h.size(); _i < _size; _i++) {
            ((t_2.b_2) AppDatabase_Impl.this.h.get(_i)).c(db);
          }
        }
      }

      @Override
      public void e(g_2 db) {
      }

      @Override
      public void f(g_2 db) {
        I0.b_2.a(db);
      }

      @Override
      public v_2.c_2 g(g_2 db) {
        // The expected layout of Motion. It must agree with the CREATE TABLE above on names,
        // types, NOT NULL and the primary key; otherwise a failure result carrying both layouts is
        // returned.
        final HashMap<String, I0.e_2.a_2> _columnsMotion = new HashMap<String, I0.e_2.a_2>(4);
        _columnsMotion.put("event_id", new I0.e_2.a_2("event_id", "INTEGER", true, 1, null, 1));
        _columnsMotion.put("date_time", new I0.e_2.a_2("date_time", "INTEGER", true, 0, null, 1));
        _columnsMotion.put("percent", new I0.e_2.a_2("percent", "REAL", true, 0, null, 1));
        _columnsMotion.put("uri", new I0.e_2.a_2("uri", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysMotion = new HashSet(0);
        final HashSet _indicesMotion = new HashSet(0);
        final I0.e_2 _infoMotion = new I0.e_2("Motion", _columnsMotion, _foreignKeysMotion, _indicesMotion);
        final I0.e_2 _existingMotion = I0.e_2.a(db, "Motion");
        if (!_infoMotion.equals(_existingMotion)) {
          return new v_2.c_2(false, "Motion(com.drarivan.motiondetector.db.Motion).\n"
                  + " Expected:\n" + _infoMotion + "\n"
                  + " Found:\n" + _existingMotion);
        }
        return new v_2.c_2(true, null);
      }
    }, "7bbc4e2bf6e49ce7244971f84e7e1258", "5feeeff5815722b356a6ceb123ff762f");
    final h_2.b_2 _sqLiteConfig = h_2.b_2.a(config.a).c(config.b).b(_openCallback).a();
    final h_2 _helper = config.c.a(_sqLiteConfig);
    return _helper;
  }

  @Override
  protected n_2 g() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new n_2(this, _shadowTablesMap, _viewTables, "Motion");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> p() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(MotionDao.class, MotionDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set o() {
    final HashSet _autoMigrationSpecsSet = new HashSet();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List j(Map autoMigrationSpecs) {
    // No auto-migrations are defined.
    final List _autoMigrations = Arrays.asList(new H0.a_2[0]);
    return _autoMigrations;
  }

  @Override
  public MotionDao getMotionDao() {
    // Double-checked lazy creation. volatile makes the unlocked read see a fully built DAO, and
    // the locked re-check stops two threads from each creating one.
    if (_motionDao != null) {
      return _motionDao;
    } else {
      synchronized(this) {
        if(_motionDao == null) {
          _motionDao = new MotionDaoImpl(this);
        }
        return _motionDao;
      }
    }
  }
}
