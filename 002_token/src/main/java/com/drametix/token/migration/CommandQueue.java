package com.drametix.token.migration;

/**
 * Specialized queue for handling command messages.
 */
class CommandQueue extends TokenQueue {
	/**
	 * Instantiates queue, establishing all queue parameters.
	 * Extends TokenQueue to provide appropriate data type.
	 * 
	 * @param name - identification of this queue instance, for use in log messages.
	 */
	public CommandQueue(String name) {
		super(name);
	}

	/**
	 * Removes first command message from queue.
	 * 
	 * @return - first message in queue, if non-empty. Otherwise returns null.
	 */
	@Override
	public CommandMessage poll() {
		// Assumes only CommandMessage objects are put on this queue. Any other object causes a
		// ClassCastException.
		return (CommandMessage) super.poll();
	}

	/**
	 * Waits for message to become available and then removes it from queue.
	 * 
	 * @return - message from input queue.
	 */
	@Override
	public CommandMessage take()
			throws InterruptedException {
		// Same cast as poll(), applied after waiting for an item.
		return (CommandMessage) super.take();
	}
}
