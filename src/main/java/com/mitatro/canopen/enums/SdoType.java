package com.mitatro.canopen.enums;

/**
 * The SDO type defines which type of command is working with
 * the message.
 */
public enum SdoType {

    /**
     * Reordering these constants changes their ordinal() values.
     */
    SdoDownloadRequest,

    SdoDownloadResponseOk,

    SdoError,

    SdoUploadRequest,

    SdoUploadResponseOk
}
