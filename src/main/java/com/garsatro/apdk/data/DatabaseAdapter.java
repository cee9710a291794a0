/*
 * Opens the SQLite database through ORMLite and keeps one DAO each for projects and assets. The
 * constructor builds both DAOs right away. onCreate makes the two tables on first open, and
 * onUpgrade drops and rebuilds them, so any version change discards the stored rows. close
 * releases the connection and clears both DAO fields, after which the getters return null until
 * createDataAccessObjects runs again.
 */
package com.garsatro.apdk.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.Asset;
import com.bugsnag.android.Bugsnag;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * ORMLite helper for the garsatro.db file, which holds the GarsaTroProject and Asset tables.
 */
public class DatabaseAdapter extends OrmLiteSqliteOpenHelper {
  private final String                      TAG                   = getClass().getSimpleName();
  private static final String               DATABASE_NAME         = "garsatro.db";
  private static final int                  DATABASE_VERSION      = 1;
  private Dao<GarsaTroProject, Integer>     mProjectDao           = null;
  private Dao<Asset, Integer>     mAssetDao        = null;

  public DatabaseAdapter(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
    // DAO creation failures are reported to Bugsnag and swallowed, so the object still constructs
    // but getProjectDao and getAssetDao may return null.
    try {
      createDataAccessObjects();
    } catch (SQLException exception) {
      Bugsnag.notify(exception);
    }
  }

  @Override
  public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
    try {
      createTables();
    } catch (SQLException exception) {
      Log.e(TAG, "Can't create database", exception);
      // Rethrown unchecked because the overridden signature cannot declare SQLException, so the
      // open fails instead of going on without tables.
      throw new RuntimeException(exception);
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, ConnectionSource cs, int oldVersion, int newVersion) {
    try {
      // The true flag on dropTable ignores errors for tables that do not exist, so the drop also
      // works on a partly created schema.
      dropTables();
      onCreate(db, cs);
    } catch (SQLException e) {
      Log.e(TAG, "Can't drop databases", e);
      throw new RuntimeException(e);
    }
  }

  @Override
  public void close() {
    super.close();
    mProjectDao = null;
    mAssetDao = null;

  }

  @SuppressWarnings("unchecked")
  @Override
  public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
    // The cast to D is unchecked, so the caller's declared DAO type must match what ORMLite builds
    // for clazz.
    return (D) DaoManager.createDao(connectionSource, clazz);
  }

  public void createDataAccessObjects() throws SQLException {
    mProjectDao          = getDao(GarsaTroProject.class);
    mAssetDao  = getDao(Asset.class);
  }

  public void createTables() throws SQLException {
    TableUtils.createTable(connectionSource, GarsaTroProject.class);
    TableUtils.createTable(connectionSource, Asset.class);
  }

  public void dropTables() throws SQLException {
    TableUtils.dropTable(connectionSource,GarsaTroProject.class, true);
    TableUtils.dropTable(connectionSource,Asset.class, true);
  }

  public Dao<GarsaTroProject, Integer> getProjectDao() {
    return mProjectDao;
  }

  public void setProjectDao(Dao<GarsaTroProject, Integer> mProjectDao) {
    this.mProjectDao = mProjectDao;
  }


  public Dao<Asset, Integer> getAssetDao() {
    return mAssetDao;
  }

  public void setAssetDao(Dao<Asset, Integer> mAssetDao) {
    this.mAssetDao = mAssetDao;
  }
}
