package com.mitatro.can.driver.ixxat;

import com.mitatro.can.Bitrate;
import com.mitatro.can.Message;
import com.mitatro.can.driver.DriverDescription;
import com.mitatro.can.driver.DriverWithListeners;
import com.mitatro.can.exceptions.DriverException;

import de.ixxat.vci3.IDisposable;
import de.ixxat.vci3.IVciDevice;
import de.ixxat.vci3.IVciDeviceManager;
import de.ixxat.vci3.IVciEnumDevice;
import de.ixxat.vci3.VciDeviceInfo;
import de.ixxat.vci3.VciException;
import de.ixxat.vci3.VciServer;
import de.ixxat.vci3.bal.BalFeatures;
import de.ixxat.vci3.bal.IBalObject;
import de.ixxat.vci3.bal.IBalResource;
import de.ixxat.vci3.bal.can.CanBitrate;
import de.ixxat.vci3.bal.can.CanCapabilities;
import de.ixxat.vci3.bal.can.CanCyclicTxMessage;
import de.ixxat.vci3.bal.can.CanLineStatus;
import de.ixxat.vci3.bal.can.CanMessage;
import de.ixxat.vci3.bal.can.ICanChannel;
import de.ixxat.vci3.bal.can.ICanControl;
import de.ixxat.vci3.bal.can.ICanMessageReader;
import de.ixxat.vci3.bal.can.ICanMessageWriter;
import de.ixxat.vci3.bal.can.ICanScheduler;
import de.ixxat.vci3.bal.can.ICanSocket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Java Driver for the IXXAT CAN Adapters
 */
public class IxxatDriver extends DriverWithListeners {

    /**
     * Int 0. Because the Sync message is configured as first Cyclic Message, the index is 0
     */
    private static final int INDEX_OF_SYNC_MSG = 0;

    /**
     * Logger for this class
     */
    private final Log log = LogFactory.getLog(getClass());

    private volatile boolean isOpen = false;
    private IVciDevice vciDevice = null;
    private IBalObject busAccessLayerObject = null;
    private ICanControl canControl = null;
    private ICanSocket canSocket = null;
    private ICanScheduler canScheduler = null;
    private ICanChannel canChannel = null;
    private ICanMessageReader canMessageReader = null;
    private ICanMessageWriter canMessageWriter = null;
    private CanCyclicTxMessage canCyclicTxMessage = null;
    private Bitrate bitrate = Bitrate.Invalid;
    private boolean syncConfigured = false;
    private CanCapabilities canCapabilities = null;

    private static final int ERROR_NO_MESSAGE_AVAILABLE = 0xE0010012;

    /**
     * Thread that is used to asynchronously read incoming messages from the CAN bus and dispatch them to the application
     */
    private Thread readerThread;

    /**
     * Thread to fetch The incoming messages from the CAN-Bus and notify all ReceiveMessage Listeners
     */
    private class Reader implements Runnable {
        /**
         * Loop to fetch all incoming messages from the CAN-Bus and notify all ReceiveMessage
         * Listeners while the hardware is open.
         */
        @Override
        public void run() {

            while (isOpen) {
                try {
                    fetchAndDispatchIncomingMessages();
                    Thread.sleep(1);
                } catch (DriverException e) {
                    log.warn(e);
                    LockSupport.parkNanos(1000000); // as long as the sleep above
                    continue;
                } catch (InterruptedException e) {
                    log.warn(e);
                    break;
                }
            }

            log.debug("Ending Reader thread");
        }

    }

