package com.mitatro.canopen.enums;

import java.text.ParseException;

/**
 * The different length of data defined by CANOpen.
 * With the data length the size of the value in the Object dictionary
 * can get calculated.
 * <p>
 * The different length which are possible with SDO are simply limited
 * to 4 bytes.
 */
public enum Length {

    ONE_BYTE(1),

    TWO_BYTES(2),

    THREE_BYTES(3),

    FOUR_BYTES(4);

    private int length;


    Length(int length) {
        this.length = length;
    }


    /**
     * Get the defined length in bytes
     *
     * @return length in bytes
     */
    public int getLength() {
        return length;
    }


    /**
     * Create a Length based on byte length
     *
     * @param length to add
     * @return {@link Length Length}
     */
    public static Length fromByteSize(int length) {
        // Any byte count other than 1 to 4, such as 0 or 5, falls through to the exception.
        for (Length l : values()) {
            if (l.length == length) {
                return l;
            }
        }
        throw new IllegalArgumentException("Cannot convert following byte length as Length enum: " + length);
    }


    /**
     * Create a Length based on bit length.
     * The given bitsize has to be a multiple of 8 to be converted to
     * one of the four byte defined by the {@link Length Length} class
     *
     * @param length to add
     * @return {@link Length Length}
     */
    public static Length fromBitSize(int length) {
        // 12 bits is rejected here. 40 bits passes this check, but then fails in fromByteSize
        // because 5 bytes is not defined.
        if (length % 8 != 0) {
            throw new IllegalArgumentException("Cannot convert following bit length as Length enum: " + length);
        }
        // 24 bits gives 3 bytes, which is THREE_BYTES.
        return fromByteSize(length / 8);
    }


    /**
     * Tries to parse the given String as an enum of Length.
     *
     * @param str The String that is representing the needed enum value.
     * @return The enum representation of the String
     * @throws ParseException if the given String isn't parseable to an enum of Length.
     */
    public static Length fromString(String str) throws ParseException {
        // The match is exact and case sensitive. A null string throws NullPointerException, not
        // ParseException.
        if (str.equals("ONE_BYTE")) {
            return ONE_BYTE;
        }
        if (str.equals("TWO_BYTES")) {
            return TWO_BYTES;
        }
        if (str.equals("THREE_BYTES")) {
            return THREE_BYTES;
        }
        if (str.equals("FOUR_BYTES")) {
            return FOUR_BYTES;
        }

        // The error offset is always 0 because the whole string is rejected.
        throw new ParseException(String.format("The given string \"%s\" can't get converted to a Length.", str), 0);
    }
}
