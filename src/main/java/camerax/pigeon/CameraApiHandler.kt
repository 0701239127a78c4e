/*
 * Answers channel messages about CameraX aspect-ratio strategies, with kind fixing which of five
 * operations a handler performs. Kinds 0 to 2 install a strategy on the settings API for a numeric
 * identifier: 0 builds one from a ratio and a fallback rule passed as enum values, while 1 and 2
 * use CameraX's preset 4:3 and 16:9 auto-fallback strategies. Kind 3 and every other kind read a
 * strategy's fallback rule or preferred ratio back as enum values. Inside each branch the work
 * runs in a try, and the outcome or error goes back through reply.
 */
package camerax.pigeon

import androidx.camera.core.AspectRatio as CameraXAspectRatio
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import errors.Errors
import handlers.MessageHandler
import replies.Reply
import results.wrapResult

class CameraApiHandler(val host: CameraXHost, val kind: Int) : MessageHandler {
    /**
     * message must be a List whose element types match the chosen kind. Setters reply with a
     * wrapped null, and getters reply with an enum value.
     */
    override fun onMessage(message: Any?, reply: Reply<Any>) {
        when (kind) {
            0 -> {
                val args = message as List<*>
                val identifierArg = args[0] as Long
                val aspectRatioArg = args[1] as AspectRatio
                val fallbackRuleArg = args[2] as AspectRatioStrategyFallbackRule
                val wrapped = try {
                    // For example, args [7L, RATIO16TO9, NONE] install
                    // AspectRatioStrategy(RATIO_16_9, FALLBACK_RULE_NONE) for identifier 7 and
                    // then reply with a wrapped null.
                    host.binding.settingsApi.setAspectRatioStrategy(
                        identifierArg,
                        AspectRatioStrategy(
                            when (aspectRatioArg) {
                                AspectRatio.RATIO16TO9 -> CameraXAspectRatio.RATIO_16_9
                                AspectRatio.RATIO4TO3 -> CameraXAspectRatio.RATIO_4_3
                                AspectRatio.RATIO_DEFAULT -> CameraXAspectRatio.RATIO_DEFAULT
                                else -> -2
                            },
                            when (fallbackRuleArg) {
                                AspectRatioStrategyFallbackRule.AUTO -> AspectRatioStrategy.FALLBACK_RULE_AUTO
                                AspectRatioStrategyFallbackRule.NONE -> AspectRatioStrategy.FALLBACK_RULE_NONE
                                else -> -1
                            },
                        ),
                    )
                    // Setters have nothing to return, so a wrapped null signals success.
                    wrapResult(null)
                } catch (exception: Throwable) {
                    // Catching Throwable routes any failure from the setter, including errors,
                    // into the reply instead of letting it escape onMessage.
                    Errors.wrapError(exception)
                }
                reply.reply(wrapped)
            }
            // Only the identifier is read here, because the strategy is a fixed CameraX preset.
            1 -> {
                val identifierArg = (message as List<*>)[0] as Long
                val wrapped = try {
                    host.binding.settingsApi.setAspectRatioStrategy(
                        identifierArg,
                        AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY,
                    )
                    wrapResult(null)
                } catch (exception: Throwable) {
                    Errors.wrapError(exception)
                }
                reply.reply(wrapped)
            }
            2 -> {
                val identifierArg = (message as List<*>)[0] as Long
                val wrapped = try {
                    host.binding.settingsApi.setAspectRatioStrategy(
                        identifierArg,
                        AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY,
                    )
                    wrapResult(null)
                } catch (exception: Throwable) {
                    Errors.wrapError(exception)
                }
                reply.reply(wrapped)
            }
            3 -> {
                // The strategy arrives as a CameraX object, so its constant fields are mapped back
                // to the channel's enum values.
                val instanceArg = (message as List<*>)[0] as AspectRatioStrategy
                val wrapped = try {
                    wrapResult(
                        when (instanceArg.fallbackRule) {
                            AspectRatioStrategy.FALLBACK_RULE_NONE -> AspectRatioStrategyFallbackRule.NONE
                            // A fallback rule other than NONE or AUTO yields UNKNOWN instead of an
                            // error.
                            AspectRatioStrategy.FALLBACK_RULE_AUTO -> AspectRatioStrategyFallbackRule.AUTO
                            else -> AspectRatioStrategyFallbackRule.UNKNOWN
                        },
                    )
                } catch (exception: Throwable) {
                    Errors.wrapError(exception)
                }
                reply.reply(wrapped)
            }
            else -> {
                // This branch runs for every kind outside 0 to 3, not only for 4.
                val instanceArg = (message as List<*>)[0] as AspectRatioStrategy
                val wrapped = try {
                    // Other ratio values are reported as UNKNOWN rather than failing.
                    wrapResult(
                        when (instanceArg.preferredAspectRatio) {
                            CameraXAspectRatio.RATIO_DEFAULT -> AspectRatio.RATIO_DEFAULT
                            CameraXAspectRatio.RATIO_4_3 -> AspectRatio.RATIO4TO3
                            CameraXAspectRatio.RATIO_16_9 -> AspectRatio.RATIO16TO9
                            else -> AspectRatio.UNKNOWN
                        },
                    )
                } catch (exception: Throwable) {
                    Errors.wrapError(exception)
                }
                reply.reply(wrapped)
            }
        }
    }
}
