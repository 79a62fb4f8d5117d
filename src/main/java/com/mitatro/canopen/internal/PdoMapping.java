package com.mitatro.canopen.internal;

import com.mitatro.can.Message;
import com.mitatro.can.MessageConsumer;
import com.mitatro.can.exceptions.PdoIllegalArgumentException;
import com.mitatro.canopen.enums.Length;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents one pdo mapping and the received data, which holds the following
 * settings:
 * <ul>
 * <li>The COB-ID of the mapping</li>
 * <li>If the mapping is asynchron or synchron (transmission type)</li>
 * <li>The mapped {@link MappingUnit}s</li>
 * <li>The inhibit time</li>
 * <li>The event timer</li>
 * </ul>
 *
 */
public class PdoMapping implements MessageConsumer {
    /** Highest possible cob-id */
    private static final int MAXIMUM_COB_ID = 0x7FF;
    private final Log log = LogFactory.getLog(this.getClass());
    /** List of {@link MappingUnit}s */
    private List<MappingUnit> mapping;
    /** List of the timestamps */
    private List<Integer> timeStamps;
    /** Corresponding cobId to the {@link PdoMapping} */
    private int cobId;
    /** Corresponding transmission type */
    private int transmissionType;
    /** Configured inhibit timer of the pdo */
    private int inhibitTime;
    /** Configured event timer of the pdo */
    private int eventTimer;
    /** Calculated number of byte corresponding to the mapped length */
    private int mappingByteLength;
    /** True if received messages are processed; false after the last {@link MappingUnit} is removed */
    private boolean configured;
    /**
     * With the default of 1, timestamps are stored unscaled.
     */
    private int timeStampDivisor = 1;

    /**
     * Standard Constructor
     */
    public PdoMapping() {
        this(new ArrayList<MappingUnit>());
        this.configured = false;
    }

    /**
     * Constructs a {@link PdoMapping} with the given list of
     * {@link MappingUnit}s
     *
     * @param mapping a list of {@link MappingUnit}s
     */
    public PdoMapping(List<MappingUnit> mapping) {
        this.timeStamps = new ArrayList<Integer>();
        // The given list is kept, not copied, so outside changes to it bypass the cached byte
        // length.
        this.mapping = mapping;
        resetSettings();
        this.configured = !mapping.isEmpty();
        refreshMappingSize();
    }

    /**
     * Clears this {@link PdoMapping}
     */
    public synchronized void clearMapping() {
        this.mapping.clear();
        this.timeStamps.clear();
        refreshMappingSize();
        // The cob-id, transmission type and both timers go back to 0 along with the units.
        resetSettings();
        this.configured = false;
    }

    /**
     * @return the number of mapped objects
     */
    public synchronized int getNumberOfMappings() {
        return this.mapping.size();
    }

    /**
     * @return The overall Length of a single pdo in bit
     */
    public synchronized int getPdoBitLength() {
        // Three mapped bytes give 24 bits.
        return getPdoByteLength() * 8;
    }

    /**
     * @return The overall Length of a single pdo in byte
     */
    public synchronized int getPdoByteLength() {
        int sum = 0;
        for (MappingUnit mi : this.mapping) {
            Optional<Length> length = mi.getLength();
            if (length.isPresent()) {
                sum += length.get().getLength();
            }
        }
        return sum;
    }

    @Override
    public synchronized void consume(Message message) {
        if (!this.configured) {
            return;
        }
        // A frame whose length differs from the cached sum of mapped lengths is dropped whole.
        // Neither a timestamp nor data is added, so timestamps and unit data stay the same length.
        if (message.getDataLength() != mappingByteLength) {
            log.error(String
                .format("The received pdo message has a different length (%d bytes) than expected (%d bytes). Probably the slave is not up to date.",
                    message.getDataLength(), mappingByteLength));
            return;
        }
        int dataPointer = 0;
        // Timestamps are scaled by integer division, so with a divisor of 1000 a stamp of 2500 is
        // stored as 2. A divisor of 0 makes every accepted message throw ArithmeticException.
        this.timeStamps.add(message.getTimeStamp() / this.timeStampDivisor);
        for (MappingUnit mi : this.mapping) {
            int length = mi.getLength().get().getLength();
            long data = 0;
            int j = 0;
            for (int i = dataPointer; i < dataPointer + length; i++) {
                // Bytes are assembled little-endian, lowest byte first: a 2-byte unit receiving
                // 0x34, 0x12 yields 0x1234. The mask with 0xFFL keeps a negative byte from
                // sign-extending over the higher bits.
                data |= (message.getData()[i] & 0xFFL) << (8 * j);
                j++;
            }
            mi.getData().add(data);
            dataPointer += length;
        }
    }

