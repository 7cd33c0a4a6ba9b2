package com.drametix.token.migration;

import com.drametix.token.ITokenService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Last stage for file output. It writes each batch to its own numbered temporary file, and once
 * input is complete it joins them in order into the output file and deletes the pieces.
 */
class ChunkFileWriter extends WorkerThread {
	private MigrationSettings config = null;
	private TokenQueue inputQueue7 = null;
	private String outputPath = null;
	private boolean inputComplete = false;               // Flag indicating it is safe to quit
	private Long chunkCount = 0L;                        // Number of chunks written
	private ITokenService tokenService = null;
	/**
	 * One map per selected column, keyed by output value and holding the input value that produced
	 * it.
	 */
	private List   columnMaps = new ArrayList();
	private boolean mapsInitialized = false;

	public ChunkFileWriter(String threadName,
			CommandQueue coordinatorCommandQueue,
			TokenQueue inputQueue,
			String outputPath, ITokenService tokenService) {
		super(threadName, coordinatorCommandQueue, new CommandQueue("FileWriterCommandQ"));
		this.config = MigrationSettings.getInstance();
		this.inputQueue7 = inputQueue;
		this.outputPath = outputPath;
		this.inputComplete = false;
		this.tokenService = tokenService;
	} // constructor

	@Override
	public void run() {
		String outputColumn = "";
		setState(ThreadState.Started);

		try {
			while (true) {
				// Check for a message.
				CommandMessage message = receiveMessage();

				// Handle the message.
				if (message != null) {
					// An abort command requires immediate shutdown
					if (message.getType() == CoordinatorEvent.CoordinatorAbort) {
						debug("Abort command received. Exiting.");
						setState(ThreadState.Aborted);
						return;
					} // if (message.getType() == CoordinatorEvent.CoordinatorAbort)
					// Either completion command ends input. Remaining batches are still written
					// first.
					if (message.getType() == CoordinatorEvent.CoordinatorTokenizationComplete) {
						inputComplete = true;
					} // if (message.getType() == CoordinatorEvent.CoordinatorTokenizationComplete)
					if (message.getType() == CoordinatorEvent.CoordinatorDetokenizationComplete) {
						inputComplete = true;
					} // if (message.getType() == CoordinatorEvent.CoordinatorDetokenizationComplete)

					// Report to the logs if requested
					if (message.getType() == CoordinatorEvent.CoordinatorStatus) {
						debug(this.getSummary());
					} // if (message.getType() == CoordinatorEvent.CoordinatorStatus)
				} // if (message != null)

				// Write an item from the input queue.
				PriorityItem item = inputQueue7.take();
				if (item != null) {
					ColumnBatch chunk = (ColumnBatch)item.getPayload();
					debug("Chunk: " + item.getPriority() + ", Rows: " + chunk.getRowCount() + ", Columns: " + chunk.getColumnCount());
					List list = new ArrayList();
					// Selects the columns to check. Sequential masks need a start token or an
					// input length; other masks need both a format and a Luhn flag configured.
					for(int i=0 ; i<chunk.getColumnCount();i++) {
						if (config.isSequentialMask(i)){
							if(config.getMaskStartToken(i) != null || config.getMaskInputDataLength(i) != null) {
								list.add(Integer.valueOf(i));
							}
						} else {
							if(config.getMaskFormat(i) != null && config.getMaskLuhnCheck(i) != null) {
								list.add(Integer.valueOf(i));
							}
						}
					}
					// Make sure no two different input values share the same token
					for (int i = 0; i < list.size(); i++) {
						int col = ((Integer)list.get(i)).intValue();
						// Maps are created on the first batch, one per selected column. They are
						// indexed by position in the list, not by column number.
						if (!mapsInitialized) {
							mapsInitialized = true;
							for (int j = 0; j < list.size(); j++) {
								columnMaps.add(new HashMap());
							}
						}
						HashMap map = (HashMap)columnMaps.get(i);
						rows:
						for (int j = 0; j < chunk.getRowCount(); j++) {
							String outputValue = chunk.getOutput(col, j);
							String tmpToken = (String)map.get(outputValue); 
							String inputValue = chunk.values[col][j];
							// A different input already owns this output value, so the value is
							// masked again until an unused output comes back. Sequential-mask
							// columns skip this and keep the duplicate.
							if (tmpToken != null && !inputValue.equals(tmpToken)) {
						        String[] token = new String[1];
						        String[] error = new String[1];
						        int status = 0;
						        token[0] = inputValue;
						        int retryCount = 0;

						        while (true) {
									retryCount++;
									if (config.isSequentialMask(col)){
										continue rows;
									}
									error = tokenService.mask(token, config.getMaskFormat(col), null, config.getMaskLuhnCheck(col));
									if (map.get(error[0]) != null) {
										// Gives up with SQLException after more than 200000 tries,
										// treating the format as unable to yield enough distinct
										// values.
										if(retryCount > 200000){
											throw new SQLException("Input values Range Column " + col + " is not enough for tokenization for format " + config.getMaskFormat(col));
										} else {
									           continue;
										}										
									} 								
									else {
							           map.put(error[0], inputValue);
							           chunk.setOutput(col, j, error[0]);
							           continue rows;
							        }
								}
							}
							else {
								// The output is new, or it comes from the same input again; either
								// way the owner is recorded.
								map.put(outputValue, inputValue);
							}
						}
					}
					// Tranform chunk and write it
					startTimer();
					// Outputs are settled before writing, so the file holds the deduplicated
					// values.
					writeChunk(chunk);
					stopTimer();
					++chunkCount;
				} // if (item != null)

				// Chunks are written to separate files as they become available, in
				// any order. Once all of the chunks are out we stitch them together in order.
				else if (inputComplete) {
					// Put all of the chunks back together in the right order
					startTimer();
					mergeChunks();
					stopTimer();

					// Signal that we are done to the coordinator.
					getInputQueue().enqueue(new CommandMessage(CoordinatorEvent.FileWriteComplete));
					setState(ThreadState.Completed);
					debug("No packs in queue and tokenization complete. Exiting.");
					return;
				} // else if (inputComplete)
			} // while (true)
		} // try
		catch (Exception e) {
			log(e.toString());
			setState(ThreadState.Aborted);
			// Tell the coordinator about the error.
			getInputQueue().enqueue(new CommandMessage(CoordinatorEvent.FileWriteError));
			log("Exception encountered. Exiting.");
		} // catch (Exception e)
	} // public void run()

