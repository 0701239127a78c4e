package delivery;

/* Stands in for a library's value delivery (an observable pushing its value to an observer): a source and the receiver its value goes to. */
public class ValueDelivery {
    public interface Source {
        Object currentValue();
    }

    public interface Receiver {
        void deliver(Object value);
    }

    public final Source source;
    public final Receiver receiver;

    public ValueDelivery(Source source, Receiver receiver) {
        this.source = source;
        this.receiver = receiver;
    }
}