    public boolean isAppendingPossible(Length length) {
        // Same 8-byte limit as addMapping, without changing anything.
        if (getPdoByteLength() + length.getLength() <= 8) {
            return true;
        }
        return false;
    }

    /**
     * Add mapping data to the pdo mapping with the following informations:
     * Index, Subindex and length of the mapped object.
     *
     * @param index the index of the mapped object
     * @param subIndex the subindex of the mapped object
     * @param length the length of the mapped object
     * @throws PdoIllegalArgumentException thrown if the mapping would exceed 8 bytes of data
     */
    public synchronized void addMapping(int index, int subIndex, Length length) throws PdoIllegalArgumentException {
        log.debug(String.format("addReceiveMapping: 0x%X:%d length %d", index, subIndex, length.getLength()));
        // The mapped lengths of a PDO must fit one 8-byte CAN data field. With 4 + 2 bytes mapped,
        // a 2-byte unit fits, but a 4-byte one throws.
        if (getPdoByteLength() + length.getLength() > 8) {
            throw new PdoIllegalArgumentException(String.format(
                "The mapping of 0x%04X:%02X would exceed 8 bytes of data, %d bytes are already mapped.", index, subIndex, getPdoByteLength()));
        }
        this.mapping.add(new MappingUnit(index, subIndex, length));
        // The cached byte length must follow every change to the list, or consume would reject or
        // misread frames.
        refreshMappingSize();
        this.configured = true;
    }

    /**
     * Remove mapping data from the pdo mapping
     *
     * @param index the index of the mapped object
     * @param subIndex the subindex of the mapped object
     * @param length the length of the mapped object
     * @throws PdoIllegalArgumentException thrown if the corresponding {@link MappingUnit} doesn't exist in this
     * {@link PdoMapping}
     */
    public synchronized void removeMapping(int index, int subIndex, Length length) throws PdoIllegalArgumentException {
        // Only the first unit equal to the given index, subindex and length is removed.
        int arrayIndex = this.mapping.indexOf(new MappingUnit(index, subIndex, length));
        if (arrayIndex == -1) {
            throw new PdoIllegalArgumentException(String.format("The object 0x%04X:%02X is not mapped already.",
                index, subIndex));
        }
        this.mapping.remove(arrayIndex);
        refreshMappingSize();
        // With no units left, incoming frames are ignored until a unit is added again.
        if (this.mapping.size() == 0) {
            this.configured = false;
        }
    }

    /**
     * @return the cob-id of this PDO.
     */
    public int getCobId() {
        return this.cobId;
    }

    /**
     * Sets the cob-id of this PDO. It throws an exception if the cob-id,
     * ignoring bit 31, exceeds the highest possible cob-id.
     *
     * @param cobId the cob-id of this PDO
     * @throws PdoIllegalArgumentException Illegal cobId is set
     */
    public void setCobId(int cobId) throws PdoIllegalArgumentException {
        // Bit 31 is ignored for the range check but kept in the stored value. 0x80000181 is
        // accepted, while 0x800 is rejected.
        int tmpCobId = cobId & 0x7FFFFFFF;
        if (tmpCobId < 0 || tmpCobId > MAXIMUM_COB_ID) {
            throw new PdoIllegalArgumentException(String.format(
                "The given cobId 0x%03X exceeds the limits of 0 and 0x%03X.", cobId, MAXIMUM_COB_ID));
        }
        this.cobId = cobId;
    }

    /**
     * @return the transmission type of this PDO.
     */
    public int getTransmissionType() {
        return this.transmissionType;
    }

    /**
     * @param transmissionType the transmission type of this PDO.
     */
    public void setTransmissionType(int transmissionType) {
        if (transmissionType < 0 || transmissionType > 255
            || (transmissionType > 240 && transmissionType < 252)) {
            throw new IllegalArgumentException(String.format(
                "The given transmission type %d has to be between 0 and 255, where the numbers 241 to 251 are reserved.",
                transmissionType));
        }
        this.transmissionType = transmissionType;
    }

    /**
     * @return the inhibit time of this PDO.
     */
    public int getInhibitTime() {
        return this.inhibitTime;
    }

