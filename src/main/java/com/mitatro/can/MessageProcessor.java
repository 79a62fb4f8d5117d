/*
 * Receives messages as a MessageConsumer, hands each one first to every registered incoming
 * listener and then to the subclass's process method. Subclasses can pass their own results on
 * through notifyOutgoingMessageListeners. Both listener lists are guarded by this processor's
 * lock, and since a processor is itself a consumer, processors can be chained by registering one
 * as another's listener.
 */
package com.mitatro.can;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A MessageProcessor can consume messages and process them.
 */
public abstract class MessageProcessor implements MessageConsumer {

    /**
     * Used only by toString; stays null with the no-argument constructor, which prints as
     * MessageProcessor[null].
     */
    private String name;
    /**
     * Neither list rejects duplicates, so a consumer added twice is called twice per message.
     */
    private List<MessageConsumer> incomingMessageConsumers = new ArrayList<MessageConsumer>();
    private List<MessageConsumer> outgoingMessageConsumers = new ArrayList<MessageConsumer>();

    private final Log log = LogFactory.getLog(getClass());


    public MessageProcessor() {
    }

    public MessageProcessor(String name) {
        this.setName(name);
    }

    /**
     * add a consumer of all incoming message
     */
    public synchronized void addIncomingMessageListener(MessageConsumer l) {
        this.incomingMessageConsumers.add(l);
    }

    /**
     * add a consumer of all outgoing message
     */
    public synchronized void addOutgoingMessageListener(MessageConsumer l) {
        this.outgoingMessageConsumers.add(l);
    }

    /**
     * Consumes message and triggers {@link #process(Message)}
     */
    @Override
    public void consume(Message message) {
        log.trace(this + " consumes: " + message);
        // Listeners see the message before process runs; they are called under this processor's
        // lock, while process runs outside it.
        notifyIncomingMessageListeners(message);
        process(message);
    }

    public synchronized void removeOutgoingMessageListener(MessageConsumer l) {
        // Removes only the first occurrence of a consumer that was added more than once.
        this.outgoingMessageConsumers.remove(l);
    }

    /**
     * process a message
     */
    abstract protected void process(Message message);

    /**
     * notifyIncomingMessageListeners
     */
    protected synchronized void notifyIncomingMessageListeners(Message message) {
        log.trace("notifyIncomingMessageListeners");
        // A listener that registers another listener on this processor during notification changes
        // the list mid-loop, and the ArrayList iterator then throws
        // ConcurrentModificationException.
        for (MessageConsumer consumer : this.incomingMessageConsumers) {
            log.trace(" notifyIncomingMessageListener");
            consumer.consume(message);
        }
    }

    /**
     * notifyOutgoingMessageListeners
     */
    protected synchronized void notifyOutgoingMessageListeners(Message message) {
        for (MessageConsumer consumer : this.outgoingMessageConsumers) {
            consumer.consume(message);
        }
    }

    /**
     * gets the name of this MessageProcessor
     */
    public String getName() {
        return name;
    }

    /**
     * sets the name of this MessageProcessor
     */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "MessageProcessor[" + this.name + "]";
    }
}
