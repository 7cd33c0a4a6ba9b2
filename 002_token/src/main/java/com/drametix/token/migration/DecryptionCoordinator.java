package com.drametix.token.migration;

import com.ingrian.security.nae.IngrianProvider;
import com.ingrian.security.nae.NAESession;
import com.drametix.token.TokenService;
import com.drametix.token.TokenServiceDob;

import java.security.Security;
import java.util.HashMap;

/**
 * Controls worker threads that decrypt a column-delimited text file, tokenize
 * each value, and write the tokenized values to a text file.
 */
class DecryptionCoordinator extends WorkerThread {
	private MigrationSettings config = null;
	private WorkerThread[] workers = null;
	private int workerCount = 0;

	private NAESession naeSession = null;
	private TokenService[] tokenServices = null;

	private String keyName = null;

	private Long totalBytes = 0l;
	private Long bytesRead = 0l;
	private Long tokenCount = 0l;

	/**
	 * A null password returns null without decoding. A non-null one that TokenServiceDob cannot
	 * process throws, which stops construction.
	 */
	private String processPassword(String strPwd)
			throws Exception {
		String strReturn = null;

		if (strPwd != null) {
			TokenServiceDob objTokenServiceDob = new TokenServiceDob();
			strReturn = objTokenServiceDob.processString(strPwd);

			if (strReturn == null) {
				throw new Exception("Invalid Password...Exiting!!!");
			}
		}

		return strReturn;
	}

	/**
	 * Instantiates coordinator, preparing to perform decryption and tokenization scenario.
	 * Creates all worker threads, sets up their queues, and initializes DataSecure.
	 */
	public DecryptionCoordinator()
			throws Exception {
		super("Coordinator", new CommandQueue("FeedbackQ"), null);

		// Capture configuration settings.
		config = MigrationSettings.getInstance();
		keyName = config.getKeyStorePassword();

		// Obtain local encryption/decryption session.
		Security.addProvider(new IngrianProvider());
		if (keyName == null) {
			String strPwd = config.getDataSecurePassword();
			// The decoded password is used only for this NAE session. The token services below
			// still get the configured password as it stands.
			if (config.getPasswordObfuscation().equalsIgnoreCase("true")) {
				strPwd = processPassword(strPwd);
			}

			naeSession = NAESession.getSession(config.getDataSecureUser(), strPwd.toCharArray());
		} else {
			naeSession = NAESession.getSession(config.getDataSecureUser(), config.getDataSecurePassword()
					.toCharArray(), config.getKeyStorePassword().toCharArray());
		}

		// Initialize token service connections. Use two connections alternately.
		tokenServices = new TokenService[2];
		for (int i = 0; i < tokenServices.length; ++i) {
			if (keyName == null) {
				tokenServices[i] = new TokenService(config.getDataSecureUser(), config.getDataSecurePassword()
						.toCharArray(), config.getDatabaseUser(), config.getDatabasePassword().toCharArray());
			} else {
				tokenServices[i] = new TokenService(config.getDataSecureUser(), config.getDataSecurePassword()
						.toCharArray(), config.getDatabaseUser(), config.getDatabasePassword().toCharArray(), config
						.getKeyStorePassword().toCharArray());
			}
		}

		// Create workers.
		int workerIndex = 0;
		int workerLimit = 0;
		int queueCount = 0;

		// For example, 2 crypto threads and 4 token threads give 8 workers: reader, 2 decryptors,
		// 4 tokenizers, writer.
		workerLimit = 1 + config.getCryptoThreads() + config.getTokenThreads() + 1; // Reader, decryptor, tokenizer,
																					// writer.

		// Create queues.
		TokenQueue decryptionQueue = new TokenQueue("DecryptionQ");
		TokenQueue tokenizationQueue = new TokenQueue("TokenizationQ");
		TokenQueue outputQueue = new TokenQueue("OutputQ");

		// Create threads.
		workers = new WorkerThread[workerLimit];
		workers[workerIndex++] = new FileReaderThread("FileReader", this.getInputQueue(), decryptionQueue,
				config.getInputFilePath());
		for (int i = 0; i < config.getCryptoThreads(); ++i) {
			// All decryptors share the single naeSession opened above.
			workers[workerIndex++] = new BatchDecryptor("Decryptor" + i, this.getInputQueue(), decryptionQueue,
					tokenizationQueue, naeSession);
		}
		for (int i = 0; i < config.getTokenThreads(); ++i) {
			// Tokenizers alternate between the two services by index parity, as in the masking
			// coordinator.
			workers[workerIndex++] = new BatchTokenizer("Tokenizer" + i, this.getInputQueue(), tokenizationQueue,
					outputQueue, i % 2 == 0 ? tokenServices[0] : tokenServices[1]);
		}
		workers[workerIndex++] = new FileWriterThread("FileWriter", this.getInputQueue(), outputQueue,
				config.getOutputFilePath());
		workerCount = workerIndex;
	}

