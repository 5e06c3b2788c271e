// Stand-in for LitePal (org.litepal), which no Maven registry serves: the storage helper behind
// LitePal and LitePalSupport (not LitePal API; public only so org.litepal.LitePal can reach it).
// Maps a model class to table <simple name lowercased>, columns from its declared non-static,
// non-transient fields up to LitePalSupport; values always go through ContentValues/bind args.
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ModelTable {

    private static final String DB_NAME = "litepal.db";

    private static Context appContext;
    private static SQLiteOpenHelper helper;

    private ModelTable() {
    }

    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (app != appContext) {
            if (helper != null) {
                try { helper.close(); } catch (RuntimeException ignored) { }
            }
            helper = null;
            appContext = app;
        }
    }

    static synchronized SQLiteDatabase database() {
        if (appContext == null) {
            throw new IllegalStateException("LitePal.initialize(Context) has not been called");
        }
        if (helper == null) {
            // The database stays at version 1 with empty onCreate and onUpgrade, so tables come
            // only from ensureTable and are never migrated, and no litepal.xml is read. LitePal
            // itself takes the database name, version and mapped classes from assets/litepal.xml
            // and upgrades tables when that version rises.
            helper = new SQLiteOpenHelper(appContext, DB_NAME, null, 1) {
                @Override public void onCreate(SQLiteDatabase db) { }
                @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
            };
        }
        return helper.getWritableDatabase(); // reopens by itself if it was closed
    }

    static String tableName(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase(Locale.ROOT);
    }

    /** Persisted fields (id included), subclass first, stopping at LitePalSupport. */
    static List<Field> fields(Class<?> modelClass) {
        List<Field> result = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != LitePalSupport.class && c != Object.class;
                c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) continue;
                // Fields of other types, such as java.util.Date or char, get no column and are
                // neither saved nor loaded here, while LitePal itself stores both.
                if (sqlType(f.getType()) == null) continue; // unsupported type: not stored
                f.setAccessible(true);
                result.add(f);
            }
        }
        return result;
    }

    private static String sqlType(Class<?> t) {
        if (t == int.class || t == long.class || t == short.class || t == byte.class || t == boolean.class
                || t == Integer.class || t == Long.class || t == Short.class || t == Byte.class
                || t == Boolean.class) return "INTEGER";
        if (t == float.class || t == double.class || t == Float.class || t == Double.class) return "REAL";
        if (t == String.class) return "TEXT";
        return null;
    }

    private static boolean isId(Field f) {
        return f.getName().equalsIgnoreCase("id");
    }

    /** CREATE TABLE IF NOT EXISTS (cheap, and safe when the database file was replaced). */
    static String ensureTable(SQLiteDatabase db, Class<?> modelClass) {
        String table = tableName(modelClass);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
                .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : fields(modelClass)) {
            if (!isId(f)) sql.append(", ").append(f.getName()).append(' ').append(sqlType(f.getType()));
        }
        db.execSQL(sql.append(')').toString());
        return table;
    }

    static ContentValues values(Object model) throws IllegalAccessException {
        ContentValues cv = new ContentValues();
        for (Field f : fields(model.getClass())) {
            if (isId(f)) continue;
            Object v = f.get(model);
            String k = f.getName();
            if (v == null) cv.putNull(k);
            else if (v instanceof Boolean) cv.put(k, ((Boolean) v) ? 1 : 0);
            else if (v instanceof Integer || v instanceof Short || v instanceof Byte) cv.put(k, ((Number) v).intValue());
            else if (v instanceof Long) cv.put(k, (Long) v);
            else if (v instanceof Float || v instanceof Double) cv.put(k, ((Number) v).doubleValue());
            else cv.put(k, v.toString());
        }
        return cv;
    }

    /** Writes the row id into the model's field named "id", if it has one of a numeric type. */
    static void setId(Object model, long id) throws IllegalAccessException {
        for (Field f : fields(model.getClass())) {
            if (isId(f)) {
                setField(model, f, id);
                return;
            }
        }
    }

    private static void setField(Object model, Field f, long n) throws IllegalAccessException {
        Class<?> t = f.getType();
        if (t == long.class || t == Long.class) f.set(model, n);
        else if (t == int.class || t == Integer.class) f.set(model, (int) n);
        else if (t == short.class || t == Short.class) f.set(model, (short) n);
        else if (t == byte.class || t == Byte.class) f.set(model, (byte) n);
        else if (t == boolean.class || t == Boolean.class) f.set(model, n != 0);
    }

    public static <T> List<T> findAll(Class<T> modelClass, long... ids) {
        List<T> result = new ArrayList<>();
        String selection = null;
        String[] args = null;
        if (ids != null && ids.length > 0) {
            StringBuilder in = new StringBuilder("id IN (");
            args = new String[ids.length];
            for (int i = 0; i < ids.length; i++) {
                in.append(i == 0 ? "?" : ",?");
                args[i] = String.valueOf(ids[i]);
            }
            selection = in.append(')').toString();
        }
        try {
            Constructor<T> ctor = modelClass.getDeclaredConstructor();
            ctor.setAccessible(true);
            List<Field> fields = fields(modelClass);
            synchronized (ModelTable.class) {
                SQLiteDatabase db = database();
                String table = ensureTable(db, modelClass);
                try (Cursor c = db.query(table, null, selection, args, null, null, "id ASC")) {
                    while (c.moveToNext()) {
                        T model = ctor.newInstance();
                        for (Field f : fields) {
                            int col = c.getColumnIndex(f.getName());
                            if (col < 0) continue;
                            Class<?> t = f.getType();
                            if (c.isNull(col)) {
                                if (!t.isPrimitive()) f.set(model, null);
                            } else if (t == String.class) {
                                f.set(model, c.getString(col));
                            } else if (t == float.class || t == Float.class) {
                                f.set(model, c.getFloat(col));
                            } else if (t == double.class || t == Double.class) {
                                f.set(model, c.getDouble(col));
                            } else {
                                setField(model, f, c.getLong(col));
                            }
                        }
                        if (model instanceof LitePalSupport) {
                            ((LitePalSupport) model).baseObjId = c.getLong(c.getColumnIndexOrThrow("id"));
                        }
                        result.add(model);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build " + modelClass.getName() + " from its table", e);
        }
        return result;
    }
}
