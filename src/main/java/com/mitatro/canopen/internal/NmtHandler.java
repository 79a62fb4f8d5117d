package com.mitatro.canopen.internal;

import com.mitatro.can.Message;
import com.mitatro.can.MessageConsumer;
import com.mitatro.can.driver.IDriver;
import com.mitatro.can.exceptions.DriverException;
import com.mitatro.canopen.Defines;
import com.mitatro.canopen.enums.NmtCommand;
import com.mitatro.canopen.enums.NmtState;

/**
 * Nmt protocol implementation. Keeps track of NMT messages and allows to command an
 * NMT state change to Start, Stop and some others. The actual state of the node is tracked
 * in the object.
 */
public class NmtHandler implements MessageConsumer {

    NmtState state;
    int nodeId;
    IDriver driver;


    public NmtHandler(IDriver driver, int nodeId) {
        this.driver = driver;
        this.nodeId = nodeId;
        // The state stays Unknown until the first state message from the node arrives.
        this.state = NmtState.Unknown;

        // NMT state messages of the node use COB-ID 0x700 + node id
        FilterOnCob filter = new FilterOnCob("NMT handler filter");
        filter.addCobId(Defines.COBID_BOOTUP_NODEGUARDING_LOWER_LIMIT + nodeId);
        // The listener is attached before the filter is registered, so no matched message arrives
        // without a consumer.
        filter.addOutgoingMessageListener(this);
        driver.addReceiveMessageListener(filter);
    }


    /**
     * Internal actual NMT state keeper.
     */
    @Override
    public void consume(Message message) {
        // Bit 7 is masked off because it is the node-guarding toggle bit, so 0x85 is read as 5,
        // Operational.
        int tmpState = message.getData()[0] & 0x7F;

        switch (tmpState) {
            case 0:
                this.state = NmtState.Bootup;
                break;
            case 4:
                this.state = NmtState.Stop;
                break;
            case 5:
                this.state = NmtState.Operational;
                break;
            case 127:
                this.state = NmtState.PreOperational;
                // Any other value leaves the state unchanged.
                break;
        }
    }


    /**
     * Returns the last detected NMT state of the slave.
     *
     * @return {@link NmtState State}
     */
    public NmtState getNmtState() {
        return this.state;
    }


    /**
     * Sets the NMT state of the slave by sending an NMT message to the bus.
     *
     * @param nmtCommand {@link NmtCommand}
     */
    public void setState(NmtCommand nmtCommand) {
        Message transmitMessage = new Message();
        // The frame goes to the broadcast COB-ID. The target node is picked by byte 1.
        transmitMessage.setCobId(Defines.COBID_NMT_BROADCAST);
        transmitMessage.setExtendedFrameFormat(false);
        transmitMessage.setRtrMsg(false);
        // It is marked self-sent so readers that skip self-sent frames do not treat it as a reply.
        transmitMessage.setSelfSend(true);
        transmitMessage.setDataLength((byte) 2);
        // Start puts 0x01 here, ResetNode puts 0x81.
        transmitMessage.getData()[0] = (byte) nmtCommand.getValue();
        transmitMessage.getData()[1] = (byte) nodeId;

        try {
            // A send failure is dropped, so the caller gets no error.
            driver.sendMessage(transmitMessage);
        } catch (DriverException e) {
            // send errors are ignored
        }
    }

}