	/**
	 * Updates statistics based on status messages received from worker threads.
	 * Does not change state of this thread.
	 * 
	 * @param command - incoming status message.
	 */
	public void handleMessage(CommandMessage command) {
		Message message = (Message) command.getPayload();
		switch (message.getMessageType()) {
			case MigrationStartMessage:
				// Save total byte count and display progress header for table.
				MigrationStartMessage startMessage = (MigrationStartMessage) command.getPayload();
				// The reader sends the file length in the row-count field, so this is a byte
				// total.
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
				bytesRead += keysMessage.getByteCount();
				MigrationReport
						.printReadProgress(bytesRead, totalBytes, tokenCount - ColumnBatch.tokenCount, timer);
				break;

			case TokenizerTokensMessage:
				TokenizerTokensMessage tokensMessage = (TokenizerTokensMessage) command.getPayload();
				// Update cumulative token count.
				tokenCount += tokensMessage.getTokenCount();
				MigrationReport
						.printReadProgress(bytesRead, totalBytes, tokenCount - ColumnBatch.tokenCount, timer);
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

		// poll() does not block, so the abort and completion checks run on every pass.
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
							// Every error type becomes one abort broadcast.
							event = CoordinatorEvent.CoordinatorAbort;

							break;

						case FileReadComplete:
							debug("File reader completed.");
							event = CoordinatorEvent.CoordinatorFileReadComplete;

							break;

						case CryptoComplete:
							++tokenizeCompleteCount;
							debug(tokenizeCompleteCount + " crypto thread(s) completed.");

							// CoordinatorDecryptionComplete is broadcast once, when the count
							// equals the configured crypto thread count.
							if (tokenizeCompleteCount == config.getCryptoThreads()) {
								debug("All crypto threads completed.");
								event = CoordinatorEvent.CoordinatorDecryptionComplete;
							}

							break;

						case TokenizationComplete:
							++readCompleteCount;
							debug(readCompleteCount + " tokenization thread(s) completed.");

							// CoordinatorTokenizationComplete is broadcast once. FileWriterThread
							// treats it as the signal that no more chunks will arrive.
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
					// Abort ends the loop, but the summary and the service shutdown below still
					// run.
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
				// Exceptions do not end the loop. Only an aborted worker or full completion does.
				log(e.toString());
				broadcast(new CommandMessage(CoordinatorEvent.CoordinatorAbort));

				// Do not end loop
			}
		}

		// Post-processing actions.
		for (int i = 0; i < workers.length; ++i) {
			debug(workers[i].getName() + " " + workers[i].getSummary());
			addCount(Long.valueOf(workers[i].getProcessedCount()));
		}
		debug(getSummary());

		// Display summary numbers.
		MigrationReport.printTokenizeSummary(tokenCount, this.timer);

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
			// The map is cleared between services so answers from one are not read for the next.
			// Totals cover both services.
			for (int i = 0; i < tokenServices.length; ++i) {
				int iTemp = 0;

				dataObject.put("getStatementCacheSize", null);
				dataObject.put("getStatementCacheParseCount", null);
				tokenServices[i].tvmCtrl(dataObject);

				iTemp = Integer.parseInt(dataObject.get("StatementCacheSize"));
				iCache += iTemp;
				iTemp = Integer.parseInt(dataObject.get("StatementCacheParseCount"));
				iParse += iTemp;
				dataObject.clear();

				tokenServices[i].closeService();
			}
		} catch (Exception e) {
			log(e.toString());
		}

		try {
			naeSession.closeSession();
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
			// Only Created or Started workers receive commands. Finished or aborted workers are
			// skipped.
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
