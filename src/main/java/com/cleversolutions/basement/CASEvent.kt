/*
 * Keeps listeners in insertion order: add and remove run under the instance lock, while call walks
 * the volatile links without it, reading each next link before calling a listener.
 */
package com.cleversolutions.basement

import com.cleversolutions.internal.DebugLogger

/**
 * Listeners in a linked list. A removed node keeps its link, so a walk that read `next` before
 * calling a listener goes on when that listener removes itself.
 */
class CASEvent<T> {
    class Node<T>(val value: T) {
        @Volatile
        var next: Node<T>? = null
            internal set
    }

    @Volatile
    var root: Node<T>? = null
        private set

    /** Appends the listener unless it is already in the list */
    @Synchronized
    fun add(listener: T) {
        // An empty list gets the listener as its root; otherwise the walk stops on an equal
        // listener, so a duplicate is not added, or appends at the tail.
        var node = root ?: return run { root = Node(listener) }
        while (node.value != listener) {
            node = node.next ?: return run { node.next = Node(listener) }
        }
    }

    @Synchronized
    fun remove(listener: T) {
        var previous: Node<T>? = null
        var node = root
        while (node != null) {
            if (node.value == listener) {
                // Only the first equal node is unlinked; an absent listener changes nothing.
                if (previous == null) root = node.next else previous.next = node.next
                return
            }
            previous = node
            node = node.next
        }
    }

    fun handlerException(e: Throwable) {
        DebugLogger.w(e, "CASEvent listener")
    }

    /** Calls each listener in turn; one that throws does not stop the rest */
    fun call(action: (T) -> Unit) {
        var node = root
        while (node != null) {
            val next = node.next
            try {
                action(node.value)
            } catch (e: Throwable) {
                handlerException(e)
            }
            node = next
        }
    }
}
