package com.mitatro.canopen.internal;

import com.mitatro.can.Message;
import com.mitatro.can.driver.IDriver;
import com.mitatro.can.exceptions.CanopenErrorException;
import com.mitatro.can.exceptions.DataTypeException;
import com.mitatro.can.exceptions.DriverException;
import com.mitatro.can.exceptions.ProtocolException;
import com.mitatro.can.exceptions.TimeoutException;
import com.mitatro.canopen.Coder;
import com.mitatro.canopen.Decoder;
import com.mitatro.canopen.Defines;
import com.mitatro.canopen.enums.CommandSpecifier;
import com.mitatro.canopen.enums.Length;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SDO client for expedited, segmented and block transfers on one driver. The transfer methods are
 * synchronized because they share one filter and one reply reader, so one transfer runs at a time
 * per handler.
 */
public class SdoHandler {

	/**
	 * Node ids scanned by scanBus run from MIN_NODE_ID to this value.
	 */
	private static final int MAX_NODE_ID = 127;
	private static final int MIN_NODE_ID = 1;
	/**
	 * Identity object entry queried by scanBus; a node that answers counts as present.
	 */
	private static final int OD_INDEX_VENDOR_ID = 0x1018;
	private static final int OD_SUBINDEX_VENDOR_ID = 1;

	private static final int NORMAL_TRANSFER = 0;
	private static final int SCS_SEGMENTED_UPLOAD = 2;
	private static final int SCS_BLOCK_UPLOAD = 6;

	private final Log log = LogFactory.getLog(getClass());

	private FilterOnCob sdoMessageFilter;
	private SdoReplyReader replyReader;
	private IDriver driver;
	private int timeoutMs = 5000; // defaults to 5 seconds


	/**
	 * Only the TX SDO COB-ID of this nodeId is added to the filter. The nodeId given to each
	 * transfer method chooses where requests go, while answers are read through this filter.
	 */
	public SdoHandler(int nodeId, IDriver driver) {
		this.driver = driver;

		replyReader = new SdoReplyReader();
		sdoMessageFilter = new FilterOnCob("SDO handler filter");
		sdoMessageFilter.addCobId(Defines.COBID_TX_SDO_NODEID_LOWER_LIMIT + nodeId);
		sdoMessageFilter.addOutgoingMessageListener(replyReader);
	}

	/**
	 * Collects vendor-ID answers from all nodes for timeOut ms on its own thread, so that it
	 * listens while scanBus sends requests.
	 */
	private class MessageCollector implements Callable<List<Integer>> {
		private List<Integer> nodeList;
		private int timeOut;
		private AllReplyReader allReplyReader = new AllReplyReader();

		public MessageCollector(int timeOut) {
			this.timeOut = timeOut;
		}

		@Override
		public List<Integer> call() throws InterruptedException {

			OdObjectFilter vendorIdFilter = new OdObjectFilter(OD_INDEX_VENDOR_ID, OD_SUBINDEX_VENDOR_ID);
			vendorIdFilter.addOutgoingMessageListener(allReplyReader);
			driver.addReceiveMessageListener(vendorIdFilter);
			nodeList = new ArrayList<>();
			List<Message> listOfMessages = allReplyReader.waitForAnswers(timeOut);
			driver.removeReceiveMessageListener(vendorIdFilter);
			for (Message message : listOfMessages) {
				// The node id is the COB-ID minus the TX SDO lower limit. For example, lower limit
				// + 5 gives node 5.
				nodeList.add(message.getCobId() - Defines.COBID_TX_SDO_NODEID_LOWER_LIMIT);

			}
			return nodeList;
		}
	}

	/**
	 * Sets the reply reader used for SDO answers.
	 * 
	 * @param replyReader
	 *            a {@link SdoReplyReader} set a reply reader
	 */
	public void setMessageProcessor(SdoReplyReader replyReader) {
		// The old reader is detached first, so only the new reader receives answers.
		sdoMessageFilter.removeOutgoingMessageListener(this.replyReader);
		this.replyReader = replyReader;
		sdoMessageFilter.addOutgoingMessageListener(replyReader);
	}

