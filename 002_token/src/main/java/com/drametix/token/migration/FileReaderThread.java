package com.drametix.token.migration;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * Reads an input file, line by line, places lines into chunks, and
 * transmits chunks to a pack processing thread.
 */
class FileReaderThread extends WorkerThread {
	private MigrationSettings config = null;

	// Input parameters.
	private String filePath = null;
	private TokenQueue outputQueue2 = null;

	// Output counts.
	private int chunkIndex = 0;
	private Long lineCount = 0l;
	private Integer counter = 0;
	private Long fileLength = 0l;

	// Input file and readers.
	private File file = null;
	private FileInputStream fileStream = null;
	private DataInputStream dataStream = null;
	private InputStreamReader streamReader = null;
	private BufferedReader lineReader = null;

	/**
	 * Instantiates reader with path.
	 * 
	 * @param name - identifier of thread.
	 * @param commandQueue - source of commands (Coordinator).
	 * @param outputQueue - destination for chunks.
	 * @param path - path and name of input file.
	 */
	public FileReaderThread(String name, CommandQueue commandQueue, TokenQueue outputQueue, String path) {
		// The coordinator's queue (commandQueue) carries this thread's reports. Commands for this
		// thread arrive on the FileReaderCommandQ created here.
		super(name, commandQueue, new CommandQueue("FileReaderCommandQ"));

		filePath = path;
		outputQueue2 = outputQueue;

		config = MigrationSettings.getInstance();
	}

	private void openInput()
			throws IOException {
		file = new File(filePath);
		fileStream = new FileInputStream(file);
		dataStream = new DataInputStream(fileStream);

		// An empty code page means the platform default charset. Any other value must name a
		// charset that InputStreamReader accepts.
		if (config.getCodePage().equalsIgnoreCase("")) {
			streamReader = new InputStreamReader(dataStream);
		} else {
			streamReader = new InputStreamReader(dataStream, config.getCodePage());
		}

		lineReader = new BufferedReader(streamReader);
		// The file length becomes the byte total the coordinator uses for progress.
		fileLength = file.length();
	}

	private void closeInput()
			throws IOException {
		lineReader.close();
		streamReader.close();
		dataStream.close();
		fileStream.close();
	}

	// Report input file information (file size).
	private void reportFileInfo() {
		MigrationStartMessage startMessage = null;
		CommandMessage command = null;

		// Sent once, before any chunk, so the coordinator knows the total bytes when progress
		// reports start.
		startMessage = new MigrationStartMessage(filePath, fileLength); // Set file size as total byte count.
		command = new CommandMessage(CoordinatorEvent.ThreadStatusUpdate, startMessage);
		this.getInputQueue().enqueue(command);
	}

	// Report bytes read since the last report back to Coordinator.
	private void reportBytesRead(long deltaBytes) {
		ReadBytesMessage message = null;
		CommandMessage command = null;

		// Each report carries only the characters counted since the last report, and the
		// coordinator adds them up.
		message = new ReadBytesMessage(deltaBytes); // Included byte count is not cumulative.
		command = new CommandMessage(CoordinatorEvent.ThreadStatusUpdate, message);
		this.getInputQueue().enqueue(command);
	}

