package com.mitatro.canopen.enums;

/**
 * All possible network management states of devices in a
 * CANopen network.
 */
public enum NmtState {

    // Default state if no nmt message received
    Unknown,

    /**
     * NmtHandler only ever sets Bootup, Stop, PreOperational and Operational.
     */
    Bootup,

    Init,

    Disconntected,

    Connecting,

    Preparing,

    Stop,

    PreOperational,

    Operational
}
