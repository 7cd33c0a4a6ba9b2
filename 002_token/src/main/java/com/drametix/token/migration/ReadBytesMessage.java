/*
 * Message tagged FileReaderReadBytesMessage that carries a byte count given at construction and
 * returned unchanged by getByteCount.
 */
package com.drametix.token.migration;

class ReadBytesMessage extends Message {

    private Long byteCount = 0L;
    
    public ReadBytesMessage(Long bytes) {
        
        super(MessageType.FileReaderReadBytesMessage);
        
        byteCount = bytes;
        
    }

    public Long getByteCount() {
        
        return byteCount;
        
    }
    
} // end of class ReadBytesMessage
