// Stand-in for LitePal (org.litepal), which no Maven registry serves: the entry point of a small
// working ORM over android.database.sqlite (database "litepal.db", one table per model class).
// Only the members the app calls are provided.
package org.litepal;

import android.content.Context;

import org.litepal.crud.ModelTable;

import java.util.List;

public final class LitePal {

    private LitePal() {
    }

    /** Keeps the application context; the database is opened (and created) on first use. */
    public static void initialize(Context context) {
        ModelTable.init(context);
    }

    /**
     * Loads every row of the model's table, ordered by id ascending, as new instances of
     * {@code modelClass}; when ids are given only those rows are returned. Never null.
     */
    public static <T> List<T> findAll(Class<T> modelClass, long... ids) {
        return ModelTable.findAll(modelClass, ids);
    }
}
