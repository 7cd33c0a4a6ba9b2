package com.drametix.token.migration;

import com.ingrian.security.nae.IngrianProvider;
import com.ingrian.security.nae.NAESession;
import com.drametix.token.TokenService;

import java.security.Security;
import java.util.HashMap;

/**
 * Coordinates the worker threads to read the column-delimited input text file
 * in chunks, mask each value with Tokenization,
 * and write the masked values to the output text file.
 */
class MaskingCoordinator extends WorkerThread {
	private MigrationSettings config = null;
	private WorkerThread[] workers = null;
	private int workerCount = 0;

	private TokenService[] tokenServices = null;

	private String keyName = null;

	private Long totalBytes = 0l;
	private Long bytesRead = 0l;
	private Long tokenCount = 0l;

	/**
	 * Instantiates coordinator, preparing to perform masking scenario.
	 * Creates all worker threads, sets up their queues, and initializes DataSecure.
	 */
	public MaskingCoordinator()
			throws Exception {
		// The shared FeedbackQ is passed to every worker as its first queue, so workers put status
		// and completion messages on it and this thread polls it. This thread has no output queue
		// of its own.
		super("CoordinatorMaskFile", new CommandQueue("FeedbackQ"), null);

		// Capture configuration settings.
		config = MigrationSettings.getInstance();
		// Whether this value is null decides which token service constructor is used below.
		keyName = config.getKeyStorePassword();

		// Register the Ingrian security provider.
		Security.addProvider(new IngrianProvider());

		// Initialize token service connections. Use two connections alternately.
		tokenServices = new TokenService[2];
		// Both services are shared: each tokenizer uses one of them, and the file writer also uses
		// tokenServices[0].
		for (int i = 0; i < tokenServices.length; ++i) {
			if (keyName == null) {
				tokenServices[i] = new TokenService(config.getDataSecureUser(), config.getDataSecurePassword()
						.toCharArray(), "jj", config.getDataSecurePassword().toCharArray());
			} else {
				tokenServices[i] = new TokenService(config.getDataSecureUser(), config.getDataSecurePassword()
						.toCharArray(), "jj", config.getDataSecurePassword().toCharArray(), config
						.getKeyStorePassword().toCharArray());
			}
		}

		// Create workers.
		int workerIndex = 0;
		int workerLimit = 0;
		int queueCount = 0;

		// Reader at index 0, tokenizers at 1..n and the writer last. For example, 4 token threads
		// give 6 workers.
		workerLimit = 1 + config.getTokenThreads() + 1; // Reader, tokenizer, writer.

		// Create queues.
		TokenQueue tokenizationQueue = new TokenQueue("TokenizationQ");
		TokenQueue outputQueue = new TokenQueue("OutputQ");

		// Create threads.
		workers = new WorkerThread[workerLimit];
		workers[workerIndex++] = new FileReaderThread("FileReader", this.getInputQueue(), tokenizationQueue,
				config.getInputFilePath());
		for (int i = 0; i < config.getTokenThreads(); ++i) {
			// Even-numbered tokenizers use service 0 and odd-numbered ones use service 1. For
			// example, Tokenizer0 and Tokenizer2 share service 0, and Tokenizer1 uses service 1.
			workers[workerIndex++] = new BatchMasker("Tokenizer" + i, this.getInputQueue(), tokenizationQueue,
					outputQueue, i % 2 == 0 ? tokenServices[0] : tokenServices[1]);
		}
		workers[workerIndex++] = new ChunkFileWriter("FileWriterMasking", this.getInputQueue(), outputQueue,
				config.getOutputFilePath(), tokenServices[0]);
		workerCount = workerIndex;
	}