	/**
	 * Begins processing operation. Reads input file line by line and creates
	 * chunks of the specified dimensions, transmitting each to an output queue,
	 * and monitoring for command messages on its input queue.
	 */
	@Override
	public void run() {
		String line = null;
		int chunkLineCount = 0;
		ColumnBatch chunk = null;
		@SuppressWarnings("unused")
		CommandMessage message = null;
		long chunkByteCount = 0;
		int bytesRead = 0;

		// Set to enabled state. Ready for message processing.
		setState(ThreadState.Started);

		try {
			// Open input file.
			openInput();
			reportFileInfo();

			// Local byte buffer
			int bufferSize = 0;
			byte buffer[] = null;
			String inputData = null;

			if (config.getInputType().equalsIgnoreCase("Positional")) {
				// Record size is the end of the last column plus one. For example, a last column
				// ending at 79 gives 80 bytes per record.
				bufferSize = config.getColumnEnd(config.getInputColumnCount() - 1) + 1;
				buffer = new byte[bufferSize];
			}

			// Iterate over lines of text file.
			for (;;) {
				if (config.getStreamInputData().equalsIgnoreCase("true")) {
					// Stream mode reads directly from fileStream and never uses lineReader. A
					// short read yields a shorter record, and only the bytesRead bytes are
					// decoded.
					bytesRead = fileStream.read(buffer, 0, bufferSize);
					if (bytesRead == -1) {
						break;
					}

					if (config.getCodePage().equalsIgnoreCase("")) {
						inputData = new String(buffer, 0, bytesRead);
					} else {
						inputData = new String(buffer, 0, bytesRead, Charset.forName(config.getCodePage()));
					}

					buffer = new byte[bufferSize];
				} else {
					inputData = lineReader.readLine();
					if (inputData == null) {
						break;
					}
				}

				// Commands are checked only after a record has been read. On abort, the partly
				// filled chunk is never sent.
				CommandMessage command = receiveMessage();
				if (command != null) {
					if (command.getType() == CoordinatorEvent.CoordinatorAbort) {
						// Thread abort command received.
						debug("Abort command received. Exiting.");
						setState(ThreadState.Aborted);

						break;
					} else if (command.getType() == CoordinatorEvent.CoordinatorStatus) {
						// Status request received.
						debug(getSummary());
					}
				}

				startTimer();
				// Count line.
				++lineCount;

				// Obtain chunk if beginning.
				if (chunkLineCount == 0) {
					// Chunk numbers start at 0 and go up by one per chunk, so chunks can be put
					// back in file order later.
					chunk = new ColumnBatch(chunkIndex++);
				}

				// Save value in chunk.
				chunk.addLine(chunkLineCount, inputData);
				++chunkLineCount;

				// Count bytes (approximate because UTF-8 is not counted correctly).
				chunkByteCount += inputData.length();

				// Check if end of chunk.
				if (chunkLineCount == config.getBatchSize()) {
					// Send chunk.
					PriorityItem item = new PriorityItem(chunk.getChunkNumber(), chunk);
					outputQueue2.enqueue(item);
					reportBytesRead(chunkByteCount);

					// Next chunk.
					chunkByteCount = 0;
					chunkLineCount = 0;
				}
				stopTimer();
			}

			// Handle any final chunk.
			if (chunkLineCount != 0) {
				startTimer();
				// Send chunk.
				PriorityItem item = new PriorityItem(chunk.getChunkNumber(), chunk);
				outputQueue2.enqueue(item);
				reportBytesRead(chunkByteCount);
				stopTimer();
			}

			closeInput();
		} catch (Exception e) {
			log(e.toString());
			if (fileStream != null) {
				try {
					fileStream.close();
				} catch (IOException closeError) {
					log(closeError.toString());
				}
			}
			// Aborted state plus FileReadError makes the coordinator abort the other workers. The
			// completion message below is then skipped.
			setState(ThreadState.Aborted);
			this.getInputQueue().enqueue(new CommandMessage(CoordinatorEvent.FileReadError));
			log("Exception encountered. Exiting.");
		}

		// Notify Coordinator of completion.
		if (getWorkerState() != ThreadState.Aborted) {
			// Reader thread completed properly.
			setState(ThreadState.Completed);
			this.sendMessage(new CommandMessage(CoordinatorEvent.FileReadComplete));
		}
	}

	/**
	 * Outputs summary of processing operation.
	 * 
	 * @return - description of operation status, chunk count, and elapsed time.
	 */
	@Override
	public String getSummary() {
		return getWorkerState() + ". " + chunkIndex + " chunk(s), " + getElapsedTime() + " msec elapsed";
	}
}
