package com.drametix.token.migration;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Manages writing of file content using a single dedicated thread.
 * Receives one column-delimited text chunk at a time from input
 * queue and appends it to the output column-delimited text file.
 */
class FileWriterThread extends WorkerThread {
	private MigrationSettings config = null;

	// Input parameters.
	private TokenQueue inputQueue2 = null;
	private String outputPath;

	// Working variables.
	private boolean inputDone = false;
	private Long chunkCount = 0l;

	/**
	 * Instantiates writer with path of output file.
	 * 
	 * @param name - identifier of thread (e.g., "FileWriter").
	 * @param commandQueue - source of commands (Coordinator).
	 * @param inputQueue - source of transactions to write.
	 * @param path - path and name of output file.
	 */
	public FileWriterThread(String name, CommandQueue commandQueue, TokenQueue inputQueue, String path) {
		// Reports go out on commandQueue (the coordinator's queue). Commands for this thread
		// arrive on the FileWriterCommandQ created here.
		super(name, commandQueue, new CommandQueue("FileWriterCommandQ"));

		config = MigrationSettings.getInstance();
		inputQueue2 = inputQueue;
		outputPath = path;
		inputDone = false;
	}

	/**
	 * Begins processing operation. Reads chunks from input queue one at a time,
	 * writes each into a separate file, and merges the files at end of processing.
	 */
	@Override
	public void run() {
		// Set to enabled state. Ready for message processing.
		setState(ThreadState.Started);

		try {
			for (;;) {
				// Monitor input queue for commands.
				CommandMessage command = receiveMessage();
				if (command != null) {
					if (command.getType() == CoordinatorEvent.CoordinatorAbort) {
						// Thread abort command received.
						debug("Abort command received. Exiting.");
						setState(ThreadState.Aborted);
						return;
					} else if (command.getType() == CoordinatorEvent.CoordinatorTokenizationComplete) {
						// Sets inputDone only. The merge waits until the chunk queue also gives
						// back no item.
						inputDone = true;
					} else if (command.getType() == CoordinatorEvent.CoordinatorDetokenizationComplete) {
						inputDone = true;
					} else if (command.getType() == CoordinatorEvent.CoordinatorStatus) {
						// Status request received.
						debug(getSummary());
					}
				}

				// Wait for a transaction chunk to process.
				PriorityItem item = inputQueue2.take();

				// Chunk received.
				if (item != null) {
					ColumnBatch chunk = (ColumnBatch) item.getPayload();
					debug("Chunk: " + item.getPriority() + ", Rows: " + chunk.getRowCount() + ", Columns: "
							+ chunk.getColumnCount());

					startTimer();

					// Write column chunk into a separate file.
					this.writeChunk(chunk);

					stopTimer();
					++chunkCount;
				}
				// No row batch received. No more row batches coming.
				else {
					// Merging happens only when take() returns null and tokenization has been
					// reported complete. Otherwise the loop waits for more input.
					if (inputDone) {
						startTimer();

						// Merge column chunk files into last file.
						mergeChunks();

						stopTimer();
						// FileWriteComplete is reported before the state is set to Completed, so
						// the coordinator receives the message before it sees all workers
						// completed.
						getInputQueue().enqueue(new CommandMessage(CoordinatorEvent.FileWriteComplete));
						setState(ThreadState.Completed);
						debug("No packs in queue and tokenization complete. Exiting.");
						return;
					}
				}
			}
		} catch (Exception e) {
			log(e.toString());
			setState(ThreadState.Aborted);
			// Aborted state plus FileWriteError makes the coordinator abort the other workers. The
			// partial chunk files stay until JVM exit.
			this.getInputQueue().enqueue(new CommandMessage(CoordinatorEvent.FileWriteError));
			log("Exception encountered. Exiting.");
		}
	}

