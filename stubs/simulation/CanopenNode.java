/*
 * Stand-in for a CANopen device, of which none is at hand: a simulated node on the stand-in's
 * virtual CAN bus, written from what SdoHandler, NmtHandler and PdoHandler send and expect.
 */
package simulation;

import de.ixxat.vci3.bal.can.CanMessage;
import de.ixxat.vci3.bal.can.VirtualCanBus;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A CANopen node with an object dictionary, an SDO server (expedited and segmented download and upload),
 * NMT with boot-up and heartbeat messages, and synchronous TPDOs.
 */
public final class CanopenNode implements VirtualCanBus.Node {

    private static final int VENDOR_ID = 0x0000ABCD;
    private static final int DEVICE_TYPE = 0x00000191;

    private static final byte BOOT_UP = 0x00;
    private static final byte STOPPED = 0x04;
    private static final byte OPERATIONAL = 0x05;
    private static final byte PRE_OPERATIONAL = 0x7F;

    private static final int ABORT_TOGGLE_BIT_NOT_CHANGED = 0x05030000;
    private static final int ABORT_COMMAND_SPECIFIER_UNKNOWN = 0x05040001;
    private static final int ABORT_READ_ONLY_ENTRY = 0x06010002;
    private static final int ABORT_OBJECT_NOT_EXISTING = 0x06020000;
    private static final int ABORT_CANNOT_PDOMAPPED = 0x06040041;

    private static final class Entry {
        final boolean readOnly;
        byte[] value;

        Entry(boolean readOnly, byte[] value) {
            this.readOnly = readOnly;
            this.value = value;
        }
    }

    private final int id;
    private final VirtualCanBus bus;
    /** objects by index << 8 | subindex */
    private final Map<Integer, Entry> dictionary = new HashMap<>();
    private byte state = PRE_OPERATIONAL;

    /** the segmented transfer under way: its object, the bytes to upload or downloaded so far, the toggle bit */
    private int transferKey = -1;
    private byte[] upload;
    private int uploadOffset;
    private ByteArrayOutputStream download;
    private int toggle;

    public CanopenNode(int id, VirtualCanBus bus) {
        this.id = id;
        this.bus = bus;
        restoreStartValues(true);
    }

    @Override
    public synchronized void receive(CanMessage frame) {
        byte[] data = frame.m_abData;
        // SDO requests are answered in every NMT state, including STOPPED, whereas CiA 301 offers
        // no SDO in the stopped state. Frames on RPDO COB-IDs are ignored, so writing a receive
        // PDO changes nothing in the dictionary.
        if (frame.m_dwIdentifier == 0 && frame.m_bDataLength >= 2 && (data[1] == 0 || data[1] == id)) {
            nmt(data[0] & 0xFF);
        } else if (frame.m_dwIdentifier == 0x80 && state == OPERATIONAL) {
            sendSynchronousPdos();
        } else if (frame.m_dwIdentifier == 0x600 + id && frame.m_bDataLength == 8) {
            sdo(data);
        }
    }

    private void nmt(int command) {
        switch (command) {
        case 0x01:
            enter(OPERATIONAL);
            break;
        case 0x02:
            enter(STOPPED);
            break;
        case 0x80:
            enter(PRE_OPERATIONAL);
            break;
        case 0x81:
        case 0x82:
            // reset node restores all start values, reset communication those of 0x1000 to 0x1FFF
            restoreStartValues(command == 0x81);
            transferKey = -1;
            send(0x700 + id, BOOT_UP);
            state = BOOT_UP;
            enter(PRE_OPERATIONAL);
            break;
        }
    }

    /**
     * Each state change is sent on 0x700 + id, although the dictionary has no 0x1017 heartbeat
     * producer time. A CiA 301 node whose heartbeat time is 0 sends nothing on a state change and,
     * after a reset, sends only the boot-up message, not the extra 0x7F sent here.
     */
    private void enter(byte newState) {
        if (state != newState) {
            state = newState;
            send(0x700 + id, newState);
        }
    }

