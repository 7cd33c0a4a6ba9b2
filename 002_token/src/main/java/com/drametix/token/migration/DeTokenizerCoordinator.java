/*
 * Runs a file detokenization job as a coordinator thread that builds and supervises a pipeline of
 * worker threads. The constructor opens an NAE session and creates two token services. It wires a
 * file reader, a set of decryptor threads, a set of detokenizer threads and a file writer through
 * three token queues, and gives every worker the coordinator's own FeedbackQ for reporting back.
 * run starts the timer and all workers, then polls FeedbackQ and turns completion and error
 * commands into coordinator events that it broadcasts to the workers. It stops once any worker
 * aborts or all have completed, then prints per-worker and overall summaries and statement-cache
 * figures, and closes the services and the session.
 */
package com.drametix.token.migration;

import com.ingrian.security.nae.IngrianProvider;
import com.ingrian.security.nae.NAESession;
import com.drametix.token.TokenService;
import com.drametix.token.TokenServiceDob;

import java.security.Security;
import java.util.HashMap;

class DeTokenizerCoordinator extends WorkerThread {

    ////////////////////////////////////////////////////////////////////////////
    // private and protected data.
    ////////////////////////////////////////////////////////////////////////////
    private MigrationSettings config = null;
    /**
     * Holds every pipeline thread in start order; run, broadcast and both completion checks walk
     * this array.
     */
    private WorkerThread[] workers = null;
    private int workerCount = 0;
    private NAESession session = null;
    /**
     * Exactly two services are created, and detokenizer threads are split between them by even and
     * odd index.
     */
    private TokenService[] tokenServices = null;

    /**
     * Holds the key store password; whether it is null chooses between the two login paths in the
     * constructor and in the token service setup.
     */
    private String secondPassword = null;

    /**
     * totalBytes is the denominator of the percent-read column and is set from the start message.
     * bytesRead and tokensProcessed only grow, updated by handleMessage.
     */
    private Long totalBytes = 0L;
    private Long bytesRead = 0L;
    private Long tokensProcessed = 0L;

    ////////////////////////////////////////////////////////////////////////////
    // private methods.
    ////////////////////////////////////////////////////////////////////////////
    private String decryptPassword(String encrypted) throws Exception {
        // A null input comes back as null. Otherwise the text is passed to
        // TokenServiceDob.processString, and a null result is treated as a bad password and
        // throws, which aborts construction.
        String clearPassword = null;
        if (encrypted != null) {
            TokenServiceDob dob = new TokenServiceDob();
            clearPassword = dob.processString(encrypted);
            if (clearPassword == null) {
                throw new Exception("Invalid Password...Exiting!!!");
            }
        }
        return clearPassword;
    }

