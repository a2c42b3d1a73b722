/*
 * An empty singleton that gains the _ID and _COUNT column name constants from BaseColumns.
 */
package app.value

import android.provider.BaseColumns

object ColumnsContract : BaseColumns {
}
