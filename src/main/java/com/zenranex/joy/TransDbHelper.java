/*
 * Persists Google Play transactions in a SQLite table in joy_trans.db, with one TEXT column per
 * TransInf field plus an autoincrement _id. insert adds a row and remove deletes by SKU. Both
 * select forms read rows back in _id order, so the oldest comes first. COLUMNS fixes the column
 * order that onCreate, insert and query all rely on.
 */
package com.zenranex.joy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the transactions that still wait for the platform's receipt check, one row per SKU.
 */
public class TransDbHelper extends SQLiteOpenHelper {
	private static final String TABLE = "trans";
	/**
	 * This order must match the values array in insert and the cursor indices 0 to 11 in query;
	 * reordering one without the others swaps fields.
	 */
	private static final String[] COLUMNS = { "sku", "title", "description", "type", "price",
			"priceAmountMicros", "priceCurrencyCode", "orderid", "ext", "googleOrder",
			"googleSignature", "googlePurchaseData" };

	public TransDbHelper(Context context) {
		super(context, "joy_trans.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (String column : COLUMNS) {
			sql.append(", ").append(column).append(" TEXT");
		}
		db.execSQL(sql.append(")").toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Each call adds a new row without checking the SKU, so inserting the same SKU twice leaves
	 * two rows.
	 */
	public void insert(TransInf t) {
		String[] values = { t.sku, t.title, t.description, t.type, t.price, t.priceAmountMicros,
				t.priceCurrencyCode, t.order, t.ext, t.googleOrder, t.googleSignature, t.googlePurchaseData };
		ContentValues row = new ContentValues();
		for (int i = 0; i < COLUMNS.length; i++) {
			row.put(COLUMNS[i], values[i]);
		}
		getWritableDatabase().insert(TABLE, null, row);
	}

	/** Removes the rows of t's SKU. */
	public void remove(TransInf t) {
		// Every row with that SKU is deleted, duplicates included.
		getWritableDatabase().delete(TABLE, "sku = ?", new String[] { t.sku });
	}

	public List<TransInf> select() {
		return query(null, null);
	}

	/** The stored row of t's SKU, or an empty TransInf (sku "") when there is none. */
	public TransInf select(TransInf t) {
		List<TransInf> rows = query("sku = ?", new String[] { t.sku });
		// When several rows share the SKU, the one with the lowest _id is returned.
		return rows.isEmpty() ? new TransInf() : rows.get(0);
	}

	private List<TransInf> query(String where, String[] args) {
		List<TransInf> rows = new ArrayList<TransInf>();
		Cursor c = getReadableDatabase().query(TABLE, COLUMNS, where, args, null, null, "_id");
		try {
			while (c.moveToNext()) {
				TransInf t = new TransInf();
				t.sku = c.getString(0);
				t.title = c.getString(1);
				t.description = c.getString(2);
				t.type = c.getString(3);
				t.price = c.getString(4);
				t.priceAmountMicros = c.getString(5);
				t.priceCurrencyCode = c.getString(6);
				t.order = c.getString(7);
				t.ext = c.getString(8);
				t.googleOrder = c.getString(9);
				t.googleSignature = c.getString(10);
				t.googlePurchaseData = c.getString(11);
				rows.add(t);
			}
		} finally {
			c.close();
		}
		return rows;
	}
}
