package com.mitatro.canopen;

import com.mitatro.can.Message;
import com.mitatro.can.exceptions.ProtocolException;
import com.mitatro.canopen.enums.CommandSpecifier;
import com.mitatro.canopen.enums.NmtState;
import com.mitatro.canopen.enums.SdoType;

import java.util.Optional;

/**
 * This class provides methods to decode the data of {@link Message} forCANopen specific
 * values.
 *
 */
public class Decoder {
	/**
	 * If the message is a SDO message then the index
	 * will be returned. If not then an empty {@link Optional} will be returned.
	 *
	 * @param msg Message to extract the index out of.
	 * @return Returns SDO index
	 */
	public static Optional<Integer> getIndex(Message msg) {
		// The index is little-endian in bytes 1-2. The loop reads byte 2 first so it ends up high,
		// e.g. data[1] = 0x18 and data[2] = 0x10 give 0x1018. Only the COB-ID is checked, not the
		// command byte.
		if (isSdoMessage(msg)) {
			int tmp = 0;
			for (int i = 2; i > 0; i--) {
				tmp = (tmp << 8) | toUnsignedInt(msg.getData()[i]);
			}

			return Optional.of(tmp);
		} else {
			return Optional.empty();
		}
	}

	/**
	 * If the message is a SDO message then the subindex
	 * will be returned. If not then an empty {@link Optional} will be returned.
	 *
	 * @param msg Message to extract the subindex out of.
	 * @return Returns SDO subindex
	 */
	public static Optional<Integer> getSubindex(Message msg) {
		if (isSdoMessage(msg)) {
			// Only the COB-ID is checked, so this returns a value for any command byte.
			return Optional.of(toUnsignedInt(msg.getData()[3]));
		} else {
			return Optional.empty();
		}
	}

	/**
	 * If the message is a SDO message with data length info then the value
	 * will be returned. Otherwise a {@link ProtocolException} will be thrown.
	 *
	 * @param msg Message to extract the value out of.
	 * @return Returns SDO value
	 */
	public static long getSdoValue(Message msg) throws ProtocolException {
		// A length is known only for the eight expedited command bytes; every other SDO, including
		// segmented ones, throws here.
		if (!(getDataLengthFromMessageInfo(msg).isPresent())) {
			throw new ProtocolException("Message has not data length info: " + msg.toString());
		}

		int length = getDataLengthFromMessageInfo(msg).get();

		long retVal = 0;
		for (int i = 0; i < length; i++) {
			// Little-endian from byte 4. Unsigned widening keeps 0xFF from becoming -1. At most 4
			// bytes, so 0xFFFFFFFF still fits in a long.
			retVal |= (toUnsignedLong(msg.getData()[i + 4]) << (i * 8));
		}

		return retVal;
	}

	/**
	 * Converts signed {@linkplain Byte} to unsigned {@linkplain Integer}.
	 *
	 * @param b the {@linkplain Byte} that gets converted to an unsigned {@linkplain Integer}.
	 * @return an unsigned signed {@linkplain Integer} of the given {@linkplain Byte} {@code b}.
	 */
	public static int toUnsignedInt(byte b) {
		// Java bytes are signed; the mask removes sign extension, so (byte) 0x80 gives 128, not
		// -128.
		return b & 0xFF;
	}

	/**
	 * Converts signed {@linkplain Byte} to unsigned {@linkplain Long}.
	 *
	 * @param b the {@linkplain Byte} that gets converted to an unsigned {@linkplain Long}.
	 * @return an unsigned signed {@linkplain Long} of the given {@linkplain Byte} {@code b}.
	 */
	public static long toUnsignedLong(byte b) {
		return b & 0xFFL;
	}

	/**
	 * Determines if the given {@linkplain Message} object {@code msg} is a SDO
	 * message.
	 *
	 * @param msg the {@linkplain Message} object that gets checked if it is a SDO
	 *            message.
	 * @return {@code true} if the given {@linkplain Message} object {@code msg} is
	 *         a Sdo message, {@code false} otherwise.
	 */
	public static boolean isSdoMessage(Message msg) {
		// Classification uses only inclusive COB-ID ranges for both directions; the data bytes are
		// not inspected.
		return (isSdoTxMessage(msg) || isSdoRxMessage(msg));
	}

	/**
	 * Determines if the given {@linkplain Message} object {@code msg} is a SDO
	 * message sent by a CANopen slave.
	 *
	 * @param msg the {@linkplain Message} object that gets checked if it is a SDO
	 *            message send by a CANopen slave.
	 * @return {@code true} if the given {@linkplain Message} object {@code msg} is
	 *         a Sdo message send by a CANopen slave, {@code false} otherwise.
	 */
	public static boolean isSdoTxMessage(Message msg) {
		if ((msg.getCobId() >= Defines.COBID_TX_SDO_NODEID_LOWER_LIMIT)
				&& (msg.getCobId() <= Defines.COBID_TX_SDO_NODEID_UPPER_LIMIT)) {
			return true;
		}

		return false;
	}

