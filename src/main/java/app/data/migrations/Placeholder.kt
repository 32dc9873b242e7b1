/*
 * Declares Placeholder, an interface that has no members at all.
 */
package app.data.migrations

interface Placeholder
