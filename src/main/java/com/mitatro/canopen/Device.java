package com.mitatro.canopen;

import com.mitatro.can.driver.IDriver;
import com.mitatro.can.exceptions.CanException;
import com.mitatro.can.exceptions.CanopenErrorException;
import com.mitatro.can.exceptions.DataTypeException;
import com.mitatro.can.exceptions.DriverException;
import com.mitatro.can.exceptions.ProtocolException;
import com.mitatro.can.exceptions.TimeoutException;
import com.mitatro.canopen.enums.DataType;
import com.mitatro.canopen.enums.Length;
import com.mitatro.canopen.enums.NmtCommand;
import com.mitatro.canopen.enums.NmtState;
import com.mitatro.canopen.internal.FilterOnCob;
import com.mitatro.canopen.internal.NmtHandler;
import com.mitatro.canopen.internal.PdoHandler;
import com.mitatro.canopen.internal.SdoHandler;

import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A Device object represents a CANOpen device which is connected to the bus.
 * <p>
 * To communicate with a device the device object needs to know the node id of
 * this device.
 */
public class Device {

    /**
     * One logger per Device instance; used only for debug output of string reads.
     */
    private final Log log = LogFactory.getLog(getClass());

    private int nodeId;

    // handlers for defined protocols
    private NmtHandler nmtHandler;
    private SdoHandler sdoHandler;
    private SyncHandler syncHandler;
    private PdoHandler pdoHandler;

    private FilterOnCob emcyMessageFilter;


    /**
     * Constructor of a {@link Device device} with a given nodeId.
     *
     * @param driver to use for sending and receiving messages
     * @param nodeId of the device to allow detecting messages for this device
     */
    public Device(IDriver driver, int nodeId) {
        // Kept so every SDO call below can pass the node id along with the request.
        this.nodeId = nodeId;

        // init handlers
        this.sdoHandler = new SdoHandler(nodeId, driver);
        this.syncHandler = new SyncHandler(driver);
        // The PDO handler gets the SDO handler, so the SDO handler must be created first or a null
        // would be passed in.
        this.pdoHandler = new PdoHandler(nodeId, sdoHandler, driver);

        // EMCY messages use COB-ID 0x80 + node id
        emcyMessageFilter = new FilterOnCob("EMCY message filter");
        // 128 is 0x80, so node 5 listens on 0x85. FilterOnCob drops ids outside 0..0xFFF without
        // an error.
        emcyMessageFilter.addCobId(128 + nodeId);
        // Once registered with the driver, the filter sees every received frame and passes on only
        // the EMCY COB-ID.
        driver.addReceiveMessageListener(emcyMessageFilter);

        // NmtHandler registers its own COB filter on the same driver in its constructor.
        this.nmtHandler = new NmtHandler(driver, nodeId);
    }


    /**
     * Returns the node id of this device.
     *
     * @return nodeId
     */
    public int getNodeId() {
        return nodeId;
    }


    /**
     * Get the actual network management state of the device.
     *
     * @return {@link NmtState State}
     */
    public NmtState getNMState() {
        // This is the last state reported by the node. It stays Unknown until the node sends a
        // bootup or state message.
        return nmtHandler.getNmtState();
    }


    /**
     * Set the network management state of this device. This is done by sending
     * an NMT message with the given {@link NmtCommand command} to the device.
     *
     * @param nmtCommand {@link NmtCommand command}
     */
    public void setNmtCommand(NmtCommand nmtCommand) {
        // Sending is fire and forget, because NmtHandler ignores send errors. The value from
        // getNMState changes only when the node reports back.
        nmtHandler.setState(nmtCommand);
    }