    ////////////////////////////////////////////////////////////////////////////
    // constructor
    ////////////////////////////////////////////////////////////////////////////
    public DeTokenizerCoordinator() throws Exception {
        // The coordinator's input queue, FeedbackQ, is the queue every worker is handed below. The
        // coordinator has no output queue of its own.
        super("DeTokenizerCoordinator", new CommandQueue("FeedbackQ"), null);
        int index = 0;
        
        config = MigrationSettings.getInstance();
        secondPassword = config.getKeyStorePassword();
        
            Security.addProvider(new IngrianProvider());
            if (secondPassword == null)
            {
                String securePassword = config.getDataSecurePassword();
                String encrypted = config.getPasswordObfuscation();
                if (encrypted.equalsIgnoreCase("true"))
                {
                    securePassword = decryptPassword(securePassword);
                }
                session = NAESession.getSession(config.getDataSecureUser(), securePassword.toCharArray());
            }
            else
            {
                // When a key store password is configured, the data password is passed exactly as
                // configured, together with the key store password.
                session = NAESession.getSession(config.getDataSecureUser(), config.getDataSecurePassword().toCharArray(), config.getKeyStorePassword().toCharArray());
            }

        tokenServices = new TokenService[2];
        for (index = 0; index < tokenServices.length; index++)
        {
            // Each service logs in with the same data and database credentials; the key store
            // password is added only when one is configured.
            if (secondPassword == null)
            {
                tokenServices[index] = new TokenService(config.getDataSecureUser(),
                                                        config.getDataSecurePassword().toCharArray(),
                                                        config.getDatabaseUser(),
                                                        config.getDatabasePassword().toCharArray());
            }
            else
            {
                tokenServices[index] = new TokenService(config.getDataSecureUser(),
                                                        config.getDataSecurePassword().toCharArray(),
                                                        config.getDatabaseUser(),
                                                        config.getDatabasePassword().toCharArray(),
                                                        config.getKeyStorePassword().toCharArray());
            }
        }

        // The workers are one file reader, the configured formatter threads, the configured
        // detokenizer threads and one file writer; with 2 formatters and 4 detokenizers the array
        // holds 8 workers.
        int threadCount = 1 + config.getFormatterThreads() + config.getDetokenThreads() + 1;
        TokenQueue tokenizationQ = new TokenQueue("TokenizationQ");
        TokenQueue outputQ = new TokenQueue("OutputQ");
        TokenQueue lineReadQ = new TokenQueue("LineReadQ");
        
        workers = new WorkerThread[threadCount];
        index = 0;
        // Adjacent stages are handed the same queue: the reader and the batch handlers share
        // lineReadQ, the batch handlers and the detokenizers share tokenizationQ, and the
        // detokenizers and the writer share outputQ.
        workers[index++] = new FileReaderThread("FileReader", this.getInputQueue(), lineReadQ, config.getInputFilePath());
        
        for (int i = 0; i < config.getFormatterThreads(); i++)
        {
            workers[index++] = new DecryptorCommandThread("BatchHandler" + i, this.getInputQueue(), lineReadQ, tokenizationQ, session);
        }
        for (int i = 0; i < config.getDetokenThreads(); i++)
        {
            // i % 2 alternates between the two services, so detokenizers 0 and 2 use
            // tokenServices[0] and detokenizers 1 and 3 use tokenServices[1].
            workers[index++] = new BatchDeTokenizer("DeTokenizer" + i, this.getInputQueue(), tokenizationQ, outputQ, (i % 2 == 0) ? tokenServices[0] : tokenServices[1]);
        }
        workers[index++] = new FileWriterThread("FileWriter", this.getInputQueue(), outputQ, config.getOutputFilePath());
        // Equals threadCount once every slot is filled.
        workerCount = index;
    }

