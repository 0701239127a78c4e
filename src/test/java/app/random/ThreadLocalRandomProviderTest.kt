/*
 * Checks that ThreadLocalRandomProvider hands out the calling thread's ThreadLocalRandom and that
 * its nextInt upper bound is exclusive.
 */
package app.random

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.ThreadLocalRandom

@RunWith(RobolectricTestRunner::class)
class ThreadLocalRandomProviderTest {
    @Test
    fun drawsFromTheCallingThreadsGenerator() {
        val random = ThreadLocalRandomProvider()
        assertSame(ThreadLocalRandom.current(), random.createRandom())
        // 1000 draws hit each of 3 to 6 and never 7.
        assertEquals(setOf(3, 4, 5, 6), List(1000) { random.nextInt(3, 7) }.toSet())
    }
}