    private void restoreStartValues(boolean application) {
        dictionary.keySet().removeIf(key -> application || key >> 8 < 0x2000);
        dictionary.put(key(0x1000, 0), new Entry(true, bytes(DEVICE_TYPE, 4)));
        dictionary.put(key(0x1008, 0), new Entry(true, ("Virtual node " + id).getBytes(StandardCharsets.US_ASCII)));
        dictionary.put(key(0x1018, 1), new Entry(true, bytes(VENDOR_ID, 4)));
        dictionary.put(key(0x1018, 2), new Entry(true, bytes(0x100 + id, 4)));
        for (int n = 0; n < 4; n++) {
            // CiA 301's default COB-IDs, transmission type 255 (event-driven), nothing mapped
            dictionary.put(key(0x1400 + n, 1), new Entry(false, bytes(0x200 + 0x100 * n + id, 4)));
            dictionary.put(key(0x1400 + n, 2), new Entry(false, bytes(255, 1)));
            dictionary.put(key(0x1800 + n, 1), new Entry(false, bytes(0x180 + 0x100 * n + id, 4)));
            dictionary.put(key(0x1800 + n, 2), new Entry(false, bytes(255, 1)));
            dictionary.put(key(0x1800 + n, 3), new Entry(false, bytes(0, 2)));
            dictionary.put(key(0x1800 + n, 5), new Entry(false, bytes(0, 2)));
            for (int sub = 0; sub <= 8; sub++) {
                dictionary.put(key(0x1600 + n, sub), new Entry(false, bytes(0, sub == 0 ? 1 : 4)));
                dictionary.put(key(0x1A00 + n, sub), new Entry(false, bytes(0, sub == 0 ? 1 : 4)));
            }
        }
    }

    private void sdo(byte[] request) {
        int index = (request[1] & 0xFF) | (request[2] & 0xFF) << 8;
        int subIndex = request[3] & 0xFF;
        switch ((request[0] & 0xFF) >> 5) {
        case 1:
            initiateDownload(request, index, subIndex);
            break;
        case 0:
            downloadSegment(request);
            break;
        case 2:
            initiateUpload(index, subIndex);
            break;
        case 3:
            uploadSegment(request);
            break;
        case 4:
            // the client aborts the transfer
            transferKey = -1;
            break;
        default:
            abort(index, subIndex, ABORT_COMMAND_SPECIFIER_UNKNOWN);
        }
    }

    private void initiateDownload(byte[] request, int index, int subIndex) {
        Entry entry = dictionary.get(key(index, subIndex));
        // A write to a missing object in 0x2000 to 0x5FFF creates it, where a CiA 301 device
        // aborts with object not existing. Lengths are not checked against any data type either.
        if (entry == null && (index < 0x2000 || index > 0x5FFF)) {
            abort(index, subIndex, ABORT_OBJECT_NOT_EXISTING);
            return;
        }
        if (entry != null && entry.readOnly) {
            abort(index, subIndex, ABORT_READ_ONLY_ENTRY);
            return;
        }
        boolean expedited = (request[0] & 0x02) != 0;
        if (expedited) {
            int size = (request[0] & 0x01) != 0 ? 4 - ((request[0] >> 2) & 0x03) : 4;
            if (store(index, subIndex, Arrays.copyOfRange(request, 4, 4 + size))) {
                send(0x580 + id, 0x60, index, index >> 8, subIndex, 0, 0, 0, 0);
            }
        } else {
            transferKey = key(index, subIndex);
            download = new ByteArrayOutputStream();
            upload = null;
            toggle = 0;
            send(0x580 + id, 0x60, index, index >> 8, subIndex, 0, 0, 0, 0);
        }
    }

