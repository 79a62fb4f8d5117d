/*
 * Stand-in for IXXAT's VCI V3 Java API, which no registry serves: only the members
 * that com.mitatro.can.driver.ixxat.IxxatDriver calls, over a virtual CAN bus.
 */
package de.ixxat.vci3;

public interface IVciDeviceManager extends IDisposable {
    IVciEnumDevice EnumDevices();

    IVciDevice OpenDevice(long vciObjectId) throws VciException;
}
