/*
 * Checks the IXXAT driver against the two adapters of one bus. It covers listing and opening
 * adapters, refusing bad bit rates and unknown adapters, and passing frames between adapters and
 * to listeners. It also covers bus load and the SYNC cycle that a Device runs on the driver. Three
 * tests build their own drivers. The other three use master and other, which TwoAdapters opens
 * before each test and closes after it.
 */
package com.mitatro.can.driver.ixxat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mitatro.can.Bitrate;
import com.mitatro.can.Message;
import com.mitatro.can.MessageConsumer;
import com.mitatro.can.driver.DriverDescription;
import com.mitatro.can.exceptions.DriverException;
import com.mitatro.canopen.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class IxxatDriverTest extends TwoAdapters {

    @Test
    public void initListsBothAdapters() throws Exception {
        // On a fresh driver with nothing opened, init already lists both adapters of the bus.
        List<DriverDescription> adapters = new IxxatDriver().init();
        assertEquals(2, adapters.size());
        assertTrue(adapters.get(0).getId() != adapters.get(1).getId());
        assertNotNull(adapters.get(0).getManufacturer());
    }

    /**
     * Finds the driver's receive thread by its name, the class name plus ".readerThread".
     * openHardware must start this thread and closeHardware must end it.
     */
    private static boolean readerRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(IxxatDriver.class.getName() + ".readerThread") && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void openAndCloseAtACiaBitRate() throws Exception {
        // The adapters that TwoAdapters opened are closed first, so this driver can open the first
        // adapter itself. They are opened again at the end because the @After method closes them.
        closeAdapters();
        IxxatDriver driver = new IxxatDriver();
        driver.openHardware(driver.init().get(0), Bitrate.fromKb(250));
        assertTrue(driver.isHardWareOpen());
        // fromKb(250) must give the named CiA constant.
        assertEquals(Bitrate.Cia250KBit, driver.getBitRate());
        assertTrue(readerRunning());
        driver.closeHardware();
        assertFalse(driver.isHardWareOpen());
        assertFalse(readerRunning());
        openAdapters();
    }

    @Test
    public void invalidBitRatesAndUnknownAdaptersEndInDriverException() throws Exception {
        DriverDescription first = new IxxatDriver().init().get(0);
        DriverDescription unknown = new DriverDescription("IXXAT", "HW999", "none", 99);
        // Each row pairs an adapter with a bit rate: a listed adapter at Bitrate.Invalid, and a
        // hand-built description with id 99 at a valid rate. Both must throw DriverException.
        for (Object[] attempt : new Object[][] {{first, Bitrate.Invalid}, {unknown, Bitrate.Cia125KBit}}) {
            try {
                new IxxatDriver().openHardware((DriverDescription) attempt[0], (Bitrate) attempt[1]);
                fail("opened " + attempt[0] + " at " + attempt[1]);
            } catch (DriverException expected) {
            }
        }
        try {
            // The error for an unsupported rate such as 300 kbit/s comes from fromKb itself,
            // before any driver is used.
            Bitrate.fromKb(300);
            fail();
        } catch (DriverException expected) {
        }
    }

    @Test
    public void framesReachTheOtherAdaptersListenersButNotTheSendersOwn() throws Exception {
        // The lists are CopyOnWriteArrayList because listeners may be called from the driver's
        // reader thread while the test thread reads them.
        List<Message> sent = new CopyOnWriteArrayList<>();
        List<Message> reflected = new CopyOnWriteArrayList<>();
        master.addSendMessageListener(sent::add);
        master.addReceiveMessageListener(reflected::add);
        Message message = frame(0x123, 1, 2, 3);
        // The self-send flag is set on the sent frame. It must arrive cleared at the other
        // adapter, and the sender's own receive listener must not get the frame back.
        message.setSelfSend(true);
        master.sendMessage(message);
        // The wait gives the other adapter's reader thread time to put the frame into seen.
        Thread.sleep(50);

        assertEquals(1, seen.size());
        Message received = seen.get(0);
        assertEquals(0x123, received.getCobId());
        assertEquals(3, received.getDataLength());
        // The data array holds 8 bytes even for a 3-byte frame, and the bytes past the length read
        // as zero.
        assertArrayEquals(new byte[] {1, 2, 3, 0, 0, 0, 0, 0}, received.getData());
        assertFalse(received.isSelfSend());
        assertEquals(1, sent.size());
        assertTrue(reflected.isEmpty());

        // A listener that is added and then removed before the next frame gets nothing, while
        // seen, still registered, grows from 1 to 2.
        List<Message> late = new ArrayList<>();
        MessageConsumer listener = late::add;
        other.addReceiveMessageListener(listener);
        other.removeReceiveMessageListener(listener);
        master.sendMessage(frame(0x124));
        Thread.sleep(50);
        assertEquals(2, seen.size());
        assertTrue(late.isEmpty());
    }

    @Test
    public void busLoadIsTheFractionOfTheWireInUse() throws Exception {
        // 100 frames of 8 bytes at 125 kbit/s keep the wire busy for about 89 ms
        for (int i = 0; i < 100; i++) {
            master.sendMessage(frame(0x200 + i, 1, 2, 3, 4, 5, 6, 7, 8));
        }
        Thread.sleep(300);
        // The 300 ms wait lets all 100 frames go out before the other adapter reads the load. The
        // range 0.06 to 0.12 leaves room for timing jitter.
        double load = other.getBusLoad();
        assertTrue("load " + load, load >= 0.06 && load <= 0.12);
        assertNotNull(master.getLineStatus());
        assertEquals(8, master.getTimeStampCounterDivisor());
    }

    /** mean time between the SYNC frames seen, in ms (time stamps count microseconds) */
    private double syncIntervalMs() {
        List<Message> syncs = seen(0x80);
        // At least four SYNCs (COB-ID 0x80) are needed, so the mean covers three or more gaps.
        assertTrue(syncs.size() > 3);
        // The span from the first to the last SYNC is divided by the number of gaps, not by the
        // count. For example, 31 SYNCs spanning 300000 µs give 300000 / 1000 / 30 = 10 ms.
        return (syncs.get(syncs.size() - 1).getTimeStamp() - syncs.get(0).getTimeStamp()) / 1000.0 / (syncs.size() - 1);
    }

    @Test
    public void syncRunsAtTheCycleTimeSetWhenStarted() throws Exception {
        Device device = new Device(master, 3);
        device.activateSync(10);
        Thread.sleep(300);
        assertEquals(10, syncIntervalMs(), 1);
        device.deactivateSync();
        Thread.sleep(50);
        // The 50 ms wait lets SYNCs still on their way arrive before seen is cleared, so the next
        // 100 ms must show none at all.
        seen.clear();
        Thread.sleep(100);
        assertTrue(seen.isEmpty());

        // Starting again at 30 ms checks that the cycle time is taken on each activation and not
        // kept from the first one.
        device.activateSync(30);
        Thread.sleep(400);
        assertEquals(30, syncIntervalMs(), 2);
        device.deactivateSync();
        try {
            // A cycle time of zero is refused with IllegalArgumentException.
            device.activateSync(0);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
