/*
 * Checks Device against node 3 on the bus that TwoAdapters opens. It covers NMT commands and the
 * state the node reports, and typed and raw reads and writes of the object dictionary. It also
 * covers strings sent by segmented and expedited SDO, the bus scan, and the SDO timeout for an
 * absent node. Each test gets a new Device on master, after the reset sent in TwoAdapters has put
 * the node back to its start values.
 */
package com.mitatro.canopen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mitatro.can.driver.ixxat.TwoAdapters;
import com.mitatro.can.exceptions.CanException;
import com.mitatro.can.exceptions.CanopenErrorException;
import com.mitatro.can.exceptions.DataTypeException;
import com.mitatro.can.exceptions.TimeoutException;
import com.mitatro.canopen.enums.DataType;
import com.mitatro.canopen.enums.Length;
import com.mitatro.canopen.enums.NmtCommand;
import com.mitatro.canopen.enums.NmtState;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;

public class DeviceTest extends TwoAdapters {

    private Device node;

    @Before
    public void createDevice() {
        node = new Device(master, 3);
    }

    /**
     * Waits 30 ms after the command so the node's answer reaches the master before the state is
     * read.
     */
    private NmtState after(NmtCommand command) throws InterruptedException {
        node.setNmtCommand(command);
        Thread.sleep(30);
        return node.getNMState();
    }

    @Test
    public void nmtStateFollowsTheNode() throws Exception {
        // No state is known before the first command.
        assertEquals(NmtState.Unknown, node.getNMState());
        assertEquals(NmtState.Operational, after(NmtCommand.Start));
        assertEquals(NmtState.Stop, after(NmtCommand.Stop));
        assertEquals(NmtState.PreOperational, after(NmtCommand.EnterPreOp));
        seen.clear();
        // After ResetNode, node 3 sends a boot-up heartbeat on 0x700 + 3, whose only data byte is
        // 0.
        after(NmtCommand.ResetNode);
        assertEquals(0x00, seen(0x703).get(0).getData()[0]);
    }

    @Test
    public void numbersWrittenAreReadBackWithTheirSign() throws Exception {
        // -2 written as INT16 is stored as 0xFFFE. The typed read turns it back into -2, while the
        // raw read returns 0xFFFE.
        node.writeTypedDataToOd(0x2000, 1, DataType.INT16, -2L);
        assertEquals(-2, node.readTypedIntegerFromOd(DataType.INT16, 0x2000, 1));
        assertEquals(0xFFFE, node.readRawIntegerFromOd(0x2000, 1));
        // 0x89ABCDEF has its top bit set but reads back positive as UINT32, because it is carried
        // in a long.
        node.writeRawIntegerToOd(0x2000, 2, Length.FOUR_BYTES, 0x89ABCDEFL);
        assertEquals(0x89ABCDEFL, node.readRawIntegerFromOd(0x2000, 2));
        assertEquals(0x89ABCDEFL, node.readTypedIntegerFromOd(DataType.UINT32, 0x2000, 2));
    }

    @Test
    public void outOfRangeValuesAndAbortsEndInExceptions() throws Exception {
        try {
            node.writeTypedDataToOd(0x2000, 1, DataType.UINT8, 256L);
            fail();
        } catch (ArithmeticException expected) {
        }
        try {
            // Node aborts arrive wrapped: the cause of the CanException is a CanopenErrorException
            // that carries the abort text.
            node.writeRawIntegerToOd(0x1008, 0, Length.ONE_BYTE, 1);
            fail();
        } catch (CanException e) {
            assertTrue(e.getCause() instanceof CanopenErrorException);
            assertTrue(e.getCause().getMessage().contains("read only"));
        }
        try {
            node.readRawIntegerFromOd(0x3000, 0);
            fail();
        } catch (CanException e) {
            assertTrue(e.getCause().getMessage().contains("does not exist"));
        }
        try {
            // 0x1008 holds the device name string, so reading it as UINT32 fails with a
            // DataTypeException as the cause.
            node.readTypedIntegerFromOd(DataType.UINT32, 0x1008, 0);
            fail();
        } catch (CanException e) {
            assertTrue(e.getCause() instanceof DataTypeException);
        }
    }

    @Test
    public void byteArraysAndStringsTravelSegmentedAndExpedited() throws Exception {
        // These 33 bytes cannot fit one frame, so they go by segmented transfer, while the 3 bytes
        // below fit one expedited frame.
        byte[] text = "a string of more than seven bytes".getBytes(StandardCharsets.US_ASCII);
        node.writeArrayToOd(0x2100, 0, text);
        assertEquals(new String(text, StandardCharsets.US_ASCII), node.readStringFromOd(0x2100));
        assertEquals("Virtual node 3", node.readStringFromOd(0x1008));

        node.writeArrayToOd(0x2101, 0, new byte[] {'a', 'b', 'c'});
        // The sleep lets the write's last frames arrive before seen is cleared, so only the read's
        // frames are counted.
        Thread.sleep(10);
        seen.clear();
        assertEquals("abc", node.readStringFromOd(0x2101));
        // one request, one expedited answer
        assertEquals(0x47, seen(0x583).get(0).getData()[0]);
        assertEquals(1, seen(0x583).size());
    }

    @Test
    public void busScanFindsExactlyTheNodes() throws Exception {
        // The other adapter sends heartbeats for node 1 all through the scan. The expected {3, 5}
        // shows that a heartbeat alone does not make a node count as found.
        Thread heartbeats = new Thread(() -> {
            try {
                for (int i = 0; i < 40; i++) {
                    other.sendMessage(frame(0x701, 0x05));
                    Thread.sleep(5);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        heartbeats.start();
        assertArrayEquals(new Integer[] {3, 5}, node.busScan(200));
        heartbeats.join();
        // findAvailableNodes takes no time argument, so the SDO timeout is lowered first. Its
        // result must match busScan.
        node.setSdoTimeout(100);
        assertArrayEquals(new Integer[] {3, 5}, node.findAvailableNodes());
        // the scan leaves no thread behind that would keep a program from ending
        Thread.sleep(20);
        // Executors' default thread factory names its threads "pool-". If any is still alive, the
        // scan's executor still holds a thread.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse(thread.getName(), thread.getName().startsWith("pool-") && thread.isAlive());
        }
    }

    @Test
    public void requestsToAnAbsentNodeTimeOut() throws Exception {
        // No node answers at id 7, so the read can only end by the 200 ms timeout. The check
        // requires at least that long and no more than 400 ms.
        Device absent = new Device(master, 7);
        absent.setSdoTimeout(200);
        assertEquals(200, absent.getSdoTimeout());
        long start = System.currentTimeMillis();
        try {
            absent.readRawIntegerFromOd(0x1000, 0);
            fail();
        } catch (CanException e) {
            assertTrue(e.getCause() instanceof TimeoutException);
        }
        long took = System.currentTimeMillis() - start;
        assertFalse("took " + took, took < 200 || took > 400);
    }
}
