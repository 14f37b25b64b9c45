/*
 * Stores purchase records in one SQLite table, billing_history_t, looked up by orderId or by
 * status. saveBillingRecord first calls getBillingRecord to skip orders already stored, then
 * inserts inside a manual transaction. updateStatus changes the status of matching orders the same
 * way. Each method opens the writable database into the shared db field; the write and
 * single-record methods close it before returning.
 */
package com.cytevik.app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class BillingDatabase extends SQLiteOpenHelper {
    private SQLiteDatabase db;

    public BillingDatabase(Context context) {
        // Database file name and schema version 1. onCreate runs only when the database file is
        // first created.
        super(context, "app.billing.db", null, 1);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite fills created_at with the local time of insertion when no value is given, and
        // saveBillingRecord never gives one.
        String create_sql = "CREATE TABLE " + "billing_history_t" + " (" +
                "id INTEGER PRIMARY KEY," +
                " orderId TEXT," +
                " sku TEXT," +
                " status TEXT," +
                " token TEXT," +
                " created_at TEXT DEFAULT (DATETIME('now', 'localtime'))" +
                ")";
        db.execSQL(create_sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // 購入履歴の取得
    public ArrayList getHistoryByStatus(String status) {
        // Returns one HashMap per matching row with orderId, status and sku. No match gives an
        // empty list, and row order is unspecified because orderBy is null.
        db = this.getWritableDatabase();
        String tableName = "billing_history_t";
        String orderBy = null;
        String where = "status=?";
        String[] whereArgs = {status};
        String groupBy = null;
        String having = null;

        // データ参照
        Cursor c = db.query(tableName, new String[] {
                        "orderId",
                        "status",
                        "sku",
                },
                where,
                whereArgs,
                groupBy,
                having,
                orderBy);

        ArrayList billing_list = new ArrayList();
        if ( c.moveToFirst() ) {
            do {
                String orderId = "";
                String status_data = "";
                String sku = "";

                orderId = c.getString(0);
                status_data = c.getString(1);
                sku = c.getString(2);
                HashMap billing_data = new HashMap();
                billing_data.put("orderId", orderId);
                billing_data.put("status", status_data);
                billing_data.put("sku", sku);
                billing_list.add(billing_data);
            } while (c.moveToNext());
        }
        return billing_list;
    }

    // 購入履歴の保存
    public void saveBillingRecord(String sku, String orderId, String token, String status) {
        // すでに保存されている場合は何もしない
        HashMap billing_status = getBillingRecord(orderId);
        // getBillingRecord returns "" as the status when no row has this orderId, so only an
        // unseen order reaches the insert. A stored row whose status is itself "" would also pass.
        if (!billing_status.get("status").equals("")) { return; }
        try {
            db = this.getWritableDatabase();
            db.execSQL("BEGIN TRANSACTION");
            ContentValues insert_values = new ContentValues();
            // Concatenating with "" turns a null argument into the text "null", e.g. a null token
            // is stored as "null". status is put as given.
            insert_values.put("orderId", "" + orderId);
            insert_values.put("sku", "" + sku);
            insert_values.put("status", status);
            insert_values.put("token", "" + token);
            db.insert("billing_history_t", null, insert_values);
            db.execSQL("COMMIT TRANSACTION");
        } catch (Exception ex) {
            db.execSQL("ROLLBACK TRANSACTION");
        }
        db.close();
    }

    public void updateStatus(String orderId, String status) {
        try {
            db = this.getWritableDatabase();
            db.execSQL("BEGIN TRANSACTION");
            ContentValues update_value = new ContentValues();
            update_value.put("status", status);
            String[] whereArgs = {orderId};
            // Every row with this orderId gets the new status. No match updates nothing and raises
            // no error.
            db.update("billing_history_t", update_value, "orderId = ?", whereArgs);
            db.execSQL("COMMIT TRANSACTION");
        } catch (Exception ex) {
            db.execSQL("ROLLBACK TRANSACTION");
        }
        db.close();
    }

    public HashMap getBillingRecord(String orderId) {
        String status = "";
        String sku = "";
        String token = "";

        db = this.getWritableDatabase();
        String tableName  = "billing_history_t";
        String orderBy    = null;
        String where      = "orderId=?";
        String[] whereArgs = {orderId};
        String groupBy = null;
        String having = null;

        // データ参照
        Cursor c = db.query(tableName, new String[] {
                        "status",
                        "sku",
                        "token"
                },
                where,
                whereArgs,
                groupBy,
                having,
                orderBy);

        // The cursor is never advanced inside the loop, so each pass rereads the same row. With
        // several rows for one orderId the first row's values are returned; with none, all three
        // stay "".
        if ( c.moveToFirst() ) {
            // 先頭行の値を読み取る
            for (int i = 0; i < c.getCount(); i++) {
                status = c.getString(0);
                sku = c.getString(1);
                token = c.getString(2);
            }
        }

        c.close();
        db.close();
        HashMap billing_data = new HashMap();
        billing_data.put("sku", sku);
        billing_data.put("status", status);
        billing_data.put("token", token);

        return billing_data;
    }
}
