/*
 * Checks SdoHandler's block upload and a replaced reply reader. In the first test the other
 * adapter answers node 7's requests through serveBlockUpload and sends file in blocks. The test
 * checks that readBlockFromOd returns the bytes and sends the closing message. The second test
 * reads from node 3 with an SdoReplyReader set on the handler.
 */
package com.mitatro.canopen.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitatro.can.Message;
import com.mitatro.can.driver.ixxat.TwoAdapters;
import com.mitatro.can.exceptions.DriverException;

import org.junit.Test;

public class SdoHandlerTest extends TwoAdapters {

    /** 143 segments: a full block of 127 and one of 16 */
    private final byte[] file = new byte[1000];
    /**
     * Counts the bytes of file sent so far. It decides both the segment contents and whether
     * another block follows.
     */
    private int sent;
    /**
     * It is written on the listener's thread and read on the test thread, hence volatile.
     */
    private volatile boolean ended;

    /** the other adapter plays node 7, an SDO server that serves {@link #file} by block upload, as CiA 301 sets out */
    private void serveBlockUpload(Message request) {
        if (request.getCobId() != 0x607) {
            return;
        }
        byte[] data = request.getData();
        int command = data[0] & 0xFF;
        try {
            if (command == 0xA0) {
                // 0xC2 is the initiate answer, with the size 1000 = 0x03E8 in bytes 4 and 5, low
                // byte first.
                other.sendMessage(frame(0x587, 0xC2, data[1], data[2], data[3], file.length & 0xFF, file.length >> 8, 0, 0));
            } else if (command == 0xA3 || command == 0xA2 && sent < file.length) {
                // the next block, with another node's heartbeat on the bus
                other.sendMessage(frame(0x701, 0x05));
                for (int sequence = 1; sequence <= 127 && sent < file.length; sequence++) {
                    int[] segment = new int[8];
                    // Bit 7 marks the last segment, which is set once at most 7 bytes remain. 1000
                    // bytes give 142 full segments and a last one holding 6.
                    segment[0] = sequence | (sent + 7 >= file.length ? 0x80 : 0);
                    for (int i = 1; i < 8 && sent < file.length; i++) {
                        segment[i] = file[sent++] & 0xFF;
                    }
                    other.sendMessage(frame(0x587, segment));
                }
            } else if (command == 0xA2) {
                // end block upload: the last segment held 6 bytes, 1 byte held no data
                other.sendMessage(frame(0x587, 0xC5, 0, 0, 0, 0, 0, 0, 0));
            } else if (command == 0xA1) {
                ended = true;
            }
        } catch (DriverException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void blockUploadReadsSeveralBlocksAndEndsTheTransfer() throws Exception {
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) (i * 7);
        }
        other.addReceiveMessageListener(this::serveBlockUpload);
        SdoHandler handler = new SdoHandler(7, master);
        // 500 ms leaves room for both blocks and their acknowledgements.
        handler.setTimeout(500);

        assertArrayEquals(file, handler.readBlockFromOd(0x2200, 7));
        Thread.sleep(20);
        // The wait lets the handler's final 0xA1 reach the listener before ended is read.
        assertTrue(ended);
    }

    @Test
    public void aReplacedReplyReaderGetsTheAnswers() throws Exception {
        SdoHandler handler = new SdoHandler(3, master);
        handler.setTimeout(200);
        handler.setMessageProcessor(new SdoReplyReader());
        // The replaced reader must still pass node 3's answer 0xABCD for 0x1018:01 back to
        // readRawFromOd.
        assertEquals(0xABCDL, (long) handler.readRawFromOd(0x1018, 1, 3));
    }
}
