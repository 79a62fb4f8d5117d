/*
 * Stand-in for IXXAT's VCI V3 Java API, which no registry serves: only the members
 * that com.mitatro.can.driver.ixxat.IxxatDriver calls, over a virtual CAN bus.
 */
package de.ixxat.vci3.bal;

public class BalFeatures {
    /** bus type of each socket, 1 is CAN */
    public short[] m_awBusType;
}