	/**
	 * Determines if the given {@linkplain Message} object {@code msg} is a SDO
	 * message sent by a CANopen master.
	 *
	 * @param msg the {@linkplain Message} object that gets checked if it is a SDO
	 *            message send by a CANopen master.
	 * @return {@code true} if the given {@linkplain Message} object {@code msg} is
	 *         a Sdo message send by a CANopen master, {@code false} otherwise.
	 */
	public static boolean isSdoRxMessage(Message msg) {
		if ((msg.getCobId() >= Defines.COBID_RX_SDO_NODEID_LOWER_LIMIT)
				&& (msg.getCobId() <= Defines.COBID_RX_SDO_NODEID_UPPER_LIMIT)) {
			return true;
		}

		return false;
	}

	/**
	 * Determines if a SDO message is asking for an upload. Thus card is able to
	 * write a value back to the CANopen client (SDO upload).
	 *
	 * @param msg the message to check
	 * @return {@code true} if the given {@linkplain Message} object {@code msg} is
	 *         a Sdo Upload message, {@code false} otherwise.
	 */
	public static boolean isSdoUploadRequest(Message msg) {
		// Needs byte 0 to be exactly 0x40; any extra bit set makes this false.
		if (isSdoMessage(msg) && (msg.getData()[0] == 0x40)) {
			return true;
		}

		return false;
	}

	/**
	 * Determines if the given {@linkplain Message} is send from a NMT master to the
	 * NMT slave.
	 *
	 * @param msg the message to check
	 * @return {@code true} if the given {@linkplain Message} is send from a NMT
	 *         master to the NMT slave, {@code false} otherwise.
	 */
	public static boolean isNmtRxMessage(Message msg) {
		if ((msg.getCobId() >= Defines.COBID_NMT_LOWER_LIMIT) && (msg.getCobId() <= 0xFF)) {
			return true;
		}

		return false;
	}

	/**
	 * If the message is a SDO message, which has a SDO download request or SDO upload response,
	 * then the data length will be returned in byte. If not then an empty {@link Optional} will be returned.
	 * @param msg Message to extract the data length out of.
	 * @return Returns SDO data length in byte
	 */
	public static Optional<Integer> getDataLengthFromMessageInfo(Message msg){
		if (isSdoMessage(msg)) {
			// The low bits encode the unused bytes out of 4, e.g. 0x2F has n = 3, so 1 byte; 0x23
			// has n = 0, so 4 bytes. 0x2_ is a download request and 0x4_ an upload response. Any
			// other byte gives empty.
			switch (msg.getData()[0]) {
			case 0x2B:
			case 0x4B:
				return Optional.of(2);
			case 0x27:
			case 0x47:
				return Optional.of(3);
			case 0x2F:
			case 0x4F:
				return Optional.of(1);
			case 0x23:
			case 0x43:
				return Optional.of(4);
			}
		}
		return Optional.empty();
	}

	/**
	 * If the message is a SDO message with a known command byte, then the type of the
	 * SDO message will be returned. If not then an empty {@link Optional} will be returned.
	 * @param msg Message to extract the SDO type out of.
	 * @return Returns SDO message type
	 */
	public static Optional<SdoType> getSdoMessageType(Message msg) {
		if (isSdoMessage(msg)) {
			// Unlisted command bytes, such as segmented or block transfers, give empty.
			switch (msg.getData()[0]) {
			case 0x2F:
				return Optional.of(SdoType.SdoDownloadRequest);
			case 0x27:
				return Optional.of(SdoType.SdoDownloadRequest);
			case 0x23:
				return Optional.of(SdoType.SdoDownloadRequest);
			case 0x2B:
				return Optional.of(SdoType.SdoDownloadRequest);
			case 0x40:
				return Optional.of(SdoType.SdoUploadRequest);
			// The cast is required because 0x80 is outside the signed byte range; the byte value
			// is -128.
			case (byte) 0x80:
				return Optional.of(SdoType.SdoError);
			case 0x4F:
				return Optional.of(SdoType.SdoUploadResponseOk);
			case 0x47:
				return Optional.of(SdoType.SdoUploadResponseOk);
			case 0x43:
				return Optional.of(SdoType.SdoUploadResponseOk);
			case 0x4B:
				return Optional.of(SdoType.SdoUploadResponseOk);
			case 0x60:
				return Optional.of(SdoType.SdoDownloadResponseOk);
			}
		}
		return Optional.empty();
	}

