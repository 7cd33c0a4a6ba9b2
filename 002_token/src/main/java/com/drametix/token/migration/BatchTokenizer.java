package com.drametix.token.migration;

import com.drametix.token.ITokenService;

/********************************************************************************
 * Data Masking Lab - BatchTokenizer
 * Tokenizes the configured columns of the data in the input data queue 
 * before putting it in the output data queue
 * 
 ******************************************************************************/
class BatchTokenizer extends WorkerThread {
	private MigrationSettings config = null;
	private ITokenService tokenService = null;
	private TokenQueue inputQueue5 = null;
	private TokenQueue outputQueue5 = null;
	private boolean readComplete = false;
	private Long chunkCount = 0L;
	
	/**
	 * Constructor 
	 * @param name the thread name
	 * @param mainQ the coordinator's command queue
	 * @param in the input data queue
	 * @param out the output data queue
	 * @param ts the Ingrian Tokenization Service instance
	 */
	public BatchTokenizer(String name, CommandQueue mainQ, TokenQueue in, TokenQueue out, ITokenService ts) {
		super(name, mainQ, new CommandQueue("BatchTokenizerCommandQ"));
		config = MigrationSettings.getInstance();
		inputQueue5 = in;
		outputQueue5 = out;
		readComplete = false;
		tokenService = ts;
	}
	
	/**
	 * Reports the number of rows tokenized in one column as a ThreadStatusUpdate. It is sent once
	 * per tokenized column per chunk.
	 */
	private void sendStatusUpdate(long count) {
		TokenizerTokensMessage status = null;
		CommandMessage c = null;
		
		status = new TokenizerTokensMessage(count);
		c = new CommandMessage(CoordinatorEvent.ThreadStatusUpdate, status);
		this.getInputQueue().put(c);
	}
	
	/**
	 * Tokenize data in the queues
	 */
	@Override
	public void run() {
		this.setState(ThreadState.Started);
		
		try {
			while(true) {
				// Check for messages
				CommandMessage msg = this.receiveMessage();
				if(msg != null) {
					if(msg.getType() == CoordinatorEvent.CoordinatorAbort) {
						this.setState(ThreadState.Aborted);
						this.debug("Abort command received. Exiting.");
						return;
					}
					
					// This stage ends on decryption-complete, so it runs after the decryptor.
					if(msg.getType() == CoordinatorEvent.CoordinatorDecryptionComplete) {
						readComplete = true;
					}

					if(msg.getType() == CoordinatorEvent.CoordinatorStatus) {
						this.debug(getSummary());
					}
				}
				
				// Process packets
				PriorityItem item5 = inputQueue5.take();
				if(item5 != null) {
					chunkCount ++;
					ColumnBatch batch = (ColumnBatch)item5.getPayload();
					
					this.startTimer();
					
					// Copy the input values to the outputs
					batch.copyValuesToOutputs();
					
					// Tokenize the data
					this.tokenizeChunk(batch);
					stopTimer();
					
					// Put in outbound queue
					this.debug("Chunk: " + item5.getPriority() + ", Rows: " + batch.getRowCount() + ", Columns: " + batch.getColumnCount());
					outputQueue5.enqueue(item5);
					
				}
				else {
					if(readComplete) {
						// Leaves only after the queue is empty and decryption-complete has
						// arrived.
						break;
					}
				}
			}
			
			// Send a completion message
			getInputQueue().put(new CommandMessage(CoordinatorEvent.TokenizationComplete));
			this.setState(ThreadState.Completed);
			this.debug("No packs in queue and crypto complete. Exiting.");
		}
		catch(Exception e) {
			log(e.toString());
			this.setState(ThreadState.Aborted);
			// Any exception stops the thread, and chunks still queued are not tokenized.
			getInputQueue().put(new CommandMessage(CoordinatorEvent.TokenizationError));
			log("Exception encountered. Exiting.");
		}
	}
	
	/**
	 * Tokenizes every batch column that has a tokenizer configured at the same index.
	 * validateTokenizer runs first because format, luhn and customColumn are unboxed. Counts grow
	 * by the row count per tokenized column.
	 */
	private void tokenizeChunk(ColumnBatch batch) throws Exception {
		String vaultID = null;
		Integer format = null;
		Boolean luhn = null;
		Integer customColumn = null;
		
		PerfCounter pc = new PerfCounter(this.getName() + ".Chunk" + batch.getChunkNumber());
		pc.start();
		
		for(int i = 0; i < batch.getColumnCount(); i++) {
			if(config.hasTokenizer(i)) {
				config.validateTokenizer(i);
				vaultID = config.getTokenizerVault(i);
				format = config.getTokenizerFormat(i);
				luhn = config.getTokenizerLuhnCheck(i);
				
				customColumn = config.getTokenizerCustomColumn(i);
					
				debug("Tokenize chunk " + batch.getChunkNumber() + " Column: " + i + " Rows: " + batch.getRowCount());
				batch.tokenizeColumn(tokenService, i, customColumn.intValue(), vaultID, format.intValue(), luhn.booleanValue());
					
				addCount(new Long(batch.getRowCount()));
				pc.addCount(new Long(batch.getRowCount()).longValue());
				this.sendStatusUpdate(new Long(batch.getRowCount()).longValue());
			}
		}
		
		pc.stop();
		debug("Tokenized chunk " + batch.getChunkNumber() + ": " + pc.getCount() + " ops, " + pc.getTotalMillis() + " msec");
	}

	/**
	 * Show current status
	 * @return the output string
	 */
	@Override
	public String getSummary() {
		return this.getWorkerState() + ". " + chunkCount + " chunk(s), " + this.getElapsedTime() + " msec elapsed";
	}
}
