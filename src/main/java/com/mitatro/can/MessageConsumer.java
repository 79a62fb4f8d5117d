package com.mitatro.can;

/**
 * A consumer for messages
 */
public interface MessageConsumer {
    /**
     * Called on the notifying thread while the notifier holds its lock.
     */
    void consume(Message message);
}
