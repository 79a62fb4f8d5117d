package com.mitatro.can;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A mutable frame holder. equals and hashCode read every field, so changing a message after
 * putting it in a hash set or map key loses it there.
 */
public class Message {
    private boolean isRtrMsg;
    private boolean isExtendedFrameFormat;
    private boolean isSelfSend;
    /**
     * the COB-ID of a standard frame or the ID of an extended frame, depending on
     * {@link Message#isExtendedFrameFormat}.
     */
    private int cobId;
    /**
     * time stamp of the message
     */
    private int timeStamp;
    /**
     * length of the payload data
     */
    private byte dataLength;
    /**
     * payload data
     */
    private byte[] data = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * @return {@link Message#isRtrMsg}
     */
    public boolean isRtrMsg() {
        return isRtrMsg;
    }

    /**
     * @return {@link Message#isExtendedFrameFormat}
     */
    public boolean isExtendedFrameFormat() {
        return isExtendedFrameFormat;
    }

    /**
     * @return {@link Message#isSelfSend}
     */
    public boolean isSelfSend() {
        return isSelfSend;
    }

    /**
     * @return {@link Message#timeStamp}
     */
    public int getTimeStamp() {
        return timeStamp;
    }

    /**
     * @return {@link Message#dataLength}
     */
    public byte getDataLength() {
        return dataLength;
    }

    /**
     * @return {@link Message#cobId}
     */
    public int getCobId() {
        return cobId;
    }

    /**
     * @return {@link Message#data}
     */
    public byte[] getData() {
        // Returns the internal array itself, so writes by the caller change this message.
        return data;
    }

    /**
     * @param isRtrMsg {@link Message#isRtrMsg}
     */
    public void setRtrMsg(boolean isRtrMsg) {
        this.isRtrMsg = isRtrMsg;
    }

    /**
     * @param isExtendedFrameFormat {@link Message#isExtendedFrameFormat}
     */
    public void setExtendedFrameFormat(boolean isExtendedFrameFormat) {
        this.isExtendedFrameFormat = isExtendedFrameFormat;
    }

    /**
     * @param isSelfSend {@link Message#isSelfSend}
     */
    public void setSelfSend(boolean isSelfSend) {
        this.isSelfSend = isSelfSend;
    }

    /**
     * @param timeStamp {@link Message#timeStamp}
     */
    public void setTimeStamp(int timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * @param dataLength {@link Message#dataLength}
     */
    public void setDataLength(byte dataLength) {
        this.dataLength = dataLength;
    }

    /**
     * @param cobId {@link Message#cobId}
     */
    public void setCobId(int cobId) {
        this.cobId = cobId;
    }

    /**
     * @param data {@link Message#data}
     */
    public void setData(byte[] data) {
        // Stores the given reference as is, with no copy and no length check. A null here makes
        // toString throw.
        this.data = data;
    }

    public void resetMessageData() {
        this.isRtrMsg = false;
        this.isExtendedFrameFormat = false;
        this.isSelfSend = false;
        this.cobId = 0;
        this.timeStamp = 0;
        this.dataLength = 0;
        // A new array is assigned rather than zeroing the old one, so arrays handed out earlier by
        // getData keep their contents.
        this.data = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Message[");
        // %X on a negative int prints its two's complement, for example -1 gives FFFFFFFF.
        sb.append("cobId=0x" + String.format("%X", cobId));
        sb.append(", data(hex)=");
        // Prints every byte of data, including those past dataLength.
        for (byte b: data) {
            sb.append(String.format("%02X ", b));
        }
        sb.append(", dataLength=" + dataLength);
        sb.append(", isRtrMsg=" + isRtrMsg);
        sb.append(", isExtendedFramFormat=" + isExtendedFrameFormat);
        sb.append(", isSelfSend=" + isSelfSend);
        sb.append(", timeStamp(hex)=" + String.format("%X", timeStamp));
        sb.append("]");
        return sb.toString();
    }
    
    @Override
    public boolean equals(Object obj) {
    	// Compares all fields, including timeStamp and isSelfSend. Two frames with the same id and
    	// payload but different time stamps are not equal.
    	return EqualsBuilder.reflectionEquals(this, obj);
    }
    
    @Override
    public int hashCode() {
    	return HashCodeBuilder.reflectionHashCode(this);
    }
}
