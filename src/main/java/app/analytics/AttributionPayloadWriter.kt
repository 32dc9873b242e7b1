/*
 * Copies each top-level string field of a JSON response into analytics properties. Numbers,
 * booleans, nested objects and JSON nulls are skipped.
 */
package app.analytics

import org.json.JSONObject

internal class AttributionPayloadWriter(val json: JSONObject) : (AnalyticsProperties) -> Unit {
  override fun invoke(properties: AnalyticsProperties) {
    json.keys()
        .forEach { it ->
          val keyValue = json[it]
          if (keyValue == null || keyValue is String) {
            properties.setProperty(it, json[it])
          }
        }
  }
}