    /**
     * Write data to the devices object dictionary with a given data type as specified in CANOpen.
     * <p>
     * The data is sent to the slave with SDO expedited mode.
     * This function can not send more than 4 bytes of data!
     *
     * @param index 2byte index of the OD value to write
     * @param subIndex subIndex of the OD value to write
     * @param datatype to write of type DataType
     * @param value to write
     * @throws CanException on a any write error
     */
    public synchronized void writeTypedDataToOd(int index, int subIndex, DataType datatype, Long value) throws CanException {
        // Synchronized, so only one SDO transfer of this Device runs at a time. The conversion
        // runs before the try, so anything it throws is not wrapped into a CanException.
        long rawValue = DataTypes.toRaw(value, datatype);
        try {
            // The length follows from the type's bit size, for example UINT16 gives 16 bits and so
            // TWO_BYTES. Every DataType has 8, 16 or 32 bits, so fromBitSize always finds a match
            // here.
            sdoHandler.writeToOd(index, subIndex, Length.fromBitSize(datatype.getBitsize()), rawValue, nodeId);
        } catch (TimeoutException | DriverException | CanopenErrorException | ProtocolException e) {
            // The message looks like "write 0x6040:00 (UINT16) = 15 failed".
            throw new CanException(String.format("write 0x%04X:%02X (%s) = %d failed ", index, subIndex, datatype, value), e);
        }
    }


    /**
     * Write data to the devices object dictionary with a given data type as specified in CANOpen.
     * <p>
     * The data is sent to the slave with SDO expedited mode.
     * This function can not send more than 4 bytes of data!
     *
     * @param index 2byte index of the OD value to write
     * @param subIndex subIndex of the OD value to write
     * @param length length of the value in Byte
     * @param value to write
     * @throws CanException on a any write error
     */
    public synchronized void writeRawIntegerToOd(int index, int subIndex, Length length, long value) throws CanException {
        try {
            // The length is passed on unchecked. The caller must make sure the value fits into it.
            sdoHandler.writeToOd(index, subIndex, length, value, nodeId);
        } catch (TimeoutException | DriverException | CanopenErrorException | ProtocolException e) {
            throw new CanException(String.format("write 0x%04X:%02X (%s) = %d failed ", index, subIndex, length, value), e);
        }
    }


    /**
     * Write an array of bytes to the devices object dictionary.
     * <p>
     * The data is sent to the slave with SDO segment mode.
     *
     * @param index 2byte index of the OD value to write
     * @param subIndex subIndex of the OD value to write
     * @param data The byte array to send to the slave
     * @throws CanException on a any write error
     */
    public synchronized void writeArrayToOd(int index, int subIndex, byte[] data) throws CanException {
        try {
            sdoHandler.writeBytesToOd(index, subIndex, nodeId, data);
        } catch (TimeoutException | DriverException | CanopenErrorException | ProtocolException e) {
            throw new CanException(String.format("write of bytes to 0x%04X:%02X failed", index, subIndex), e);
        }
    }


    /**
     * Read data from the devices object dictionary with a given data type as specified in CANOpen.
     * <p>
     * The data is read from the slave with SDO expedited mode.
     * This function can not read more than 4 bytes of data!<br>
     * To read a string type from the OD use {@link #readStringFromOd(int) readStringFromOd()}.<br>
     *
     * @param datatype to read of type DataType
     * @param index to read of type int
     * @param subIndex to read of type int
     * @return value from the OD
     * @throws CanException on a any read error
     */
    public synchronized long readTypedIntegerFromOd(DataType datatype, int index, int subIndex) throws CanException {
        Long rawValue = null;
        try {
            // Starts as null and is only used after a read that did not throw.
            rawValue = sdoHandler.readRawFromOd(index, subIndex, nodeId);
        } catch (TimeoutException | DriverException | CanopenErrorException | ProtocolException | DataTypeException e) {
            throw new CanException(String.format("int read of 0x%04X:%02X failed", index, subIndex), e);
        }
        // The conversion runs outside the try, so anything it throws is not wrapped into a
        // CanException.
        return DataTypes.fromRaw(rawValue, datatype);
    }


    /**
     * Read integer data from the devices object dictionary without interpreting it as a data type.
     * <p>
     * The data is read from the slave with SDO expedited mode.
     * This function can not read more than 4 bytes of data!<br>
     * To read a string type from the OD use {@link #readStringFromOd(int) readStringFromOd()}.<br>
     *
     * @param index to read of type int
     * @param subIndex to read of type int
     * @return value from the OD
     * @throws CanException on a any read error
     */
    public synchronized long readRawIntegerFromOd(int index, int subIndex) throws CanException {
        try {
            return sdoHandler.readRawFromOd(index, subIndex, nodeId);
        } catch (TimeoutException | DriverException | CanopenErrorException | ProtocolException | DataTypeException e) {
            throw new CanException(String.format("read raw of 0x%04X:%02X failed", index, subIndex), e);
        }
    }


