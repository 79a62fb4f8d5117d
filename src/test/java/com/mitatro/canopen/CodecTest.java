/*
 * Checks the coding beneath SDO and NMT exchanges without a bus. The static Coder methods write
 * index, subindex and command specifier into a Message. Decoder reads these back, along with SDO
 * values, abort texts and heartbeat states. DataTypes converts values to and from their raw two's
 * complement form in each type's width. Each test builds frames with sdo and checks round trips,
 * bounds and the exceptions for values out of range.
 */
package com.mitatro.canopen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.mitatro.can.Message;
import com.mitatro.can.exceptions.ProtocolException;
import com.mitatro.canopen.enums.CommandSpecifier;
import com.mitatro.canopen.enums.DataType;
import com.mitatro.canopen.enums.NmtState;

import org.junit.Test;

/**
 * The rules under the SDO and NMT jobs: Coder, Decoder and DataTypes.
 */
public class CodecTest {

    /**
     * Always sets the length to 8, however many bytes are given, as SDO frames carry all eight
     * bytes.
     */
    private static Message sdo(int cobId, int... data) {
        Message message = new Message();
        message.setCobId(cobId);
        message.setDataLength((byte) 8);
        for (int i = 0; i < data.length; i++) {
            message.getData()[i] = (byte) data[i];
        }
        return message;
    }

    @Test
    public void indexAndSubindexStayInTheirBounds() throws Exception {
        Message message = sdo(0x603);
        // 0xFFFF and 0xFF are the largest values that fit the 16-bit index and the 8-bit subindex.
        // One past them, or any negative value, must throw ProtocolException.
        Coder.setSdoIndex(message, 0xFFFF);
        Coder.setSdoSubindex(message, 0xFF);
        assertEquals(Integer.valueOf(0xFFFF), Decoder.getIndex(message).get());
        assertEquals(Integer.valueOf(0xFF), Decoder.getSubindex(message).get());
        for (int index : new int[] {-1, 0x10000}) {
            try {
                Coder.setSdoIndex(message, index);
                fail("index " + index);
            } catch (ProtocolException expected) {
            }
        }
        for (int subIndex : new int[] {-1, 0x100}) {
            try {
                Coder.setSdoSubindex(message, subIndex);
                fail("subindex " + subIndex);
            } catch (ProtocolException expected) {
            }
        }
    }

    @Test
    public void commandSpecifiersAreDecodedAsTheyWereCoded() throws Exception {
        for (CommandSpecifier specifier : CommandSpecifier.values()) {
            // NoSdoCommand is not coded. It is what a request with an unknown command byte decodes
            // to, as the last check with 0xE0 shows.
            if (specifier == CommandSpecifier.NoSdoCommand) {
                continue;
            }
            Message request = sdo(0x603);
            // The boolean chooses request or response coding, and each is checked with its
            // matching decode method.
            Coder.setCommandSpecifier(request, specifier, true);
            assertEquals(specifier, Decoder.getCommandSpecifierRequest(request));
            Message response = sdo(0x583);
            Coder.setCommandSpecifier(response, specifier, false);
            assertEquals(specifier, Decoder.getCommandSpecifierResponse(response));
        }
        assertEquals(CommandSpecifier.NoSdoCommand, Decoder.getCommandSpecifierRequest(sdo(0x603, 0xE0)));
    }