    /**
     * Receives only ThreadStatusUpdate commands, whose payload is a Message selected by its
     * message type. The casts below assume the payload class matches that type.
     */
    public void handleMessage(CommandMessage item)
    {
        Message message = (Message)item.getPayload();
        MigrationStartMessage startMessage = null;
        ReadBytesMessage readMessage = null;
        DetokenizerTokensMessage tokensMessage = null;
        
        switch (message.getMessageType())
        {
            case MigrationStartMessage:
                startMessage = (MigrationStartMessage)item.getPayload();
                // The start message's row count becomes the total against which bytes read are
                // measured in the percent column.
                totalBytes = startMessage.getRowCount();
                MigrationReport.printLine("\nProcessing:  " + startMessage.getTableName() +
                " (" + MigrationReport.formatBytes(startMessage.getRowCount()) + ")");
                if (NAESession.isLocalCrypto())
                {
                    MigrationReport.printLine("Crypto mode: " + "local");
                }
                else
                {
                    MigrationReport.printLine("Crypto mode: " + "remote");
                }
                MigrationReport.printDetokenizeHeader();
                break;
            case FileReaderReadBytesMessage:
                readMessage = (ReadBytesMessage)item.getPayload();
                bytesRead += readMessage.getByteCount();
                // A progress line is printed on every read update and every tokens update, using
                // the coordinator's timer, which run has already started.
                MigrationReport.printReadProgress(bytesRead, totalBytes, tokensProcessed, timer);
                break;
            case DetokenizerTokensMessage:
                tokensMessage = (DetokenizerTokensMessage)item.getPayload();
                tokensProcessed += tokensMessage.getCount();
                MigrationReport.printReadProgress(bytesRead, totalBytes, tokensProcessed, timer);
                break;
            default:
                // unimplemented event.
                break;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Public methods
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public void run()
    {
        int index = 0;
        int cryptCompleteCount = 0;
        int cipherCompleteCount = 0;
        int tokenizeCompleteCount = 0;
        int detokenizeCompleteCount = 0;
        int outputCompleteCount = 0;
        String text = null;
        CommandMessage command = null;
        CoordinatorEvent status = CoordinatorEvent.CoordinatorStatus;
        Object payload = null;

        // Start timer.
        try
        {
            // The timer must be running before any progress or summary line is printed, because
            // elapsed seconds are measured from its start time.
            this.startTimer();
        }
        catch (Exception exception)
        {
            log(exception.toString());
        }

        // Start threads.
        for (index = 0; index < workers.length; index++)
        {
            // Each worker is still Created when it is started here, in array order.
            workers[index].start();
        }

        while (true)
        {
        	try
        	{
	            // When no command is waiting, the loop goes straight on to the abort and
	            // completion checks.
	            command = getInputQueue().poll();
	            if (command != null)
	            {
	                status = CoordinatorEvent.Unknown;
	                // handle message.
	                switch (command.getType())
	                {
	                    case FileReadError:
	                    case FileWriteError:
	                    case CryptoError:
	                    case DetokenizationError:
	                    	// Any error command makes the coordinator tell every worker that is
	                    	// still running to abort.
	                    	status = CoordinatorEvent.CoordinatorAbort;
	                        break;
	                    case FileReadComplete:
	                        debug("File reader completed.");
	                        status = CoordinatorEvent.CoordinatorFileReadComplete;
	                        break;
	                    case CryptoComplete:
	                        cryptCompleteCount += 1;
	                        debug(cryptCompleteCount + " crypto thread(s) completed.");
	                        // The event fires only when the count reaches the configured formatter
	                        // thread count, not on each completion.
	                        if (cryptCompleteCount == config.getFormatterThreads())
	                        {
	                            debug("All crypto threads completed.");
	                            status = CoordinatorEvent.CoordinatorDecryptionComplete;
	                        }
	                        break;
	                    case BatchHandlerComplete:
	                        // CryptoComplete and BatchHandlerComplete both add to this one
	                        // counter.
	                        cryptCompleteCount += 1;
	                        debug(cryptCompleteCount + " batch handler thread(s) completed.");
	                        if (cryptCompleteCount == config.getFormatterThreads())
	                        {
	                            debug("All crypto threads completed.");
	                            status = CoordinatorEvent.CoordinatorBatchHandlerComplete;
	                        }
	                        break;
	                    case DetokenizationComplete:
	                        detokenizeCompleteCount += 1;
	                        debug(detokenizeCompleteCount + " detokenization thread(s) completed.");
	                        if (detokenizeCompleteCount == config.getDetokenThreads())
	                        {
	                            debug("All Detokenization threads completed.");
	                            status = CoordinatorEvent.CoordinatorDetokenizationComplete;
	                        }
	                        break;
	                    case FileWriteComplete:
	                        debug("File writer completed.");
	                        status = CoordinatorEvent.CoordinatorFileWriteComplete;
	                        break;
	                    case ThreadStatusUpdate:
	                        // Progress messages update the counters and print progress, but they
	                        // are never rebroadcast.
	                        handleMessage(command);
	                        status = CoordinatorEvent.Unknown;
	                        break;
	                    default:
	                        status = CoordinatorEvent.Unknown;
	                        break;
	                }
	                if (status != CoordinatorEvent.Unknown)
	                {
	                    // Only recognised events reach the workers. Unknown covers unhandled
	                    // command types and counters that have not yet reached their target.
	                    broadcast(new CommandMessage(status));
	                }
	            }

	            // Checked on every pass, even when nothing was polled, so an abort is noticed
	            // without any message arriving.
	            if (anyWorkerAborted())
	            {
	                broadcast(new CommandMessage(CoordinatorEvent.CoordinatorAbort));
	                log("A thread aborted; other threads notified. Exiting.");
	                break;
	            }

	            // Have all threads completed?
	            if (allWorkersCompleted())
	            {
	                debug("All threads completed. Exiting.");
	                // This is the only place the coordinator is marked Completed; the abort path
	                // leaves its state unchanged.
	                this.setState(ThreadState.Completed);
	                break;
	            }
        	}
        	catch (Exception exception)
        	{
        		// An exception does not end the loop: workers are told to abort, and the loop
        		// still ends only through the abort or completion check.
        		log(exception.toString());
        		broadcast(new CommandMessage(CoordinatorEvent.CoordinatorAbort));
        	}
        }

        // emit reports.
        for (index = 0; index < workers.length; index++)
        {
            text = workers[index].getName() + " " + workers[index].getSummary();
            debug(text);
            // Worker processed counts are summed into the coordinator's own counter for its
            // summary line.
            this.addCount(workers[index].getProcessedCount());
        }
        debug(this.getSummary());
        // Printed before stopTimer because elapsedSeconds reads the running start time, which stop
        // clears.
        MigrationReport.printDetokenizeSummary(tokensProcessed, this.timer);
        
        try
        {
            this.stopTimer();
        }
        catch (Exception exception)
        {
        	log(exception.toString());
        }
        // Each service is asked for its statement cache size and parse count by putting request
        // keys into the map; the answers are read back under different keys. The map is cleared
        // between services so answers never carry over. A failure on one service is logged, and
        // the remaining services are skipped.
        HashMap serviceMap = new HashMap();
    	int entries = 0;
    	int parseCount = 0;
        try
        { 
	        for (index = 0; index < tokenServices.length; index++)
	        {
		    	serviceMap.put("getStatementCacheSize", null);
		    	serviceMap.put("getStatementCacheParseCount", null);
		    	tokenServices[index].tvmCtrl(serviceMap);
		    	entries += Integer.parseInt((String)serviceMap.get("StatementCacheSize"));
		    	parseCount += Integer.parseInt((String)serviceMap.get("StatementCacheParseCount"));
		    	serviceMap.clear();
		    	tokenServices[index].closeService();
	        }
        }
        catch (Exception exception)
        {
        	log(exception.toString());
        }
        System.out.println("Statement Cache: " + entries + " handle(s)"); 
        System.out.println("Parse Count:     " + parseCount); 
        try
        {
            if (session != null)
            {
                // The session is closed last, after the token services, and a closing error is
                // only logged.
                session.closeSession();
            }
        }
        catch (Exception exception)
        {
            log(exception.toString());
        }
    }

    /**
     * Returns true only when every worker reports Completed.
     */
    private boolean allWorkersCompleted()
    {
        int index = 0;
        for (index = 0; index < workers.length; index++)
        {
            if (workers[index].getWorkerState() != ThreadState.Completed)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns at the first Aborted worker and logs its name, so each check names one aborted
     * thread.
     */
    private boolean anyWorkerAborted()
    {
        int index = 0;
        for (index = 0; index < workers.length; index++)
        {
            if (workers[index].getWorkerState() == ThreadState.Aborted)
            {
                log("Thread " + workers[index].getName() + " aborted.");
                return true;
            }
        }

        return false;
    }

    /**
     * Commands go onto each worker's output queue, the queue WorkerThread.receiveMessage polls.
     * Workers already Completed or Aborted are skipped.
     */
    private void broadcast(CommandMessage message)
    {
        for (int index = 0; index < workers.length; index++)
        {
            switch (workers[index].getWorkerState())
            {
                case Created:
                case Started:
                    workers[index].getOutputQueue().add(message);
                    break;
                default:
                    break;
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Public methods
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public String getSummary()
    {
        // The elapsed time comes from finished timer intervals only.
        String summary = this.getWorkerState() + ". " +
                         this.getProcessedCount() + " operation(s), " +
                         this.getElapsedTime() + " msec elapsed";
        return summary;
    }
}
