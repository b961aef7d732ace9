package it.ncloud.b2b.core

/**
 * Valore scalare SQLite.
 */
sealed class SQLValue {
    data class Text(val value: String) : SQLValue()
    /**
     * Named Int, so elsewhere in this class the built-in type must be written kotlin.Int.
     */
    data class Int(val value: Long) : SQLValue()
    data class Real(val value: Double) : SQLValue()
    data object Null : SQLValue()

    /** Rappresentazione testuale (per colonne testo e per i parametri). */
    val stringValue: String?
        get() = when (this) {
            is Text -> value
            is Int -> value.toString()
            is Real -> value.toString()
            Null -> null
        }

    /**
     * Same text as stringValue; Null binds as null.
     */
    fun asBindString(): String? = stringValue

    /** Rappresentazione intera (per colonne numeriche int). */
    val intValue: kotlin.Int?
        get() = when (this) {
            is Int -> value.toInt()
            is Real -> value.toInt()
            is Text -> value.toIntOrNull()
            Null -> null
        }
}