	/**
	 * If the message is a CANopen message, which is MASTER-RX then the state in the
	 * message will be returned.
	 *
	 * @param msg Message to extract the state out of.
	 * @return Returns NMT state.
	 */
	public static Optional<NmtState> getNmtState(Message msg) {
		if (isNmtRxMessage(msg)) {
			byte data = msg.getData()[0];

			// 0x00 means Bootup regardless of data length. Other states need exactly one data byte
			// with bit 7 ignored; unmatched values give empty.
			if (data == 0x00) {
				return Optional.of(NmtState.Bootup);
			} else if (((data & 0x7F) != 0x00) && (msg.getDataLength() == 1)) {
				switch (data & 0x7F) {
				case 0x00:
					return Optional.of(NmtState.Init);
				case 0x04:
					return Optional.of(NmtState.Stop);
				case 0x05:
					return Optional.of(NmtState.Operational);
				case 0x7F:
					return Optional.of(NmtState.PreOperational);
				}
			}
		}

		return Optional.empty();
	}

	/**
	 * Checks if the given {@code msg} {@linkplain Message} is a SDO error message.
	 *
	 * @param msg {@linkplain Message} that gets checked if it is a SDO error message.
	 * @return {@code true} if the given {@code msg} {@linkplain Message} is a SDO
	 *         error message, {@code false} otherwise.
	 */
	public static boolean isSdoErrorMessage(Message msg){
		if(isSdoMessage(msg) && (msg.getData()[0] == (byte) 0x80)){
			return true;
		}
		return false;
	}

	/**
	 * Puts the SDO abort specification out of the given {@linkplain Message}.
	 *
	 * @param msg the {@linkplain Message} that contains the SDO abort in it's data
	 * @return a {@code String} with the SDO abort code as text.
	 */
	public static String getSdoErrorMessage(Message msg) {
		int errorVal = 0;
		// The abort code is little-endian in bytes 4-7, and the COB-ID and command byte are not
		// checked. Codes with bit 31 set become negative ints and fall to the default case.
		for (int i = 0; i < 4; i++) {
			errorVal |= ((toUnsignedInt(msg.getData()[i + 4])) << (i * 8));
		}

		String errorExplanation = null;
		switch (errorVal) {
		case Defines.ABORT_NOERROR:
			errorExplanation = "No error";
			break;
		case Defines.ABORT_TOGGLE_BIT_NOT_CHANGED:
			errorExplanation = "CANopen: Toggle bit not changed";
			break;
		case Defines.ABORT_COMMAND_SPECIFIER_UNKNOWN:
			errorExplanation = "CANopen: Command Specifier unknown";
			break;
		case Defines.ABORT_UNSUPPORTED_ACCESS:
			errorExplanation = "CANopen: Unsupported access";
			break;
		case Defines.ABORT_READ_ONLY_ENTRY:
			errorExplanation = "CANopen: Write on a read only object.";
			break;
		case Defines.ABORT_OBJECT_NOT_EXISTING:
			errorExplanation = "CANopen: tried to access object that does not exist.";
			break;
		case Defines.ABORT_CANNOT_PDOMAPPED:
			errorExplanation = "CANopen: Object is not allowed for PDO mapping.";
			break;
		case Defines.ABORT_MAPPED_OBJECTS_EXCEED_PDO:
			errorExplanation = "CANopen: PDO Mapping exceed size of pdo (max. 8 byte).";
			break;
		case Defines.ABORT_PARAM_LENGTH_ERROR:
			errorExplanation = "CANopen: Parameter length wrong.";
			break;
		case Defines.ABORT_PARAM_LENGTH_TOO_LONG:
			errorExplanation = "CANopen: Parameter length too long.";
			break;
		case Defines.ABORT_PARAM_LENGTH_TOO_SHORT:
			errorExplanation = "CANopen: Parameter length too short.";
			break;
		case Defines.ABORT_SUBINDEX_NOT_EXISTING:
			errorExplanation = "CANopen: subindex does not exist.";
			break;
		case Defines.ABORT_VALUE_TOO_GREAT:
			errorExplanation = "CANopen: Value too big.";
			break;
		case Defines.ABORT_VALUE_TOO_SMALL:
			errorExplanation = "CANopen: value too small.";
			break;
		case Defines.ABORT_GENERAL_ERROR:
			errorExplanation = "CANopen: Generic Error.";
			break;
		case Defines.ABORT_DATA_CANNOT_BE_READ_OR_STORED_IN_THIS_STATE:
			errorExplanation = "CANopen: Data cannot be read or stored in this state.";
			break;
		case Defines.ABORT_NO_OBJECT_DICTIONARY_IS_PRESENT:
			errorExplanation = "CANopen: No object dictionary is present.";
			break;
		case Defines.ABORT_NO_DATA_AVAILABLE:
			errorExplanation = "CANopen: No data available.";
			break;
		// Unknown codes share the text of ABORT_GENERAL_ERROR, so the returned text cannot tell
		// them apart.
		default:
			errorExplanation = "CANopen: Generic Error.";
		}

		return errorExplanation;
	}