	/**
	 * Updates statistics based on status messages received from worker threads.
	 * Does not change state of this thread.
	 * 
	 * @param command -
	 *            incoming status message.
	 */
	public void handleMessage(CommandMessage command) {
		Message message = (Message) command.getPayload();
		switch (message.getMessageType()) {
			case MigrationStartMessage:
				// Save total byte count and display progress header for table.
				MigrationStartMessage startMessage = (MigrationStartMessage) command.getPayload();
				// The reader sends the input file length in the row-count field, so this is a byte
				// total, not a row total.
				totalBytes = startMessage.getRowCount(); // Used as total byte count from input file(s).
				MigrationReport.printLine("\nProcessing:  " + startMessage.getTableName() + " ("
						+ MigrationReport.formatBytes(startMessage.getRowCount()) + ")");
				if (NAESession.isLocalCrypto()) {
					MigrationReport.printLine("Crypto mode: local");
				} else {
					MigrationReport.printLine("Crypto mode: remote");
				}
				MigrationReport.printReadHeader();
				break;

			case FileReaderReadBytesMessage:
				ReadBytesMessage keysMessage = (ReadBytesMessage) command.getPayload();
				// Reader reports are deltas per chunk, so they are summed here to give the running
				// byte count.
				bytesRead += keysMessage.getByteCount();
				MigrationReport.printReadProgress(bytesRead, totalBytes, tokenCount, timer);
				break;

			case TokenizerTokensMessage:
				TokenizerTokensMessage tokensMessage = (TokenizerTokensMessage) command.getPayload();
				// Update cumulative token count.
				tokenCount += tokensMessage.getTokenCount();
				MigrationReport.printReadProgress(bytesRead, totalBytes, tokenCount, timer);
				break;

			default:
				break;
		}
	}

	/**
	 * Starts worker threads, monitors their status, and broadcasts commands as appropriate.
	 */
	@Override
	public void run() {
		int tokenizeCompleteCount = 0;
		int readCompleteCount = 0;
		int writeCompleteCount = 0;
		int errorCount = 0;
		String message = null;

		// Start timer to meter elapsed time.
		try {
			startTimer();
		} catch (Exception e) {
			log(e.toString());
		}

		// Start worker threads.
		for (int i = 0; i < workers.length; ++i) {
			workers[i].start();
		}

		// poll() does not block, so the abort and completion checks below run on every pass, even
		// when no message arrived.
		for (;;) {
			try {
				// Fetch message from input queue (if there is one), and take action.
				CommandMessage command = this.getInputQueue().poll();
				if (command != null) {
					CoordinatorEvent event = CoordinatorEvent.Unknown;
					switch (command.getType()) {
						case FileReadError:
						case FileWriteError:
						case CryptoError:
						case TokenizationError:
							// Every kind of worker error is turned into one abort broadcast to all
							// running workers.
							event = CoordinatorEvent.CoordinatorAbort;

							break;

						case FileReadComplete:

							debug("File reader completed.");
							event = CoordinatorEvent.CoordinatorFileReadComplete;

							break;

						case CryptoComplete:
							++tokenizeCompleteCount;
							debug(tokenizeCompleteCount + " crypto thread(s) completed.");

							if (tokenizeCompleteCount == config.getCryptoThreads()) {
								debug("All crypto threads completed.");
								event = CoordinatorEvent.CoordinatorDecryptionComplete;
							}

							break;

						case TokenizationComplete:
							++readCompleteCount;
							debug(readCompleteCount + " tokenization thread(s) completed.");

							// Broadcast only once, on the completion that makes the count equal
							// the configured token thread count.
							if (readCompleteCount == config.getTokenThreads()) {
								debug("All tokenization threads completed.");
								event = CoordinatorEvent.CoordinatorTokenizationComplete;
							}

							break;

						case FileWriteComplete:
							debug("File writer completed.");
							event = CoordinatorEvent.CoordinatorFileWriteComplete;

							break;

						case ThreadStatusUpdate:
							handleMessage(command);

							break;

						default:
							event = CoordinatorEvent.Unknown;

							break;
					}

					// Broadcast a command if appropriate.
					if (event != CoordinatorEvent.Unknown) {
						broadcast(new CommandMessage(event));
					}
				}

				// Check if any thread has aborted. If so, tell everyone else to abort too.
				if (anyWorkerAborted()) {
					// Abort ends the loop at once. The summary and the service shutdown below
					// still run.
					broadcast(new CommandMessage(CoordinatorEvent.CoordinatorAbort));
					log("A thread aborted; other threads notified. Exiting.");
					break;
				}

				// Check if all workers have completed. If so, then exit.
				if (allWorkersCompleted()) {
					debug("All threads completed. Exiting.");
					setState(ThreadState.Completed);
					break;
				}
			} catch (Exception e) {
				// An exception here does not end the loop. It stops only when a worker reports
				// Aborted or every worker reports Completed.
				log(e.toString());
				broadcast(new CommandMessage(CoordinatorEvent.CoordinatorAbort));

				// Do not end loop
			}
		}

		// Post-processing actions.
		for (int i = 0; i < workers.length; ++i) {
			debug(workers[i].getName() + " " + workers[i].getSummary());
			// The workers' processed counts are summed into this thread's count, which
			// getSummary() reports.
			addCount(Long.valueOf(workers[i].getProcessedCount()));
		}
		debug(getSummary());

		// Display summary numbers.
		MigrationReport.printTokenizeSummary(tokenCount, timer);

		// Stop timer.
		try {
			stopTimer();
		} catch (Exception e) {
			log(e.toString());
		}

		HashMap<String, String> dataObject = new HashMap<String, String>();
		int iCache = 0;
		int iParse = 0;
		try {
			// Statistics are requested with "get"-prefixed keys and the answers are read back from
			// keys without the prefix. The totals add up both services.
			for (int i = 0; i < tokenServices.length; ++i) {
				int iTemp = 0;

				dataObject.put("getStatementCacheSize", null);
				dataObject.put("getStatementCacheParseCount", null);
				tokenServices[i].tvmCtrl(dataObject);

				iTemp = Integer.parseInt(dataObject.get("StatementCacheSize"));
				iCache += iTemp;
				iTemp = Integer.parseInt(dataObject.get("StatementCacheParseCount"));
				iParse += iTemp;
				// Clearing the map between services keeps one service's answers from being read as
				// the next one's.
				dataObject.clear();

				tokenServices[i].closeService();
			}
		} catch (Exception e) {
			log(e.toString());
		}

		System.out.println("Statement Cache: " + iCache + " handle(s)");
		System.out.println("Parse Count:     " + iParse);
	}