	/**
	 * Writes a raw value to a specific OD index and sub-index.
	 *
	 * @param index
	 *            of the OD entry to write
	 * @param subIndex
	 *            of the OD entry to write
	 * @param length
	 *            of the value (see also {@link Length})
	 * @param value
	 *            to write (the length MUST match the value)
	 * @param nodeId
	 *            the node for which the value is to be written
	 *
	 * @throws TimeoutException
	 *             if the read request timed out
	 * @throws DriverException
	 *             if the driver had a problem
	 * @throws CanopenErrorException
	 *             if an error occurred
	 * @throws ProtocolException
	 *             if an error occurred during message construction
	 */
	public synchronized void writeToOd(int index, int subIndex, Length length, long value, int nodeId)
			throws TimeoutException, DriverException, CanopenErrorException, ProtocolException {
		// Expedited download: the value travels in the request itself with its size indicated.
		// length selects how many of the 4 data bytes count.
		Message transmit = new Message();
		transmit.setCobId(Defines.COBID_RX_SDO_NODEID_LOWER_LIMIT + nodeId);
		setMessageDefaults(transmit);
		Coder.setCommandSpecifier(transmit, CommandSpecifier.InitDownload, true);
		Coder.setSdoNormalTransfer(transmit, false);
		Coder.setSdoSizeIndicated(transmit, true);
		Coder.setSdoIndex(transmit, index);
		Coder.setSdoSubindex(transmit, subIndex);
		Coder.setSdoLength(transmit, length);
		Coder.setSdoData(transmit, length, value);

		transmit.setDataLength((byte) 8);

		log.debug("sending message: " + transmit);

		manageTransmitAndErrorHandling(transmit, nodeId, index, subIndex, CommandSpecifier.InitDownload);

	}

	/**
	 * Reads a raw value from a specific OD index and sub-index.
	 *
	 * @param index
	 *            the index of the OD entry to read
	 * @param subIndex
	 *            the sub index of the OD entry to read
	 * @param nodeId
	 *            the node to read from
	 * @return the value read from the given node
	 * @throws TimeoutException
	 *             if the read request timed out
	 * @throws DriverException
	 *             if the driver had a problem
	 * @throws CanopenErrorException
	 *             if an error occurred
	 * @throws ProtocolException
	 *             if an error occurred during message construction
	 * @throws DataTypeException
	 *             if the data has a data type that is not handled by this function
	 */
	public synchronized Long readRawFromOd(int index, int subIndex, int nodeId)
			throws TimeoutException, DriverException, CanopenErrorException, ProtocolException, DataTypeException {
		Message transmit = new Message();
		transmit.setCobId(Defines.COBID_RX_SDO_NODEID_LOWER_LIMIT + nodeId);
		setMessageDefaults(transmit);
		Coder.setCommandSpecifier(transmit, CommandSpecifier.InitUpload, true);
		Coder.setSdoIndex(transmit, index);
		Coder.setSdoSubindex(transmit, subIndex);

		Message answer = manageTransmitAndErrorHandling(transmit, nodeId, index, subIndex, CommandSpecifier.InitUpload);

		// In a segmented or block answer the 4 data bytes hold a size, not the value. The transfer
		// is aborted so the server does not stay in the upload, then an exception is thrown.
		if (isSegmentedOrBlockUpload(answer.getData()[0])) {
			driver.sendMessage(generateSdoAbortMessage(nodeId, index, subIndex));
			throw new DataTypeException("The response is a normal transfer (likely a string, not a number).");
		} else {
			return Decoder.getSdoValue(answer);
		}
	}

