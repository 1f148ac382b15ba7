// Stand-in for the SQLCipher flavour of ORMLite's OrmLiteSqliteOpenHelper (built on
// net.sqlcipher.database.SQLiteOpenHelper, with a password; not served on Maven Central). It
// shadows the plain-Android class of the same name in ormlite-android: target/classes comes before
// the jar on every class path. DAOs, queries and TableUtils are the real ormlite-core and
// ormlite-android (AndroidConnectionSource); OpenHelperManager is the jar's own, which only
// constructs and closes the helper.
package com.j256.ormlite.android.apptools;

import android.content.Context;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import java.sql.SQLException;

public abstract class OrmLiteSqliteOpenHelper extends SQLiteOpenHelper {
    private final AndroidConnectionSource connectionSource;

    public OrmLiteSqliteOpenHelper(Context context, String databaseName,
                                   android.database.sqlite.SQLiteDatabase.CursorFactory factory,
                                   int databaseVersion, String password) {
        super(context, databaseName, factory, databaseVersion);
        connectionSource = new AndroidConnectionSource(openHelper(password));
    }

    public abstract void onCreate(SQLiteDatabase database, ConnectionSource connectionSource);

    public abstract void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
                                   int oldVersion, int newVersion);

    @Override
    public final void onCreate(SQLiteDatabase db) {
        onCreate(db, connectionSource);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, connectionSource, oldVersion, newVersion);
    }

    public ConnectionSource getConnectionSource() {
        return connectionSource;
    }

    /**
     * Only the RuntimeExceptionDao is offered here; ORMLite's own helper also has getDao, which
     * returns the checked Dao, and this stub lacks it.
     */
    @SuppressWarnings("unchecked")
    public <D extends RuntimeExceptionDao<T, ?>, T> D getRuntimeExceptionDao(Class<T> clazz) {
        try {
            Dao<T, ?> dao = DaoManager.createDao(connectionSource, clazz);
            return (D) new RuntimeExceptionDao<>(dao);
        } catch (SQLException e) {
            throw new RuntimeException("Could not create RuntimeExceptionDao for class " + clazz, e);
        }
    }

    @Override
    public void close() {
        super.close();
        connectionSource.close();
    }
}