	// Write a chunk to its own temporary file.
	private void writeChunk(ColumnBatch chunk) throws Exception {
		String outputFilePath = null;
		String chunkFilePath = null;
		PrintWriter printWriter = null;

		// Open the chunk file
		outputFilePath = config.getOutputFilePath();
		if (outputFilePath == null) {
			throw new Exception("Output file path is not set.");
		} // if (outputFilePath == null)
		// The file suffix is chunk.getChunkNumber(), and mergeChunks expects suffixes 0 to
		// chunkCount-1. For example, three batches give out.csv.0, out.csv.1 and out.csv.2.
		chunkFilePath = outputFilePath + "." + chunk.getChunkNumber();
		printWriter = new PrintWriter(chunkFilePath);
		debug("Write chunk: " + chunk.getChunkNumber() + ", Rows: " + chunk.getRowCount() + ", Columns: " + chunk.getColumnCount());

		// Write the rows
		for (int r = 0; r < chunk.getRowCount(); ++r) {
			printWriter.println(chunk.buildRowText(r, config.getColumnDelimiter(),config.getQuoteCharacter(), config.getEscapeCharacter()));
		} // for (int r = 0; r < chunk.getRowCount(); ++r)

		// Close the chunk file
		printWriter.close();
	} // private void writeChunk(ColumnBatch chunk) throws Exception

	private void mergeChunks() throws Exception {
		String outputFilePath = null;
		String chunkFilePath = null;
		FileInputStream fileInputStream = null;
		InputStreamReader streamReader = null;
		BufferedReader buffReader = null;
		FileOutputStream fileOutputStream = null;
		OutputStreamWriter streamWriter = null;
		BufferedWriter buffWriter = null;
		char[] buffer = new char[1024];
		int bytesRead = 0;
		File chunkFile = null;

		// Open the output file
		outputFilePath = config.getOutputFilePath();
		if (outputFilePath == null) {
			throw new Exception("Output file path is not set.");
		} // if (outputFilePath == null)
		fileOutputStream = new FileOutputStream(outputFilePath);
		try {
		streamWriter = new OutputStreamWriter(fileOutputStream);
		buffWriter = new BufferedWriter(streamWriter);

		// Put together the chunks, in order
		for (int i = 0; i < chunkCount; ++i) {
			chunkFilePath = outputFilePath + "." + i;
			debug("Adding chunk " + chunkFilePath);
			fileInputStream = new FileInputStream(chunkFilePath);
			try {
			streamReader = new InputStreamReader(fileInputStream);
			buffReader = new BufferedReader(streamReader);
			// Copies raw characters, so the line endings written by println are kept as they are.
			while ((bytesRead=buffReader.read(buffer, 0, buffer.length)) != -1) {
				buffWriter.write(buffer, 0, bytesRead);
			} // while ((bytesRead=buffReader.read(buffer, 0, buffer.length)) != -1)

			// Clean up
			buffReader.close();
			streamReader.close();
			} finally {
			fileInputStream.close();
			}
		} // for (int i = 0; i < chunkCount; ++i)

		// Close the output file
		buffWriter.close();
		streamWriter.close();
		} finally {
		fileOutputStream.close();
		}
		debug("Written " + outputFilePath);

		// Delete the chunk files one by one
		for (int i = 0; i < chunkCount; ++i) {
			chunkFilePath = outputFilePath + "." + i;
			chunkFile = new File(chunkFilePath);
			chunkFile.delete();
		} // for (int i = 0; i < chunkCount; ++i)
	} // private void mergeChunks()

	@Override
	public String getSummary() {
		String result = null;
		result = this.getWorkerState() + ". "
				+ this.chunkCount + " chunk(s), "
				+ this.getElapsedTime() + " msec elapsed";
		return result;
	} // public String getSummary()
} // class ChunkFileWriter extends WorkerThread
