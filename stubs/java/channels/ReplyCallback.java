package channels;

/* Stands in for Flutter's callback for Dart's answer to a message sent from here (not served). */
public interface ReplyCallback {
    void onMessageReply(Object reply);
}
