/*
 * Stand-in for IXXAT's VCI V3 Java API, which no registry serves: only the members
 * that com.mitatro.can.driver.ixxat.IxxatDriver calls, over a virtual CAN bus.
 */
package de.ixxat.vci3.bal.can;

public class CanCyclicTxMessage extends CanMessage {
    /** cycle time in scheduler ticks */
    public short m_wCycleTime;
    public byte m_bIncrMode;
}
