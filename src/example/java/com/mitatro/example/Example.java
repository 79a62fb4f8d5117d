package com.mitatro.example;

import com.mitatro.can.Bitrate;
import com.mitatro.can.driver.DriverDescription;
import com.mitatro.can.driver.ixxat.IxxatDriver;
import com.mitatro.can.exceptions.DriverException;
import com.mitatro.canopen.Device;
import com.mitatro.canopen.enums.DataType;
import com.mitatro.canopen.enums.Length;
import com.mitatro.canopen.enums.NmtCommand;
import com.mitatro.canopen.internal.PdoHandler;

import java.util.List;

/**
 * Example of a program using the library: opens the first IXXAT adapter, scans the bus and, for each node found,
 * starts it, reads and writes its object dictionary, maps a TPDO and prints its data.
 * <p>
 * Argument: the bit rate in kbit/s, 125 when none is given.
 */
public class Example {

    private static final int OBJECT_INDEX = 0x2000;
    private static final int OBJECT_SUBINDEX = 0x01;

    public static void main(String[] args) throws Exception {
        IxxatDriver driver = new IxxatDriver();
        try {
            Bitrate bitrate = Bitrate.fromKb(args.length > 0 ? Integer.parseInt(args[0]) : 125);
            List<DriverDescription> adapters = driver.init();
            for (DriverDescription adapter : adapters) {
                System.out.println("adapter " + adapter.getId() + ": " + adapter.getManufacturer() + ", "
                        + adapter.getDescription() + ", " + adapter.getSerialNumber());
            }
            driver.openHardware(adapters.get(0), bitrate);
            System.out.println("opened adapter " + adapters.get(0).getId() + " at " + driver.getBitRate());
        } catch (DriverException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }

        try {
            // the scan asks every node id, whatever the node id of the device that runs it
            Integer[] nodeIds = new Device(driver, 1).busScan(500);
            System.out.println(nodeIds.length + " nodes found");
            for (int nodeId : nodeIds) {
                Device device = new Device(driver, nodeId);
                device.setNmtCommand(NmtCommand.Start);
                Thread.sleep(50);
                System.out.println("node " + nodeId + ": " + device.getNMState());
                System.out.println("  device name: " + device.readStringFromOd(0x1008));
                System.out.println(String.format("  vendor id: 0x%08X", device.readTypedIntegerFromOd(DataType.UINT32, 0x1018, 1)));

                device.writeTypedDataToOd(OBJECT_INDEX, OBJECT_SUBINDEX, DataType.UINT32, 1000L + nodeId);
                System.out.println(String.format("  0x%04X:%02X = %d", OBJECT_INDEX, OBJECT_SUBINDEX,
                        device.readTypedIntegerFromOd(DataType.UINT32, OBJECT_INDEX, OBJECT_SUBINDEX)));

                PdoHandler pdoHandler = device.getPdoHandler();
                pdoHandler.addTransmitMapping(OBJECT_INDEX, OBJECT_SUBINDEX, Length.FOUR_BYTES);
                pdoHandler.setTransmissionType(1);
                pdoHandler.activateMapping();
                device.activateSync(10);
                Thread.sleep(100);
                device.deactivateSync();
                System.out.print(pdoHandler.getMappingTransmit().get(0).getCsvData(true));
            }
        } finally {
            driver.closeHardware();
        }
    }
}