	/**
	 * Checks if all worker threads have completed.
	 * 
	 * @return - true if all workers have completed, otherwise false.
	 */
	private boolean allWorkersCompleted() {
		// True only when every worker is Completed, so a single Aborted worker keeps this false.
		for (int i = 0; i < workers.length; ++i) {
			if (workers[i].getWorkerState() != ThreadState.Completed) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Checks if any worker thread has aborted.
	 * 
	 * @return - true if any thread has aborted, otherwise false.
	 */
	private boolean anyWorkerAborted() {
		for (int i = 0; i < workers.length; ++i) {
			// Only the first aborted worker found is logged.
			if (workers[i].getWorkerState() == ThreadState.Aborted) {
				log("Thread " + workers[i].getName() + " aborted.");
				return true;
			}
		}

		return false;
	}

	/**
	 * Sends message to input queue of each worker thread.
	 * 
	 * @param command - command to send to each thread.
	 */
	private void broadcast(CommandMessage command) {
		for (int i = 0; i < workers.length; ++i) {
			// Workers that are already Completed or Aborted get no command. Commands go to each
			// worker's own command queue, which the worker created in its constructor.
			switch (workers[i].getWorkerState()) {
				case Created:
				case Started:
					// Thread has been started but not completed.
					workers[i].getOutputQueue().enqueue(command);

					break;

				default:
					break;
			}
		}
	}

	/**
	 * Outputs summary of processing operation.
	 * 
	 * @return - description of operation status, number of operations, and elapsed time.
	 */
	@Override
	public String getSummary() {
		return getWorkerState() + ". " + this.getProcessedCount() + " operation(s), " + getElapsedTime() + " msec elapsed";
	}
}
