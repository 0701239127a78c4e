/*
 * Returns the calling thread's ThreadLocalRandom, so each thread uses its own generator instead of
 * sharing one.
 */
package app.random

import random.PlatformRandom
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomProvider : PlatformRandom() {
    override fun createRandom(): Random {
        return ThreadLocalRandom.current()
    }
}
