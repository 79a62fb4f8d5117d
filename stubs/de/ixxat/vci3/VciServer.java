/*
 * Stand-in for IXXAT's VCI V3 Java API, which no registry serves: only the members
 * that com.mitatro.can.driver.ixxat.IxxatDriver calls, over a virtual CAN bus.
 */
package de.ixxat.vci3;

import de.ixxat.vci3.bal.can.VirtualCanBus;

/**
 * Lists the two virtual adapters of {@link VirtualCanBus#BUS} and opens them.
 */
public class VciServer implements IDisposable {

    public IVciDeviceManager GetDeviceManager() {
        return new IVciDeviceManager() {
            @Override
            public IVciEnumDevice EnumDevices() {
                return new IVciEnumDevice() {
                    private int next = 0;

                    @Override
                    public void Reset() {
                        next = 0;
                    }

                    @Override
                    public VciDeviceInfo Next() throws VciException {
                        // Lists only the fixed virtual adapter ids of VirtualCanBus, not installed
                        // VCI hardware as the real device manager does.
                        if (next >= VirtualCanBus.ADAPTER_IDS.length) {
                            throw new VciException(0xE0010012, "no more devices");
                        }
                        long id = VirtualCanBus.ADAPTER_IDS[next++];
                        VciDeviceInfo info = new VciDeviceInfo();
                        info.m_qwVciObjectId = id;
                        info.m_strManufacturer = "IXXAT (stand-in)";
                        info.m_strDescription = "Virtual USB-to-CAN " + id;
                        info.m_strUniqueHardwareId = String.format("HW%06d", id);
                        return info;
                    }

                    @Override
                    public void Dispose() {
                    }
                };
            }

            @Override
            public IVciDevice OpenDevice(long vciObjectId) throws VciException {
                return VirtualCanBus.BUS.openAdapter(vciObjectId);
            }

            @Override
            public void Dispose() {
            }
        };
    }

    @Override
    public void Dispose() {
    }
}
