/*
 * Manages the PDO setup of one CANopen node, doing every object dictionary access through the
 * SdoHandler and registering COB-ID filters on the IDriver. Receive and transmit mappings are
 * built either entry by entry, with free default COB-IDs assigned as needed, or by parsing JSON
 * that getSerializationString produces. activateMapping writes the current lists to the node.
 * backUpPdo reads the node's existing PDO setup into separate backup lists, and restorePdoBackup
 * writes them back. Both writes go through writePdoInformation, which disables each PDO, rewrites
 * its parameters and mapping, then re-enables it.
 */
package com.mitatro.canopen.internal;

import com.mitatro.can.driver.IDriver;
import com.mitatro.can.exceptions.CanException;
import com.mitatro.can.exceptions.CanopenErrorException;
import com.mitatro.can.exceptions.DataTypeException;
import com.mitatro.can.exceptions.DriverException;
import com.mitatro.can.exceptions.PdoIllegalArgumentException;
import com.mitatro.can.exceptions.ProtocolException;
import com.mitatro.can.exceptions.TimeoutException;
import com.mitatro.canopen.Defines;
import com.mitatro.canopen.enums.Length;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class PdoHandler {

	private static final String JSON_KEY_TRANSMIT = "transmit";

	private static final String JSON_KEY_RECEIVE = "receive";

	private static final String JSON_KEY_MAPPING_UNITS = "mappingUnits";

	private static final String JSON_KEY_SUBINDEX = "subindex";

	private static final String JSON_KEY_LENGTH = "length";

	private static final String JSON_KEY_INDEX = "index";

	private static final String JSON_KEY_TRANSMISSION_TYPE = "transmissionType";

	private static final String JSON_KEY_INHIBIT_TIMER = "inhibitTime";

	private static final String JSON_KEY_EVENT_TIMER = "eventTimer";

	private static final String JSON_KEY_COB_ID = "cobId";

	/**
	 * Subindices of a PDO communication parameter record as laid out by CiA 301: 1 COB-ID, 2
	 * transmission type, 3 inhibit time, 5 event timer.
	 */
	private static final int SUBINDEX_EVENT_TIMER = 0x05;

	private static final int SUBINDEX_INHIBIT_TIME = 0x03;

	private static final int SUBINDEX_TRANSMISSION_TYPE = 0x02;

	private static final int SUBINDEX_COB_ID = 0x01;

	/**
	 * The first four RX and TX PDOs must be readable for a backup to succeed. Those from four up
	 * to the maximum are read only on request, and only while they answer.
	 */
	private static final int MINIMUM_RX_PDOS = 4;

	private static final int MINIMUM_TX_PDOS = 4;

	private static final int MAXIMUM_RX_PDOS = 8;

	private static final int MAXIMUM_TX_PDOS = 8;

	private SdoHandler sdoHandler;

	/**
	 * Synchronized list that is only emptied here, by clearMapping.
	 */
	private List<List<Long>> dataToTransmit;

	/**
	 * Filters currently registered on the driver, kept so removeReceiveFilter can unregister
	 * exactly these before new ones are added.
	 */
	private List<FilterOnCob> receiveFilterOnCob;

	private final Log log = LogFactory.getLog(getClass());

	private List<PdoMapping> mappingReceive;

	private List<PdoMapping> mappingTransmit;

	private int nodeId;

	/**
	 * Filled only by backUpPdo, in object index order, so entry i came from configuration offset +
	 * i and is written back there.
	 */
	private List<PdoMapping> mappingReceiveBackup;

	private List<PdoMapping> mappingTransmitBackup;

	/**
	 * Maps each of the four default receive COB-IDs (base + nodeId) to whether a mapping already
	 * uses it. Every key is created by initReceiveCobIds, and getNextFreeCobId looks up only keys
	 * in that range.
	 */
	private Map<Integer, Boolean> cobIdReceive;

	private Map<Integer, Boolean> cobIdTransmit;

	/**
	 * Set true only after every mandatory PDO was read. clearMapping resets it.
	 */
	private boolean isBackUpDone;

	private IDriver driver;

	public PdoHandler(final int nodeId, final SdoHandler sdoHandler, final IDriver driver) {
		this.log.debug(String.format("Creating PdoHandler nodeId=0x%03x", nodeId));
		this.driver = driver;
		this.nodeId = nodeId;
		this.sdoHandler = sdoHandler;
		this.isBackUpDone = false;
		this.dataToTransmit = Collections.synchronizedList(new ArrayList<List<Long>>());
		this.mappingReceive = new ArrayList<>();
		this.mappingTransmit = new ArrayList<>();
		this.receiveFilterOnCob = new ArrayList<>();
		this.mappingReceiveBackup = new ArrayList<>();
		this.mappingTransmitBackup = new ArrayList<>();
		// The flag maps depend on nodeId, so they are built after it is stored.
		this.initReceiveCobIds(nodeId);
		this.initTransmitCobIds(nodeId);
	}

	private void initReceiveCobIds(final int nodeId) {
		this.cobIdReceive = new HashMap<>();
		this.cobIdReceive.put(Defines.COBID_RX_PDO_1_LOWER_LIMIT + nodeId, false);
		this.cobIdReceive.put(Defines.COBID_RX_PDO_2_LOWER_LIMIT + nodeId, false);
		this.cobIdReceive.put(Defines.COBID_RX_PDO_3_LOWER_LIMIT + nodeId, false);
		this.cobIdReceive.put(Defines.COBID_RX_PDO_4_LOWER_LIMIT + nodeId, false);
	}

	private void initTransmitCobIds(final int nodeId) {
		this.cobIdTransmit = new HashMap<>();
		this.cobIdTransmit.put(Defines.COBID_TX_PDO_1_LOWER_LIMIT + nodeId, false);
		this.cobIdTransmit.put(Defines.COBID_TX_PDO_2_LOWER_LIMIT + nodeId, false);
		this.cobIdTransmit.put(Defines.COBID_TX_PDO_3_LOWER_LIMIT + nodeId, false);
		this.cobIdTransmit.put(Defines.COBID_TX_PDO_4_LOWER_LIMIT + nodeId, false);
	}

	/**
	 * The new entry goes into the first receive mapping with room for it, or into a new mapping
	 * with the next free receive COB-ID.
	 */
	public synchronized void addReceiveMapping(final int index, final int subindex, final Length length)
			throws PdoIllegalArgumentException {
		this.addToMapping(this.mappingReceive, index, subindex, length, false);
	}

	/**
	 * Same as addReceiveMapping, except that a transmit mapping that gets a new COB-ID also gets a
	 * driver filter, so frames with that COB-ID reach it.
	 */
	public synchronized void addTransmitMapping(final int index, final int subindex, final Length length)
			throws PdoIllegalArgumentException {
		this.addToMapping(this.mappingTransmit, index, subindex, length, true);
	}

	/**
	 * Unregisters all current filters, then adds one per given mapping, so a repeated call does
	 * not stack filters. The list is stored as given, and the COB-ID flags are left unchanged.
	 */
	public synchronized void setTransmitMapping(final List<PdoMapping> mappingTransmit) {
		this.removeReceiveFilter();
		this.mappingTransmit = mappingTransmit;
		for (final PdoMapping pdoMapping : mappingTransmit) {
			this.addMappingToReceiveListener(pdoMapping);
		}
	}

	public synchronized void setReceiveMapping(final List<PdoMapping> mappingReceive) {
		this.mappingReceive = mappingReceive;
	}

	/**
	 * Applies the same transmission type to every mapping in both lists. It takes effect on the
	 * node only at the next activateMapping.
	 */
	public synchronized void setTransmissionType(final int transmissionType) {
		for (final PdoMapping pdoMapping : this.mappingReceive) {
			pdoMapping.setTransmissionType(transmissionType);
		}
		for (final PdoMapping pdoMapping : this.mappingTransmit) {
			pdoMapping.setTransmissionType(transmissionType);
		}
	}

	/**
	 * The mapping objects stay in their lists and are only emptied. addToMapping later recognises
	 * them by COB-ID 0 and reuses them. Resetting the flag maps marks all four default COB-IDs
	 * free again.
	 */
	public synchronized void clearMapping() {
		this.isBackUpDone = false;
		for (final List<Long> list : this.dataToTransmit) {
			list.clear();
		}

		this.dataToTransmit.clear();
		this.removeReceiveFilter();
		for (final PdoMapping mapping : this.mappingReceive) {
			mapping.clearMapping();
		}

		for (final PdoMapping mapping : this.mappingTransmit) {
			mapping.clearMapping();
		}

		this.initReceiveCobIds(this.nodeId);
		this.initTransmitCobIds(this.nodeId);
	}

	/**
	 * Both backup lists are emptied first, so a failure partway leaves only the PDOs read before
	 * it.
	 */
	public synchronized void backUpPdo(final boolean readExtendedPdo) throws CanException {
		this.mappingReceiveBackup.clear();
		this.mappingTransmitBackup.clear();

		for (int i = 0; i < MINIMUM_RX_PDOS; i++) {
			try {
				// Configuration object offset + i and mapping object offset + i describe the same
				// PDO number i.
				this.readPdoInformation(Defines.PDO_RX_CONFIGURATION_INDEX_OFFSET + i,
						Defines.PDO_RX_MAPPING_INDEX_OFFSET + i, false);
			} catch (TimeoutException | DriverException | CanopenErrorException | ProtocolException
					| DataTypeException | PdoIllegalArgumentException e) {
				final String errorMsg = String.format("Can't read object 0x%04X and/or 0x%04X, no PDO backup possible.",
						Defines.PDO_RX_CONFIGURATION_INDEX_OFFSET + i, Defines.PDO_RX_MAPPING_INDEX_OFFSET + i);
				this.log.error(errorMsg);
				throw new CanException(errorMsg, e);
			}
		}

		for (int i = 0; i < MINIMUM_TX_PDOS; i++) {
			try {
				this.readPdoInformation(Defines.PDO_TX_CONFIGURATION_INDEX_OFFSET + i,
						Defines.PDO_TX_MAPPING_INDEX_OFFSET + i, true);
			} catch (TimeoutException | DriverException | CanopenErrorException | ProtocolException
					| DataTypeException | PdoIllegalArgumentException e) {
				final String errorMsg = String.format("Can't read object 0x%04X and/or 0x%04X, no PDO backup possible.",
						Defines.PDO_TX_CONFIGURATION_INDEX_OFFSET + i, Defines.PDO_TX_MAPPING_INDEX_OFFSET + i);
				this.log.error(errorMsg);
				throw new CanException(errorMsg, e);
			}
		}

		// Extended PDOs are optional. The first one that fails ends its loop without an error. A
		// failed read adds nothing, because readPdoInformation appends only after all its reads
		// succeed.
		if (readExtendedPdo) {
			for (int i = MINIMUM_RX_PDOS; i < MAXIMUM_RX_PDOS; i++) {
				try {
					this.readPdoInformation(Defines.PDO_RX_CONFIGURATION_INDEX_OFFSET + i,
							Defines.PDO_RX_MAPPING_INDEX_OFFSET + i, false);
				} catch (TimeoutException | DriverException | CanopenErrorException | ProtocolException
						| DataTypeException | PdoIllegalArgumentException e) {
					this.log.debug("The extended RX PDOs are not available");
					break;
				}
			}

			for (int i = MINIMUM_RX_PDOS; i < MAXIMUM_RX_PDOS; i++) {
				try {
					this.readPdoInformation(Defines.PDO_TX_CONFIGURATION_INDEX_OFFSET + i,
							Defines.PDO_TX_MAPPING_INDEX_OFFSET + i, true);
				} catch (TimeoutException | DriverException | CanopenErrorException | ProtocolException
						| DataTypeException | PdoIllegalArgumentException e) {
					this.log.debug("The extended RX PDOs are not available");
					break;
				}
			}
		}

		this.log.debug("backup complete");
		// Only reached when every mandatory read succeeded. Any failure above throws before this
		// line.
		this.isBackUpDone = true;
	}

	public synchronized void restorePdoBackup() throws CanException {
		try {
			// Writes the backup lists in their stored order, so each PDO returns to the object
			// index it was read from.
			this.writeMapping(this.mappingReceiveBackup, this.mappingTransmitBackup);
		} catch (TimeoutException | DriverException | CanopenErrorException | ProtocolException e) {
			throw new CanException("restore of pdo backup failed", e);
		}
	}

	public void activateMapping() throws CanException {
		try {
			// Writes the current lists. Their length sets how many PDO objects are written,
			// starting at offset 0.
			this.writeMapping(this.mappingReceive, this.mappingTransmit);
		} catch (TimeoutException | DriverException | CanopenErrorException | ProtocolException e) {
			throw new CanException("activate of pdo mapping failed", e);
		}
	}

	public boolean isBackupDone() {
		return this.isBackUpDone;
	}

	/**
	 * Returns the live list, so changes by the caller affect later writes and serialization.
	 */
	public List<PdoMapping> getMappingReceive() {
		return this.mappingReceive;
	}

	public List<PdoMapping> getMappingTransmit() {
		return this.mappingTransmit;
	}

	public List<PdoMapping> getMappingReceiveBackup() {
		return this.mappingReceiveBackup;
	}

	public List<PdoMapping> getMappingTransmitBackup() {
		return this.mappingTransmitBackup;
	}

	/**
	 * Produces an object with "receive" and "transmit" arrays. Each element holds cobId,
	 * eventTimer, inhibitTime, transmissionType and a mappingUnits array of index, subindex and
	 * length objects. useSerializationString reads back exactly this shape.
	 */
	@SuppressWarnings("rawtypes")
	public String getSerializationString() {
		final Map<String, List> mainMap = new HashMap<>();
		this.extractDataForJson(mainMap, JSON_KEY_RECEIVE, this.mappingReceive);
		this.extractDataForJson(mainMap, JSON_KEY_TRANSMIT, this.mappingTransmit);
		final ObjectMapper mapper = new ObjectMapper();
		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			mapper.writeValue(os, mainMap);
		} catch (IOException e) {
			this.log.error("Error writing configuration to json.", e);
		}
		return os.toString();
	}

	@SuppressWarnings({
			"rawtypes",
			"unchecked"
	})
	private void extractDataForJson(final Map<String, List> mainMap, final String key, List<PdoMapping> pdoMappings) {
		final List list = new ArrayList();
		for (final PdoMapping pdoMapping : pdoMappings) {
			final Map mapping = new HashMap<>();
			mapping.put(JSON_KEY_COB_ID, pdoMapping.getCobId());
			mapping.put(JSON_KEY_EVENT_TIMER, pdoMapping.getEventTimer());
			mapping.put(JSON_KEY_INHIBIT_TIMER, pdoMapping.getInhibitTime());
			mapping.put(JSON_KEY_TRANSMISSION_TYPE, pdoMapping.getTransmissionType());

			final List mappingUnits = new ArrayList<>();
			for (final MappingUnit mu : pdoMapping.getMappings()) {
				final Map mappingUnit = new HashMap<>();
				mappingUnit.put(JSON_KEY_INDEX, mu.getIndex());
				// Length is stored as the value of get(), which jsonToMappingList turns back into
				// a Length via Length.fromString.
				mappingUnit.put(JSON_KEY_LENGTH, mu.getLength().get());
				mappingUnit.put(JSON_KEY_SUBINDEX, mu.getSubIndex());
				mappingUnits.add(mappingUnit);
			}
			mapping.put(JSON_KEY_MAPPING_UNITS, mappingUnits);
			list.add(mapping);
		}
		mainMap.put(key, list);
	}

	/**
	 * Returns false, leaving the current mappings untouched, when the text is not JSON or when
	 * either array is missing or malformed. Only when both arrays parse does it replace the
	 * mappings.
	 */
	public boolean useSerializationString(final String string) throws PdoIllegalArgumentException {
		final ObjectMapper mapper = new ObjectMapper();
		JsonNode rootNode = null;
		try {
			rootNode = mapper.readTree(string);
		} catch (IOException e) {
			this.log.error("The given JSON string is not parsable.", e);
			return false;
		}

		final Optional<List<PdoMapping>> tmpReceiveMapping = this
				.jsonToMappingList(rootNode.get(JSON_KEY_RECEIVE));
		final Optional<List<PdoMapping>> tmpTransmitMapping = this
				.jsonToMappingList(rootNode.get(JSON_KEY_TRANSMIT));
		// do not clear mapping, when something goes wrong with deserialization
		// process
		if (tmpReceiveMapping.isPresent() && tmpTransmitMapping.isPresent()) {
			// clearMapping resets the COB-ID flags and filters before the parsed lists take over.
			// setTransmitMapping then registers one filter per parsed transmit mapping.
			this.clearMapping();
			this.setReceiveMapping(tmpReceiveMapping.get());
			this.setTransmitMapping(tmpTransmitMapping.get());
		}
		return tmpReceiveMapping.isPresent() && tmpTransmitMapping.isPresent();
	}

	private Optional<List<PdoMapping>> jsonToMappingList(final JsonNode node)
			throws PdoIllegalArgumentException {
		// A missing key yields null and a non-array value fails isArray. Both count as a format
		// error, not an exception.
		if (node == null || !node.isArray()) {
			this.log.error("The given JSON string is is in a wrong format.");
			return Optional.empty();
		}

		final List<PdoMapping> returnList = new ArrayList<>();
		// iterate over given mappings, create objects and add it to returned
		// list
		for (int i = 0; i < node.size(); i++) {
			final JsonNode jsonPdoMapping = node.get(i);
			final PdoMapping pdoMapping = new PdoMapping();
			pdoMapping.setCobId(jsonPdoMapping.get(JSON_KEY_COB_ID).getIntValue());
			pdoMapping.setEventTimer(jsonPdoMapping.get(JSON_KEY_EVENT_TIMER).getIntValue());
			pdoMapping.setInhibitTime(jsonPdoMapping.get(JSON_KEY_INHIBIT_TIMER).getIntValue());
			pdoMapping.setTransmissionType(jsonPdoMapping.get(JSON_KEY_TRANSMISSION_TYPE).getIntValue());

			final JsonNode mappings = jsonPdoMapping.get(JSON_KEY_MAPPING_UNITS);
			if (!mappings.isArray()) {
				this.log.error("The given JSON string is is in a wrong format.");
				return Optional.empty();
			}
			for (int j = 0; j < mappings.size(); j++) {
				final JsonNode mapping = mappings.get(j);
				final int index = mapping.get(JSON_KEY_INDEX).getIntValue();
				final int subindex = mapping.get(JSON_KEY_SUBINDEX).getIntValue();
				Length length;
				try {
					// getValueAsText accepts a JSON number or string, so both forms reach
					// Length.fromString. An unparsable value rejects the whole document.
					length = Length.fromString(mapping.get(JSON_KEY_LENGTH).getValueAsText());
				} catch (ParseException e) {
					this.log.error("The length value is not parsable.", e);
					return Optional.empty();
				}
				pdoMapping.addMapping(index, subindex, length);
			}
			returnList.add(pdoMapping);
		}
		return Optional.of(returnList);
	}

	private void writeMapping(final List<PdoMapping> mappingReceive, final List<PdoMapping> mappingTransmit) throws
			TimeoutException, DriverException, CanopenErrorException, ProtocolException {
		// The list position decides the target object. For example, the third receive mapping (i =
		// 2) is written to the RX configuration offset + 2 and the RX mapping offset + 2.
		for (int i = 0; i < mappingReceive.size(); i++) {
			this.writePdoInformation(mappingReceive.get(i), Defines.PDO_RX_CONFIGURATION_INDEX_OFFSET + i,
					Defines.PDO_RX_MAPPING_INDEX_OFFSET + i, false);
		}

		for (int i = 0; i < mappingTransmit.size(); i++) {
			this.writePdoInformation(mappingTransmit.get(i), Defines.PDO_TX_CONFIGURATION_INDEX_OFFSET + i,
					Defines.PDO_TX_MAPPING_INDEX_OFFSET + i, true);
		}
	}

	private void removeReceiveFilter() {
		for (final FilterOnCob filterOnCob : this.receiveFilterOnCob) {
			this.driver.removeReceiveMessageListener(filterOnCob);
		}
		this.receiveFilterOnCob.clear();
	}

	/**
	 * The filter passes only frames whose COB-ID equals the mapping's and hands them to the
	 * mapping as its listener. It is also recorded so removeReceiveFilter can unregister it later.
	 */
	private void addMappingToReceiveListener(final PdoMapping pdoMapping) {
		this.log.trace(String.format("setting receive filter with cob-id: 0x%03X", pdoMapping.getCobId()));
		final FilterOnCob filterOnCobReceive = new FilterOnCob(
				String.format("PDO mapping filter to cobId=0x%03X: ", pdoMapping.getCobId()));
		filterOnCobReceive.addCobId(pdoMapping.getCobId());
		filterOnCobReceive.addOutgoingMessageListener(pdoMapping);
		this.log
				.debug(String.format("addReceiveMessageListener filterOnCob cobId=0x%03X", pdoMapping.getCobId()));
		this.driver.addReceiveMessageListener(filterOnCobReceive);
		this.receiveFilterOnCob.add(filterOnCobReceive);
	}

	/**
	 * First fit: the entry goes into the earliest mapping whose isAppendingPossible accepts its
	 * length. For example, if the first mapping is full and the second has room, the second gets
	 * it. A new mapping is created only when none accepts it.
	 */
	private void addToMapping(final List<PdoMapping> list, final int index, final int subindex, final Length length,
			final boolean isTxMapping) throws PdoIllegalArgumentException {
		boolean found = false;
		this.log.trace("Adding RX mapping");
		for (final PdoMapping pdoMapping : list) {
			if (pdoMapping.isAppendingPossible(length)) {
				if (pdoMapping.getCobId() == 0) {
					// a cleared mapping takes the next free default COB-ID again
					pdoMapping.setCobId(isTxMapping ? this.getNextFreeTransmitCobId() : this.getNextFreeReceiveCobId());
					if (isTxMapping) {
						this.addMappingToReceiveListener(pdoMapping);
					}
				}
				pdoMapping.addMapping(index, subindex, length);
				found = true;
				this.log.trace(String.format("appending to existing one with cob id: 0x%03X", pdoMapping.getCobId()));
				break;
			}
		}
		if (!found) {
			this.log.trace("no (free) mapping found, generating new one");
			final PdoMapping tmpMapping = new PdoMapping();
			tmpMapping.addMapping(index, subindex, length);

			int nextFreeCobId = 0;
			if (isTxMapping) {
				nextFreeCobId = this.getNextFreeTransmitCobId();
			} else {
				nextFreeCobId = this.getNextFreeReceiveCobId();
			}
			this.log.trace(String.format("setting cob-id: 0x%03X", nextFreeCobId));
			// The COB-ID is set before the filter is built, because the filter takes its COB-ID
			// from the mapping.
			tmpMapping.setCobId(nextFreeCobId);
			if (isTxMapping) {
				this.addMappingToReceiveListener(tmpMapping);
			}
			list.add(tmpMapping);
		}
	}

	private int getNextFreeReceiveCobId() {
		return this.getNextFreeCobId(this.cobIdReceive, Defines.COBID_RX_PDO_1_LOWER_LIMIT,
				Defines.COBID_RX_PDO_4_LOWER_LIMIT);
	}

	private int getNextFreeTransmitCobId() {
		return this.getNextFreeCobId(this.cobIdTransmit, Defines.COBID_TX_PDO_1_LOWER_LIMIT,
				Defines.COBID_TX_PDO_4_LOWER_LIMIT);
	}

	// start and end are the first and last default COB-ID bases, both inclusive
	private int getNextFreeCobId(final Map<Integer, Boolean> map, final int start, final int end) {
		// The search steps by 0x100 and takes the first free key, marking it taken. For nodeId 5
		// it checks start + 5, then start + 5 + 0x100, and so on, up to end + 5. It returns -1
		// when all four are taken.
		for (int i = start + this.nodeId; i <= end + this.nodeId; i += 0x100) {
			this.log.trace(String.format("checking number 0x%03X", i));
			if (!map.get(i)) {
				this.log.trace("number is not taken");
				map.put(i, true);
				return i;
			}
		}

		return -1;
	}

	private void readPdoInformation(final int configurationIndex, final int mappingIndex, final boolean isTxMapping)
			throws TimeoutException, DriverException, CanopenErrorException, ProtocolException, DataTypeException,
			PdoIllegalArgumentException {
		// All values are read raw and narrowed to int below, so the COB-ID keeps any flag bits the
		// node reports.
		final long cobId = this.sdoHandler.readRawFromOd(configurationIndex, SUBINDEX_COB_ID, this.nodeId);
		final long transmissionType = this.sdoHandler.readRawFromOd(configurationIndex, SUBINDEX_TRANSMISSION_TYPE,
				this.nodeId);
		long inhibitTime = 0x00;
		long eventTimer = 0x00;
		// Inhibit time and event timer are read only for TX PDOs. RX PDOs keep 0 for both.
		if (isTxMapping) {
			inhibitTime = this.sdoHandler.readRawFromOd(configurationIndex, SUBINDEX_INHIBIT_TIME, this.nodeId);
			eventTimer = this.sdoHandler.readRawFromOd(configurationIndex, SUBINDEX_EVENT_TIMER, this.nodeId);
		}

		final List<MappingUnit> mappingInfo = new ArrayList<>();
		// Reads all eight mapping subindices, 1 through 8, without consulting the count at
		// subindex 0. Each raw 32-bit entry becomes one MappingUnit.
		for (int j = 1; j < 9; j++) {
			this.log.debug(String.format("Read mapping 0x%04X:%02X", mappingIndex, j));
			final long dataValue = this.sdoHandler.readRawFromOd(mappingIndex, j, this.nodeId);
			mappingInfo.add(new MappingUnit(dataValue));
		}
		final PdoMapping pdoMapping = new PdoMapping(mappingInfo);
		pdoMapping.setCobId((int) cobId);
		pdoMapping.setTransmissionType((int) transmissionType);
		if (isTxMapping) {
			pdoMapping.setInhibitTime((int) inhibitTime);
			pdoMapping.setEventTimer((int) eventTimer);
			this.mappingTransmitBackup.add(pdoMapping);
		} else {
			this.mappingReceiveBackup.add(pdoMapping);
		}
	}

	private void writePdoInformation(final PdoMapping pdoMapping, final int configurationIndex,
			final int mappingIndex, final boolean isTransmitBackup)
			throws TimeoutException, DriverException, CanopenErrorException, ProtocolException {
		// first disable pdo
		this.sdoHandler.writeToOd(configurationIndex, SUBINDEX_COB_ID, Length.FOUR_BYTES, 0xffffffff80000000L | pdoMapping.getCobId(), this.nodeId);
		// An unconfigured mapping leaves the PDO disabled, because bit 31 of its COB-ID stays set,
		// and it gets a mapping count of 0.
		if (pdoMapping.isConfigured()) {
			// Parameters are written while bit 31 of the COB-ID is set, since CiA 301 lets a node
			// reject these changes on a valid PDO.
			this.sdoHandler.writeToOd(configurationIndex, SUBINDEX_TRANSMISSION_TYPE, Length.ONE_BYTE,
					pdoMapping.getTransmissionType(), this.nodeId);
			if (isTransmitBackup) {
				this.sdoHandler.writeToOd(configurationIndex, SUBINDEX_INHIBIT_TIME, Length.TWO_BYTES,
						pdoMapping.getInhibitTime(), this.nodeId);
				this.sdoHandler.writeToOd(configurationIndex, SUBINDEX_EVENT_TIMER, Length.TWO_BYTES,
						pdoMapping.getEventTimer(), this.nodeId);
			}
			// deregister pdo mapping
			this.sdoHandler.writeToOd(mappingIndex, 0x00, Length.ONE_BYTE, 0L, this.nodeId);
			// write mapping info
			final List<MappingUnit> mappingList = pdoMapping.getMappings();
			for (int i = 0; i < mappingList.size(); i++) {
				this.sdoHandler.writeToOd(mappingIndex, i + 1, Length.FOUR_BYTES,
						mappingList.get(i).getCombinedValue(), this.nodeId);
			}

			// enable pdo mapping
			this.sdoHandler.writeToOd(mappingIndex, 0x00, Length.ONE_BYTE, mappingList.size(), this.nodeId);
			// enable pdo
			this.sdoHandler.writeToOd(configurationIndex, SUBINDEX_COB_ID, Length.FOUR_BYTES, pdoMapping.getCobId(),
					this.nodeId);
			// Gives the mapping the driver's divisor for timestamp conversion. Only PDOs that were
			// enabled here get it.
			pdoMapping.setTimeStampDivisor(this.driver.getTimeStampCounterDivisor());
		} else {
			// deregister pdo mapping
			this.sdoHandler.writeToOd(mappingIndex, 0x00, Length.ONE_BYTE, 0L, this.nodeId);
		}
	}

}
