/*
 * Checks PdoHandler on node 3. activateMapping writes the locally collected mappings to the node's
 * communication and mapping objects. The tests also clear, back up and restore mappings, fill them
 * with data received on SYNC, and turn them into JSON and back. The @Before step writes known
 * values into 0x2000 subindexes 1 to 3, which the mapped transmit PDOs carry. Errors about the
 * node's objects appear at activateMapping, not when a mapping is added.
 */
package com.mitatro.canopen.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mitatro.can.driver.ixxat.TwoAdapters;
import com.mitatro.can.exceptions.CanException;
import com.mitatro.can.exceptions.PdoIllegalArgumentException;
import com.mitatro.canopen.Device;
import com.mitatro.canopen.enums.Length;
import com.mitatro.canopen.enums.NmtCommand;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class PdoHandlerTest extends TwoAdapters {

    private Device node;
    private PdoHandler pdos;

    @Before
    public void createObjects() throws Exception {
        node = new Device(master, 3);
        pdos = node.getPdoHandler();
        // 0x80000001 has its top bit set, so PDO data can be checked to come back unsigned. 0x1234
        // is a two-byte value that can be told apart from its later replacement 0x4321.
        node.writeRawIntegerToOd(0x2000, 1, Length.FOUR_BYTES, 0x80000001L);
        node.writeRawIntegerToOd(0x2000, 2, Length.FOUR_BYTES, 2);
        node.writeRawIntegerToOd(0x2000, 3, Length.TWO_BYTES, 0x1234);
    }

    private long read(int index, int subIndex) throws CanException {
        return node.readRawIntegerFromOd(index, subIndex);
    }

    @Test
    public void mappingsSpillIntoTheNextPdoAndReachTheNode() throws Exception {
        // Two 4-byte mappings fill the first transmit PDO, so the 2-byte mapping spills into the
        // second one.
        pdos.addTransmitMapping(0x2000, 1, Length.FOUR_BYTES);
        pdos.addTransmitMapping(0x2000, 2, Length.FOUR_BYTES);
        pdos.addTransmitMapping(0x2000, 3, Length.TWO_BYTES);
        pdos.addReceiveMapping(0x2000, 3, Length.TWO_BYTES);
        pdos.setTransmissionType(1);
        pdos.activateMapping();

        // The COB-IDs are 0x180 and 0x280 plus node 3. Each mapping entry packs index, subindex
        // and bit length: 0x20000120 is 0x2000:01 with 32 bits, and 0x20000310 is 0x2000:03 with
        // 16 bits.
        assertEquals(0x183, read(0x1800, 1));
        assertEquals(1, read(0x1800, 2));
        assertEquals(2, read(0x1A00, 0));
        assertEquals(0x20000120, read(0x1A00, 1));
        assertEquals(0x20000220, read(0x1A00, 2));
        assertEquals(0x283, read(0x1801, 1));
        assertEquals(0x20000310, read(0x1A01, 1));
        // The receive mapping goes to the first receive PDO, with COB-ID 0x203 in 0x1400 and its
        // entry in 0x1600.
        assertEquals(0x203, read(0x1400, 1));
        assertEquals(0x20000310, read(0x1600, 1));

        pdos.clearMapping();
        for (PdoMapping mapping : pdos.getMappingTransmit()) {
            assertTrue(mapping.getMappings().isEmpty());
        }
        // the emptied PDOs are disabled on the node, and a new mapping takes the default COB-ID again
        pdos.activateMapping();
        // After clearing and activating, the COB-ID has its top bit set and the entry count is 0.
        // Adding a mapping again brings back 0x183 with the bit cleared.
        assertEquals(0x80000000L, read(0x1800, 1) & 0x80000000L);
        assertEquals(0, read(0x1A00, 0));
        pdos.addTransmitMapping(0x2000, 1, Length.FOUR_BYTES);
        pdos.activateMapping();
        assertEquals(0x183, read(0x1800, 1));
    }

    @Test
    public void unknownObjectsAndAFifthPdoAreRefused() throws Exception {
        // A mapping for an object the node lacks is accepted here. It fails only when
        // activateMapping writes it to the node.
        pdos.addTransmitMapping(0x3000, 1, Length.ONE_BYTE);
        try {
            pdos.activateMapping();
            fail();
        } catch (CanException expected) {
        }
        // Eight 4-byte mappings fill four transmit PDOs of 8 bytes each, so one more byte is
        // refused as soon as it is added.
        PdoHandler full = new Device(master, 5).getPdoHandler();
        for (int i = 0; i < 4; i++) {
            full.addTransmitMapping(0x1000, 0, Length.FOUR_BYTES);
            full.addTransmitMapping(0x1000, 0, Length.FOUR_BYTES);
        }
        try {
            full.addTransmitMapping(0x1000, 0, Length.ONE_BYTE);
            fail();
        } catch (PdoIllegalArgumentException expected) {
        }
    }

    @Test
    public void backupIsWrittenBackOnRestore() throws Exception {
        // The backup holds the node's start values: TPDO 2 at 0x283, transmission type 255, and
        // RPDO 1 at 0x203.
        pdos.backUpPdo(false);
        assertTrue(pdos.isBackupDone());
        List<PdoMapping> backup = pdos.getMappingTransmitBackup();
        assertEquals(4, backup.size());
        assertEquals(0x283, backup.get(1).getCobId());
        assertEquals(255, backup.get(0).getTransmissionType());
        assertEquals(0x203, pdos.getMappingReceiveBackup().get(0).getCobId());
        // the unused entries copy as unused
        assertEquals(0, backup.get(0).getCopy().getPdoByteLength());

        // Activating sets transmission type 1. restorePdoBackup must write back 255, the COB-ID
        // 0x183 and the empty first mapping entry.
        pdos.addTransmitMapping(0x2000, 1, Length.FOUR_BYTES);
        pdos.setTransmissionType(1);
        pdos.activateMapping();
        assertEquals(1, read(0x1800, 2));
        pdos.restorePdoBackup();
        assertEquals(255, read(0x1800, 2));
        assertEquals(0x183, read(0x1800, 1));
        assertEquals(0, read(0x1A00, 1));
    }

    @Test
    public void transmitPdosBringTheNodesValuesOnSync() throws Exception {
        // Both mappings fit the first TPDO in 6 bytes. The node is started so that it sends its
        // PDOs.
        pdos.addTransmitMapping(0x2000, 1, Length.FOUR_BYTES);
        pdos.addTransmitMapping(0x2000, 3, Length.TWO_BYTES);
        pdos.setTransmissionType(1);
        pdos.activateMapping();
        node.setNmtCommand(NmtCommand.Start);
        node.activateSync(10);
        Thread.sleep(60);
        // The value changes halfway through, so rows show 0x1234 (4660) first and 0x4321 (17185)
        // at the end. 0x80000001 appears unsigned as 2147483649.
        node.writeRawIntegerToOd(0x2000, 3, Length.TWO_BYTES, 0x4321);
        Thread.sleep(60);
        node.deactivateSync();
        Thread.sleep(20);

        PdoMapping mapping = pdos.getMappingTransmit().get(0);
        String csv = mapping.getCsvData(true);
        assertTrue(csv, csv.startsWith("timestamp;0x2000:01;0x2000:03;\n"));
        assertTrue(csv, csv.contains(";2147483649;4660;\n") && csv.endsWith(";2147483649;17185;\n"));

        MappingData data = mapping.getReceivedData();
        List<Integer> timeStamps = data.getTimeStamps();
        // About 120 ms at a 10 ms SYNC must give at least 8 PDOs, each with a later time stamp
        // than the one before.
        assertTrue(timeStamps.size() >= 8);
        for (int i = 1; i < timeStamps.size(); i++) {
            assertTrue(timeStamps.get(i) > timeStamps.get(i - 1));
        }
        assertEquals(Long.valueOf(0x80000001L), data.getMapping().get(0).getData().get(0));
        // A second getReceivedData returns no time stamps, so each call hands over what was
        // collected and starts again. Reading the CSV before did not empty it.
        assertTrue(mapping.getReceivedData().getTimeStamps().isEmpty());
    }

    @Test
    public void mappingSurvivesJson() throws Exception {
        pdos.addTransmitMapping(0x2000, 1, Length.FOUR_BYTES);
        pdos.addReceiveMapping(0x2000, 3, Length.TWO_BYTES);
        pdos.setTransmissionType(1);
        // The JSON is taken without activateMapping and holds the handler's local mappings and
        // transmission type.
        String json = pdos.getSerializationString();

        PdoHandler copy = new Device(master, 3).getPdoHandler();
        // Loading into a new handler for the same node must give the same JSON back, with the
        // first TPDO on the default COB-ID 0x183.
        assertTrue(copy.useSerializationString(json));
        assertEquals(json, copy.getSerializationString());
        PdoMapping transmit = copy.getMappingTransmit().get(0);
        assertEquals(0x183, transmit.getCobId());
        assertEquals(new MappingUnit(0x2000, 1, Length.FOUR_BYTES), transmit.getMappings().get(0));

        // Text that is not JSON returns false and leaves the loaded mapping unchanged.
        assertFalse(copy.useSerializationString("this is not JSON"));
        assertEquals(json, copy.getSerializationString());
    }
}