	/**
	 * In case of a segmented or block upload the payload contains the size of
	 * the upload instead of the value itself.
	 * 
	 * @param headerByte first byte of an SDO upload response
	 * @return 'is segmented or block upload'
	 */
	private static boolean isSegmentedOrBlockUpload(byte headerByte) {
		// Server command specifier of the answer:
		// SCS = 2 Upload SDO Segment (without expedited transfer)
		// Or block upload: SCS = 6 Upload block
		int scs = (headerByte & 224) >> 5;
		// The top three bits (mask 224) form the server command specifier and bit 1 is the
		// expedited flag. For example, 0x41 is segmented (true) and 0x43 is expedited (false).
		int isExpeditedTransfer = (headerByte & 2) >> 1;
		if ((scs == SCS_SEGMENTED_UPLOAD) && (isExpeditedTransfer == NORMAL_TRANSFER) 
				|| (scs == SCS_BLOCK_UPLOAD)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads a string from the OD at the given index.
	 * 
	 * @param index
	 *            the index of the string entry
	 * @param nodeId
	 *            the node to read from
	 * @return the read string
	 * @throws TimeoutException
	 *             if the read request timed out
	 * @throws DriverException
	 *             if the driver had a problem
	 * @throws CanopenErrorException
	 *             if an error occurred
	 * @throws UnsupportedEncodingException
	 *             if an error occurred handling the string
	 * @throws ProtocolException
	 *             if an error occurred during the generation of a abort message
	 */
	public synchronized String readStringFromOd(int index, int nodeId) throws TimeoutException, DriverException,
			CanopenErrorException, UnsupportedEncodingException, ProtocolException {
		return new String(readBytesFromOd(index, nodeId), "US-ASCII");
	}
	
	/**
	 * Writes a string to the OD at the given index.
	 * 
	 * @param index
	 *            the index of the string entry
	 * @param nodeId
	 *            the node to write to
	 * @param string
	 * 			  the desire string to be written to the given index
	 * @throws TimeoutException
	 *             if the read request timed out
	 * @throws DriverException
	 *             if the driver had a problem
	 * @throws CanopenErrorException
	 *             if an error occurred
	 * @throws ProtocolException
	 *             if an error occurred during the generation of a abort message
	 */
	
	public synchronized void writeStringFromOd(int index, int nodeId, String string) throws TimeoutException, DriverException,
	CanopenErrorException, ProtocolException{
		
		writeBytesToOd(index, nodeId, string.getBytes());
	}

	/**
	 * Reads an array of bytes from the OD at given index.
	 * 
	 * @param index
	 *            the index of the array
	 * @param nodeId
	 *            the node to read from
	 * @return the read bytes
	 * @throws TimeoutException
	 *             if the read request timed out
	 * @throws DriverException
	 *             if the driver had a problem
	 * @throws CanopenErrorException
	 *             if an error occurred
	 * @throws ProtocolException
	 *             if an error occurred during the generation of a abort message
	 */
	public synchronized byte[] readBytesFromOd(int index, int nodeId)
			throws TimeoutException, DriverException, CanopenErrorException, ProtocolException {

		// Always uses sub-index 0. An expedited answer returns its bytes directly. Otherwise the
		// answer holds the total size and segment requests follow.
		int uploadSize = 0;

		Message transmit = new Message();
		transmit.setCobId(Defines.COBID_RX_SDO_NODEID_LOWER_LIMIT + nodeId);
		setMessageDefaults(transmit);

		Message answer = null;
		Coder.setCommandSpecifier(transmit, CommandSpecifier.InitUpload, true);
		Coder.setSdoIndex(transmit, index);
		Coder.setSdoSubindex(transmit, 0);

		answer = manageTransmitAndErrorHandling(transmit, nodeId, index, 0, CommandSpecifier.InitUpload);

		// Expedited answer: the value sits in data bytes 4 onward. For example, a length of 3
		// takes bytes 4 to 6. With no size indicated, an empty array is returned.
		if (!Decoder.isNormalTransfer(answer)) {
			Optional<Integer> dataLength = Decoder.getDataLengthFromMessageInfo(answer);
			if (dataLength.isPresent()) {
				byte[] retVal = Arrays.copyOfRange(answer.getData(), 4, dataLength.get() + 4);
				Collections.reverse(Arrays.asList(retVal));
				return retVal;
			} else {
				return new byte[] {};
			}
		}

		// Bits 2–3 give the number of unused bytes in the 4-byte data field, so the size takes 4
		// minus that many bytes, little-endian. For example, bytes 10 01 00 00 give 0x110 = 272.
		int responseLength = 4 - ((answer.getData()[0] & 0b00001100) >> 2);
		for (int i = 0; i < responseLength; i++) {
			// Treating the byte as unsigned stops a byte of 0x80 or above from sign-extending and
			// setting every higher bit through the OR.
			uploadSize |= Decoder.toUnsignedInt(answer.getData()[i + 4]) << (8 * i);
		}

		int runningUploadSize = uploadSize;

		transmit.resetMessageData();
		setMessageDefaults(transmit);
		transmit.setCobId(Defines.COBID_RX_SDO_NODEID_LOWER_LIMIT + nodeId);
		Coder.setCommandSpecifier(transmit, CommandSpecifier.UploadSegment, true);
		// Set to true because it is flipped before every send. The first segment request therefore
		// goes out with toggle 0, and later ones alternate.
		Coder.setToggleBit(transmit, true);

		ByteArrayOutputStream data = new ByteArrayOutputStream();

		boolean uploadActive = true;
		while (uploadActive) {
			Coder.alternateToggleBit(transmit);
			answer.resetMessageData();
			answer = manageTransmitAndErrorHandling(transmit, nodeId, index, 0, CommandSpecifier.UploadSegment);
			// The loop ends after the segment marked last, but that segment's data is still
			// appended below.
			if (Decoder.isLastSegment(answer)) {
				uploadActive = false;
			}
			int numberReceivedData = Decoder.getSdoSegmentedLength(answer);

			// Checked before subtracting: a segment carrying more than the promised size still
			// allows aborts the transfer.
			if (runningUploadSize - numberReceivedData < 0) {
				driver.sendMessage(generateSdoAbortMessage(nodeId, index, 0));
				throw new ProtocolException("The promised upload length of " + uploadSize
						+ " byte was not correct. " + runningUploadSize
						+ " bytes are left in the connection, the current message has " + numberReceivedData + " data.");
			}
			runningUploadSize -= numberReceivedData;
			// Segment data is in bytes 1 to n; byte 0 is the header.
			for (int i = 1; i < numberReceivedData + 1; i++) {
				data.write(answer.getData()[i]);
			}
		}
		return data.toByteArray();
	}

	/**
	 * Writes a sequence of bytes to the specified index. Writes to sub-index 0.
	 * 
	 * @param index
	 *            the object dictionary index to write to
	 * @param nodeId
	 *            the node id of the target node
	 * @param data
	 *            the data to write
	 * 
	 * @throws TimeoutException
	 *             if the read request timed out
	 * @throws DriverException
	 *             if the driver had a problem
	 * @throws CanopenErrorException
	 *             if an error occurred
	 * @throws ProtocolException
	 *             if an error occurred during the generation of a abort message
	 */
	public synchronized void writeBytesToOd(int index, int nodeId, byte[] data) throws TimeoutException, DriverException,
			CanopenErrorException, ProtocolException {
		writeBytesToOd(index, 0, nodeId, data);
	}

	/**
	 * Writes a sequence of bytes to the specified OD entry.
	 *
	 * @param index
	 *            the OD index to write to
	 * @param subIndex
	 *            the OD sub-index to write to
	 * @param nodeId
	 *            the node id of the target node
	 * @param data
	 *            the data to write
	 *
	 * @throws TimeoutException
	 *             if the read request timed out
	 * @throws DriverException
	 *             if the driver had a problem
	 * @throws CanopenErrorException
	 *             if an error occurred
	 * @throws ProtocolException
	 *             if an error occurred during the generation of a abort message
	 */
	public synchronized void writeBytesToOd(int index, int subIndex, int nodeId, byte[] data) throws TimeoutException, DriverException,
			CanopenErrorException, ProtocolException {

		// Segmented download. The initiate request promises data.length bytes, then the data
		// follows in segments of up to 7 bytes. Each segment waits for its confirmation before the
		// next is sent. Empty data still sends one last segment, with 7 unused bytes.
		Message transmit = new Message();
		transmit.setCobId(Defines.COBID_RX_SDO_NODEID_LOWER_LIMIT + nodeId);
		setMessageDefaults(transmit);

		Message answer = null;
		Coder.setCommandSpecifier(transmit, CommandSpecifier.InitDownload, true);
		Coder.setSdoIndex(transmit, index);
		Coder.setSdoSubindex(transmit, subIndex);
		Coder.setSdoNormalTransfer(transmit, true);
		Coder.setSdoSizeIndicated(transmit, true);
		Coder.setSdoData(transmit, Length.FOUR_BYTES, data.length);

		log.debug("> (init) " + transmit);

		answer = manageTransmitAndErrorHandling(transmit, nodeId, index, subIndex, CommandSpecifier.InitDownload);

		log.debug("< (init) " + answer);

		transmit.resetMessageData();
		setMessageDefaults(transmit);
		transmit.setCobId(Defines.COBID_RX_SDO_NODEID_LOWER_LIMIT + nodeId);
		Coder.setToggleBit(transmit, true);

		answer.resetMessageData();

		int runningLength = data.length;
		int seekPointer = 0;
		boolean downloadActive = true;
		while (downloadActive) {
			Coder.alternateToggleBit(transmit);
			// Seven or fewer remaining bytes fit in the final segment. For example, 20 bytes go
			// out as 7, 7 and 6, and the third carries 1 unused byte and the last-segment flag.
			if (runningLength <= 7) {
				Coder.setLastSegment(transmit, true);
				downloadActive = false;
			} else {
				Coder.setLastSegment(transmit, false);
			}

			// Bytes 1–7 are refilled each round, so data from the previous segment is never
			// resent. Unused bytes become 0xff.
			Arrays.fill(transmit.getData(), 1, transmit.getData().length, (byte) 0xff);
			int packageLength = (runningLength <= 7) ? runningLength : 7;
			for (int i = 1; i < (packageLength + 1); i++) {
				transmit.getData()[i] = data[seekPointer];
				seekPointer++;
			}
			// Between 0 and 7. It is written into bits 1–3 of the header byte, so 6 data bytes
			// give 1, which is 0x02.
			byte bytesNotContainingData = (byte) (7 - packageLength); // Number
																		// of
																		// bytes
																		// not
																		// containing
																		// data;
			// clear the number-of-bytes bits, then set them
			transmit.getData()[0] &= 241;
			transmit.getData()[0] |= bytesNotContainingData << 1;

			log.debug(">>>>> (data) " + transmit);

			Message response = manageTransmitAndErrorHandling(transmit, nodeId, index, 0, CommandSpecifier.DownloadSegment);

			log.debug("<<<<< (data) " + response);

			// Can go negative on the final round; the loop has already been told to stop by then.
			runningLength -= 7;
		}
	}

	/**
	 * Reads raw data from the OD (object directory) using the <i>block</i> upload protocol. This should only be used
	 * if the
	 * data amount is be larger than 128 bytes (for performance reasons).
	 * 
	 * @param index
	 *            the index of the array
	 * @param nodeId
	 *            the node to read from
	 * @return the read bytes
	 * @throws DriverException
	 *             if the driver had a problem
	 * @throws CanopenErrorException
	 *             if an error occurred
	 * @throws ProtocolException
	 *             if an error occurred during the generation of a abort message
	 * @throws TimeoutException
	 *             if the read request timed out
	 */
	public synchronized byte[] readBlockFromOd(int index, int nodeId)
			throws DriverException, CanopenErrorException, TimeoutException, ProtocolException {

		// number of segments per block
		int blockSize = 127;

		// Block upload of sub-index 0. It sends an initiate with block size 127, requires the size
		// to be indicated, and sends start. It then reads up to 127 numbered segments per block
		// and confirms each block. Finally it confirms the server's end message.
		Message transmit = new Message();
		transmit.setCobId(Defines.COBID_RX_SDO_NODEID_LOWER_LIMIT + nodeId);
		setMessageDefaults(transmit);

		int subIndex = 0;
		Message answer;

		Coder.setCommandSpecifier(transmit, CommandSpecifier.BlockUpload, true);
		Coder.setSdoIndex(transmit, index);
		Coder.setSdoSubindex(transmit, subIndex);
		Coder.setBlockSize(transmit, blockSize);
		Coder.setClientSubcommand(transmit, 0); // Indicate 'Initiate Upload Request'

		log.debug("send init upload: " + transmit.toString());
		answer = manageTransmitAndErrorHandling(transmit, nodeId, index, subIndex, CommandSpecifier.BlockUpload);
		log.debug("received init upload: " + answer.toString());

		// If bit 1 isn't set, the response doesn't indicate the
		// size for the transfer with SDO block upload
		if ((answer.getData()[0] & 0x02) != 0x02) {
			driver.sendMessage(generateSdoAbortMessage(nodeId, index, subIndex));
			throw new CanopenErrorException(
					String.format(
							"The confiramtion of a block upload request of 0x%04X " + "(node id %d) did not indicate the size.",
							index, nodeId), answer);
		}

		int size = Decoder.getBlockSize(answer);

		if (size < 0) {
			driver.sendMessage(generateSdoAbortMessage(nodeId, index, subIndex));
			throw new ProtocolException(String.format(
					"The block upload of 0x%04X (node id %d) indicated an invalid size of %d.", index, nodeId, size));
		}

		ByteArrayOutputStream data = new ByteArrayOutputStream();

		// Counts down the bytes still owed, so the final segment contributes only the remainder.
		// For example, size 20 gives 7, 7 and 6 bytes.
		int runningCounter = size;
		int messageCounter = 0;

		transmit.resetMessageData();
		transmit.setCobId(Defines.COBID_RX_SDO_NODEID_LOWER_LIMIT + nodeId);
		setMessageDefaults(transmit);
		Coder.setCommandSpecifier(transmit, CommandSpecifier.BlockUpload, true);
		Coder.setClientSubcommand(transmit, 3); // Start upload

		boolean receiveActive = true;
		int expectSequenceNumber = 1;

		// this node's answers only, each one kept until read: a block comes faster than one at a time
		BlockingQueue<Message> replies = new LinkedBlockingQueue<>();
		FilterOnCob replyFilter = new FilterOnCob("SDO block upload filter");
		replyFilter.addCobId(Defines.COBID_TX_SDO_NODEID_LOWER_LIMIT + nodeId);
		replyFilter.addOutgoingMessageListener(replies::add);
		driver.addReceiveMessageListener(replyFilter);

		log.debug("start upload: " + transmit.toString());
		// Sent only after the queue filter is registered, so segments the server sends straight
		// away are not lost. These frames bypass the reply reader; the queue is their only
		// receiver.
		driver.sendMessage(transmit);
		log.debug(transmit.toString());

		// Every exit from this loop removes replyFilter before leaving. A new exit path must do
		// the same, or the listener stays registered on the driver.
		while (receiveActive) {
			answer.resetMessageData();
			try {
				answer = replies.poll(timeoutMs, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				driver.removeReceiveMessageListener(replyFilter);
				throw new TimeoutException("Interrupted in waitForAnswer", e);
			}
			if (answer == null) {
				driver.sendMessage(generateSdoAbortMessage(nodeId, index, 0));
				driver.removeReceiveMessageListener(replyFilter);
				throw new TimeoutException(String.format("Timeout during access to 0x%04X:%02X of node %d.", index, 0, nodeId));
			}
			log.debug("got upload message: " + answer.toString());
			if (Decoder.isSdoAbortMessage(answer)) {
				driver.removeReceiveMessageListener(replyFilter);
				String description = String
						.format("The SDO access to " + getEntryString(index, subIndex)
								+ " was aborted via 'sdo abort' :\n%s", answer);
				throw new CanopenErrorException(description, answer);
			}

			// Sequence numbers must run 1, 2, 3 and so on within a block. A gap or a repeat aborts
			// the transfer.
			if (expectSequenceNumber != Decoder.getBlockSequenceNumber(answer)) {
				driver.sendMessage(generateSdoAbortMessage(nodeId, index, 0));
				driver.removeReceiveMessageListener(replyFilter);

				String descriptionString = String
						.format("Message lost: the block upload expected the message "
								+ "number %d, but the received message number was %d.",
								expectSequenceNumber, Decoder.getBlockSequenceNumber(answer));
				throw new CanopenErrorException(descriptionString, answer);

			}
			int dataToRead = (runningCounter >= 7) ? 7 : runningCounter;
			runningCounter -= dataToRead;
			for (int i = 0; i < dataToRead; i++) {
				data.write(answer.getData()[i + 1]);
			}
			log.debug("running counter at: " + runningCounter);

			if (Decoder.isLastBlockSegment(answer)) {
				log.debug("last upload message");
				receiveActive = false;
				// When the last segment arrives, exactly all promised bytes must have been
				// received.
				if (runningCounter != 0) {
					driver.sendMessage(generateSdoAbortMessage(nodeId, index, 0));
					driver.removeReceiveMessageListener(replyFilter);
					String descriptionString = String.format(
							"Message lost: the block" + " upload ended, but ther where data to read "
									+ "left (expected %d more bytes).", runningCounter);
					throw new CanopenErrorException(descriptionString, answer);
				}
			} else {
				expectSequenceNumber++;
			}

			// the last segment ends the block too
			if (++messageCounter == blockSize || !receiveActive) {

				transmit.resetMessageData();
				transmit.setCobId(Defines.COBID_RX_SDO_NODEID_LOWER_LIMIT + nodeId);
				setMessageDefaults(transmit);
				Coder.setCommandSpecifier(transmit, CommandSpecifier.BlockUpload, true);
				Coder.setClientSubcommand(transmit, 2);

				// Acknowledges the sequence number of the last segment received, which is 127 for
				// a full block.
				transmit.getData()[1] = (byte) Decoder.getBlockSequenceNumber(answer);
				transmit.getData()[2] = (byte) blockSize; // Ack: for the Server either to confirm the reception or
															// to continue the segment download.
				log.debug("block full sending confirmation: " + transmit.toString());
				driver.sendMessage(transmit);
				messageCounter = 0;
				expectSequenceNumber = 1; // the next block counts from 1 again
			}
		}

		// at the end of an upload server sends 'end block upload'
		// we should confirm this
		try {
			// The finally block removes the filter on every path of this last wait, including
			// timeout and interrupt.
			answer = replies.poll(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			throw new TimeoutException("Interrupted in waitForAnswer", e);
		} finally {
			driver.removeReceiveMessageListener(replyFilter);
		}
		if (answer == null) {
			driver.sendMessage(generateSdoAbortMessage(nodeId, index, 0));
			throw new TimeoutException(String.format("Timeout during access to 0x%04X:%02X of node %d.", index, 0, nodeId));
		}
		log.debug("got last message: " + answer.toString());
		if (Decoder.getCommandSpecifierRequest(answer) == CommandSpecifier.AbortTransfer) {
			String description = String.format("The SDO access to " + getEntryString(index, subIndex)
					+ " was aborted via 'sdo abort' :\n%s", answer);
			throw new CanopenErrorException(description, answer);
		}
		if (Decoder.getCommandSpecifierResponse(answer) != CommandSpecifier.BlockUpload) {
			driver.sendMessage(generateSdoAbortMessage(nodeId, index, 0));
			throw new CanopenErrorException("The answer was not the expected " + CommandSpecifier.BlockUpload + " but was "
					+ Decoder.getCommandSpecifierResponse(answer), answer);

		}

		// send last response to device
		transmit.resetMessageData();
		transmit.setCobId(Defines.COBID_RX_SDO_NODEID_LOWER_LIMIT + nodeId);
		setMessageDefaults(transmit);
		Coder.setCommandSpecifier(transmit, CommandSpecifier.BlockUpload, true);
		// Subcommand 1 answers the server's end message; no reply is awaited.
		Coder.setClientSubcommand(transmit, 1);
		log.debug("send last response: " + transmit.toString());
		driver.sendMessage(transmit);

		return data.toByteArray();
	}

	/**
	 * Sends one request and waits for its answer through the reply reader. The filter is attached
	 * only for this call and removed in the finally block. An error answer ends the wait at once.
	 * If nothing matching arrives within timeoutMs, an abort is sent and TimeoutException is
	 * thrown. Error and abort answers throw CanopenErrorException without sending an abort back. A
	 * command specifier other than expectedAnswerCs also sends an abort first.
	 */
	private Message manageTransmitAndErrorHandling(Message transmit, int nodeId, int index, int subIndex,
			CommandSpecifier expectedAnswerCs)
			throws DriverException, CanopenErrorException, TimeoutException, ProtocolException {
		Message answer = null;

		log.trace(String.format("transmit=%s nodeId=%d index=%x subIndex=%x", transmit, nodeId, index, subIndex));
		driver.addReceiveMessageListener(sdoMessageFilter);
		try {
			// Cleared before sending, so an answer left over from an earlier exchange is not taken
			// as the reply to this request.
			replyReader.reset();
			driver.sendMessage(transmit);
			boolean found = false;
			long startTime = System.currentTimeMillis();
			// The deadline runs from the send for the whole exchange. Discarded answers do not
			// restart it.
			while (!found && (System.currentTimeMillis() - startTime < timeoutMs)) {
				try {
					answer = replyReader.waitForAnswer(timeoutMs);
					log.trace("manageTransmitAndErrorHandling: answer=" + answer);
				} catch (InterruptedException e) {
					throw new TimeoutException("Interrupted in waitForAnswer", e);
				}
				if (answer == null) {
					// timeout case: end the loop
				} else {
					if (Decoder.isSdoErrorMessage(answer)) {
						found = true;
					} else {
						// Only initiate answers carry index and sub-index. For those, an answer
						// for another entry is dropped and waiting goes on. Segment answers are
						// taken as they come.
						if (expectedAnswerCs == CommandSpecifier.InitDownload
								|| expectedAnswerCs == CommandSpecifier.InitUpload) {
							if (Decoder.getIndex(answer).get() == index && Decoder.getSubindex(answer).get() == subIndex) {
								found = true;
							} else {
								// not the correct message, reset and start
								// again
								replyReader.reset();
							}
						} else {
							found = true;
						}
					}
				}
			}
			if (!found) {
				driver.sendMessage(generateSdoAbortMessage(nodeId, index, subIndex));
				throw new TimeoutException(
						String.format("Timeout during access to 0x%04X:%02X of node %d.", index, subIndex, nodeId));
			}
		} finally {
			driver.removeReceiveMessageListener(sdoMessageFilter);
		}

		if (Decoder.isSdoErrorMessage(answer)) {
			String errorMessage = Decoder.getSdoErrorMessage(answer);
			String description = String.format(
					"The SDO access to " + getEntryString(index, subIndex) + " returned an error:\n%s\n%s",
					errorMessage, answer);
			throw new CanopenErrorException(description, answer);
		}
		if (Decoder.getCommandSpecifierRequest(answer) == CommandSpecifier.AbortTransfer) {
			String description = String.format("The SDO access to " + getEntryString(index, subIndex)
					+ " was aborted via 'sdo abort' :\n%s", answer);
			throw new CanopenErrorException(description, answer);
		}
		if (Decoder.getCommandSpecifierResponse(answer) != expectedAnswerCs) {
			driver.sendMessage(generateSdoAbortMessage(nodeId, index, subIndex));
			throw new CanopenErrorException(
					"The answer was not the expected " + expectedAnswerCs + " but was "
							+ Decoder.getCommandSpecifierResponse(answer),
					answer);
		}
		return answer;
	}

	/**
	 * Standard-frame, 8-byte data frames. The self-send mark lets SdoReplyReader ignore its own
	 * requests if they are echoed back.
	 */
	private static void setMessageDefaults(Message transmit) {
		transmit.setDataLength((byte) 8);
		transmit.setExtendedFrameFormat(false);
		transmit.setRtrMsg(false);
		transmit.setSelfSend(true);

	}

	/**
	 * For example, 0x1018 and 1 give "1018:01".
	 */
	private static String getEntryString(int index, int subIndex) {
		return String.format("%04X:%02X", index, subIndex);
	}

	/**
	 * Generates an CANopen abort upload message.
	 * 
	 * @param nodeId
	 *            the node id of the target device
	 * @param index
	 *            the object dictionary index to abort upload for
	 * @param subIndex
	 *            the sub-index to abort upload for
	 * @return the CANopen abort upload message
	 * @throws ProtocolException
	 *             if an error occurred during message construction
	 */
	static Message generateSdoAbortMessage(int nodeId, int index, int subIndex) throws ProtocolException {
		Message message = new Message();
		message.setCobId(Defines.COBID_RX_SDO_NODEID_LOWER_LIMIT + nodeId);

		setMessageDefaults(message);
		Coder.setCommandSpecifier(message, CommandSpecifier.AbortTransfer, true);
		Coder.setSdoIndex(message, index);
		Coder.setSdoSubindex(message, subIndex);

		return message;
	}

	/**
	 * Sets the timeout to wait for a request result.
	 * 
	 * @param timeoutMs
	 *            the time in ms to wait for a request result
	 */
	public void setTimeout(int timeoutMs) {
		// Not validated. It applies to every later wait, including each block-upload segment.
		this.timeoutMs = timeoutMs;
	}

	/**
	 * Gets the timeout to wait for a reply when doing IO to a node.
	 * 
	 * @return the timeout value in ms
	 */
	public int getTimeout() {
		return timeoutMs;
	}

	/**
	 * Scan the active bus for CANopen devices.
	 * 
	 * @param timeoutMs
	 *            timeout (in ms)
	 * @return a list of node ids present on the current bus
	 * @throws DriverException
	 *             if an error occurred while send a message on the CANopen bus.
	 */	

	public synchronized Integer[] scanBus(int timeoutMs) throws DriverException {
		
		// Sends the vendor-ID upload request to nodes 1 to 127 and returns the ids that answered
		// within timeoutMs. This parameter shadows the field, which stays unchanged.
		List<Integer> answerList = null;
		Message message = prepareVendorIdRequest();
		
		// This is needed to start collecting messages right away.
		MessageCollector messageCollector = new MessageCollector(timeoutMs);
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<List<Integer>> result = executor.submit(messageCollector);
		// Lets the submitted collector run to the end while accepting no further tasks.
		executor.shutdown(); // its thread ends once the collector is done
		
		try {
			// requests go out only once the collector listens
			messageCollector.allReplyReader.awaitCollecting();
		} catch (InterruptedException e) {
			throw new DriverException("The bus scan was interrupted.", e);
		}
		for (int i = MIN_NODE_ID; i <= MAX_NODE_ID; i++) {
			// The same message object is sent each time; only its COB-ID changes.
			message.setCobId(Defines.COBID_RX_SDO_NODEID_LOWER_LIMIT + i);
			driver.sendMessage(message);
		}
		
		try {
			// Blocks until the collector's wait ends, about timeoutMs after it began listening.
			answerList = result.get();
		} catch (InterruptedException | ExecutionException e) {
			throw new DriverException("The bus scan failed.", e);
		}

		return answerList.toArray(new Integer[0]);
	}

	/**
	 * A ProtocolException is logged, not thrown, and the message is returned anyway.
	 */
	private Message prepareVendorIdRequest() {
		Message message = new Message();
		setMessageDefaults(message);
		try {
			Coder.setCommandSpecifier(message, CommandSpecifier.InitUpload, true);
			Coder.setSdoIndex(message, OD_INDEX_VENDOR_ID);
			Coder.setSdoSubindex(message, OD_SUBINDEX_VENDOR_ID);
		} catch (ProtocolException e) {
		
			String msg = String.format("A protocol error occured creating a message for 0x%04X:02X.",
					OD_INDEX_VENDOR_ID, OD_SUBINDEX_VENDOR_ID);
			log.error(msg, e);
		}
		
		
		 return message;
	}

}
