// Stand-in for LitePal (org.litepal), which no Maven registry serves: the model base class.
// save() inserts or updates the row, delete() removes it; storage is android.database.sqlite
// through ModelTable.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class LitePalSupport {

    /** Row id of this model in its table; 0 while it is not saved. */
    protected long baseObjId;

    public LitePalSupport() {
    }

    /** Row id of this model in its table, or 0 when not saved. */
    public long getBaseObjId() {
        return baseObjId;
    }

    public boolean isSaved() {
        return baseObjId > 0;
    }

    /**
     * Inserts this model (or updates its row when already saved). The generated row id goes to
     * {@link #baseObjId} and to the model's own {@code id} field. Returns false on any failure.
     */
    public boolean save() {
        try {
            synchronized (ModelTable.class) {
                SQLiteDatabase db = ModelTable.database();
                String table = ModelTable.ensureTable(db, getClass());
                ContentValues values = ModelTable.values(this);
                if (isSaved()) {
                    int rows = db.update(table, values, "id = ?",
                            new String[]{String.valueOf(baseObjId)});
                    if (rows > 0) {
                        ModelTable.setId(this, baseObjId);
                        return true;
                    }
                }
                long rowId = db.insertOrThrow(table, null, values);
                if (rowId <= 0) return false;
                baseObjId = rowId;
                ModelTable.setId(this, rowId);
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /** Deletes this model's row; returns the number of rows removed (0 when never saved). */
    public int delete() {
        if (!isSaved()) return 0;
        synchronized (ModelTable.class) {
            SQLiteDatabase db = ModelTable.database();
            String table = ModelTable.ensureTable(db, getClass());
            int rows = db.delete(table, "id = ?", new String[]{String.valueOf(baseObjId)});
            baseObjId = 0;
            return rows;
        }
    }
}
