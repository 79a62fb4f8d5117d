/*
 * Checks two things without a bus: how MappingUnit packs one mapped object into a 32-bit entry,
 * and the limits of PdoMapping. These limits are at most 8 bytes per PDO and the allowed ranges of
 * COB-ID and transmission type. It also checks how received frames are split into per-object
 * values with their time stamps.
 */
package com.mitatro.canopen.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mitatro.can.Message;
import com.mitatro.can.exceptions.PdoIllegalArgumentException;
import com.mitatro.canopen.enums.Length;

import org.junit.Test;

/**
 * The rules under the PDO jobs: MappingUnit and PdoMapping.
 */
public class PdoMappingTest {

    @Test
    public void combinedValueHoldsIndexSubindexAndLength() {
        // The entry is index << 16 | subindex << 8 | bits. So 0x2000, subindex 1 and 32 bits give
        // 0x20000120, and 0x60000218 splits into 0x6000, 0x02 and 0x18, which is 24 bits or three
        // bytes.
        assertEquals(Long.valueOf(0x20000120L), MappingUnit.generateCombinedValue(0x2000, 1, Length.FOUR_BYTES));
        MappingUnit unit = new MappingUnit(0x60000218L);
        assertEquals(0x6000, unit.getIndex());
        assertEquals(0x02, unit.getSubIndex());
        assertEquals(Length.THREE_BYTES, unit.getLength().get());
        // A length of 0 bits gives an empty Optional, while a bit count that is not whole bytes,
        // such as 7, throws.
        assertFalse(new MappingUnit(0L).getLength().isPresent());
        try {
            MappingUnit.getLengthFromIdentifier(0x20000107L);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void aPdoHoldsAtMostEightBytes() throws Exception {
        PdoMapping mapping = new PdoMapping();
        mapping.addMapping(0x2000, 1, Length.FOUR_BYTES);
        mapping.addMapping(0x2000, 2, Length.THREE_BYTES);
        // 4 + 3 bytes is 56 bits, which leaves room for one more byte and not two.
        assertEquals(56, mapping.getPdoBitLength());
        assertTrue(mapping.isAppendingPossible(Length.ONE_BYTE));
        assertFalse(mapping.isAppendingPossible(Length.TWO_BYTES));
        try {
            mapping.addMapping(0x2000, 3, Length.TWO_BYTES);
            fail();
        } catch (PdoIllegalArgumentException expected) {
        }
    }

    @Test
    public void cobIdAndTransmissionTypeStayInTheirBounds() throws Exception {
        PdoMapping mapping = new PdoMapping();
        // The top bit may be set in a COB-ID, but 0x800 is past the 11-bit range and is refused.
        mapping.setCobId(0x80000183);
        assertEquals(0x80000183, mapping.getCobId());
        try {
            mapping.setCobId(0x800);
            fail();
        } catch (PdoIllegalArgumentException expected) {
        }
        // 240 and 252 are accepted while 241 and 251 are refused, so the gap 241 to 251 is
        // excluded, as are values outside 0 to 255.
        mapping.setTransmissionType(240);
        mapping.setTransmissionType(252);
        for (int type : new int[] {-1, 241, 251, 256}) {
            try {
                mapping.setTransmissionType(type);
                fail("type " + type);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void receivedPdosAreDecodedUnsignedAndWrongLengthsIgnored() throws Exception {
        PdoMapping mapping = new PdoMapping();
        mapping.addMapping(0x2000, 1, Length.FOUR_BYTES);
        mapping.addMapping(0x2000, 2, Length.TWO_BYTES);
        Message pdo = new Message();
        pdo.setCobId(0x183);
        pdo.setDataLength((byte) 5);
        // 5 bytes do not match the 6 that the mappings need, so the frame is dropped and no value
        // is stored.
        mapping.consume(pdo);
        assertTrue(mapping.getMappings().get(0).getData().isEmpty());

        pdo.setDataLength((byte) 6);
        pdo.setData(new byte[] {0x01, 0x00, 0x00, (byte) 0x80, 0x34, 0x12, 0, 0});
        pdo.setTimeStamp(1000);
        mapping.consume(pdo);
        // Bytes are read little-endian: 01 00 00 80 gives 0x80000001, kept unsigned in a long, and
        // 34 12 gives 0x1234. The frame's time stamp is stored beside them.
        assertEquals(Long.valueOf(0x80000001L), mapping.getMappings().get(0).getData().get(0));
        assertEquals(Long.valueOf(0x1234L), mapping.getMappings().get(1).getData().get(0));
        assertEquals(Integer.valueOf(1000), mapping.getReceivedData().getTimeStamps().get(0));
    }
}
