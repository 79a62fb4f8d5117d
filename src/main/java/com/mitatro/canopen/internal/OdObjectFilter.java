package com.mitatro.canopen.internal;

import com.mitatro.can.Message;
import com.mitatro.can.MessageProcessor;
import com.mitatro.canopen.Decoder;
import com.mitatro.canopen.enums.CommandSpecifier;

/**
 * MessageProcessor to run as filter returning only received InitUpload responses
 * whose Index and Subindex fit to the target configured in the Constructor.
 * All messages which match the conditions forwarded via {@link #notifyOutgoingMessageListeners(Message)}.
 */
public class OdObjectFilter extends MessageProcessor {

    private int index;
    private int subindex;


    /**
     * @param index to listen for
     * @param subindex to listen for
     */
    public OdObjectFilter(int index, int subindex) {
        this.index = index;
        this.subindex = subindex;
    }

    @Override
    protected void process(Message message) {
        /* Filter Condition */
        if (null != message && !message.isSelfSend() && Decoder.getCommandSpecifierResponse(message) == CommandSpecifier.InitUpload
            && Decoder.getIndex(message).get() == index && Decoder.getSubindex(message).get() == subindex) {

            notifyOutgoingMessageListeners(message);
        }
    }
}
