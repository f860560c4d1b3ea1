/*
 * Loads and stores the current and best scores held in t_score, opening and closing its own
 * database on each call.
 */
package com.md.numunite.Model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.md.numunite.DBHelper;

public class ScoreRepository {
    private static final String TAG = "myLog_ScoreRepo";

    /**
     * Reads only the first row and returns null when the table is empty or reading fails; the
     * finally block still closes the cursor and database on those early returns.
     */
    public static ScoreItem getScore(Context context){
        ScoreItem scoreItem;

        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM t_score", null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }

            scoreItem = new ScoreItem(cursor.getInt(cursor.getColumnIndex("f_score")),
                    cursor.getInt(cursor.getColumnIndex("f_best")) );
        } catch (Exception e) {
            Log.e(TAG, "getScore Exception: " + e);
            return null;
        } finally {
            cursor.close();
            db.close();
        }

        return scoreItem;
    }

    public static void saveScore(Context context, ScoreItem scoreItem){
        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        ContentValues cv = new ContentValues();

        try {
            cv.put("f_score", scoreItem.getScore());
            cv.put("f_best", scoreItem.getBest());
            // Only the row with id 1 is changed; if no such row exists, the update affects no rows
            // and nothing is stored.
            db.update("t_score", cv, "id=1", null);
        } catch (Exception e) {
            Log.e(TAG, "saveScore Exception: " + e);
        } finally {
            db.close();
        }
    }
}
