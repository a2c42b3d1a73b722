package app.value

/**
 * Singleton SqlType marker for text columns, used as SelectParameter.columnType.
 */
object TextType : SqlType()
