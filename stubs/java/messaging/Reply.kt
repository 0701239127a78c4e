// Stands in for Flutter's BasicMessageChannel.Reply (not served), under the name the glue files use:
// the same type as replies.Reply.
package messaging

typealias Reply = replies.Reply<Any?>
