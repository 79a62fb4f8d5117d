/*
 * Stand-in for IXXAT's VCI V3 Java API, which no registry serves: only the members
 * that com.mitatro.can.driver.ixxat.IxxatDriver calls, over a virtual CAN bus.
 */
package de.ixxat.vci3;

public interface IVciEnumDevice extends IDisposable {
    void Reset();

    /** @throws VciException when no device is left */
    VciDeviceInfo Next() throws VciException;
}
