/*
 * Decrypts configured columns of data chunks as a worker thread. Each ColumnBatch taken from the
 * input queue is formatted and trimmed. Every column that has a decryptor configured is then
 * decoded and decrypted in place, and the same item is passed to the output queue. Ciphers are
 * built lazily per column from the shared session and cached for later chunks. The loop ends once
 * the coordinator reports the file read complete and the queue is empty, posting CryptoComplete,
 * while any exception posts CryptoError.
 */
package com.drametix.token.migration;

import com.ingrian.security.nae.NAEAESCipher;
import com.ingrian.security.nae.NAEKey;
import com.ingrian.security.nae.NAESession;

import java.security.SecureRandom;
import java.util.HashMap;

import javax.crypto.Cipher;

/********************************************************************************
 * Data Masking Lab - BatchDecryptor
 * 
 ******************************************************************************/

class BatchDecryptor extends WorkerThread {
	private MigrationSettings config = null;
	private TokenQueue inputQueue3 = null;
	private TokenQueue outputQueue3 = null;
	private boolean readComplete = false;
	private Long chunkCount = 0L;

	/**
	 * Supplied by the caller and used only to look up decryption keys by name.
	 */
	private NAESession session = null;
	
	/**
	 * Per-column cipher caches keyed by column index; each cipher is initialised once in decrypt
	 * mode and reused for every chunk.
	 */
	private HashMap ciphers = null;
	private HashMap javaCiphers = null;
	
	/**
	 * Constructor
	 * @param name the thread name
	 * @param mainQ the coordinator's command queue
	 * @param in the input data queue
	 * @param out the output data queue
	 * @param session the Ingrian Security Platform session
	 */
	public BatchDecryptor(String name, CommandQueue mainQ, TokenQueue in, TokenQueue out, NAESession session) {
		super(name, mainQ, new CommandQueue("BatchDecryptorCommandQ"));
		
		inputQueue3 = in;
		outputQueue3 = out;
		readComplete = false;
		config = MigrationSettings.getInstance();
		
		this.session = session;
		ciphers = new HashMap();
		javaCiphers = new HashMap();
	}
	
	/**
	 * Decrypt data in the queues
	 */
	@Override
	public void run() {
		this.setState(ThreadState.Started);
		
		try {
			while(true) {
				// Check for command messages
				CommandMessage msg = receiveMessage();
				if(msg != null) {
					if(msg.getType() == CoordinatorEvent.CoordinatorAbort) {
						this.debug("Abort command received. Exiting.");
						this.setState(ThreadState.Aborted);
						// Returns at once without posting any completion or error message to the
						// coordinator.
						return;
					}
					
					if(msg.getType() == CoordinatorEvent.CoordinatorFileReadComplete) {
						readComplete = true;
					}
					
					if(msg.getType() == CoordinatorEvent.CoordinatorStatus) {
						this.debug(getSummary());
					}
				}
				
				// Process packets
				PriorityItem item3 = inputQueue3.take();
				if(item3 != null) {
					chunkCount++;
					ColumnBatch batch = (ColumnBatch)item3.getPayload();
					
					this.startTimer();
						
					// Rows are formatted and trimmed before decoding, so the decryptors see
					// trimmed values.
					batch.formatRows();
					batch.trimValues();
					
					this.debug("Chunk: " + item3.getPriority() + ", Rows: " + batch.getRowCount() + ", Columns: " + batch.getColumnCount());
					this.decryptChunk(batch);
					this.stopTimer();
					
					// The batch was changed in place, so the same item is forwarded with its
					// original priority.
					outputQueue3.enqueue(item3);
				}
				else {
					if(readComplete) {
						break;
					}
				}
			}
			
			// Send completion message
			getInputQueue().put(new CommandMessage(CoordinatorEvent.CryptoComplete));
			this.setState(ThreadState.Completed);
			this.debug("No packs in queue and file read complete. Exiting.");
		}
		catch(Exception e) {
			log(e.toString());
			this.setState(ThreadState.Aborted);
			getInputQueue().put(new CommandMessage(CoordinatorEvent.CryptoError));
			log("Exception encountered. Exiting.");
		}
	}
	
	/**
	 * Columns are addressed by their 0-based position in the batch. Each configured column is
	 * first decoded with its configured encoding and then decrypted, with both cached ciphers
	 * handed to the batch.
	 */
	private void decryptChunk(ColumnBatch batch) throws Exception {
		for(int i = 0; i < batch.getColumnCount(); i++) {
			if(config.hasDecryptor(i)) {
				config.validateDecryptor(i);
				String encoding = config.getDecryptorEncoding(i);
			
				debug("Decode chunk " + batch.getChunkNumber() + " Column: " + i + " Rows: " + batch.getRowCount());
				batch.decodeColumn(i, encoding);

				debug("Decrypt chunk " + batch.getChunkNumber() + " Column: " + i + " Rows: " + batch.getRowCount());
				batch.decryptBatch(i, getCipher(i), getJavaCipher(i));
				addCount(new Long(batch.getRowCount()));
			}
		}
	}
	
	/**
	 * Returns the cached cipher for the column if present. Otherwise it builds one from the
	 * configured algorithm, fetches the named key through the session, initialises it to decrypt
	 * with a SHA1PRNG random source and caches it.
	 */
	private NAEAESCipher getCipher(int col) throws Exception {
		String key = null;
		String algo = null;
		NAEKey skey = null;
		
		NAEAESCipher aesCipher = (NAEAESCipher)ciphers.get(new Integer(col));
		if(aesCipher != null) {
			return aesCipher;
		}
		
		algo = config.getDecryptorAlgorithm(col);
		key = config.getDecryptorKey(col);
		
		aesCipher = new NAEAESCipher(algo);
		skey = NAEKey.getSecretKey(key, session);
		aesCipher.engineInit(Cipher.DECRYPT_MODE, skey, SecureRandom.getInstance("SHA1PRNG"));
		
		ciphers.put(new Integer(col), aesCipher);
		return aesCipher;
	}
	
	/**
	 * Works like getCipher but through the standard JCE API. getInstance throws if the named
	 * provider is not registered.
	 */
	private Cipher getJavaCipher(int col) throws Exception {
		
		String key = null;
		String algo = null;
		NAEKey skey = null;
		
		Cipher javaCipher = (Cipher)javaCiphers.get(new Integer(col));
		if(javaCipher != null) {
			return javaCipher;
		}
		
		algo = config.getDecryptorAlgorithm(col);
		key = config.getDecryptorKey(col);
		javaCipher = javax.crypto.Cipher.getInstance(algo, "IngrianProvider");

		skey = NAEKey.getSecretKey(key, session);
		javaCipher.init(javax.crypto.Cipher.DECRYPT_MODE, skey);
		
		javaCiphers.put(new Integer(col), javaCipher);
		return javaCipher;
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
