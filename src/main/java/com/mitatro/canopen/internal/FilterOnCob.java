package com.mitatro.canopen.internal;

import com.mitatro.can.Message;
import com.mitatro.can.MessageProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the cobid filter which is used to detect message on the bus
 * this helps to process messages
 */
public class FilterOnCob extends MessageProcessor {

    /**
     * This is a synchronized list because addCobId can run while the driver thread calls process.
     */
    private List<Integer> cobIds = Collections.synchronizedList(new ArrayList<Integer>());

    private final Log log = LogFactory.getLog(getClass());

    public FilterOnCob(String name) {
        super(name);
    }


    /**
     * Adds a COB-ID to the filter object which will be checked
     * when {@link #process(Message) process()} is called.
     * If the COB-ID is already there or not inside CANOpen range it wont get added
     *
     * @param cobId to add
     */
    public void addCobId(int cobId) {
        // Duplicates and ids outside 0..0xFFF are ignored without an error.
        if (!cobIds.contains(cobId) && cobId >= 0 && cobId <= 0xFFF) {
            cobIds.add(cobId);
        }
    }


    @Override
    protected void process(Message message) {
        log.trace(this + " applying COB filter on " + message);
        for (Integer id : cobIds) {
            log.trace(String.format("  checking for cobId=0x%3x", id));
            // intValue() compares numbers rather than Integer object identity.
            if (id.intValue() == message.getCobId()) {
                log.trace("  COB filter MATCHED, calling listeners with " + message.toString());
                notifyOutgoingMessageListeners(message);
                // Stops at the first match, so each message is passed on at most once.
                return;
            }
        }
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        sb.append(getName() + ",");
        sb.append("cobIds:{");
        for (Integer id : cobIds) {
            // The id is padded to three hex digits, so 0x85 prints as "0x085".
            sb.append(String.format("0x%03X,", id));
        }
        sb.append("}]");

        return sb.toString();
    }

}
