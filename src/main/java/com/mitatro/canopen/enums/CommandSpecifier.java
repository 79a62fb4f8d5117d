package com.mitatro.canopen.enums;

/**
 * Value of the command specifier field in an SDO message
 */
public enum CommandSpecifier {

    /** no command specifier because no answer received yet */
    NoSdoCommand,

    /** Initiate a download (write)
     *  * normal
     *  * expedited
     *  * expedited + indicated size
     */
    InitDownload,

    /** download segment */
    DownloadSegment,

    /** initiate an upload (read) */
    InitUpload,

    /** Upload a segment, here read the response data */
    UploadSegment,

    /** starts a block download (write) mode with segmented transfers */
    BlockDownload,

    /** starts a block upload (read) mode with segmented transfers */
    BlockUpload,

    /** Aborts an ongoing transfer */
    AbortTransfer
}
