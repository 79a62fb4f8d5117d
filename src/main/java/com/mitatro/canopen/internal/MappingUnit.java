package com.mitatro.canopen.internal;

import com.mitatro.canopen.enums.Length;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * This class stores the mapping and data parts of a cobid of a CANOpen-mapped-package.
 * <p>
 * The index and subindex are 24-bit holding the identifier of an OD entry.<br>
 * The combined information of index, subindex and length is used to identify an entry in the PDO.
 */
public class MappingUnit {

    private int index;
    private int subIndex;
    private Length length;
    /**
     * The bit layout is: bits 31-16 hold the index, 15-8 the subindex and 7-0 the length in bits.
     * For example 0x6040, 0 and TWO_BYTES give 0x60400010.
     */
    private Long combinedValue;
    /** The data is a list of values that are set as data. */
    private List<Long> data;
    /** This stores that the described element is configured by a mapping table. */
    private boolean configured;


    /**
     * Constructs a mapping unit with all given parts and calculate the combinedValue.
     */
    public MappingUnit(int index, int subIndex, Length length) {
        this.index = index;
        this.subIndex = subIndex;
        this.length = length;
        updateCombinedValue();
        this.data = new ArrayList<Long>();
        // Units built from parts always count as configured.
        this.configured = true;
    }


    /**
     * Constructs a mapping unit from a 32-bit unsigned long combined value describing the pdoIdentifier.
     * <p>
     * The function calls the method {@link #decodeMappingInfos(Long) decodeMappingInfos}.
     *
     * @param combinedValue all information as a long
     */
    public MappingUnit(Long combinedValue) {
        // The value is stored as given and not rebuilt from the decoded parts.
        this.combinedValue = combinedValue;
        decodeMappingInfos(combinedValue);
        this.data = new ArrayList<Long>();
    }


    /**
     * Decodes the details of a mapping unit. This is required after reading data from the controller.
     *
     * @param combinedValue The combined raw PDO mapping identifier as read from the controller
     */
    public void decodeMappingInfos(Long combinedValue) {
        // A null value throws here when unboxed. For 0, index, subIndex and length keep their
        // earlier values, which are 0, 0 and null right after construction.
        if (combinedValue == 0) {
            this.configured = false;
            return;
        } else {
            this.configured = true;
        }

        // 0x60400010 gives index 0x6040.
        this.index = (int) (((combinedValue) & 0xFFFF0000L) >> 16);
        // 0x60400010 gives subindex 0x00.
        this.subIndex = (int) (((combinedValue) & 0xFF00L) >> 8);
        // Throws if the low byte is not 8, 16, 24 or 32. By then index and subIndex are already
        // updated.
        this.length = getLengthFromIdentifier(combinedValue);
    }


    /**
     * Generate combined value for given parts of an entry
     *
     * @param index OD index
     * @param subIndex OD subindex
     * @param length {@link Length Length}
     * @return Identifier containing the OD object
     */
    public static Long generateCombinedValue(int index, int subIndex, Length length) {
        // The multiplication is done in Long, so an index of 0x8000 or more stays positive. 0x8000
        // gives 0x80000000.
        Long retVal = new Long(index) * (1 << 16);
        // subIndex must be below 256 or it runs into the index bits. FOUR_BYTES adds 32, which is
        // 0x20.
        retVal = (retVal) | ((subIndex << 8) | (length.getLength() * 8));
        return retVal;
    }


    /**
     * Get length for given PDO mapping identifier
     * <p>
     * Returns one of the four sizes 1, 2, 3 or 4 byte depending on the
     * lowest byte. If the byte is not 8, 16, 24 or 32 bit it will throw
     * an exception.
     *
     * @param identifier long value containing the identifier
     * @return the length enum
     */
    public static Length getLengthFromIdentifier(long identifier) {
        // Only the lowest byte holds the length in bits.
        int value = (int) ((identifier) & 0xFF);

        switch (value) {
            case 8:
                return Length.ONE_BYTE;
            case 16:
                return Length.TWO_BYTES;
            case 24:
                return Length.THREE_BYTES;
            case 32:
                return Length.FOUR_BYTES;
            default:
                throw new IllegalArgumentException(String.format("The length of the pdo identifier 0x%08X is not a "
                        + "valid length of 8, 16, 24 or 32 bit.", identifier));
        }
    }


    /**
     *
     * @return mapped OD index
     */
    public int getIndex() {
        return index;
    }


    /**
     *
     * @param index mapped OD index
     */
    public void setIndex(int index) {
        this.index = index;
        // Every setter rebuilds the combined value and needs a non-null length for it. The
        // configured flag is not changed.
        updateCombinedValue();
    }


    public int getSubIndex() {
        return subIndex;
    }

    public void setSubIndex(int subIndex) {
        this.subIndex = subIndex;
        updateCombinedValue();
    }


    /**
     * Returns the recorded length, or empty if the unit is not configured.
     *
     * @return Length enum
     */
    public Optional<Length> getLength() {
        // While unconfigured, the length field may still hold an old value, so it is hidden here.
        if (configured) {
            return Optional.of(length);
        } else {
            return Optional.empty();
        }
    }


    /**
     * Sets the length of the PDO identifier
     *
     * @param length a Length enum with one of the four lengths
     */
    public void setLength(Length length) {
        this.length = length;
        updateCombinedValue();
    }


    /**
     * Returns the stored combined value. If no parts been changed it will be the one that was used during initialization.
     *
     * @return Combined value as unsigned int
     */
    public Long getCombinedValue() {
        return combinedValue;
    }


    /**
     * Sets the internal combined value and overwrites all parts of the PDO identifier
     * <p>
     * A combinedValue of 0 marks the unit as not configured.
     *
     * @param combinedValue unsigned int containing the identifier
     */
    public void setCombinedValue(Long combinedValue) {
        this.combinedValue = combinedValue;
        // Passing 0 marks the unit unconfigured but leaves index, subIndex and length unchanged.
        decodeMappingInfos(combinedValue);
    }


    /**
     * Add given value to data buffer
     *
     * @param value to add
     */
    public void addData(Long value) {
        data.add(value);
    }


    /**
     * Construct copy without data; a unit that is not configured copies as not configured
     */
    public MappingUnit getCopy() {
        // Unconfigured units are copied through their combined value, so the copy is unconfigured
        // too.
        return configured ? new MappingUnit(index, subIndex, length) : new MappingUnit(combinedValue);
    }


    /**
     * Returns the data list
     * @return List of all Long values saved in this PDO identifier
     */
    public List<Long> getData() {
        // This is the live list, so changes to it change this unit.
        return data;
    }


    /**
     * Calculate combined value from all internal values and store
     */
    private void updateCombinedValue() {
        combinedValue = generateCombinedValue(index, subIndex, length);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("MappingInformation [index=" + String.format("0x%04X", index) + ", "
            + "subIndex=" + String.format("0x%02X", subIndex) + ", length=" + length
            + ", combinedValue=" + String.format("0x%08X", combinedValue) + ", data=[");

        for (Long l : data) {
            sb.append(l + ", ");
        }

        sb.append("]]");

        return sb.toString();
    }


    @Override
    public int hashCode() {
        // Reflection uses every field, data included. The hash changes when data is added, so do
        // not change a unit while it sits in a hash-based collection.
        return HashCodeBuilder.reflectionHashCode(this);
    }


    @Override
    public boolean equals(final Object obj) {
        return EqualsBuilder.reflectionEquals(this, obj);
    }

}
