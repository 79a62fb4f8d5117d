package com.mitatro.canopen;

/**
 * Decoder classifies messages only by these inclusive COB-ID ranges, each a function base plus
 * node ID. Abort codes are matched against the int Decoder builds from data bytes 4-7. SDO_ERROR
 * equals the 0x80 command byte Decoder tests literally.
 */
public class Defines {

    final static int COBID_LIST_BLOCKSIZE = 127;

    // COB-ID for NMT broadcast messages.
    public static final int COBID_NMT_BROADCAST = 0;

    // low value for valid NMT node COB-IDs.
    public static final int COBID_NMT_LOWER_LIMIT = 0x00;

    // high value for valid NMT node COB-IDs.
    public static final int COBID_NMT_UPPER_LIMIT = 0x7F;

    // Sync message ID
    public static final int COBID_SYNC = 0x80;

    // low value for valid TPDO1 COB-IDs.
    public static final int COBID_TX_PDO_1_LOWER_LIMIT = 0x180;
    // high value for valid TPDO1 COB-IDs.
    public static final int COBID_TX_PDO_1_UPPER_LIMIT = 0x1FF;

    // low value for valid TPDO2 COB-IDs.
    public static final int COBID_TX_PDO_2_LOWER_LIMIT = 0x280;
    // high value for valid TPDO2 COB-IDs.
    public static final int COBID_TX_PDO_2_UPPER_LIMIT = 0x2FF;

    // low value for valid TPDO3 COB-IDs.
    public static final int COBID_TX_PDO_3_LOWER_LIMIT = 0x380;
    // high value for valid TPDO3 COB-IDs.
    public static final int COBID_TX_PDO_3_UPPER_LIMIT = 0x3FF;

    // low value for valid TPDO4 COB-IDs.
    public static final int COBID_TX_PDO_4_LOWER_LIMIT = 0x480;
    // high value for valid TPDO4 COB-IDs.
    public static final int COBID_TX_PDO_4_UPPER_LIMIT = 0x4FF;


    // low value for valid RPDO1 COB-IDs.
    public static final int COBID_RX_PDO_1_LOWER_LIMIT = 0x200;
    // high value for valid RPDO1 COB-IDs.
    public static final int COBID_RX_PDO_1_UPPER_LIMIT = 0x27F;

    // low value for valid RPDO2 COB-IDs.
    public static final int COBID_RX_PDO_2_LOWER_LIMIT = 0x300;
    // high value for valid RPDO2 COB-IDs.
    public static final int COBID_RX_PDO_2_UPPER_LIMIT = 0x37F;

    // low value for valid RPDO3 COB-IDs.
    public static final int COBID_RX_PDO_3_LOWER_LIMIT = 0x400;
    // high value for valid RPDO3 COB-IDs.
    public static final int COBID_RX_PDO_3_UPPER_LIMIT = 0x47F;

    // low value for valid RPDO4 COB-IDs.
    public static final int COBID_RX_PDO_4_LOWER_LIMIT = 0x500;
    // high value for valid RPDO4 COB-IDs.
    public static final int COBID_RX_PDO_4_UPPER_LIMIT = 0x57F;


    // low value for valid TSDO COB-IDs.
    public static final int COBID_TX_SDO_NODEID_LOWER_LIMIT = 0x580;
    // high value for valid TSDO COB-IDs.
    public static final int COBID_TX_SDO_NODEID_UPPER_LIMIT = 0x5FF;

    // low value for valid RSDO COB-IDs.
    public static final int COBID_RX_SDO_NODEID_LOWER_LIMIT = 0x600;
    // high value for valid RSDO COB-IDs.
    public static final int COBID_RX_SDO_NODEID_UPPER_LIMIT = 0x67F;

    // low value for valid Bootup or NodeGuarding COB-IDs.
    public static final int COBID_BOOTUP_NODEGUARDING_LOWER_LIMIT = 0x700;
    // high value for valid Bootup or NodeGuarding COB-IDs.
    public static final int COBID_BOOTUP_NODEGUARDING_UPPER_LIMIT = 0x77F;

    /* SDO-ABORT Codes */
    // No error.
	public static final int ABORT_NOERROR = 0x00000000;
	// Toggle bit has not been changed.
	public static final int ABORT_TOGGLE_BIT_NOT_CHANGED = 0x05030000;
	// Command specifier is unknown.
	public static final int ABORT_COMMAND_SPECIFIER_UNKNOWN = 0x05040001;
	// Unsupported access to an object.
	public static final int ABORT_UNSUPPORTED_ACCESS = 0x06010000;
	// Attempt to write to a read only object.
	public static final int ABORT_READ_ONLY_ENTRY = 0x06010002;
	// Object does not exist in the object dictionary.
	public static final int ABORT_OBJECT_NOT_EXISTING = 0x06020000;
	// Not allowed to map this object in a PDO
	public static final int ABORT_CANNOT_PDOMAPPED = 0x06040041;
	// The PDO length exceeds the predefined length
	public static final int ABORT_MAPPED_OBJECTS_EXCEED_PDO = 0x06040042;
	// Length of service parameter does not match
	public static final int ABORT_PARAM_LENGTH_ERROR = 0x06070010;
	// Length of service parameter too long
	public static final int ABORT_PARAM_LENGTH_TOO_LONG = 0x06070012;
	// Length of service parameter too short
	public static final int ABORT_PARAM_LENGTH_TOO_SHORT = 0x06070013;
	// Sub-index does not exist.
	public static final int ABORT_SUBINDEX_NOT_EXISTING = 0x06090011;
	// Value of parameter too high.
	public static final int ABORT_VALUE_TOO_GREAT = 0x06090031;
	// Value of parameter too low.
	public static final int ABORT_VALUE_TOO_SMALL = 0x06090032;
	// Generic Error.
	public static final int ABORT_GENERAL_ERROR = 0x08000000;
	// Data cannot be read or stored in this state of device.
	public static final int ABORT_DATA_CANNOT_BE_READ_OR_STORED_IN_THIS_STATE = 0x08000022;
	// No object dictionary is present.
	public static final int ABORT_NO_OBJECT_DICTIONARY_IS_PRESENT = 0x08000023;
	// No data available.
	public static final int ABORT_NO_DATA_AVAILABLE = 0x08000024;

    // Identifies an SDO error message.
    public static final int SDO_ERROR = 0x80;

    /**
     * Object dictionary base indexes for receive PDO parameters; under CANopen the Nth RPDO sits
     * at base + N - 1, e.g. RPDO2 communication at 0x1401.
     */
    public static final int PDO_RX_CONFIGURATION_INDEX_OFFSET = 0x1400;
    /**
     * Mapping parameters for RPDO N start at this base, e.g. RPDO1 at 0x1600.
     */
    public static final int PDO_RX_MAPPING_INDEX_OFFSET = 0x1600;

    /**
     * Transmit PDO communication parameters use the same base + N - 1 rule, e.g. TPDO3 at 0x1802.
     */
    public static final int PDO_TX_CONFIGURATION_INDEX_OFFSET = 0x1800;
    /**
     * Transmit PDO mapping, e.g. TPDO2 at 0x1A01.
     */
    public static final int PDO_TX_MAPPING_INDEX_OFFSET = 0x1A00;

}
