package com.drametix.token.migration;

import com.ingrian.security.nae.IngrianProvider;
import com.ingrian.security.nae.NAESession;
import com.drametix.token.TokenService;

import java.security.Provider;
import java.security.Security;
import java.util.HashMap;

/**
 * Coordinator for database-to-database masking: one reader, N masking threads and one writer,
 * linked by two token queues.
 */
class MaskDbCoordinator extends WorkerThread {

	private MigrationSettings config = null; // Configuration data
	private WorkerThread[] workers = null;    // Array of worker threads
	private TokenService[] tokenService = null;
	private String keyName = null;
	private Long bytesRead = 0L;
	private Long tokensCreated = 0L;

	// Initialize the coordinator and create its worker threads. The workers
	// are started in run().
	public MaskDbCoordinator() throws Exception {
		super("CoordinatorMaskDB", new CommandQueue("FeedbackQ"), null);
		Provider ingrianProvider;
		int index = 0;
		int count = 0;
		config = MigrationSettings.getInstance();

		// When this value is null, the token services are created without a key store password.
		keyName = config.getKeyStorePassword();
		ingrianProvider = new IngrianProvider();
		Security.addProvider(ingrianProvider);
		// Two token services are shared by all workers. Both are closed at the end of run().
		tokenService = new TokenService[2];

		// create two tokenservice obj for two main thread
		for (int j = 0; j < tokenService.length; j++) {
			// If no key store password is set, create the token service without it
			if (keyName==null){
				tokenService[j] = new TokenService(config.getDataSecureUser(), config.getDataSecurePassword().toCharArray(), "jj", config.getDataSecurePassword().toCharArray());
			}
			else{
				tokenService[j] = new TokenService(config.getDataSecureUser(), config.getDataSecurePassword().toCharArray(), "jj", config.getDataSecurePassword().toCharArray(), config.getKeyStorePassword().toCharArray());
			}
		}
		// Create the right number of threads
		count += 1;  // 1 database reading thread
		count += config.getTokenThreads();  // N masking threads
		count += 1;  // 1 database writing thread
		TokenQueue inputQueueTokenizer = new TokenQueue("TokenizationQ");
		TokenQueue outputQueueTokenizer = new TokenQueue("OutputQ");
		workers = new WorkerThread[count];
		workers[index++] =
				new ChunkReaderTask("DataBaseReader",
						getInputQueue(),
						inputQueueTokenizer,
						config.getHostName("Source"));

		for (int i = 0; i < config.getTokenThreads(); i++) {
			// Maskers alternate between the two services: even i uses tokenService[0], odd i uses
			// tokenService[1].
			workers[index++] = new BatchDbMasker ("Tokenizer" + i, 
					getInputQueue(), 
					inputQueueTokenizer, 
					outputQueueTokenizer, 
					(i%2 == 0) ?tokenService[0]:tokenService[1]); 
		}
		// The writer takes the last slot and shares tokenService[0] with the even-numbered
		// maskers.
		workers[index] = new BatchDbWriter("DataBaseWriterMasking", getInputQueue(), outputQueueTokenizer, tokenService[0]); 
	} // constructor

	/**
	 * Handles thread status payloads. The payload must be a Message, and its type selects which
	 * total to update. Progress is reprinted after every read or token report; other types are
	 * ignored.
	 */
	public void handleMessage(CommandMessage message) {
		MigrationStartMessage migrationStartMessage = null;
		ReadByteMessage readMessage = null;
		TokenizerTokensMessage tokenizerMessage = null;
		Message messageObject = (Message)message.getPayload();
		switch(messageObject.getMessageType()) {
		case MigrationStartMessage:
			migrationStartMessage = (MigrationStartMessage) message.getPayload();
			MigrationReport.printLine("\nProcessing:  " + migrationStartMessage.getTableName() + " (" + MigrationReport.formatBytes(migrationStartMessage.getRowCount()) + ")");
			// Print out the mode of crypto
			if (NAESession.isLocalCrypto()) {
				MigrationReport.printLine("Crypto mode: local");
			} else {
				MigrationReport.printLine("Crypto mode: remote");
			}
			MigrationReport.printFetchHeader();
			break;
		case DataBaseReadByteMessage:
			readMessage = (ReadByteMessage) message.getPayload();
			// Each report is treated as a delta and added to the running total across all reads.
			bytesRead = bytesRead + readMessage.getBytesRead();
			MigrationReport.printFetchProgress(bytesRead, tokensCreated, timer);
			break;
		case TokenizerTokensMessage:
			tokenizerMessage = (TokenizerTokensMessage) message.getPayload();
			tokensCreated += tokenizerMessage.getTokenCount();
			MigrationReport.printFetchProgress(bytesRead, tokensCreated, timer);
			break;
		default:
		}
	}

