package handlers;

import replies.Reply;

/*
 * Stands in for Flutter's BasicMessageChannel.MessageHandler (not served): handles one message
 * from Dart and answers through the reply.
 */
public interface MessageHandler {
    void onMessage(Object message, Reply<Object> reply);
}
