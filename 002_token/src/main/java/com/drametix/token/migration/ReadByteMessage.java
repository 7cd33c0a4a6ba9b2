/*
 * Carries a byte count as a message payload, which the coordinator adds to its running bytes-read
 * total for progress reports.
 */
package com.drametix.token.migration;

class ReadByteMessage extends Message {

    private Long bytesRead = 0L;

    public ReadByteMessage(Long bytesRead) {
        // The DataBaseReadByteMessage type is what the coordinator's handler switches on to pick
        // this class.
        super(MessageType.DataBaseReadByteMessage);
        this.bytesRead = bytesRead;
    } // public ReadByteMessage(Long bytesRead)

    public Long getBytesRead() {
        return this.bytesRead;
    } // public Long getBytesRead()

}