	@Override
	public void run() {
		CoordinatorEvent eventType = CoordinatorEvent.Unknown;
		int cryptoCompleted = 0;
		int tokenizationCompleted = 0;
		int fileReadCompleted = 0;
		int fileWriteCompleted = 0;
		CommandMessage message = null;
		try {
			startTimer();
		} // try
		catch (Exception e) {
			log(e.toString());
		} // catch (Exception e)

		// Start all worker threads
		for (int i = 0; i < workers.length; i++) {
			workers[i].start();
		} // for (int i = 0; i < workers.length; i++)

		// Wait for completion message.
		while (true) {
			try {
				// Wait for a message
				message = getInputQueue().poll();
				if (message != null) {
					eventType = CoordinatorEvent.Unknown;
					// Handle this event, then handle it by sending an appropriate event to
					// the work threads, which are supposed to take some kind of action.
					switch (message.getType()) {
					// All of these conditions are sufficient to abort the migration.
					case FileReadError:
					case FileWriteError:
					case CryptoError:
					case TokenizationError:
					case DataBaseReadError:
					case DataBaseWriteError:
						eventType = CoordinatorEvent.CoordinatorAbort;
						break;

						// These threads finish and exit
					case FileReadComplete:
						debug("File reader completed.");
						eventType = CoordinatorEvent.CoordinatorFileReadComplete;
						break;

						// These threads finish and exit
					case DataBaseReadComplete:
						debug("DataBase reader completed.");
						eventType = CoordinatorEvent.CoordinatorDataBaseReadComplete;
						break;

					// Completion is broadcast only when the count equals the configured thread
					// count. If the count never reaches it, no broadcast is sent.
					case CryptoComplete:
						// When all of the crypto threads have completed, alert
						// the formatter.
						cryptoCompleted += 1;
						debug(cryptoCompleted + " crypto thread(s) completed.");
						if (cryptoCompleted == config.getCryptoThreads()) {
							debug("All crypto threads completed.");
							eventType = CoordinatorEvent.CoordinatorDecryptionComplete;
						} // if (cryptoCompleted == config.getCryptoThreads())
						break;

					case TokenizationComplete:
						// When all of the tokenization threads have completed, alert
						// the formatter.
						tokenizationCompleted += 1;
						debug(tokenizationCompleted + " tokenization thread(s) completed.");
						if (tokenizationCompleted == config.getTokenThreads()) {
							debug("All tokenization threads completed.");
							eventType = CoordinatorEvent.CoordinatorTokenizationComplete;
						} // if (tokenizationCompleted == config.getTokenThreads())
						break;

						// These threads finish and exit
					case FileWriteComplete:
						debug("File writer completed.");
						eventType = CoordinatorEvent.CoordinatorFileWriteComplete;
						break;
					case DataBaseWriteComplete:
						debug("DataBase writer completed.");
						eventType = CoordinatorEvent.CoordinatorDataBaseWriteComplete;
						break;

					case ThreadStatusUpdate:
						handleMessage(message);
						break;
					default:
						// These don't explain why the migration has stopped, so no notification
						// will be sent to the works.
						eventType = CoordinatorEvent.Unknown;
						break;
					} // switch (message.getType())

					// Some types of messages mandate another type of action of
					// the part of the coordinator.
					if (eventType != CoordinatorEvent.Unknown) {
						broadcast(new CommandMessage(eventType));
					} // if (eventType != CoordinatorEvent.Unknown)
				} // if (message != null)

				// This next test can and do happen independently of a message.
				// In the worst case, this could take 1 polling interval.
				if (anyWorkerAborted()) {
					// A worker has aborted; send everyone else an abort message.
					broadcast(new CommandMessage(CoordinatorEvent.CoordinatorAbort));
					log("A thread aborted; other threads notified. Exiting.");
					break;
				} // if (anyWorkerAborted())

				// This next test can and do happen independently of a message.
				// In the worst case, this could take 1 polling interval.
				if (allWorkersCompleted()) {
					// Every worker has completed; this coordinator is done too.
					debug("All threads completed. Exiting.");
					setState(ThreadState.Completed);
					break;
				} // if (allWorkersCompleted())
			} // try
			catch (Exception e) {
				// The loop continues after an exception. It ends only once a worker is seen
				// aborted or all workers have completed.
				log(e.toString());
				broadcast(new CommandMessage(CoordinatorEvent.CoordinatorAbort));
			} // catch (Exception e)
		} // while (true)

		// Adds up the processed counts of all workers into this coordinator's count for the
		// summary.
		for (int i = 0; i < workers.length; i++) {
			debug(workers[i].getName() + " " + workers[i].getSummary());
			addCount(workers[i].getProcessedCount());
		} // for (int i = 0; i < workers.length; i++)
		debug(this.getSummary());
		MigrationReport.printTokenizeSummary(tokensCreated, timer);
		try {
			stopTimer();
		} // try
		catch (Exception e) {
			log(e.toString());
		} // catch (Exception e)
		HashMap values = new HashMap();
		int cacheSize = 0;
		int parseCount = 0;
		try {
			for (int i = 0; i < tokenService.length; i++) {
				// tvmCtrl is asked for these keys, and the answers are read back under names
				// without the get prefix. A missing answer makes parseInt throw.
				values.put("getStatementCacheSize", null);
				values.put("getStatementCacheParseCount", null);
				tokenService[i].tvmCtrl(values);
				cacheSize += Integer.parseInt((String)values.get("StatementCacheSize"));
				parseCount += Integer.parseInt((String)values.get("StatementCacheParseCount"));
				// Cleared so that one service's answers are not read as the next one's.
				values.clear();
				tokenService[i].closeService();
			}
		} // try
		catch (Exception e) {
			log(e.toString());
		} // catch (Exception e)
		System.out.println("Statement Cache: " + cacheSize + " handle(s)");
		System.out.println("Parse Count:     " + parseCount);
	} // public void run()

