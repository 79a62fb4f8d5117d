/*
 * Stand-in for IXXAT's VCI V3 Java API, which no registry serves: only the members
 * that com.mitatro.can.driver.ixxat.IxxatDriver calls, over a virtual CAN bus.
 */
package de.ixxat.vci3.bal.can;

public class CanCapabilities {
    public int m_dwClockFreq;
    public int m_dwTscDivisor;
    public int m_dwCmsDivisor;
    public int m_dwCmsMaxTicks;
    /** 0x10: bus load reported in the line status */
    public int m_dwFeatures;
}
