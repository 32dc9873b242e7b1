/*
 * Declares Marker, an interface with no members.
 */
package app.core.di

interface Marker