    @Test
    public void sdoValuesAndAbortTexts() throws Exception {
        // The command byte sets how many bytes count: 0x4F keeps one, 0x4B two and 0x43 four. So
        // the same little-endian FE FF FF FF gives 0xFE, 0xFFFE and 0xFFFFFFFE.
        assertEquals(0xFEL, Decoder.getSdoValue(sdo(0x583, 0x4F, 0, 0x20, 0, 0xFE, 0xFF, 0xFF, 0xFF)));
        assertEquals(0xFFFEL, Decoder.getSdoValue(sdo(0x583, 0x4B, 0, 0x20, 0, 0xFE, 0xFF, 0xFF, 0xFF)));
        assertEquals(0xFFFFFFFEL, Decoder.getSdoValue(sdo(0x583, 0x43, 0, 0x20, 0, 0xFE, 0xFF, 0xFF, 0xFF)));
        try {
            // 0x41 starts a segmented upload, whose bytes 4 to 7 hold a size of 20 and not a
            // value, so getSdoValue throws.
            Decoder.getSdoValue(sdo(0x583, 0x41, 0, 0x20, 0, 20, 0, 0, 0));
            fail("a segmented upload has no value");
        } catch (ProtocolException expected) {
        }
        // 0x80 marks an abort, and bytes 4 to 7 hold the abort code little-endian. For example, 02
        // 00 01 06 is 0x06010002, which maps to the read-only text. An unlisted code falls back to
        // the generic text.
        assertEquals("CANopen: Write on a read only object.",
                Decoder.getSdoErrorMessage(sdo(0x583, 0x80, 0, 0x20, 0, 0x02, 0x00, 0x01, 0x06)));
        assertEquals("CANopen: tried to access object that does not exist.",
                Decoder.getSdoErrorMessage(sdo(0x583, 0x80, 0, 0x20, 0, 0x00, 0x00, 0x02, 0x06)));
        assertEquals("CANopen: Command Specifier unknown",
                Decoder.getSdoErrorMessage(sdo(0x583, 0x80, 0, 0x20, 0, 0x01, 0x00, 0x04, 0x05)));
        assertEquals("CANopen: Generic Error.",
                Decoder.getSdoErrorMessage(sdo(0x583, 0x80, 0, 0x20, 0, 0x12, 0x34, 0x56, 0x78)));
    }

    @Test
    public void nmtStatesOfHeartbeats() {
        // The frame is cut to 1 byte, as a heartbeat carries only the state. 0xFF decoding as
        // PreOperational shows that the top bit is not part of the state.
        Message heartbeat = sdo(0x05, 0x05);
        heartbeat.setDataLength((byte) 1);
        assertEquals(NmtState.Operational, Decoder.getNmtState(heartbeat).get());
        heartbeat.getData()[0] = (byte) 0xFF;
        assertEquals(NmtState.PreOperational, Decoder.getNmtState(heartbeat).get());
        heartbeat.getData()[0] = 0;
        assertEquals(NmtState.Bootup, Decoder.getNmtState(heartbeat).get());
    }

    @Test
    public void signedValuesUseTwosComplement() {
        // Negative values map to two's complement in the type's width. For example, -1 as INT8 is
        // 0xFF, and Integer.MIN_VALUE as INT32 is 0x80000000, kept positive in a long.
        assertEquals(0xFF, DataTypes.toRaw(-1, DataType.INT8));
        assertEquals(0x80, DataTypes.toRaw(-128, DataType.INT8));
        assertEquals(0x80000000L, DataTypes.toRaw(Integer.MIN_VALUE, DataType.INT32));
        // fromRaw gives a negative value only when the signed type's top bit is set: 0xFFFE as
        // INT16 is -2, while 0x7FFF stays 32767. UINT32 0xFFFFFFFF comes back unchanged.
        assertEquals(-128, DataTypes.fromRaw(0x80, DataType.INT8));
        assertEquals(-2, DataTypes.fromRaw(0xFFFE, DataType.INT16));
        assertEquals(0x7FFF, DataTypes.fromRaw(0x7FFF, DataType.INT16));
        assertEquals(0xFFFFFFFFL, DataTypes.fromRaw(0xFFFFFFFFL, DataType.UINT32));
        // Every type's minimum and maximum must survive toRaw followed by fromRaw, which covers
        // both ends of each range.
        for (DataType type : DataType.values()) {
            assertEquals(type.getMinValue(), DataTypes.fromRaw(DataTypes.toRaw(type.getMinValue(), type), type));
            assertEquals(type.getMaxValue(), DataTypes.fromRaw(DataTypes.toRaw(type.getMaxValue(), type), type));
        }
    }

    @Test
    public void valuesOutsideTheirTypeAreRefused() {
        // Each pair is a value and the position of a DataType in values(), so the test depends on
        // that enum order. 128 and -129 overflow the type at 0, -1 the type at 1, and 0x10000 the
        // type at 3.
        long[][] refused = {{128, 0}, {-129, 0}, {-1, 1}, {0x10000, 3}};
        for (long[] value : refused) {
            try {
                DataTypes.toRaw(value[0], DataType.values()[(int) value[1]]);
                fail(value[0] + " as " + DataType.values()[(int) value[1]]);
            } catch (ArithmeticException expected) {
            }
        }
        // A raw value must already fit the type's width. Neither -1 nor 0x100 is a raw UINT8, so
        // fromRaw throws too.
        for (long raw : new long[] {-1, 0x100}) {
            try {
                DataTypes.fromRaw(raw, DataType.UINT8);
                fail("raw " + raw);
            } catch (ArithmeticException expected) {
            }
        }
    }
}
