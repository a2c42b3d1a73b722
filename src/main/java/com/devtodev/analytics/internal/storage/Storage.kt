/*
 * The List-based insert, update, delete and select do the SQL work. The DbModel overloads map a
 * model to and from those lists and take the column kinds from a blank model. Values written by
 * contentValues are read back by read, guided by that kinds map.
 */
package com.devtodev.analytics.internal.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import app.value.ColumnsContract
import app.value.MatchOperator
import app.value.SelectRecords
import app.value.SelectionBuilder
import app.value.StorageHelper
import app.value.Value
import com.devtodev.analytics.internal.domain.DbModel

/**
 * Reads and writes the tables of StorageHelper's database: rows as EventParam lists, where-clauses
 * from SelectionBuilder (values as parameters), rows read back as SelectRecords, DbModel rows
 * through their toList and updateData.
 */
internal class Storage(context: Context) {
    val helper = StorageHelper(context, ColumnsContract)

    /**
     * insertOrThrow throws SQLException on a failed insert instead of returning -1, so callers get
     * either a real row ID or an exception.
     */
    fun insert(table: String, params: List<EventParam>): Long =
        helper.writableDatabase.insertOrThrow(table, null, contentValues(params))

    /**
     * An empty where gives a null selection, which updates every row; returns the number of rows
     * changed.
     */
    fun update(table: String, params: List<EventParam>, where: List<EventParam>): Int {
        val (selection, args) = selection(where)
        return helper.writableDatabase.update(table, contentValues(params), selection, args)
    }

    /**
     * As with update, an empty where deletes every row of the table.
     */
    fun delete(table: String, where: List<EventParam>): Int {
        val (selection, args) = selection(where)
        return helper.writableDatabase.delete(table, selection, args)
    }

    /**
     * The given columns of the rows that match where; kinds names the Value kind of a column,
     * other columns are read by their SQLite type.
     */
    fun select(table: String, columns: List<String>, where: List<EventParam>, kinds: Map<String, Value> = emptyMap()): List<SelectRecords> {
        val (selection, args) = selection(where)
        // Ordered by _id. use closes the cursor even when reading throws.
        helper.readableDatabase.query(table, columns.toTypedArray(), selection, args, null, null, "_id").use { c ->
            val rows = mutableListOf<SelectRecords>()
            while (c.moveToNext()) {
                // Cursor column i is columns[i], because the projection is that same list.
                rows.add(SelectRecords(columns.mapIndexed { i, name -> EventParam(name, read(c, i, kinds[name])) }))
            }
            return rows
        }
    }

    /**
     * Sets idKey to the new row ID and returns the same model, which lets PeopleService insert and
     * use the card in one expression.
     */
    fun <T : DbModel> insert(table: String, model: T): T = model.apply { idKey = insert(table, toList()) }

    /**
     * Writes every toList column to the row whose _id is the model's idKey.
     */
    fun update(table: String, model: DbModel): Int = update(table, model.toList(), idParam(model.idKey))

    /**
     * The model's rows that match where, each made by blank and filled through updateData.
     */
    fun <T : DbModel> select(table: String, where: List<EventParam>, blank: () -> T, onRow: T.(SelectRecords) -> Unit = {}): List<T> {
        val template = blank()
        // The blank model's default values give each column's Value kind; for example, a
        // BooleanValue default makes read turn a stored 1 into true.
        val kinds = template.toList().associate { it.name to it.value }
        return select(table, template.modelColumnsTypes.map { it.columnName }, where, kinds).map { row ->
            blank().apply {
                // The model's columns must include an integer _id, or this cast throws.
                idKey = (row.findValue("_id") as Value.LongValue).value
                // updateData runs before onRow, so onRow sees the fields that updateData filled.
                updateData(row.data)
                onRow(row)
            }
        }
    }

    private fun idParam(id: Long) = listOf(EventParam("_id", Value.LongValue(id)))

    private fun selection(where: List<EventParam>): Pair<String?, Array<String?>?> {
        // With no where, the query, update or delete covers all rows.
        if (where.isEmpty()) return Pair(null, null)
        val builder = StringBuilder()
        val args = mutableListOf<String?>()
        where.forEach { SelectionBuilder.appendSelection(it, builder, args, MatchOperator.JEST_ONE) }
        return Pair(builder.toString(), args.toTypedArray())
    }

    private fun contentValues(params: List<EventParam>) = ContentValues().apply {
        params.forEach { p ->
            when (val v = p.value) {
                is Value.IntValue -> put(p.name, v.value)
                is Value.LongValue -> put(p.name, v.value)
                is Value.DoubleValue -> put(p.name, v.value)
                is Value.StringValue -> put(p.name, v.value)
                is Value.BooleanValue -> put(p.name, if (v.value) 1 else 0)
                is Value.IntOrNullValue -> put(p.name, v.value)
                is Value.LongOrNullValue -> put(p.name, v.value)
                is Value.DoubleOrNullValue -> put(p.name, v.value)
                is Value.StringOrNullValue -> put(p.name, v.value)
            }
        }
    }

    private fun read(c: Cursor, i: Int, kind: Value?): Value = when {
        // Any nonzero number reads as true, matching the 1 or 0 that contentValues writes.
        kind is Value.BooleanValue -> Value.BooleanValue(c.getLong(i) != 0L)
        // NULL becomes "" for a StringValue column; StringOrNullValue keeps null.
        kind is Value.StringValue -> Value.StringValue(c.getString(i) ?: "")
        kind is Value.StringOrNullValue -> Value.StringOrNullValue(c.getString(i))
        kind is Value.LongValue -> Value.LongValue(c.getLong(i))
        kind is Value.IntValue -> Value.IntValue(c.getInt(i))
        kind is Value.DoubleValue -> Value.DoubleValue(c.getDouble(i))
        // Without a kind, the value follows the storage type, so a boolean written as 1 and read
        // without a kind gives LongValue(1).
        c.getType(i) == Cursor.FIELD_TYPE_INTEGER -> Value.LongValue(c.getLong(i))
        c.getType(i) == Cursor.FIELD_TYPE_FLOAT -> Value.DoubleValue(c.getDouble(i))
        // NULL without a kind gives StringOrNullValue(null); all remaining values are read as
        // text.
        c.isNull(i) -> Value.StringOrNullValue(null)
        else -> Value.StringValue(c.getString(i))
    }
}
