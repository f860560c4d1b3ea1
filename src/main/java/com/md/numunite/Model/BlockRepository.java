/*
 * Reads and writes the numbered entries of the t_blocks table. Rows with f_type 1 form a 6×6 grid
 * of cells, and rows with f_type 2 form a flat list of blocks. Each static method opens its own
 * database through DBHelper and closes it before returning, so no connection is shared between
 * calls. The save methods update each row's f_num by its id, and the clear methods reset f_num to
 * 0 for a whole type. Errors are logged and swallowed, so callers get empty or partial lists, or
 * unchanged rows, instead of exceptions.
 */
package com.md.numunite.Model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.md.numunite.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class BlockRepository {
    private static final String TAG = "myLog_BlockRepo";

    /**
     * Fills the grid in row-major query order, six items per row, so the 8th row read lands at row
     * 1, column 1; an empty result leaves the list empty.
     */
    public static List<List<BlockItem>> getCells(Context context) {
        List<List<BlockItem>> cells = new ArrayList<>();
        List<BlockItem> row;

        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM t_blocks WHERE f_type= 1", null);
        try {
            if (cursor.moveToFirst()) {
                // If fewer than 36 rows match, reading past the last row throws; the catch logs it
                // and the rows completed so far are returned.
                for (int i=0; i<6; i++) {
                    row = new ArrayList<>();
                    for (int j=0; j<6; j++) {
                        row.add(new BlockItem(cursor.getInt(0),
                                cursor.getInt(cursor.getColumnIndex("f_num")) ));
                        cursor.moveToNext();
                    }
                    cells.add(row);
                }
            }
        } catch(Exception e) {
            Log.e(TAG, "getCells Exception: " + e);
        } finally {
            cursor.close();
            db.close();
        }

        return cells;
    }

    public static List<BlockItem> getBlocks(Context context) {
        List<BlockItem> blocks = new ArrayList<>();

        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM t_blocks WHERE f_type= 2", null);
        try {
            if (cursor.moveToFirst()) {
                // moveToFirst has already positioned the cursor on the first row, so do-while
                // reads it before advancing and stops when moveToNext returns false.
                do {
                    blocks.add(new BlockItem(cursor.getInt(0),
                            cursor.getInt(cursor.getColumnIndex("f_num")) ));
                } while (cursor.moveToNext());
            }
        } catch(Exception e) {
            Log.e(TAG, "getBlocks Exception: " + e);
        } finally {
            cursor.close();
            db.close();
        }

        return blocks;
    }

    public static void saveCells(Context context, List<List<BlockItem>> cells) {
        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        // One ContentValues is reused; each put replaces the previous f_num, so every update
        // writes only the current cell's value.
        ContentValues cv = new ContentValues();

        db.beginTransaction();
        try {
            for(List<BlockItem> row : cells) {
                for (BlockItem cell : row) {
                    cv.put("f_num", cell.getNum());
                    db.update("t_blocks", cv, "id=" + cell.getId(), null);
                }
            }

            // Reached only if every update succeeded; otherwise endTransaction rolls back all the
            // cell updates together.
            db.setTransactionSuccessful();
        } catch(Exception e) {
            Log.e(TAG, "saveCells Exception: " + e);
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    public static void saveBlocks(Context context, List<BlockItem> blocks) {
        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        ContentValues cv = new ContentValues();

        db.beginTransaction();
        try {
            for (BlockItem block : blocks) {
                cv.put("f_num", block.getNum());
                // Rows whose id matches no block stay unchanged.
                db.update("t_blocks", cv, "id=" + block.getId(), null);
            }

            // Marks the batch for commit only after every block update has run, so a failure part
            // way discards all of them.
            db.setTransactionSuccessful();
        } catch(Exception e) {
            Log.e(TAG, "saveBlocks Exception: " + e);
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    public static void clearCells(Context context) {
        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        ContentValues cv = new ContentValues();

        try {
            cv.put("f_num", 0);
            // A single UPDATE resets every type-1 row at once.
            db.update("t_blocks", cv, "f_type=1", null);
        } catch(Exception e) {
            Log.e(TAG, "clearCells Exception: " + e);
        } finally {
            db.close();
        }
    }

    public static void clearBlocks(Context context) {
        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        ContentValues cv = new ContentValues();

        try {
            cv.put("f_num", 0);
            // A single UPDATE resets every type-2 row at once.
            db.update("t_blocks", cv, "f_type=2", null);
        } catch(Exception e) {
            Log.e(TAG, "clearBlocks Exception: " + e);
        } finally {
            db.close();
        }
    }
}
