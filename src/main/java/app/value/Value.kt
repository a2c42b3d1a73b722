/*
 * Wraps one int, long, double, string or boolean value, each also in a nullable form, as
 * subclasses of one sealed type so that a `when` over them can be exhaustive. Each subclass has
 * its own toString label, and data-class equality compares only the wrapped value.
 */
package app.value

sealed class Value {
    data class IntValue(val value: Int) : Value() {
        override fun toString(): String = "Int(anInt=$value)"
    }

    data class LongValue(val value: Long) : Value() {
        override fun toString(): String = "Long(aLong=$value)"
    }

    /**
     * Here the value is a var, as in the nullable int and double forms, so equals and hashCode
     * follow any later change to it.
     */
    data class DoubleValue(var value: Double) : Value() {
        override fun toString(): String = "Double(aDouble=$value)"
    }

    data class StringValue(val value: String) : Value() {
        override fun toString(): String = "String(string=$value)"
    }

    data class BooleanValue(val value: Boolean) : Value() {
        override fun toString(): String = "Boolean(aBoolean=$value)"
    }

    data class IntOrNullValue(var value: Int?) : Value() {
        override fun toString(): String = "IntOrNull(anInt=$value)"
    }

    data class LongOrNullValue(val value: Long?) : Value() {
        override fun toString(): String = "LongOrNull(aLong=$value)"
    }

    data class DoubleOrNullValue(var value: Double?) : Value() {
        override fun toString(): String = "DoubleOrNull(aDouble=$value)"
    }

    data class StringOrNullValue(val value: String?) : Value() {
        override fun toString(): String = "StringOrNull(string=$value)"
    }

}
