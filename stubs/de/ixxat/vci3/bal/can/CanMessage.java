/*
 * Stand-in for IXXAT's VCI V3 Java API, which no registry serves: only the members
 * that com.mitatro.can.driver.ixxat.IxxatDriver calls, over a virtual CAN bus.
 */
package de.ixxat.vci3.bal.can;

public class CanMessage {
    public int m_dwIdentifier;
    public int m_dwTimestamp;
    public byte m_bDataLength;
    public byte[] m_abData = new byte[8];
    public boolean m_fExtendedFrameFormat;
    public boolean m_fRemoteTransmissionRequest;
    public boolean m_fSelfReception;
}
