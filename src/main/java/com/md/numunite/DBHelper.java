/*
 * Opens the app's SQLite database, named "data". When the database is first created it makes a
 * table of block values and a table of scores, and fills both with a fixed set of zeroed rows. The
 * schema is at version 1, and no upgrade path is defined.
 */
package com.md.numunite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    public static final String F_BEST = "f_best";
    public static final String F_NUM = "f_num";
    public static final String F_SCORE = "f_score";
    public static final String F_TYPE = "f_type";
    private static final String DB_NAME = "data";
    private static final int DB_VERSION = 1;
    public static final String T_BLOCKS = "t_blocks";
    public static final String T_SCORE = "t_score";
    private final String T_BLOCKS_CREATE = "create table t_blocks (id integer primary key autoincrement, f_type integer, f_num integer);";
    private final String T_SCORE_CREATE = "create table t_score (id integer primary key autoincrement, f_score integer, f_best integer);";

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet. On a fresh database, autoincrement
        // gives the board rows ids 1 to 36 and the type-2 rows ids 37 to 39.
        db.execSQL(this.T_BLOCKS_CREATE);
        db.execSQL(this.T_SCORE_CREATE);
        // 36 board cells (type 1) and 3 next blocks (type 2)
        for (int i = 0; i < 36; i++) {
            db.execSQL("INSERT INTO t_blocks (f_type, f_num) VALUES (1, 0)");
        }
        db.execSQL("INSERT INTO t_blocks (f_type, f_num) VALUES (2, 0)");
        db.execSQL("INSERT INTO t_blocks (f_type, f_num) VALUES (2, 0)");
        db.execSQL("INSERT INTO t_blocks (f_type, f_num) VALUES (2, 0)");
        // A single score row holds both the current score and the best score, both starting at 0.
        db.execSQL("INSERT INTO t_score (f_score, f_best) VALUES (0, 0)");
    }

    /**
     * While DB_VERSION stays 1 this is never called. If the version is raised with nothing added
     * here, existing tables stay as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
