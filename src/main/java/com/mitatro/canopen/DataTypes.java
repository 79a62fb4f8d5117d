package com.mitatro.canopen;

import com.mitatro.canopen.enums.DataType;

/**
 * Converts between signed values and the unsigned bit patterns of CANopen data types; both
 * directions throw the unchecked ArithmeticException on out-of-range input.
 */
public class DataTypes {

    /**
     * Converts a raw value which is a <code>long</code> to a <code>value</code> (<code>long</code>) which matches
     * a CANopen DataType.
     * @param rawValue The value as raw value.
     * @param targetType This is the type to use for the given <code>rawValue</code>.
     * @return The converted value as <code>long</code>.
     */
    public static long fromRaw(long rawValue, DataType targetType) throws ArithmeticException {
		// A raw value is an unsigned bit pattern, so it can never be negative.
		if (rawValue < 0) {
			throw new ArithmeticException("A raw value is not allowed to be negativ: " + rawValue);
		}

		// Worked example for a signed type with max raw value 0xFF and max value 0x7F: raw 0xFF
		// gives ~0xFE & 0xFF = 0x01, returned as -1; raw 0x80 gives 0x80, returned as -128.
		if (rawValue > targetType.getMaxRawValue()) {
			throw new ArithmeticException(
					"Raw value (" + rawValue + ") is too big for DataType " + targetType);
		}

		// If the DataType is signed we have to convert the value to 2-complement.
		// Note:
		// 		maxValue is also the maximum for positive value for signed DataTypes.
		//		So if the current "value" (rawValue) is bigger than maxValue then we
		//		have a "negative" value (regarding 2-complement).
		// 		The maximum raw value can be receive from DataType and is the maximum
		// 		value that can be the input for this method, e.g. 0xFF for UInt8.
    	if (targetType.doesSupport2Complement() && (rawValue > targetType.getMaxValue())) {
    		// The formula for calculating 2-complement is:
    		//		(~("raw" - 1)) & (2^bits - 1)
    		// See https://en.wikipedia.org/wiki/Two%27s_complement for more information.
    		return -((~(rawValue - 1)) & targetType.getMaxRawValue());
    	} else {
    		// If "value" raw value does not support 2-complement,
    		// the rawValue already is the value and we don't have to do any conversion.
    		return (rawValue & targetType.getMaxRawValue());
    	}
    }

    /**
     * Converts a <code>value</code> which has a specific CANopen DataType to a raw <code>long</code> (without any sign).
     * E.g. an <code>Integer8</code> with value <code>-1</code> will be converted to a raw value of
     * <code>0xFF</code> (255 unsigned).
     * @param value
     * @param sourceType The DataType of the given <code>value</code>.
     * @return The converted value as raw value.
     */
    public static long toRaw(long value, DataType sourceType) {
		// Both range checks run before any conversion, and the masking below relies on them.
		if (value > sourceType.getMaxValue()) {
			throw new ArithmeticException(
					"Value " + value + " is bigger than max value " + sourceType.getMaxValue() + " for DataType "
							+ sourceType);
		}

		if (value < sourceType.getMinValue()) {
			throw new ArithmeticException(
					"Value " + value + " is smaller than min value " + sourceType.getMinValue() + " for DataType "
							+ sourceType);
		}

    	// If the "value" is a "negative" value, we have to convert it to 2-complement.
    	if (value < 0) {
    		// Example for an 8-bit type: -1 gives ~1 + 1 = all ones, masked to 0xFF; -128 gives
    		// 0x80.
    		if (sourceType.doesSupport2Complement()){
    			// The formula for calculating the 2-complement of a negative value is:
    			//		(~(-value) + 1) & (2^bits - 1)
    			// See https://en.wikipedia.org/wiki/Two%27s_complement for more information.
    			return ((~(-(value)) + 1) & sourceType.getMaxRawValue());
    		} else {
				// Negative values for types without two's complement are rejected rather than
				// wrapped.
				throw new ArithmeticException("Value " + value + " is negative and is therefore not valid for DataType "
						+ sourceType);
    		}
    	} else {
    		// If "value" is a positive value then the value is already the raw value
    		// we need.
    		return (value & sourceType.getMaxRawValue());
    	}
    }
}
