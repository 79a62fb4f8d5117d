/*
 * Stand-in for IXXAT's VCI V3 Java API, which no registry serves: only the members
 * that com.mitatro.can.driver.ixxat.IxxatDriver calls, over a virtual CAN bus.
 */
package de.ixxat.vci3;

public class VciException extends Exception {
    private static final long serialVersionUID = 1L;

    /** the VCI result code */
    public int m_hResult;

    public VciException(int hResult, String message) {
        super(message);
        m_hResult = hResult;
    }

    public String VciFormatError() {
        return String.format("0x%08X: %s", m_hResult, getMessage());
    }
}
