package com.mitatro.can.driver.ixxat;

import com.mitatro.can.Bitrate;
import com.mitatro.can.Message;
import com.mitatro.can.driver.DriverDescription;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;

/**
 * Opens both adapters of the stand-in's virtual bus at 125 kbit/s: {@link #master} for the code under test,
 * {@link #other} to watch the bus and to send from elsewhere.
 */
public abstract class TwoAdapters {

    /**
     * JUnit 4 makes a new instance per test, so each test gets fresh drivers and an empty list.
     */
    protected IxxatDriver master = new IxxatDriver();
    protected IxxatDriver other = new IxxatDriver();
    /** every frame that {@link #other} received */
    protected List<Message> seen = new CopyOnWriteArrayList<>();

    @Before
    public void openAdapters() throws Exception {
        List<DriverDescription> adapters = master.init();
        master.openHardware(adapters.get(0), Bitrate.Cia125KBit);
        other.openHardware(adapters.get(1), Bitrate.Cia125KBit);
        // Frames arrive while the test reads the list, hence the copy-on-write list.
        other.addReceiveMessageListener(seen::add);
        // NMT reset node to all: the simulated nodes start over from their start values
        master.sendMessage(frame(0, 0x81, 0));
        // Waits for the nodes' answers to the reset, then empties the list so every test starts
        // from nothing.
        Thread.sleep(20);
        seen.clear();
    }

    @After
    public void closeAdapters() throws Exception {
        master.closeHardware();
        other.closeHardware();
    }

    protected static Message frame(int cobId, int... data) {
        Message message = new Message();
        message.setCobId(cobId);
        // Only the values given are set; the rest of the 8-byte data stays zero, so at most 8
        // values fit.
        message.setDataLength((byte) data.length);
        for (int i = 0; i < data.length; i++) {
            message.getData()[i] = (byte) data[i];
        }
        return message;
    }

    /**
     * Returns a snapshot of the matching frames seen so far.
     */
    protected List<Message> seen(int cobId) {
        List<Message> result = new CopyOnWriteArrayList<>();
        for (Message message : seen) {
            if (message.getCobId() == cobId) {
                result.add(message);
            }
        }
        return result;
    }
}
