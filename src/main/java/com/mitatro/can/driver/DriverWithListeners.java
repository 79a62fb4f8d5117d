package com.mitatro.can.driver;

import com.mitatro.can.Message;
import com.mitatro.can.MessageConsumer;
import com.mitatro.can.exceptions.DriverException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * base class for a driver which implements all listeners
 */
public abstract class DriverWithListeners implements IDriver {

    /**
     * Each list holds a consumer at most once, judged by equals, because of the contains checks
     * below.
     */
    private List<MessageConsumer> sendMessageConsumers = new ArrayList<MessageConsumer>();
    private List<MessageConsumer> receiveMessageConsumers = new ArrayList<MessageConsumer>();

    private final Log log = LogFactory.getLog(getClass());

    /**
     * notifies all listeners registered by
     * {@link #addSendMessageListener(MessageConsumer)} of the message
     */
    @Override
    public void sendMessage(Message message) throws DriverException {
        // This base version transmits nothing; it only informs the send listeners.
        notifySendMessageListeners(message);
    }

    /**
     * remove a previously added listener
     */
    @Override
    public synchronized void removeSendMessageListener(MessageConsumer consumer) {
        // Removing a consumer that was never added does nothing.
        if (this.sendMessageConsumers.contains(consumer))
            this.sendMessageConsumers.remove(consumer);
    }

    /**
     * add a listener that gets notified of all sent messages
     */
    @Override
    public synchronized void addSendMessageListener(MessageConsumer consumer) {
        if (!this.sendMessageConsumers.contains(consumer))
            this.sendMessageConsumers.add(consumer);
    }

    /**
     * add a listener that gets notified of all received messages
     */
    @Override
    public synchronized void addReceiveMessageListener(MessageConsumer consumer) {
        if (!this.receiveMessageConsumers.contains(consumer))
            this.receiveMessageConsumers.add(consumer);
    }

    /**
     * remove a previously added listener
     */
    @Override
    public synchronized void removeReceiveMessageListener(MessageConsumer consumer) {
        if (this.receiveMessageConsumers.contains(consumer))
            this.receiveMessageConsumers.remove(consumer);
    }

    /**
     * notifies all listeners about a sent message
     */
    protected synchronized void notifySendMessageListeners(Message message) {
        log.debug("notifySendMessageListeners");
        // The list is iterated under this driver's lock. Other threads registering listeners wait
        // until it ends. A consumer that changes the list from the same thread causes a
        // ConcurrentModificationException.
        for (MessageConsumer consumer : this.sendMessageConsumers) {
            consumer.consume(message);
        }
    }

    /**
     * notifies all listeners about a received message
     */
    protected synchronized void notifyReceiveMessageListeners(Message message) {
        // Send and receive notification share one lock, so a slow send listener delays delivery of
        // received messages.
        log.debug("notifyReceiveMessageListeners");
        for (MessageConsumer consumer : this.receiveMessageConsumers) {
            consumer.consume(message);
        }
    }
}
