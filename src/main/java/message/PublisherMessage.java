package message;

/**
 * One byte from the detector: 1 alarm, 2 alarm countdown, 3 stopped, 4 surveillance, 5 motion,
 * 7 the detector left, 10 shaking.
 */
public class PublisherMessage {
    public final byte action;

    public PublisherMessage(byte action) {
        this.action = action;
    }
}
