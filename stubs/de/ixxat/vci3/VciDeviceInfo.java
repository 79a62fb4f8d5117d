/*
 * Stand-in for IXXAT's VCI V3 Java API, which no registry serves: only the members
 * that com.mitatro.can.driver.ixxat.IxxatDriver calls, over a virtual CAN bus.
 */
package de.ixxat.vci3;

public class VciDeviceInfo {
    public long m_qwVciObjectId;
    public String m_strDescription;
    public String m_strManufacturer;
    public String m_strUniqueHardwareId;

    @Override
    public String toString() {
        return m_strDescription + " [" + m_strUniqueHardwareId + ", id " + m_qwVciObjectId + "]";
    }
}
