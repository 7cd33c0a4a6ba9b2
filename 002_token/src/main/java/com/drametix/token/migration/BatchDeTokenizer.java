package com.drametix.token.migration;

import com.drametix.token.ITokenService;

/**
 * Worker that takes column batches from its input queue, detokenizes the configured columns and
 * passes each batch to the output queue. It exits only when a poll finds the queue empty after the
 * batch-handler-complete command has arrived.
 */
class BatchDeTokenizer extends WorkerThread {
	private MigrationSettings config = null;
	private ITokenService tokenService = null;
	private TokenQueue inputQueue = null;
	private TokenQueue outputQueue6 = null;
	private boolean inputComplete = false;               // Flag indicating it is safe to quit
	/**
	 * Counted when a batch is taken, so a batch whose processing throws is still included.
	 */
	private Long chunkCount = 0L;                        // Number of chunks processed

	public BatchDeTokenizer(String threadName,
			CommandQueue coordinatorCommandQueue,
			TokenQueue InputQueue,
			TokenQueue OutputQueue,
			ITokenService tokenService) {
		super(threadName, coordinatorCommandQueue, new CommandQueue("BatchDeTokenizerCommandQ"));
		this.config = MigrationSettings.getInstance();
		this.inputQueue = InputQueue;
		this.outputQueue6 = OutputQueue;
		this.inputComplete = false;
		this.tokenService = tokenService;
	} // constructor

	/**
	 * Sends one column's operation count to the coordinator as a thread status update.
	 */
	private void sendThreadStatus(long count) {
		DetokenizerTokensMessage message = null;

		message = new DetokenizerTokensMessage(count);
		getInputQueue().enqueue(new CommandMessage(CoordinatorEvent.ThreadStatusUpdate, message));
	}

	@Override
	public void run() {

		setState(ThreadState.Started);

		try {
			while (true) {
				// Check for a message.
				CommandMessage message = receiveMessage();

				// Handle the message.
				if (message != null) {
					// An abort command requires immediate shutdown
					if (message.getType() == CoordinatorEvent.CoordinatorAbort) {
						setState(ThreadState.Aborted);
						debug("Abort command received. Exiting.");
						return;
					} // if (message.getType() == CoordinatorEvent.CoordinatorAbort)
					// Only marks input as finished. Batches already queued are still processed,
					// because the loop exits only when a poll comes back empty.
					if (message.getType() == CoordinatorEvent.CoordinatorBatchHandlerComplete) {
						inputComplete = true;
					} // if (message.getType() == CoordinatorEvent.CoordinatorBatchHandlerComplete)

					// Report to the logs if requested
					if (message.getType() == CoordinatorEvent.CoordinatorStatus) {
						debug(this.getSummary());
					} // if (message.getType() == CoordinatorEvent.CoordinatorStatus)
				}

				// Detokenize the next chunk from the input queue, if any.
				PriorityItem item = this.inputQueue.take(); // take out of queue if there is something in the queue.

				// take() waits up to the poll timeout, so commands are checked at least once per
				// interval even when no batches arrive.
				if (item != null) {
					chunkCount++;
					ColumnBatch chunk = (ColumnBatch)item.getPayload();
					startTimer();
					// Outputs are seeded from the inputs before the configured columns are
					// detokenized.
					chunk.copyValuesToOutputs();
					tokenizeChunk(chunk);
					stopTimer();
					debug("Chunk: " + item.getPriority() + ", Rows: " + chunk.getRowCount() + ", Columns: " + chunk.getColumnCount());
					outputQueue6.enqueue(item);
				}
				else if (inputComplete) {
					// Nothing more to do.
					getInputQueue().enqueue(new CommandMessage(CoordinatorEvent.DetokenizationComplete));
					setState(ThreadState.Completed);
					debug("No packs in queue and formatter complete. Exiting.");
					return;
				} // else if (inputComplete)
			} // while (true)
		} // try
		catch (Exception e) {
			// Any failure aborts this worker and reports DetokenizationError. The batch being
			// processed is not forwarded.
			log(e.toString());
			setState(ThreadState.Aborted);
			// Tell the coordinator about the error.
			getInputQueue().enqueue(new CommandMessage(CoordinatorEvent.DetokenizationError));
			log("Exception encountered. Exiting.");
		} // catch (Exception e)
	} // public void run()

	private void tokenizeChunk(ColumnBatch chunk) throws Exception {
		String keyName = null;
		String keyNameKMS = null;
		Integer keyVersion = null;
		String algorithmName = null;
		int vaultId = 0;
		String targetColumnTypeName = null;
		PerfCounter statistics = null;

		// Loop through all the columns that have a detokenizer
		statistics = new PerfCounter(getName() + ".Chunk" + chunk.getChunkNumber());
		statistics.start();

		// Columns are matched to configuration by position. Validation throws before any service
		// call is made for a misconfigured column.
		for (int column = 0; column < chunk.getColumnCount(); ++column) {
			if (config.hasDetokenizer(column)){
				config.validateDetokenizer(column);

				String vaultPath = config.getDetokenizerVault(column);
				Integer format = config.getDetokenizerFormat(column);
				debug("Tokenize chunk " + chunk.getChunkNumber() + " Column: " + column + " Rows: " + chunk.getRowCount());
				int ops = chunk.detokenizeColumn(tokenService,
						column,
						vaultPath,
						format);
				// Adds the row count once per detokenized column, e.g. 500 rows with 2 such
				// columns adds 1000. The ops value goes only to the coordinator.
				addCount(new Long(chunk.getRowCount()));
				statistics.addCount((new Long(chunk.getRowCount())).longValue());
				// Report the number of operations to the coordinator
				sendThreadStatus(new Long(ops).longValue());
			} // if (config.hasDetokenizer(column))
		} // for (int column = 0; column < chunk.getColumnCount(); ++column)
		statistics.stop();
		// Report to the coordinator's log
		debug("Tokenized chunk " + chunk.getChunkNumber() + ": " + statistics.getCount() + " ops, " + statistics.getTotalMillis() + " msec");
	} // private void tokenizeChunk(ColumnBatch chunk) throws Exception

	@Override
	public String getSummary() {
		String result = null;
		result = this.getWorkerState() + ". "
				+ this.chunkCount + " chunk(s), "
				+ this.getElapsedTime() + " msec elapsed";
		return result;
	} // public String getSummary()
} // class BatchDeTokenizer extends WorkerThread
