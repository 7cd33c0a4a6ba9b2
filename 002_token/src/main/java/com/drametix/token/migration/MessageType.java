/*
 * Status payload types; the coordinator's handleMessage acts only on start, bytes-read and
 * detokenizer-token messages.
 */
package com.drametix.token.migration;

//////////////////////////////////////////////////////////////////////////////
public enum MessageType {
	UnknownMessage,
	MigrationStartMessage,
	FileReaderReadBytesMessage,
	DataBaseReadByteMessage,
	TokenizerTokensMessage,
	DetokenizerTokensMessage
}
