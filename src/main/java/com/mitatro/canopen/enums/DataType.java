package com.mitatro.canopen.enums;

/**
 * The different data types defined by CANOpen.
 * With the data type the size of the value in the Object dictionary
 * can get calculated.
 * <p>
 * The different data type that can be send via SDO are simply limited
 * to 4 bytes.
 */
public enum DataType {

    INT8(8, true),
    UINT8(8, false),

    INT16(16, true),
    UINT16(16, false),

    INT32(32, true),
    UINT32(32, false);


    private final int bitsize;
    private final boolean supports2Complement;

    DataType(int bitsize, boolean supports2Complement) {
        this.bitsize = bitsize;
        this.supports2Complement = supports2Complement;
    }


    public int getBitsize() {
        return bitsize;
    }


    public boolean doesSupport2Complement() {
        return supports2Complement;
    }


    /**
     * @return max possible value assuming unsigned representation
     */
    public long getMaxRawValue() {
        // The shift is done on a long, so UINT32 gives 0xFFFFFFFF (4294967295). An int shift by 32
        // would not give this value.
        return (1l << bitsize) - 1;
    }


    /**
     * @return Minimal possible value. 0 for unsigned types!
     */
    public long getMinValue() {
        if (supports2Complement) {
            // The subtraction binds tighter than the shift. INT8 gives -(1 << 7) = -128.
            return -(1l << bitsize - 1);
        }
        return 0;
    }


    /**
     * @return maximal possible value. equals {@link #getMaxRawValue()} for unsigned types!
     */
    public long getMaxValue() {
        if (supports2Complement) {
            // INT16 gives (1 << 15) - 1 = 32767.
            return (1l << bitsize - 1) - 1;
        }
        return getMaxRawValue();
    }

}
