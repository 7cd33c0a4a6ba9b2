package com.drametix.token.migration;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Unbounded priority queue of PriorityItem, shared between pipeline stages.
 */
class TokenQueue extends PriorityBlockingQueue {

	private MigrationSettings config = null;
	protected String queueName = null;

	public TokenQueue(String name) {
		super(11, PriorityItem.getSentinel());
		this.queueName = name;
		this.config = MigrationSettings.getInstance();
	} // public TokenQueue(String name)

	@Override
	public Comparator comparator() {
		return PriorityItem.getSentinel();
	} // public Comparator comparator()

	/**
	 * Calls super.put directly so the put override below does not recurse. The queue is unbounded,
	 * so this never blocks.
	 */
	public void enqueue(PriorityItem item) {
		super.put(item);
	} // public void enqueue(PriorityItem item)

	// Waits up to the configured poll timeout; returns null if nothing arrived
	@Override
	public PriorityItem take() throws InterruptedException {
		return (PriorityItem)super.poll(config.getPollTimeout(), TimeUnit.MILLISECONDS);
	} // public PriorityItem take() throws InterruptedException

	/**
	 * Routes raw puts through enqueue. Anything that is not a PriorityItem fails with
	 * ClassCastException.
	 */
	@Override
	public void put(Object item) {
		this.enqueue((PriorityItem) item);
	} // public void put(Object item)
} // class TokenQueue extends PriorityBlockingQueue