	/**
	 * Writes contents of a chunk of records into a single file using the specified
	 * configuration characters.
	 * 
	 * @param chunk - chunk to write to output file.
	 */
	private void writeChunk(ColumnBatch chunk)
			throws Exception {

		PrintWriter writer = null;
		String path = config.getOutputFilePath();

		char delimiter = '.';

		// Make sure output path is specified.
		if (path == null) {
			throw new Exception("Output file path is not set.");
		}

		// Tentative growing path.
		path = path + delimiter + chunk.getChunkNumber();

		// Make file.
		File file = new File(path);
		// Chunk files are removed at JVM exit even if the merge never runs.
		file.deleteOnExit();

		if (config.getCodePage().equalsIgnoreCase("")) {
			writer = new PrintWriter(file);
		} else {
			writer = new PrintWriter(file, config.getCodePage());
		}

		// Write chunk as text lines.
		debug("Write chunk: " + chunk.getChunkNumber() + ", Rows: " + chunk.getRowCount() + ", Columns: "
				+ chunk.getColumnCount());

		// In stream mode, records are fixed-size blocks that keep their own bytes, so no line
		// separator is added. In line mode, readLine() dropped the separator, so println restores
		// it.
		if (config.getStreamInputData().equalsIgnoreCase("true")) {
			for (int index = 0; index < chunk.getRowCount(); ++index) {
				writer.print(chunk.buildRowText(index, config.getColumnDelimiter(), config.getQuoteCharacter(),
						config.getEscapeCharacter()));
			}
		} else {
			for (int index = 0; index < chunk.getRowCount(); ++index) {
				writer.println(chunk.buildRowText(index, config.getColumnDelimiter(), config.getQuoteCharacter(),
						config.getEscapeCharacter()));
			}
		}

		writer.close();
	}

	/**
	 * Merges chunk files in sequence into the specified output file.
	 */
	private void mergeChunks()
			throws Exception {
		FileOutputStream outStream = null;
		OutputStreamWriter outWriter = null;
		BufferedWriter writer = null;

		FileInputStream inStream = null;
		InputStreamReader inReader = null;
		BufferedReader reader = null;

		char[] buffer = null;
		int count = 0;

		String path = null;
		String basePath = null;

		char delimiter = '.';
		int bufferSize = 1024;

		if (config.getStreamInputData().equalsIgnoreCase("true")) {
			// In stream mode, the copy buffer holds one record (end of the last column plus one).
			// Otherwise it holds 1024 characters.
			bufferSize = config.getColumnEnd(config.getInputColumnCount() - 1) + 1;
		}

		buffer = new char[bufferSize];
		basePath = config.getOutputFilePath();
		path = basePath;

		// Make sure output path is specified.
		if (path == null) {
			throw new Exception("Output file path is not set.");
		}

		// Prepare output.
		try {
		outStream = new FileOutputStream(path);
		if (config.getCodePage().equalsIgnoreCase("")) {
			outWriter = new OutputStreamWriter(outStream);
		} else {
			outWriter = new OutputStreamWriter(outStream, config.getCodePage());
		}
		writer = new BufferedWriter(outWriter);

		// Append each chunk in sequence.
		for (int i = 0; i < chunkCount; ++i) {
			// Specify input path.
			path = basePath + delimiter + i;
			debug("Adding chunk " + path);

			// Capture input.
			File file = new File(path);
			file.deleteOnExit();
			inStream = new FileInputStream(file);

			if (config.getCodePage().equalsIgnoreCase("")) {
				inReader = new InputStreamReader(inStream);
			} else {
				inReader = new InputStreamReader(inStream, config.getCodePage());
			}
			reader = new BufferedReader(inReader);

			// Append chunk.
			while ((count = reader.read(buffer, 0, buffer.length)) != -1) {
				writer.write(buffer, 0, count);
			}

			// Release chunk.
			reader.close();
			inReader.close();
			inStream.close();
		}

		// Release output file.
		writer.close();
		outWriter.close();
		outStream.close();
		} finally {
			if (inStream != null) {
				inStream.close();
			}
			if (outStream != null) {
				outStream.close();
			}
		}

		// Completed.
		debug("Written " + basePath);

		// Delete partial files.
		for (int i = 0; i < chunkCount; ++i) {
			// Specify input path.
			path = basePath + delimiter + i;

			File file = new File(path);
			// The return value of delete() is not checked. deleteOnExit still covers any file left
			// behind.
			file.delete();
		}
	}

	/**
	 * Outputs summary of processing operation.
	 * 
	 * @return - description of operation status, chunk count, and elapsed time.
	 */
	@Override
	public String getSummary() {
		return getWorkerState() + ". " + chunkCount + " chunk(s), " + getElapsedTime() + " msec elapsed";
	}
}
