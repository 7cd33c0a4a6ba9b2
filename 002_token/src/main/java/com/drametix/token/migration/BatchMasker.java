package com.drametix.token.migration;

import com.drametix.token.ITokenService;

/**
 * Worker that masks the configured columns of each batch and forwards it. Input counts as finished
 * on the file-read-complete command, and the worker exits when a poll then finds the queue empty.
 */
class BatchMasker extends WorkerThread {
	private MigrationSettings config = null;
	private ITokenService tokenService = null;
	private TokenQueue inputQueue = null;
	private TokenQueue outputQueue7 = null;
	private boolean inputComplete = false;               // Flag indicating it is safe to quit
	private Long chunkCount = 0L;                        // Number of chunks masked

	public BatchMasker(String threadName,
			CommandQueue coordinatorCommandQueue,
			TokenQueue InputQueue,
			TokenQueue OutputQueue,
			ITokenService tokenService) {
		super(threadName, coordinatorCommandQueue, new CommandQueue("BatchMaskingCommandQ"));
		this.config = MigrationSettings.getInstance();
		this.inputQueue = InputQueue;
		this.outputQueue7 = OutputQueue;
		this.inputComplete = false;
		this.tokenService = tokenService;
	} // constructor

	/**
	 * Sends one column's masked row count to the coordinator, which adds it to its token total.
	 */
	private void sendThreadStatus(long count) {
		TokenizerTokensMessage message = null;

		message = new TokenizerTokensMessage(count);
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
					// Only sets the flag. Batches already queued are still masked before exit.
					if (message.getType() == CoordinatorEvent.CoordinatorFileReadComplete) {
						inputComplete = true;
					} // if (message.getType() == CoordinatorEvent.CoordinatorFileReadComplete)

					// Report to the logs if requested
					if (message.getType() == CoordinatorEvent.CoordinatorStatus) {
						debug(this.getSummary());
					} // if (message.getType() == CoordinatorEvent.CoordinatorStatus)
				}

				// Mask the next chunk from the input queue, if any.
				PriorityItem item = this.inputQueue.take(); // take out of queue if there is something in the queue.

				// Null means the poll timed out with nothing queued.
				if (item != null) {
					chunkCount++;
					ColumnBatch chunk = (ColumnBatch)item.getPayload();
					startTimer();
					chunk.formatRows();
					chunk.trimAndCopyValues();
					maskChunk(chunk);
					stopTimer();
					debug("Chunk: " + item.getPriority() + ", Rows: " + chunk.getRowCount() + ", Columns: " + chunk.getColumnCount());
					outputQueue7.enqueue(item);
				}
				else if (inputComplete) {
					// Nothing more to do.
					getInputQueue().enqueue(new CommandMessage(CoordinatorEvent.TokenizationComplete));
					setState(ThreadState.Completed);
					debug("No packs in queue and crypto complete. Exiting.");
					return;
				} // else if (inputComplete)
			} // while (true)
		} // try
		catch (Exception e) {
			// Any failure aborts this worker and reports TokenizationError. The failing batch is
			// not forwarded.
			log(e.toString());
			setState(ThreadState.Aborted);
			// Tell the coordinator about the error.
			getInputQueue().enqueue(new CommandMessage(CoordinatorEvent.TokenizationError));
			log("Masking Exception encountered. Exiting.");
		} // catch (Exception e)
	} // public void run()

	private void maskChunk(ColumnBatch chunk) throws Exception {
		String keyName = null;
		String keyNameKMS = null;
		Integer keyVersion = null;
		PerfCounter statistics = null;

		// Loop through all the columns that have a mask
		statistics = new PerfCounter(getName() + ".Chunk" + chunk.getChunkNumber());
		statistics.start();

		// Only columns with a mask are touched. Validation throws before a misconfigured column is
		// masked.
		for (int column = 0; column < chunk.getColumnCount(); ++column) {
			if (config.hasMask(column)){
				config.validateMask(column);

				Integer format = config.getMaskFormat(column);
				Boolean luhnCheck = config.getMaskLuhnCheck(column);
				debug("Masked chunk " + chunk.getChunkNumber() + " Column: " + column + " Rows: " + chunk.getRowCount());
				chunk.maskSequential(tokenService,
						column,
						format,
						chunk.getChunkNumber(),
						luhnCheck);
				// Adds the full row count once per masked column, e.g. 500 rows with 3 masked
				// columns adds 1500.
				addCount(new Long(chunk.getRowCount()));
				statistics.addCount((new Long(chunk.getRowCount())).longValue());
				// Report the number of masked values to the coordinator
				sendThreadStatus(new Long(chunk.getRowCount()).longValue());
			} // if (config.hasMask(column))
		} // for (int column = 0; column < chunk.getColumnCount(); ++column)
		statistics.stop();
		// Report to the coordinator's log
		debug("Tokenized chunk " + chunk.getChunkNumber() + ": " + statistics.getCount() + " ops, " + statistics.getTotalMillis() + " msec");
	} // private void maskChunk(ColumnBatch chunk) throws Exception

	@Override
	public String getSummary() {
		String result = null;
		result = this.getWorkerState() + ". "
				+ this.chunkCount + " chunk(s), "
				+ this.getElapsedTime() + " msec elapsed";
		return result;
	} // public String getSummary()
} // class BatchMasker extends WorkerThread
