// Stands in for Flutter's BasicMessageChannel.MessageHandler (not served), under the name the glue
// files use: the same type as handlers.MessageHandler.
package channels

typealias MessageHandler = handlers.MessageHandler
