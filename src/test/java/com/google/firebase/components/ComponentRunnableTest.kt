/*
 * Runs ComponentRunnable with kinds 0, 1 and 2. Kind 0 fills an empty OptionalProvider from the
 * provider, kind 1 adds the provider's value to a LazySet, and kind 2 delivers the event to the
 * handler.
 */
package com.google.firebase.components

import com.google.firebase.events.Event
import com.google.firebase.events.EventHandler
import com.google.firebase.inject.Provider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComponentRunnableTest {
    @Test
    fun kindsFillProvidersAndDeliverEvents() {
        val optional = OptionalProvider.empty<String>()
        ComponentRunnable(0, optional, Provider { "a" }).run()
        assertEquals("a", optional.get())
        val set = LazySet<String>(emptyList())
        ComponentRunnable(1, set, Provider { "b" }).run()
        assertEquals(setOf("b"), set.get())
        val seen = mutableListOf<Event<*>>()
        val event = Event(String::class.java, "c")
        // The handler arrives as a map entry, and the test asserts that the same event object
        // reaches it.
        ComponentRunnable(2, mapOf(EventHandler<String> { seen += it } to 0).entries.single(), event).run()
        assertSame(event, seen.single())
    }
}