    /**
     * Reads a string from the given position of the devices OD.
     * The string can ba also bigger than the CANOpen expedited mode allows (4 bytes).
     * The user has to take care that there is a String in the OD!
     *
     * @param index to read of type int
     * @return the string stored in the OD
     * @throws CanException if something went wrong during read
     */
    public synchronized String readStringFromOd(int index) throws CanException {
        log.debug(String.format("read string from od 0x%04X", index));
        try {
            // Only the index is given; the SDO handler picks the subindex itself.
            return sdoHandler.readStringFromOd(index, nodeId);
        } catch (UnsupportedEncodingException | TimeoutException | DriverException | CanopenErrorException | ProtocolException e) {
            throw new CanException(String.format("read string of 0x%04X failed", index), e);
        }
    }


    /**
     * Reads a file from the given position of the device's object dictionary (OD).
     *
     * @param index 2byte index of the OD value to read
     * @throws CanException if something went wrong during read
     */
    @Deprecated
    public synchronized void readFileFromOd(int index) throws CanException {
        try {
            // The read data is not returned to the caller.
            sdoHandler.readBlockFromOd(index, nodeId);
        } catch (DriverException | CanopenErrorException | TimeoutException | ProtocolException e) {
            throw new CanException(String.format("read file of 0x%04X failed", index), e);
        }
    }


    /**
     * Returns the PDO handler instance of this device. Further information
     * what a PDO handler can do can be found in {@link PdoHandler}.
     *
     * @return PDO handler
     */
    public PdoHandler getPdoHandler() {
        return pdoHandler;
    }


    /**
     * This method scans for currently available devices on the bus, using the SDO timeout.<br/>
     *
     * @return Array of all found device ids
     * @throws CanException if something went wrong during bus scan
     */
    public Integer[] findAvailableNodes() throws CanException {
        try {
            // The current SDO timeout is used as the scan duration. This method is not
            // synchronized, so a scan can overlap OD access.
            return sdoHandler.scanBus(getSdoTimeout());
        } catch (DriverException e) {
            throw new CanException(String.format("bus scan failed"), e);
        }
    }


    /**
     * Activates the CANOpen Sync Message.<br/>
     * This method starts sending the Sync message with the given interval.<br/>
     *
     * @param syncCycleTimeMs The time between two Sync messages
     * @throws CanException if something went wrong during sync activation
     */
    public void activateSync(int syncCycleTimeMs) throws CanException {
        try {
            // A cycle time of 0 or less throws an IllegalArgumentException, which is not wrapped
            // into a CanException.
            syncHandler.startSync(syncCycleTimeMs);
        } catch (DriverException e) {
            throw new CanException(String.format("activating of sync failed"), e);
        }
    }


    /**
     * Deactivates the CANOpen Sync Message.<br/>
     * This method stops sending the Sync message.<br/>
     *
     * @throws CanException if something went wrong during sync deactivation
     */
    public void deactivateSync() throws CanException {
        try {
            syncHandler.stopSync();
        } catch (DriverException e) {
            throw new CanException(String.format("stop of sync failed"), e);
        }
    }


    /**
     * Set the SDO timeout of the device. This timeout is valid for all actions with this device
     * which are executed via SDO (e.g. device scan, access to object dictionary etc.).
     *
     * @param timeoutMs timeout in millisecond
     */
    public void setSdoTimeout(int timeoutMs) {
        // The new timeout applies to all later SDO calls, including findAvailableNodes.
        sdoHandler.setTimeout(timeoutMs);
    }


    /**
     * Get the current SDO communications timeout in milliseconds.
     *
     * @return SDO timeout in milliseconds
     */
    public int getSdoTimeout() {
        return sdoHandler.getTimeout();
    }


    /**
     * This method scans for currently available devices on the bus.<br/>
     *
     * @param timeout scan timeout
     * @return Array of all found device ids
     * @throws CanException if something went wrong during bus scan
     */
    public Integer[] busScan(int timeout) throws CanException {
        try {
            // This timeout is used only for this scan and leaves the SDO timeout unchanged.
            return sdoHandler.scanBus(timeout);
        } catch (DriverException e) {
            throw new CanException(String.format("bus scan failed"), e);
        }
    }

}
