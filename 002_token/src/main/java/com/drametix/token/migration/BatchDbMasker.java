package com.drametix.token.migration;

import com.drametix.token.ITokenService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

/********************************************************************************
 * Data Masking Lab - BatchDbMasker
 * Masks the configured columns of the data in the input data queue 
 * before putting it in the output data queue
 * 
 ******************************************************************************/	
class BatchDbMasker extends WorkerThread {
	private MigrationSettings config = null;
	private ITokenService tokenService = null;
	private TokenQueue inputQueue4 = null;
	private TokenQueue outputQueue4 = null;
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
	public BatchDbMasker(String name, CommandQueue mainQ, TokenQueue in, TokenQueue out, ITokenService ts) {
		super(name, mainQ, new CommandQueue("BatchDBMaskCommandQ"));
		config = MigrationSettings.getInstance();
		inputQueue4 = in;
		outputQueue4 = out;
		readComplete = false;
		tokenService = ts;
	}
	
	/**
	 * Reports the number of rows masked in one column as a ThreadStatusUpdate. It is sent once per
	 * masked column per chunk.
	 */
	private void sendStatusUpdate(long count) {
		TokenizerTokensMessage status = null;
		CommandMessage c = null;
		
		status = new TokenizerTokensMessage(count);
		c = new CommandMessage(CoordinatorEvent.ThreadStatusUpdate, status);
		this.getInputQueue().put(c);
	}
	
	/**
	 * Mask data in the queues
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
					
					// This stage ends on database-read-complete, not on the events the file-based
					// stages wait for.
					if(msg.getType() == CoordinatorEvent.CoordinatorDataBaseReadComplete) {
						readComplete = true;
					}

					if(msg.getType() == CoordinatorEvent.CoordinatorStatus) {
						this.debug(getSummary());
					}
				}
				
				// Process packets
				PriorityItem item4 = inputQueue4.take();
				if(item4 != null) {
					chunkCount ++;
					ColumnBatch batch = (ColumnBatch)item4.getPayload();
					
					this.startTimer();
					
					// Split values into arrays, and trim the results to provide
					// properly tokenized values
					batch.formatRowsAsStrings();
					batch.trimAndCopyValues();
					
					// Mask the data
					this.maskChunk(batch);
					stopTimer();
					
					// Put in outbound queue
					this.debug("Chunk: " + item4.getPriority() + ", Rows: " + batch.getRowCount() + ", Columns: " + batch.getColumnCount());
					outputQueue4.enqueue(item4);
					
				}
				else {
					if(readComplete) {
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
			// Any exception, including an empty column configuration, stops the thread and reports
			// TokenizationError.
			log(e.toString());
			this.setState(ThreadState.Aborted);
			getInputQueue().put(new CommandMessage(CoordinatorEvent.TokenizationError));
			log("DB-to-DB Masking Exception encountered. Exiting.");
		}
	}
	
	/**
	 * Masks the configured database columns of one chunk. sourceColCtr advances for every
	 * configured column, so mask settings are indexed by the column's position in the
	 * configuration. For columns [3,5,7] with mask 1 unset, columns 3 and 7 are masked.
	 */
	private void maskChunk(ColumnBatch batch) throws Exception {
		PerfCounter pc = new PerfCounter(this.getName() + ".Chunk" + batch.getChunkNumber());
		pc.start();
		
		// A copy of the configured column indexes. An empty list is rejected before any masking.
		ArrayList columns = new ArrayList(config.getColumnIndexes());

		//Validated Source db column(s) name is not null
		if (columns.size() == 0) {
	        throw new SQLException("Source Database Column(s) name are not properly configured in property file");
	    }
		// masking for the selected DB columns
		
		int sourceColCtr = 0;		
		for (Iterator it = columns.iterator(); it.hasNext();) {
			// Elements must be Integers; the cast fails otherwise.
			int realColumn = (int) it.next(); 

			if(config.hasMask(sourceColCtr)) {
				config.validateMask(sourceColCtr);
				
				Integer format = config.getMaskFormat(sourceColCtr);
				Boolean luhn = config.getMaskLuhnCheck(sourceColCtr);
				
				debug("Masked chunk " + batch.getChunkNumber() + " DB Column: " + realColumn + " Rows: " + batch.getRowCount());
				// Both the settings index and the real column are passed, and sequential masking
				// starts at the batch's chunk number.
				batch.maskSequentialAt(tokenService, sourceColCtr, realColumn, format.intValue(), batch.getChunkNumber(), luhn.booleanValue());	
				addCount(new Long(batch.getRowCount()));
				pc.addCount(new Long(batch.getRowCount()).longValue());
				this.sendStatusUpdate(new Long(batch.getRowCount()).longValue());
			}
			sourceColCtr ++;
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
