package com.mitatro.can.driver;

import com.mitatro.can.Bitrate;
import com.mitatro.can.Message;
import com.mitatro.can.MessageConsumer;
import com.mitatro.can.exceptions.DriverException;

/**
 * getBitRate returns Invalid rather than null while the device is not opened. getBusLoad is a
 * fraction, for example 0.25 for a quarter of capacity. A negative value means the device does not
 * support it, so check the sign before scaling to a percentage.
 */
public interface IDriver {

    /**
     * add a listener which is notified of all received CAN messages
     *
     * @param consumer {@link com.mitatro.can.MessageConsumer}
     */
    void addReceiveMessageListener(MessageConsumer consumer);

    /**
     * remove a previously added listener which is notified of all received CAN messages
     *
     * @param consumer {@link com.mitatro.can.MessageConsumer}
     */
    void removeReceiveMessageListener(MessageConsumer consumer);

    /**
     * add a listener which is notified of all sent CAN messages
     *
     * @param consumer {@link com.mitatro.can.MessageConsumer}
     */
    void addSendMessageListener(MessageConsumer consumer);

    /**
     * remove a previously added listener which is notified of all sent CAN messages
     *
     * @param consumer {@link com.mitatro.can.MessageConsumer}
     */
    void removeSendMessageListener(MessageConsumer consumer);

    /**
     * send CAN message
     *
     * @param message {@link com.mitatro.can.Message}
     */
    void sendMessage(Message message) throws DriverException;

    /**
     * sets the sync cycle time.
     */
    void setSyncCycleTime(int cycleTime);

    /**
     * starts Sync message producer with given cycle time
     *
     * @throws DriverException
     */
    void startSync() throws DriverException;

    /**
     * stops Sync message producer
     *
     * @throws DriverException
     */
    void stopSync() throws DriverException;

    /**
     * gets the current bit rate if the underlying driver/device is opened
     *
     * @return the bit rate, {@link com.mitatro.can.Bitrate#Invalid} if the driver/device is not opened
     */
    Bitrate getBitRate();

    /**
     * gets the current Bus load as double (0.0 <= bus load <= 1.0) If underlying driver/device does not support
     * a bus load feature it returns a negative value
     *
     * @return the current bus load if available, an negative value otherwise
     */
    double getBusLoad();

    /**
     * Returns the Divisor for the time stamp counter.
     *
     * @return the time stamp counter divisor
     * @throws DriverException
     */
    int getTimeStampCounterDivisor() throws DriverException;
}