    /**
     * init
     * 
     * @return list of the available IXXAT devices
     */
    public List<DriverDescription> init() throws DriverException {
        VciServer vciServer = null;
        IVciDeviceManager deviceManager = null;
        IVciEnumDevice vciEnumDevice = null;

        List<DriverDescription> list = new ArrayList<DriverDescription>();

        try {
            log.debug("init driver");
            vciServer = new VciServer();
            deviceManager = vciServer.GetDeviceManager();
            vciEnumDevice = deviceManager.EnumDevices();

            List<VciDeviceInfo> tmpList = Collections.emptyList();
            if (vciEnumDevice != null) {
                tmpList = getConnectedDevices(vciEnumDevice);
            }

            for (VciDeviceInfo vciDeviceInfo : tmpList) {
                list.add(new DriverDescription(vciDeviceInfo.m_strManufacturer, vciDeviceInfo.m_strUniqueHardwareId,
                        vciDeviceInfo.m_strDescription, vciDeviceInfo.m_qwVciObjectId));
            }

        } catch (Throwable e) {
            throw new DriverException(e);
        } finally {
            DisposeVciObject(vciServer);
            DisposeVciObject(deviceManager);
            DisposeVciObject(vciEnumDevice);
        }
        return list;
    }

    /**
     * open the Hardware Device
     * 
     * @param info
     *            driver Description object
     * @param bitRate
     *            - desired bitrate.
     * @throws DriverException
     *             in case of an failure
     */
    public void openHardware(DriverDescription info, Bitrate bitRate) throws DriverException {

        VciServer vciServer = null;
        IVciDeviceManager deviceManager = null;
        IBalResource busLayerAccessResource = null;
        BalFeatures busLayerAccessFeatures = null;
        short socketNumber = 0;

        try {
            vciServer = new VciServer();
            deviceManager = vciServer.GetDeviceManager();
            vciDevice = deviceManager.OpenDevice(info.getId());

            if (vciDevice != null)
                busAccessLayerObject = vciDevice.OpenBusAccessLayer();

            busLayerAccessFeatures = busAccessLayerObject.GetFeatures();
            if (busLayerAccessFeatures.m_awBusType[socketNumber] == 1) {
                busLayerAccessResource = busAccessLayerObject.OpenSocket(socketNumber, 0);
                canControl = (ICanControl) busLayerAccessResource;
                busLayerAccessResource = null;

                busLayerAccessResource = busAccessLayerObject.OpenSocket(socketNumber, 2);
                canSocket = (ICanSocket) busLayerAccessResource;
                busLayerAccessResource = null;

                busLayerAccessResource = busAccessLayerObject.OpenSocket(socketNumber, 1);
                canScheduler = (ICanScheduler) busLayerAccessResource;

                if (canSocket != null) {
                    canChannel = canSocket.CreateChannel(false);
                    canCapabilities = canSocket.GetCapabilities();
                }

                if (canChannel != null) {
                    canChannel.Initialize((short) 32767, (short) 32767);
                    canChannel.Activate();

                    canMessageReader = canChannel.GetMessageReader();
                    canMessageWriter = canChannel.GetMessageWriter();
                }

                if (canControl != null) {
                    CanBitrate convertedBitrate = convertBitrate(bitRate);
                    canControl.InitLine(7, convertedBitrate);
                    canControl.SetAccFilter(1, 0, 0);
                    canControl.StartLine();

                    // the reader loop runs only while isOpen is set
                    isOpen = true;
                    readerThread = new Thread(new Reader());
                    readerThread.setName(getClass().getName() + ".readerThread");
                    readerThread.start();

                }
            }
            if (!isOpen) {
                throw new DriverException("No CAN line was started on " + info.getDescription());
            }

        } catch (Throwable e) {
            if (e instanceof VciException) {
                VciException oVciException = (VciException) e;
                log.error("Open Socket(IID_ICanControl), VciException: " + oVciException + " => " + oVciException.VciFormatError());
            }

            closeHardware();
            throw new DriverException(e);
        } finally {
            DisposeVciObject(vciServer);
            DisposeVciObject(deviceManager);
        }
        isOpen = true;
        bitrate = bitRate;
        syncConfigured = false;
    }

    public CanLineStatus getLineStatus() throws DriverException {
        if (canControl != null) {
            try {
                return canControl.GetLineStatus();
            } catch (Throwable e) {
                throw new DriverException(e);
            }
        } else {
            return null;
        }
    }

