package replies;

/*
 * Stands in for Flutter's BasicMessageChannel.Reply (not served): how a message handler answers.
 * messaging.Reply is this same type; send is its other name for reply.
 */
public interface Reply<T> {
    void reply(T reply);

    default void send(T reply) {
        reply(reply);
    }
}
