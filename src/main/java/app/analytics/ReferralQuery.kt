/*
 * Decodes a referrer query once and reads single parameters from it by exact key.
 */
package app.analytics

import java.net.URLDecoder

internal class ReferralQuery(referralQuery: String) {

  private val query: String = URLDecoder.decode(referralQuery.trim(), "UTF-8")

  fun getQuery() = query

  /**
   * Walks the &-separated segments and matches the text before each segment's first = against key.
   * It returns the value, an empty string when the key has no =, or null when nothing matches.
   * Example: in utm_source=google&gclid=abc the gclid segment starts at 18 with = at 23, so abc is
   * returned.
   */
  fun getParam(key: String): String? {
    val len = query.length
    var sepIndex = 0
    while (true) {
      val andSepIndex = query.indexOf('&', startIndex = sepIndex)
      val terminator = if (andSepIndex != -1) andSepIndex else len
      var eqIndex = query.indexOf('=', startIndex = sepIndex)
      if (eqIndex > terminator || eqIndex == -1) eqIndex = terminator
      if (eqIndex - sepIndex == key.length) {
        if (query.regionMatches(sepIndex, key, 0, key.length)) {
          val value =
              if (eqIndex == terminator) "" else query.substring(eqIndex + 1, terminator)
          return value
        }
      }
      if (andSepIndex == -1) {
        return null
      }
      sepIndex = andSepIndex + 1
    }
  }
}