    /**
     * close the hardware
     * 
     * @throws DriverException
     *             in case of an failure
     */
    public void closeHardware() throws DriverException {
        log.debug("closing hardware");

        isOpen = false;
        waitForReaderThreadToFinish();

        log.debug("disposing objects");

        try {
            if (canControl != null) {
                log.debug("resetting the line");
                canControl.StopLine();
                canControl.ResetLine();
            }
        } catch (Throwable e) {
            throw new DriverException(e);
        } finally {
            DisposeVciObject(canSocket);
            DisposeVciObject(canChannel);
            DisposeVciObject(canControl);
            DisposeVciObject(canScheduler);
            DisposeVciObject(busAccessLayerObject);
            DisposeVciObject(canMessageReader);
            DisposeVciObject(canMessageWriter);
            DisposeVciObject(vciDevice);
        }
    }

    private void waitForReaderThreadToFinish() {
        while (readerThread != null && readerThread.isAlive()) {
            log.debug("waiting for reader thread to finish...");
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                log.warn(e);
                break;
            }
        }
    }

    /**
     * return the status of the hardware
     * 
     * @return <i>true</i> if the Hardware is open, otherwise <i>false</i>
     */
    public boolean isHardWareOpen() {
        return isOpen;
    }

    /**
     * This method is deprecated. Please use <code>fetchAndDispatchIncomingMessages</code> instead.
     * 
     * read all incoming messages from the bus.
     * 
     * @throws DriverException
     *             in case of an failure
     * 
     * @see #fetchAndDispatchIncomingMessages()
     */
    @Deprecated
    public void read() throws DriverException {
        fetchAndDispatchIncomingMessages();
    }

    /**
     * Read all incoming messages from the bus and notify the ReceiveMessage Listeners.
     * 
     * @return the number of dispatched messages
     * @throws DriverException
     *             in case of an failure
     */
    public long fetchAndDispatchIncomingMessages() throws DriverException {
        long messagesCounter = 0;

        while (fetchAndDispatchIncomingMessage()) {
            ++messagesCounter;
        }

        if (messagesCounter > 0) {
            log.trace("fetchAndDispatchIncomingMessages: read " + messagesCounter + " messages in total");
        } else {
            log.trace("fetchAndDispatchIncomingMessages: no messages available");
        }

        return messagesCounter;
    }

    public boolean fetchAndDispatchIncomingMessage() throws DriverException {
        CanMessage ixxatMsg;
        try {
            ixxatMsg = canMessageReader.ReadMessage();
        } catch (VciException e) {
            if (e.m_hResult == ERROR_NO_MESSAGE_AVAILABLE) {
                return false;
            }

            throw new DriverException(e);
        } catch (Throwable e) {
            throw new DriverException(e);
        }

        if(ixxatMsg.m_fSelfReception) {
            // disregard reflections of own tx, and read on
            log.trace("read (own message)" + ixxatMsg);
            return fetchAndDispatchIncomingMessage();
        }

        log.debug("read: ixxatMsg=" + toOurMessage(ixxatMsg).toString());
        notifyReceiveMessageListeners(toOurMessage(ixxatMsg));
        return true;
    }

    /**
     * send the Message
     * 
     * @param message
     *            the messages that should be send to the bus
     */
    @Override
    public void sendMessage(Message message) throws DriverException {
        super.sendMessage(message);

        log.debug("send: " + message.toString());

        CanMessage ixxatCanMessage = toIxxatMessage(message);

        try {
            canMessageWriter.WriteMessage(ixxatCanMessage);
        } catch (Throwable e) {
            try {
                canMessageWriter.WaitFor(500);
            } catch (Throwable oThrowable) {
                log.error(e.toString());
            }
            throw new DriverException(e);
        }
    }

    /**
     * get all Connected Nodes via <code>IVciEnumDevice</code>
     * 
     * @param vciEnumDevice
     * @return List of Connected Nodes
     */
    private List<VciDeviceInfo> getConnectedDevices(IVciEnumDevice vciEnumDevice) throws DriverException {
        List<VciDeviceInfo> vciDeviceInfoList = new ArrayList<VciDeviceInfo>();

        try {
            vciEnumDevice.Reset();
        } catch (Throwable e) {
            throw new DriverException(e);
        }

        while (true) {
            VciDeviceInfo currentVciDeviceInfo;
            try {
                currentVciDeviceInfo = vciEnumDevice.Next();
            } catch (Throwable e) {
                break;
            }
            vciDeviceInfoList.add(currentVciDeviceInfo);
        }

        log.debug("IXXAT Devices found:");
        for (VciDeviceInfo vciDeviceInfo : vciDeviceInfoList) {
            log.debug(vciDeviceInfo.toString());
        }

        return vciDeviceInfoList;
    }

    /**
     * convert a <code>Bitrate</code> to <code>CanBitrate</code>
     * 
     * @param bitrate
     * @return a <code>CanBitrate</code>
     */
    private static CanBitrate convertBitrate(Bitrate bitrate) throws DriverException {
        try {
            switch (bitrate) {
            case Cia10KBit:
                return new CanBitrate(10000);
            case Cia20KBit:
                return new CanBitrate(20000);
            case Cia50KBit:
                return new CanBitrate(50000);
            case Cia125KBit:
                return new CanBitrate(125000);
            case Cia250KBit:
                return new CanBitrate(250000);
            case Cia500KBit:
                return new CanBitrate(500000);
            case Cia800KBit:
                return new CanBitrate(800000);
            case Cia1000KBit:
                return new CanBitrate(1000000);
            }
        } catch (Throwable e) {
            throw new DriverException(e);
        }

        throw new DriverException("Unknown bitrate " + bitrate);
    }

    /**
     * convert incoming Ixxat Messages to our Standard <code>Message</code>
     * 
     * @param ixxatMsg
     *            Incoming Ixxat Messages
     * @return Our Standard <code>Message</code>
     */
    private static Message toOurMessage(CanMessage ixxatMsg) {
        Message msg = new Message();
        msg.setCobId(ixxatMsg.m_dwIdentifier);
        msg.setData(ixxatMsg.m_abData);
        msg.setDataLength(ixxatMsg.m_bDataLength);
        msg.setExtendedFrameFormat(ixxatMsg.m_fExtendedFrameFormat);
        msg.setRtrMsg(ixxatMsg.m_fRemoteTransmissionRequest);
        msg.setTimeStamp(ixxatMsg.m_dwTimestamp);
        msg.setSelfSend(ixxatMsg.m_fSelfReception);
        
        return msg;
    }

    /**
     * convert our own <code>Message</code> to an <code>IxxatCanMessage</code>
     * 
     * @param message
     * @return a CanMessage
     */
    private static CanMessage toIxxatMessage(Message message) {
        CanMessage ixxatMsg = new CanMessage();
        ixxatMsg.m_dwIdentifier = message.getCobId();
        ixxatMsg.m_abData = message.getData();
        ixxatMsg.m_bDataLength = message.getDataLength();
        ixxatMsg.m_fExtendedFrameFormat = message.isExtendedFrameFormat();
        ixxatMsg.m_fRemoteTransmissionRequest = message.isRtrMsg();
        ixxatMsg.m_dwTimestamp = message.getTimeStamp();
        ixxatMsg.m_fSelfReception = message.isSelfSend();

        return ixxatMsg;
    }

    /**
     * dispose any initialized IXXAT_VCI object
     * 
     * @param o
     *            the object that should be disposed
     */
    private void DisposeVciObject(Object o) {
        if (o != null) {
            IDisposable dis = (IDisposable) o;

            try {
                dis.Dispose();
            } catch (Throwable e) {
                log.debug(e.getMessage());
            } finally {
                o = null;
            }
        }
    }

    @Override
    public int getTimeStampCounterDivisor() throws DriverException {
        try {
            return canSocket.GetCapabilities().m_dwTscDivisor;
        } catch (Throwable e) {
            throw new DriverException(e.getMessage(), e);
        }
    }

    /**
     * the cycle time of the sync cyclic Tx Message
     */
    private float syncCycleTime = 0;

    @Override
    public void setSyncCycleTime(int time) {
        syncCycleTime = time;
    }

    /**
     * start sending the sync message.
     */
    @Override
    public void startSync() throws DriverException {
        if (canScheduler == null)
            throw new DriverException("The driver is not initialized.");

        if (!syncConfigured) {
            setupSyncMessage();
        }

        try {
            canScheduler.StartMessage(INDEX_OF_SYNC_MSG, 0);
        } catch (Throwable e) {
            throw new DriverException(e.getMessage(), e);
        }
    }

    /**
     * setup a sync Message with the default Identifier '128'
     * 
     * @throws DriverException
     */
    private void setupSyncMessage() throws DriverException {
        if (canScheduler == null)
            throw new DriverException("The driver is not initialized.");

        if (syncCycleTime == 0) {
            throw new IllegalStateException(
                    "The cycle time is not set jet. Please set the value with function \u0002setSyncCycleTime( int time )\" ");
        }

        // in scheduler ticks, at most as many as the scheduler takes
        float cycleTime = Math.min((syncCycleTime / 1000f) / getCycleTicks(), canCapabilities.m_dwCmsMaxTicks);
        if (canCyclicTxMessage == null) {
            canCyclicTxMessage = new CanCyclicTxMessage();
            canCyclicTxMessage.m_abData = new byte[] {};
            canCyclicTxMessage.m_bDataLength = 0;
            canCyclicTxMessage.m_bIncrMode = 0;
            canCyclicTxMessage.m_dwIdentifier = 128;
            canCyclicTxMessage.m_fExtendedFrameFormat = false;
            canCyclicTxMessage.m_fRemoteTransmissionRequest = false;
            canCyclicTxMessage.m_fSelfReception = true;
        }
        canCyclicTxMessage.m_wCycleTime = (short) cycleTime;

        try {
            canScheduler.Resume();
            canScheduler.AddMessage(canCyclicTxMessage, INDEX_OF_SYNC_MSG);
            syncConfigured = true;
        } catch (Throwable e) {
            throw new DriverException(e.getMessage(), e);
        }
    }

    /**
     * @return return the internal clock ticks
     * @throws DriverException
     */
    private float getCycleTicks() throws DriverException {
        try {
            CanCapabilities canCapabilities = canSocket.GetCapabilities();
            return (float) canCapabilities.m_dwCmsDivisor / canCapabilities.m_dwClockFreq;
        } catch (Throwable e) {
            throw new DriverException(e.getMessage(), e);
        }
    }

    /**
     * stop sending the sync message
     */
    @Override
    public void stopSync() throws DriverException {
        if (canScheduler == null)
            throw new DriverException("The driver is not initialized.");

        try {
            try {
                canScheduler.StopMessage(INDEX_OF_SYNC_MSG);
                canScheduler.RemMessage(INDEX_OF_SYNC_MSG);
                canScheduler.Suspend();
                syncConfigured = false;
            } catch (Throwable e) {
                throw new DriverException(e.getMessage(), e);
            }
        } catch (Throwable e) {
            if (e instanceof VciException) {
                VciException oVciException = (VciException) e;
                log.error("Open Socket(IID_ICanControl), VciException: " + oVciException + " => " + oVciException.VciFormatError());
            }
            throw new DriverException(e.getMessage(), e);
        }
    }

    @Override
    public Bitrate getBitRate() {
        return bitrate;
    }

    @Override
    public double getBusLoad() {
        try {
            // 0x10: bus load information supported by the controller
            if(canCapabilities == null ||
               0 == (canCapabilities.m_dwFeatures & 0x10) ||
               canControl == null)
            {
                return Double.NaN;
            }

            CanLineStatus lineStatus = canControl.GetLineStatus();
            double busLoad = lineStatus.m_bBusLoad / 100.0;

            return busLoad;
        }
        catch(Throwable ex)
        {
            return Double.NaN;
        }
    }
}
