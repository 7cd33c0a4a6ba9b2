package com.drametix.token.migration;

/**
 * Communicates number of tokens that have been detokenized.
 */
class DetokenizerTokensMessage extends Message {
	private Long count = 0l;

	/**
	 * Instantiates message with specified detokenized token count.
	 * 
	 * @param count - number of tokens that have already been detokenized.
	 */
	public DetokenizerTokensMessage(Long count) {
		super(MessageType.DetokenizerTokensMessage);

		// The count is stored as passed in, including null.
		this.count = count;
	}

	/**
	 * Obtains the included count of tokens.
	 * 
	 * @return - count of tokens.
	 */
	public Long getCount() {
		return this.count;
	}
}
