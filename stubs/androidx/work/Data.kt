// Stand-in for androidx.work.Data (not served by Maven Central here): an immutable key-value map with typed getters.
package androidx.work

class Data private constructor(private val values: Map<String, Any?>) {

    fun getString(key: String): String? = values[key] as? String

    fun getInt(key: String, defaultValue: Int): Int = values[key] as? Int ?: defaultValue

    fun getLong(key: String, defaultValue: Long): Long = values[key] as? Long ?: defaultValue

    fun getFloat(key: String, defaultValue: Float): Float = values[key] as? Float ?: defaultValue

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = values[key] as? Boolean ?: defaultValue

    override fun toString(): String = "Data $values"

    class Builder {
        private val values = LinkedHashMap<String, Any?>()

        fun putString(key: String, value: String?): Builder = put(key, value)
        fun putInt(key: String, value: Int): Builder = put(key, value)
        fun putLong(key: String, value: Long): Builder = put(key, value)
        fun putFloat(key: String, value: Float): Builder = put(key, value)
        fun putBoolean(key: String, value: Boolean): Builder = put(key, value)

        /**
         * Accepts a value of any type in this stub, unlike WorkManager's Data.Builder.put, which
         * throws IllegalArgumentException for types Data cannot hold.
         */
        fun put(key: String, value: Any?): Builder {
            values[key] = value
            return this
        }

        fun build(): Data = Data(LinkedHashMap(values))
    }
}

fun workDataOf(vararg pairs: Pair<String, Any?>): Data {
    val builder = Data.Builder()
    pairs.forEach { (key, value) -> builder.put(key, value) }
    return builder.build()
}
