package app.analytics

/**
 * String-keyed property bag compared by content, so equal maps give equal instances.
 */
class AnalyticsProperties {

  val values = mutableMapOf<String, Any>()

  /**
   * Sets the analytics property.
   *
   * If provided [value] is null analytics property will still be setup but with 'null' string value.
   */
  fun setProperty(key: String, value: Any?) {
    // A null value is stored as the string "null", so it equals a property set to "null".
    values[key] = value ?: "null"
  }

  operator fun set(key: String, value: Any?) = setProperty(key, value)

  override fun equals(other: Any?): Boolean {
    return other is AnalyticsProperties && other.values == values
  }

  override fun hashCode() = values.hashCode()

  override fun toString() = values.toString()
}