	// Returns true if and only if every worker has completed successfully
	private boolean allWorkersCompleted() {
		ThreadState type;

		for (int i = 0; i < workers.length; i++) {
			type = workers[i].getWorkerState();
			if (type != ThreadState.Completed) {
				return false;
			} // if (type != ThreadState.Completed)
		} // for (int i = 0; i < workers.length; i++)
		return true;
	} // private boolean allWorkersCompleted()

	// Returns true if any worker has aborted
	private boolean anyWorkerAborted() {
		for (int i = 0; i < workers.length; i++) {
			if (workers[i].getWorkerState() == ThreadState.Aborted) {
				log("Thread " + workers[i].getName() + " aborted.");
				return true;
			} // if (workers[i].getWorkerState() == ThreadState.Aborted)
		} // for (int i = 0; i < workers.length; i++)
		return false;
	} // private boolean anyWorkerAborted()

	// Send a message to each worker process, based on its state
	private void broadcast(CommandMessage message) {
		for (int i = 0; i < workers.length; ++i) {
			switch (workers[i].getWorkerState()) {
			case Created:
			case Started:
				workers[i].getOutputQueue().enqueue(message);
				break;

			case Completed:
			case Aborted:
			default:
				break;
			} // switch (workers[i].getWorkerState())
		} // for (int i = 0; i < workers.length; ++i)
	} // private void broadcast(CommandMessage message)

	@Override
	public String getSummary() {
		String result = null;
		result = this.getWorkerState() + ". "
				+ this.getProcessedCount() + " operation(s), "
				+ this.getElapsedTime() + " msec elapsed";
		return result;
	} // public String getSummary()

} // class MaskDbCoordinator extends WorkerThread
