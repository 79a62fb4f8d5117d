package com.mitatro.canopen.enums;

/**
 * The different NMT commands, sent by
 * {@link com.mitatro.canopen.internal.NmtHandler NmtHandler}.
 * <p>
 * The nmtCommand is saved as integer value.
 */
public enum NmtCommand {

    /**
     * Each value is the command byte in byte 0 of the NMT frame. The node id goes in byte 1.
     */
    Start(1),
    Stop(2),
    EnterPreOp(0x80),
    ResetNode(0x81),
    ResetCommunication(0x82);

    private int value;


    NmtCommand(int value) {
        this.value = value;
    }


    /**
     * Returns the value of the command which can be send via nmt control word.
     *
     * @return value as int
     */
    public int getValue() {
        return value;
    }
}
