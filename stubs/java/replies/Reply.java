package replies;

/* Stands in for Flutter's BasicMessageChannel.Reply (not served): how a message handler answers. */
public interface Reply<T> {
    void reply(T reply);
}
