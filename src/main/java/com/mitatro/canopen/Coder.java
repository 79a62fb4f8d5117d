/*
 * Writes CANopen SDO fields in place into a Message's data array. Byte 0 holds the command bits,
 * bytes 1–2 the index low byte first, byte 3 the subindex, and bytes 4 onward the value or block
 * size. The flag setters both set and clear their bit. setCommandSpecifier, setSdoLength and
 * setClientSubcommand only OR bits in, so those bits of byte 0 must start at zero.
 */
package com.mitatro.canopen;

import com.mitatro.can.Message;
import com.mitatro.can.exceptions.ProtocolException;
import com.mitatro.canopen.enums.CommandSpecifier;
import com.mitatro.canopen.enums.Length;

public class Coder {

    /**
     * Writes value little-endian into bytes 4 onward, one byte per unit of getLength(); e.g.
     * length 2 and 0x1234 give 0x34 then 0x12, and higher bytes of value are dropped.
     */
    public static void setSdoData(Message message, Length length, long value) {
        for (int i = 0; i < length.getLength(); i++) {
            final int shift = i * 8;
            message.getData()[4 + i] = (byte) ((value >> shift) & 0xFF);
        }
    }

    public static void setSdoIndex(Message message, int index) throws ProtocolException {
        // Rejects values that would not fit the two index bytes, e.g. 0x10000 or -1.
        if (index > 0xFFFF || index < 0x0) {
            throw new ProtocolException("The index " + index + " is outside of the scope from 0x0000 to 0xFFFF");
        }

        message.getData()[1] = (byte) (index & 0xFF);
        message.getData()[2] = (byte) ((index >> 8) & 0xFF);
    }

    public static void setSdoSubindex(Message message, int subIndex) throws ProtocolException {
        if (subIndex > 0xFF || subIndex < 0x00) {
            throw new ProtocolException("The subindex " + subIndex + " is outside of the scope from 0x00 to 0xFF");
        }
        message.getData()[3] = (byte) subIndex;
    }

    public static void setCommandSpecifier(Message message, CommandSpecifier commandSpecifier, boolean isRequest) throws ProtocolException {
        int tmpValue = 0;

        // isRequest picks the client-side value, otherwise the server-side one; e.g. InitDownload
        // is 1 as a request and 3 as a response.
        switch (commandSpecifier) {
        case DownloadSegment:
            tmpValue = isRequest ? 0 : 1;
            break;
        case InitDownload:
            tmpValue = isRequest ? 1 : 3;
            break;
        case InitUpload:
            tmpValue = 2;
            break;
        case UploadSegment:
            tmpValue = isRequest ? 3 : 0;
            break;
        case AbortTransfer:
            tmpValue = 4;
            break;
        case BlockUpload:
            tmpValue = isRequest ? 5 : 6;
            break;
        case BlockDownload:
            tmpValue = isRequest ? 6 : 5;
            break;
        default:
            throw new ProtocolException("The Command specifier " + commandSpecifier + " is not implemented or even allowed.");

        }

        // The 3-bit value lands in bits 5–7; e.g. 3 becomes 0x60.
        message.getData()[0] |= (byte) (tmpValue << 5);

    }

    public static void setSdoNormalTransfer(Message message, boolean isNormalTransfer) {
        if (!isNormalTransfer) {
            message.getData()[0] |= 1 << 1;
        } else {
            message.getData()[0] &= ~(1 << 1);
        }
    }

    public static void setSdoSizeIndicated(Message message, boolean isSizeIndicated) {
        if (isSizeIndicated) {
            message.getData()[0] |= 1 << 0;
        } else {
            message.getData()[0] &= ~(1 << 0);
        }
    }

    public static void setSdoLength(Message message, Length length) {
        // Bits 2–3 hold how many of the four data bytes are unused; e.g. a length of 1 ORs in 3<<2
        // = 0x0C.
        message.getData()[0] |= (4 - length.getLength()) << 2;
    }

    public static void setToggleBit(Message message, boolean toggleBit) {
        if (toggleBit) {
            message.getData()[0] |= 1 << 4;
        } else {
            message.getData()[0] &= ~(1 << 4);
        }
    }

    public static void alternateToggleBit(Message message) {
        if ((message.getData()[0] & (1 << 4)) == (1 << 4)) {
            setToggleBit(message, false);
        } else {
            setToggleBit(message, true);
        }
    }

    public static void setLastSegment(Message message, boolean isLastSegment) {
        if (isLastSegment) {
            // Shares bit 0 with setSdoSizeIndicated; which meaning applies depends on the message
            // type.
            message.getData()[0] |= 1 << 0;
        } else {
            message.getData()[0] &= ~(1 << 0);
        }
    }

    public static void setBlockSize(Message message, int blockSize) {
        // Only the low 8 bits of blockSize are kept.
        message.getData()[4] = (byte) blockSize;
    }

	public static void setClientSubcommand(Message message, int subCommand) {
		// Bits of subCommand above bit 1 are discarded.
		message.getData()[0] |= (subCommand & 0x3);
	}
}
