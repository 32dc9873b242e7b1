/*
 * Passed to FilterListener.onRatingFilterChanged when the rating filter changes.
 */
package com.cleversolutions.ads

/**
 * Content rating of an application or of the ads it accepts; the names other than None are the
 * ratings that networks take verbatim.
 */
enum class ContentRating {
    None,
    G,
    PG,
    T,
    MA
}