    /**
     * @param inhibitTime the inhibit time of this PDO.
     * @throws PdoIllegalArgumentException thrown if a negative time is set
     */
    public void setInhibitTime(int inhibitTime) throws PdoIllegalArgumentException {
        if (inhibitTime < 0) {
            throw new PdoIllegalArgumentException("A negative inhibit time is not allowed");
        }
        this.inhibitTime = inhibitTime;
    }

    /**
     * @return the event timer of this PDO.
     */
    public int getEventTimer() {
        return this.eventTimer;
    }

    /**
     * @param eventTimer the event timer of this PDO.
     * @throws PdoIllegalArgumentException thrown if a negative time is set
     */
    public void setEventTimer(int eventTimer) throws PdoIllegalArgumentException {
        if (eventTimer < 0) {
            throw new PdoIllegalArgumentException("A negative envent timer is not allowed");
        }
        this.eventTimer = eventTimer;
    }

    /**
     * @return true if this mapping is correctly configured or false if there is
     * no mapped {@link MappingUnit}
     */
    public boolean isConfigured() {
        return this.configured;
    }

    /**
     * @return the data added with {@link PdoMapping#consume(Message)} and
     * resets the set data.
     */
    public synchronized MappingData getReceivedData() {
        // The current units and timestamps are handed out, and fresh unit copies and a new
        // timestamp list take their place. Later consume calls then append to the new lists, not
        // to the returned data.
        MappingData returnMappingData = new MappingData(this.mapping, this.timeStamps);
        List<MappingUnit> newMapping = new ArrayList<MappingUnit>();
        for (MappingUnit mappingUnit : this.mapping) {
            newMapping.add(mappingUnit.getCopy());
        }
        this.mapping = newMapping;
        this.timeStamps = new ArrayList<Integer>();
        return returnMappingData;
    }

    /**
     * @return The {@link MappingUnit}s which represent the mapped
     * objects of this PDO.
     */
    public synchronized List<MappingUnit> getMappings() {
        // This is the live list, not a copy.
        return this.mapping;
    }

    /**
     * @param isHeaderIncluded is the header of the mapping included
     * @return a CSV String (Excel Style) of all received data
     */
    public synchronized String getCsvData(boolean isHeaderIncluded) {
        StringBuilder sb = new StringBuilder();
        if (isHeaderIncluded) {
            sb.append("timestamp;");
            for (MappingUnit mu : this.mapping) {
                sb.append(String.format("0x%04X:%02X;", mu.getIndex(), mu.getSubIndex()));
            }
            sb.append("\n");
        }
        // One row per stored timestamp. Column i of each unit relies on consume having appended
        // one value per unit for every timestamp.
        for (int i = 0; i < this.timeStamps.size(); i++) {
            sb.append(String.format("%d;", this.timeStamps.get(i)));
            for (MappingUnit mu : this.mapping) {
                sb.append(String.format("%d;", mu.getData().get(i)));
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    public void setTimeStampDivisor(int timeStampDivisor) {
        this.timeStampDivisor = timeStampDivisor;
    }

    @Override
    public String toString() {
        return "PdoMapping [cobId=" + String.format("0x%03X", cobId) + ", transmissionType=" + transmissionType
            + ", inhibitTime="
            + inhibitTime + ", eventTimer=" + eventTimer
            + ", mappingByteLength=" + mappingByteLength
            + ", configured=" + configured + ", mapping="
            + mapping + "]";
    }

    /**
     * @return a copy of this PdoMapping
     */
    public PdoMapping getCopy() {
        List<MappingUnit> mappingUnitList = new ArrayList<MappingUnit>();
        for (MappingUnit mappingUnit : this.mapping) {
            mappingUnitList.add(mappingUnit.getCopy());
        }
        // The copy starts with no timestamps. The cob-id, timers and divisor are carried over
        // after construction because the constructor resets them.
        PdoMapping copy = new PdoMapping(mappingUnitList);
        try {
            copy.setCobId(this.cobId);
            copy.setEventTimer(this.eventTimer);
            copy.setInhibitTime(this.inhibitTime);
        } catch (PdoIllegalArgumentException e) {
            // Should not occur
        }
        copy.setTimeStampDivisor(this.timeStampDivisor);
        // Outside the try block because this setter throws an unchecked exception.
        copy.setTransmissionType(this.transmissionType);
        return copy;
    }

    private void refreshMappingSize() {
        this.mappingByteLength = getPdoByteLength();
    }

    private void resetSettings() {
        this.cobId = 0;
        this.transmissionType = 0;
        this.inhibitTime = 0;
        this.eventTimer = 0;
    }
}
