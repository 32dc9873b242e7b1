/*
 * An abstract base type with no members of its own.
 */
package app.base

abstract class BaseComponent
