/*
 * Keeps inspector transactions as rows of one SQLite table, opened by the helper on first use.
 * Reads bind the ids as query arguments, while inserts and deletes go through the writable
 * database.
 */
package storage

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import entity.TransactionEntity

/**
 * The transactions in Android's SQLite; a transaction's key is its id as text.
 */
class SqliteTransactionDao(context: Context) : TransactionDao {
    private val helper = object : SQLiteOpenHelper(context, "inspector.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // Runs only when the database file is first created; AUTOINCREMENT lets SQLite assign
            // ids to rows inserted without one.
            db.execSQL(
                "CREATE TABLE transactions (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT NOT NULL, " +
                    "incoming INTEGER NOT NULL, headers TEXT NOT NULL, body TEXT NOT NULL)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    override fun findByKeys(tmpIdentifiers: Set<String>): List<TransactionEntity> {
        // An empty set returns at once, since IN () with no values is not a valid query.
        if (tmpIdentifiers.isEmpty()) return emptyList()
        // One placeholder per key, so three keys give "?,?,?" and the values are bound rather than
        // pasted into the SQL.
        val marks = tmpIdentifiers.joinToString(",") { "?" }
        helper.readableDatabase.rawQuery(
            "SELECT id, type, incoming, headers, body FROM transactions WHERE id IN ($marks)",
            tmpIdentifiers.toTypedArray()
        ).use { cursor ->
            val found = ArrayList<TransactionEntity>()
            while (cursor.moveToNext()) {
                // Columns are read by their position in the SELECT; incoming is stored as 1 or 0,
                // so only 1 maps to true.
                found += TransactionEntity(cursor.getLong(0), cursor.getString(1), cursor.getInt(2) == 1, cursor.getString(3), cursor.getString(4))
            }
            return found
        }
    }

    override fun deleteById(id: Long): Int = deleteByIds(listOf(id))

    override fun deleteByIds(ids: List<Long>): Int =
        helper.writableDatabase.delete("transactions", "id IN (${ids.joinToString(",") { "?" }})", ids.map { it.toString() }.toTypedArray())

    override fun insert(transaction: TransactionEntity) {
        val values = ContentValues().apply {
            // An id of 0 is left out so SQLite assigns one; any other id is kept, and
            // insertOrThrow throws if that id exists.
            if (transaction.id != 0L) put("id", transaction.id)
            put("type", transaction.type)
            put("incoming", if (transaction.isIncoming) 1 else 0)
            put("headers", transaction.headers)
            put("body", transaction.body)
        }
        helper.writableDatabase.insertOrThrow("transactions", null, values)
    }

    override fun clear() {
        helper.writableDatabase.delete("transactions", null, null)
    }
}