	/**
	 * Decodes the SDO Command Specifier from the given Message object msg. IMPORTANT: THIS METHOD
	 * ONLY WORKS FOR A CLIENT REQUEST.
	 * @param message to check
	 * @return CommandSpecifier or CommandSpecifier.NoSdoCommand if the command specfifier is not allowed for a client request
	 */
	public static CommandSpecifier getCommandSpecifierRequest(Message message) {

		// The mask 0xE0 keeps bits 5-7, so sign extension of the byte cannot leak in. The result
		// is 0..7, and 7 maps to NoSdoCommand.
		int value = (message.getData()[0] & (7 << 5)) >> 5;

		switch (value) {
		case 0x0:
			return CommandSpecifier.DownloadSegment;
		case 0x1:
			return CommandSpecifier.InitDownload;
		case 0x2:
			return CommandSpecifier.InitUpload;
		case 0x3:
			return CommandSpecifier.UploadSegment;
		case 0x4:
			return CommandSpecifier.AbortTransfer;
		case 0x5:
			return CommandSpecifier.BlockUpload;
		case 0x6:
			return CommandSpecifier.BlockDownload;
		default:
			return CommandSpecifier.NoSdoCommand;
		}
	}


	/**
	 * Decodes the SDO Command Specifier from the given Message object msg. IMPORTANT: THIS METHOD
	 * ONLY WORKS FOR A SERVER RESPONSE.
	 * @param message to check
	 * @return CommandSpecifier or CommandSpecifier.NoSdoCommand if the command specfifier is not allowed for a server response
	 */
	public static CommandSpecifier getCommandSpecifierResponse(Message message){
		// Same bits as the request decoder but with server codes, e.g. 0 means UploadSegment here;
		// must mirror Coder.setCommandSpecifier with isRequest false.
		int value = (message.getData()[0] & (7 << 5)) >> 5;

		switch (value) {
		case 0x0:
			return CommandSpecifier.UploadSegment;
		case 0x1:
			return CommandSpecifier.DownloadSegment;
		case 0x2:
			return CommandSpecifier.InitUpload;
		case 0x3:
			return CommandSpecifier.InitDownload;
		case 0x4:
			return CommandSpecifier.AbortTransfer;
		case 0x5:
			return CommandSpecifier.BlockDownload;
		case 0x6:
			return CommandSpecifier.BlockUpload;
		default:
			return CommandSpecifier.NoSdoCommand;
		}
	}

	public static boolean isNormalTransfer(Message message){
		if((message.getData()[0] & (1 << 1)) == (1 << 1)) { //Expedited transfer
			return false;
		} else {									//Normal transfer
			return true;
		}
	}

	public static boolean isSizeIndicated(Message message){
		if((message.getData()[0] & (1 << 0)) == (1 << 0)){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Unlike isSdoErrorMessage, this ignores the COB-ID and checks only byte 0.
	 */
	public static boolean isSdoAbortMessage(Message message) {
		if (message.getData()[0] == (byte) 0x80) {
			return true;
		}
		return false;
	}

	public static boolean isToggleBitSet(Message message){
		return (message.getData()[0] & (1 << 4)) == (1 << 4);
	}

	public static boolean isLastSegment(Message message){
		return (message.getData()[0] & (1 << 0)) == (1 << 0);
	}

	public static int getSdoSegmentedLength(Message message){
		// Bits 1-3 hold the unused bytes out of 7, e.g. byte 0x0B has n = 5, so 2 data bytes.
		return 7 - ((message.getData()[0] & (7 << 1)) >> 1);
	}

	public static byte[] getSdoSegmentedValue(Message message){
		int length = Decoder.getSdoSegmentedLength(message);

		byte[] retVal = new byte[length];
		// Segment data starts at byte 1, right after the command byte.
		for(int i = 1, j = 0; i < (length + 1); i++, j++){
			retVal[j] = message.getData()[i];
		}

		return retVal;
	}

	public static int getBlockSize(Message message){
		int retVal = 0;
		// Four bytes, little-endian from byte 4, into an int; values of 0x80000000 or more come
		// out negative.
		for(int i = 0; i < 4; i++){
			retVal |= (Decoder.toUnsignedInt(message.getData()[i + 4]) << (i * 8));
		}
		return retVal;
	}

	public static int getBlockSequenceNumber(Message message) {
		// The low 7 bits hold the sequence number; the mask also removes the sign bit.
		return (message.getData()[0] & (127 << 0));
	}

	public static boolean isLastBlockSegment(Message message) {
		// Bit 7 flags the last segment of a block; masking with 0x80 works despite sign extension.
		return ((message.getData()[0] & (1 << 7)) == (1 << 7));
	}

}
