/*
 * Sends messages through CameraApiHandler for aspect-ratio strategies. One kind creates a custom
 * strategy under an identifier, and another stores the predefined 4:3 auto-fallback strategy. Two
 * kinds read back a strategy's fallback rule and preferred ratio. A duplicate identifier comes
 * back as a wrapped error list.
 */
package camerax.pigeon

import androidx.camera.core.resolutionselector.AspectRatioStrategy
import cameraplugin.ProxyApiRegistrar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import replies.Reply

@RunWith(RobolectricTestRunner::class)
class CameraApiHandlerTest {
    private val registrar = ProxyApiRegistrar(RuntimeEnvironment.getApplication())

    /**
     * Here the kind is the handler's second constructor argument. Each call must yield exactly one
     * reply list.
     */
    private fun send(kind: Int, vararg args: Any?): List<*> {
        val replies = mutableListOf<Any>()
        CameraApiHandler(CameraXHost(registrar), kind).onMessage(args.toList(), Reply<Any> { replies += it })
        return replies.single() as List<*>
    }

    @Test
    fun strategiesAreKeptUnderTheirIdAndReadBack() {
        // Kind 0 builds a 16:9 strategy with no fallback and stores it under identifier 7.
        assertEquals(listOf(null), send(0, 7L, AspectRatio.RATIO16TO9, AspectRatioStrategyFallbackRule.NONE))
        val custom = registrar.instanceManager.getInstance(7) as AspectRatioStrategy
        // Kinds 3 and 4 read the fallback rule and the preferred ratio from the stored instance.
        assertEquals(listOf(AspectRatioStrategyFallbackRule.NONE), send(3, custom))
        assertEquals(listOf(AspectRatio.RATIO16TO9), send(4, custom))

        assertEquals(listOf(null), send(1, 8L))
        // Kind 1 stores the library's predefined strategy object itself under identifier 8, as
        // assertSame shows.
        assertSame(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY, registrar.instanceManager.getInstance(8))
        assertEquals(listOf(AspectRatioStrategyFallbackRule.AUTO), send(3, registrar.instanceManager.getInstance(8)))

        // The settings call fails when the identifier is taken: the error comes back wrapped.
        val error = send(2, 7L)
        assertEquals("IllegalArgumentException", error[0])
        assertEquals("java.lang.IllegalArgumentException: Identifier has already been added: 7", error[1])
    }
}
