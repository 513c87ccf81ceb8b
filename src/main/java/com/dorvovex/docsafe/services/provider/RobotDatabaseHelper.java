/*
 * Opens the local SQLite database docsafe.robot.sqlite, schema version 2, through OrmLite and
 * offers generic lookups and writes for its entities. onCreate builds a table for RobotConnection
 * and for each class in entityClasses; onUpgrade does nothing, so a version bump leaves existing
 * tables unchanged. The helpers take the entity class to fetch its DAO, then log and swallow
 * errors, so callers cannot tell a failed write from a successful one.
 */
package com.dorvovex.docsafe.services.provider;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.google.inject.Inject;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.util.Collection;

import roboguice.util.Ln;

import unnamed.Document;
import unnamed.Folder;
import unnamed.Label;
import unnamed.RobotConnection;
import unnamed.Safe;
import unnamed.Tag;
import unnamed.User;

public final class RobotDatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * RobotConnection is not listed here; onCreate creates its table separately before looping
     * over this array.
     */
    public static final Class[] entityClasses = new Class[]{ User.class, Safe.class, Document.class, Folder.class, Tag.class, Label.class };

    @Inject
    public RobotDatabaseHelper(final Application application) {
        super(application, "docsafe.robot.sqlite", null, 2);
    }

    /**
     * A null id returns null without touching the database; a missing row also gives null from
     * queryForId, and any error is logged and returns null, so the three cases look the same to
     * the caller.
     */
    public <T> T findById(String id, Class<T> type) {
        if (id == null) {
            return null;
        }
        try {
            return ((Dao<T, String>) getDao(type)).queryForId(id);
        }
        catch (Exception ex) {
            Ln.e(ex, "Could not find entity '%s' for id '%s'", type.getSimpleName(), id);
            return null;
        }
    }

    public void recreateTable(Class clazz) {
        try {
            // Passing true ignores drop errors, so this also works when the table does not exist
            // yet; all rows of the table are lost.
            TableUtils.dropTable(connectionSource, clazz, true);
            TableUtils.createTable(connectionSource, clazz);
            Ln.i("Recreated table '%s'", clazz.getSimpleName());
        }
        catch (Exception ex) {
            Ln.e(ex, "Failed to clear table '%s'", clazz.getSimpleName());
        }
    }

    public <T> void createOrUpdate(T entity, Class<T> type) {
        try {
            if (entity != null) {
                Dao<T, Object> dao = (Dao<T, Object>) getDao(type);
                dao.createOrUpdate(entity);
                Ln.i("CreateOrUpdated single record in table '%s'", type.getSimpleName());
            }
        }
        catch (Exception ex) {
            Ln.e(ex, "Failed to createOrUpdate single record in table '%s'", type.getSimpleName());
        }
    }

    /**
     * Writes row by row with no transaction, so a failure part way leaves the earlier items
     * stored; null or empty input does nothing.
     */
    public <T> void createOrUpdateAll(Collection<T> entities, Class<T> type) {
        try {
            if (entities != null && !entities.isEmpty()) {
                Dao<T, Object> dao = (Dao<T, Object>) getDao(type);
                for (T item : entities) {
                    dao.createOrUpdate(item);
                }
                Ln.i("CreateOrUpdated %d records in table '%s'", entities.size(), type.getSimpleName());
            }
        }
        catch (Exception ex) {
            Ln.e(ex, "Failed to createOrUpdate %d records in table '%s'", entities.size(), type.getSimpleName());
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource cs) {
        try {
            TableUtils.createTableIfNotExists(cs, RobotConnection.class);
            for (Class<?> entityClass : entityClasses) {
                TableUtils.createTableIfNotExists(cs, entityClass);
            }
            Ln.i("Created database '%s'", "docsafe.robot.sqlite");
        }
        catch (Exception ex) {
            Ln.e(ex, "Creating database '%s' failed", "docsafe.robot.sqlite");
            // Rethrown so the open fails and is not recorded as created; the next open retries.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource cs, int oldVersion, int newVersion) {
    }
}
