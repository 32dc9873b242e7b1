/*
 * Empty marker interface; GameRenderer casts its callback to Game before calling game methods.
 */
package app.game.render

interface GameCallback
