// Stands in for kotlin.random.AbstractPlatformRandom, which is Kotlin-internal: a Kotlin Random
// whose bits come from the java.util.Random that createRandom() hands out.
package random

abstract class PlatformRandom : kotlin.random.Random() {
    abstract fun createRandom(): java.util.Random

    override fun nextBits(bitCount: Int): Int {
        // The upper bitCount bits of a random Int, and 0 for a bitCount of 0.
        return createRandom().nextInt().ushr(32 - bitCount) and (-bitCount).shr(31)
    }
}