    private void downloadSegment(byte[] request) {
        if (transferKey < 0 || download == null) {
            abort(0, 0, ABORT_COMMAND_SPECIFIER_UNKNOWN);
            return;
        }
        int index = transferKey >> 8;
        int subIndex = transferKey & 0xFF;
        int bit = (request[0] >> 4) & 0x01;
        if (bit != toggle) {
            transferKey = -1;
            abort(index, subIndex, ABORT_TOGGLE_BIT_NOT_CHANGED);
            return;
        }
        download.write(request, 1, 7 - ((request[0] >> 1) & 0x07));
        toggle ^= 1;
        if ((request[0] & 0x01) != 0) {
            transferKey = -1;
            if (!store(index, subIndex, download.toByteArray())) {
                return;
            }
            download = null;
        }
        send(0x580 + id, 0x20 | bit << 4, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Stores a downloaded value; a mapping entry must name an object the node has, or be 0.
     *
     * @return false if it aborted instead
     */
    private boolean store(int index, int subIndex, byte[] value) {
        boolean mapping = (index >= 0x1600 && index <= 0x1603 || index >= 0x1A00 && index <= 0x1A03) && subIndex > 0;
        long entry = number(value);
        // Only the mapped object's existence is checked. Unlike the CiA 301 mapping procedure, the
        // PDO need not be made invalid and sub 0 set to zero first, and neither mappability nor
        // object length is checked.
        if (mapping && entry != 0 && !dictionary.containsKey((int) (entry >> 8))) {
            abort(index, subIndex, ABORT_CANNOT_PDOMAPPED);
            return false;
        }
        Entry existing = dictionary.get(key(index, subIndex));
        if (existing != null) {
            existing.value = value;
        } else {
            dictionary.put(key(index, subIndex), new Entry(false, value));
        }
        return true;
    }

    private void initiateUpload(int index, int subIndex) {
        Entry entry = dictionary.get(key(index, subIndex));
        if (entry == null) {
            abort(index, subIndex, ABORT_OBJECT_NOT_EXISTING);
            return;
        }
        byte[] value = entry.value;
        if (value.length >= 1 && value.length <= 4) {
            byte[] response = {(byte) (0x43 | (4 - value.length) << 2), (byte) index, (byte) (index >> 8),
                (byte) subIndex, 0, 0, 0, 0};
            System.arraycopy(value, 0, response, 4, value.length);
            send(0x580 + id, response, 8);
        } else {
            transferKey = key(index, subIndex);
            upload = value;
            uploadOffset = 0;
            download = null;
            toggle = 0;
            send(0x580 + id, 0x41, index, index >> 8, subIndex, value.length, value.length >> 8, value.length >> 16,
                    value.length >> 24);
        }
    }

    private void uploadSegment(byte[] request) {
        if (transferKey < 0 || upload == null) {
            abort(0, 0, ABORT_COMMAND_SPECIFIER_UNKNOWN);
            return;
        }
        int bit = (request[0] >> 4) & 0x01;
        if (bit != toggle) {
            abort(transferKey >> 8, transferKey & 0xFF, ABORT_TOGGLE_BIT_NOT_CHANGED);
            transferKey = -1;
            return;
        }
        int count = Math.min(7, upload.length - uploadOffset);
        boolean last = uploadOffset + count == upload.length;
        byte[] response = new byte[8];
        response[0] = (byte) (bit << 4 | (7 - count) << 1 | (last ? 1 : 0));
        System.arraycopy(upload, uploadOffset, response, 1, count);
        uploadOffset += count;
        toggle ^= 1;
        if (last) {
            transferKey = -1;
        }
        send(0x580 + id, response, 8);
    }

    /** On SYNC: every valid TPDO of a synchronous transmission type, with the values its mapping names. */
    private void sendSynchronousPdos() {
        for (int n = 0; n < 4; n++) {
            long cobId = number(dictionary.get(key(0x1800 + n, 1)).value);
            long transmissionType = number(dictionary.get(key(0x1800 + n, 2)).value);
            // Types 0 to 240 all send on every SYNC, whereas in CiA 301 type 0 sends only after an
            // event and a type n from 1 to 240 sends on every nth SYNC.
            if ((cobId & 0x80000000L) != 0 || transmissionType > 240) {
                continue;
            }
            byte[] pdo = new byte[8];
            int length = 0;
            long count = number(dictionary.get(key(0x1A00 + n, 0)).value);
            for (int sub = 1; sub <= count && sub <= 8; sub++) {
                long mapped = number(dictionary.get(key(0x1A00 + n, sub)).value);
                Entry object = dictionary.get((int) (mapped >> 8));
                int size = (int) (mapped & 0xFF) / 8;
                if (mapped == 0 || object == null || length + size > 8) {
                    continue;
                }
                System.arraycopy(object.value, 0, pdo, length, Math.min(size, object.value.length));
                length += size;
            }
            send((int) (cobId & 0x7FF), pdo, length);
        }
    }

    private void abort(int index, int subIndex, int code) {
        send(0x580 + id, 0x80, index, index >> 8, subIndex, code, code >> 8, code >> 16, code >> 24);
    }

    private void send(int cobId, int... data) {
        byte[] bytes = new byte[8];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        send(cobId, bytes, data.length);
    }

    private void send(int cobId, byte[] data, int length) {
        CanMessage frame = new CanMessage();
        frame.m_dwIdentifier = cobId;
        frame.m_bDataLength = (byte) length;
        frame.m_abData = data;
        bus.write(frame, null);
    }

    private static int key(int index, int subIndex) {
        return index << 8 | subIndex;
    }

    private static byte[] bytes(long value, int length) {
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[i] = (byte) (value >> (8 * i));
        }
        return result;
    }

    /** the value, low byte first, of up to 4 bytes */
    private static long number(byte[] value) {
        long result = 0;
        for (int i = 0; i < value.length && i < 4; i++) {
            result |= (value[i] & 0xFFL) << (8 * i);
        }
        return result;
    }
}
