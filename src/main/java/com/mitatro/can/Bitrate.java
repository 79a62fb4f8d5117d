package com.mitatro.can;

import com.mitatro.can.exceptions.DriverException;

/**
 * CANopen predefined baud rate
 */
public enum Bitrate {

    /**
     * Rates are in kbit/s. Invalid carries 0 and is what IDriver.getBitRate reports while the
     * device is not opened.
     */
    Cia10KBit(10), Cia20KBit(20), Cia50KBit(50), Cia125KBit(125),
    Cia250KBit(250), Cia500KBit(500), Cia800KBit(800), Cia1000KBit(1000), Invalid(0);

    private final int rateKb;

    Bitrate(final int rateKb) {
        this.rateKb = rateKb;
    }

    public int getRateKb() {
        return this.rateKb;
    }

    /**
     * Factory methods which fetches
     * the enumeration value from a given baud rate.
     *
     * @param rateKb the baud rate in kb
     * @return the found {@link com.mitatro.can.Bitrate}
     * @throws DriverException if no appropriate value can be found for the given
     *                         baud rate
     */
    public static Bitrate fromKb(final int rateKb) throws DriverException {
        // An input of 0 matches Invalid and returns it without throwing. Only other values missing
        // from the list throw.
        for (Bitrate b : Bitrate.values()) {
            if (b.rateKb == rateKb) {
                return b;
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append("The given baud rate ");
        sb.append(rateKb);
        // This list is written by hand and must be kept in step with the constants above.
        sb.append(" is not a valid baud rate. choose of one of the following values: " +
                "[10, 20, 50, 125, 250, 500, 800, 1000]");
        throw new DriverException(sb.toString());
    }

}
