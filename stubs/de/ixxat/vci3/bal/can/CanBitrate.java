/*
 * Stand-in for IXXAT's VCI V3 Java API, which no registry serves: only the members
 * that com.mitatro.can.driver.ixxat.IxxatDriver calls, over a virtual CAN bus.
 */
package de.ixxat.vci3.bal.can;

public class CanBitrate {
    final int bitsPerSecond;

    public CanBitrate(int bitsPerSecond) {
        this.bitsPerSecond = bitsPerSecond;
    }
}
