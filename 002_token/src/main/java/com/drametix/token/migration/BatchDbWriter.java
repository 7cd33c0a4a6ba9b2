/*
 * Writes masked data to the destination database as a worker thread. It opens the destination
 * connection, then takes ColumnBatch chunks from its input queue. Each configured column is
 * adjusted by source database type, and collisions are resolved where two different originals
 * produced the same masked value, using per-column maps that persist across chunks. Each chunk is
 * then written to its own temp file. Once the coordinator reports tokenization complete and the
 * queue is empty, loadIntoDatabase replays every temp file into one batched insert, commits,
 * deletes the files and posts DataBaseWriteComplete; any failure posts DataBaseWriteError instead.
 */
package com.drametix.token.migration;

import com.microsoft.sqlserver.jdbc.SQLServerDriver;
import com.mysql.jdbc.Driver;
import com.drametix.token.ITokenService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import oracle.jdbc.OracleDriver;

/********************************************************************************
 * Data Masking Lab - BatchDbWriter
 * Writes masked chunks to temporary CSV files and loads them into the
 * destination database
 * 
 ******************************************************************************/	
class BatchDbWriter extends WorkerThread {
	private MigrationSettings config = null;
	private TokenQueue inputQueue6 = null;
	/**
	 * Opened at the start of run and closed after the loop; loadIntoDatabase relies on it being
	 * open.
	 */
	private Connection connection = null;
	private boolean readComplete = false;
	/**
	 * Incremented only after a chunk's temp file has been written, so it equals the number of
	 * files loadIntoDatabase must read.
	 */
	private Long chunkCount = 0L;
	private ITokenService tokenService = null;
	/**
	 * One HashMap per configured column, indexed by the column's position in the configuration.
	 * Each map links an output value to the original value that produced it, and the maps are
	 * never cleared, so collisions are detected across all chunks, not just within one.
	 */
	private List columnMaps = new ArrayList() ;
	/**
	 * Matched with Set.contains, so the lookup is case-sensitive: MySQL types must match these
	 * upper-case names and SQL Server types the lower-case names below.
	 */
	private static Set upperNumericTypes = new HashSet();
	private static Set lowerNumericTypes = new HashSet();
	/**
	 * Compared against timestamp-column values parsed as doubles; larger values get their first
	 * digit replaced with 1.
	 */
	private double overflowLimit = 2.147435047E12;

	static {
		// numeric column types of MySQL and SQL Server sources
		upperNumericTypes.add("FLOAT"); 
		upperNumericTypes.add("DECIMAL");
		upperNumericTypes.add("DOUBLE");
		upperNumericTypes.add("INT");
		upperNumericTypes.add("SMALLINT");
		upperNumericTypes.add("TINYINT");
		upperNumericTypes.add("MEDIUMINT");
		upperNumericTypes.add("BIGINT");
		
		lowerNumericTypes.add("float");
		lowerNumericTypes.add("bigint");
		lowerNumericTypes.add("int");
		lowerNumericTypes.add("tinyint");
		lowerNumericTypes.add("smallint");
		lowerNumericTypes.add("real");
	}
	
	
	/**
	 * Constructor 
	 * @param name the thread name
	 * @param mainQ the coordinator's command queue
	 * @param in the input data queue
	 * @param ts the Ingrian Tokenization Service instance
	 */
	public BatchDbWriter(String name, CommandQueue mainQ, TokenQueue in, ITokenService ts) {
		// The worker gets its own command queue, while mainQ is the coordinator's queue that
		// status and completion messages go to.
		super(name, mainQ, new CommandQueue("DataBaseWriterCommandQ"));
		config = MigrationSettings.getInstance();
		inputQueue6 = in;
		readComplete = false;
		tokenService = ts;
	}
	
	/**
	 * Write data from the input queue to the DB/CSV file
	 */
	@Override
	public void run() {
		this.setState(ThreadState.Started);
		
		try {
			// Called outside the inner try, so a connection failure goes to the outer catch and
			// closeConnection is never attempted.
			openConnection();
			try {
				while(true) {
					// Check for messages
					CommandMessage msg = this.receiveMessage();
					if(msg != null) {
						if(msg.getType() == CoordinatorEvent.CoordinatorAbort) {
							this.debug("Abort command received. Exiting.");
							this.setState(ThreadState.Aborted);
							// Uses break rather than return so the connection is still closed
							// after the loop.
							break;
						}
						
						// The writer can finish only after this flag is set and take returns no
						// item.
						if(msg.getType() == CoordinatorEvent.CoordinatorTokenizationComplete) {
							readComplete = true;
						}

						if(msg.getType() == CoordinatorEvent.CoordinatorStatus) {
							this.debug(getSummary());
						}
					}
					
					// Process packets
					PriorityItem item6 = inputQueue6.take();
					if(item6 != null) {
						ColumnBatch batch = (ColumnBatch)item6.getPayload();
						
						this.debug("Chunk: " + item6.getPriority() + ", Rows: " + batch.getRowCount() + ", Columns: " + batch.getColumnCount());
						
						int columnNumber = 0 , threadLimit = 0;

	    				threadLimit = config.getThreadLimit();
	    				// Configured column numbers are treated as 1-based; every lookup below
	    				// subtracts 1.
	    				ArrayList columns = new ArrayList<Integer>(config.getColumnIndexes());
	    				
	    				// Filled lazily on the first chunk, so the number of configured columns
	    				// must not change during a run.
	    				if (columnMaps.isEmpty()) {
	    					
	    					for(int i = 0; i < columns.size(); i++) {
	    						columnMaps.add(new HashMap());
	    					}
	    				}
						
	    				int sourceColCtr = 0;		
	    				// As in the masker, sourceColCtr advances for every configured column.
	    				for (Iterator it = columns.iterator(); it.hasNext();sourceColCtr++) {
	    					boolean numberType = false;
	    					boolean decimalType = false;
	    					boolean floatType = false;
	    					boolean timestampType = false;
	    					
	    					columnNumber = (int) it.next();
	    					String DBType = null;
	    					
		    				// DBType is the configured type of this column. It drives which
		    				// adjustments apply; types that match no branch leave every flag
		    				// false, so only the collision check runs.
		    				DBType = config.getArgument(columnNumber-1);
		    				String sourceDBType = config.getDatabaseType("Source");
		    				// Oracle NUMBER and the MySQL upper-case numeric types use maskNumber,
		    				// and a MySQL TIMESTAMP gets the overflow cap. SQL Server
		    				// decimal/numeric uses replaceLeadingZero, and the lower-case types
		    				// use maskNumber. Decimal is not in the lower-case set, so those last
		    				// two never both apply to one column.
		    				if(DBType.equalsIgnoreCase("NUMBER") && sourceDBType.equalsIgnoreCase("oracle")) {
		    					numberType = true;
		    				} else if (sourceDBType.equalsIgnoreCase("mysql")) {
			    				if (upperNumericTypes.contains(DBType)) {
			    					numberType = true;
			    				 }
			    				if(DBType.equalsIgnoreCase("TIMESTAMP")) {
			    					timestampType = true;
			    				}
			    			} else if (sourceDBType.equalsIgnoreCase("sqlserver")) {
			    				if(DBType.equalsIgnoreCase("decimal") || DBType.equalsIgnoreCase("numeric")) {
			    					decimalType = true;
			    				}
			    				if (lowerNumericTypes.contains(DBType)) {
			    					floatType = true;
			    				 }
			    			}

	    					// The collision map for this configured-column position.
	    					HashMap dateMap = (HashMap)columnMaps.get(sourceColCtr);
	    					
		    				// The label lets the retry loop below skip straight to the next row.
		    				rows:
		    				for(int l = 0; l < batch.getRowCount(); l++) {
	    						String val = batch.getOutput(columnNumber-1, l);
	    						
	    						// Each adjustment writes back only when it changed the value, and
	    						// it updates val so later steps and the collision lookup see the
	    						// final form.
	    						if(numberType) {
	    							String val1 = maskNumber(val);
	    							if(!val1.equals(val)) {
	    								batch.setOutput(columnNumber-1, l, val1);
	    								val = val1;
	    							}
	    						}
	    						
	    						if(decimalType) {
	    							String val1 = replaceLeadingZero(val);
	    							if (!val1.equals(val)) {
	    								batch.setOutput(columnNumber-1, l, val1);
	    								val = val1;
	    							}
	    						} 
	    						
	    						if(floatType) {
	    							String val1 = maskNumber(val);
	    							if(!val1.equals(val)) {
	    								batch.setOutput(columnNumber-1, l, val1);
	    								val = val1;
	    							}
	    						}
	    						
	    						// Empty values are skipped. parseDouble throws on non-numeric values,
	    						// which aborts the writer. For example, 3000000000000 becomes 1000000000000.
	    						if(timestampType && val != null && !val.trim().equals("") && Double.parseDouble(val) > overflowLimit) {
	    							String val3 = "1"+val.substring(1);
	    							batch.setOutput(columnNumber-1, l, val3);
	    							val = val3;
	    						}
	    						
	
	    						// The original value that earlier produced this same output value
	    						// in this column, or null if the output is new.
	    						String transID = (String)dateMap.get(val);
	    						// The unmasked input value for this cell.
	    						String val2 = batch.values[columnNumber-1][l];
	    						
	    						// No collision if the output is new or was produced by the same
	    						// original. For example, if "123" first masked to "456" and "789"
	    						// later also masks to "456", transID is "123", which differs from
	    						// "789", so a new value is sought.
	    						if(transID == null || val2.equals(transID)) {
		    						dateMap.put(val, val2);
		    						continue;
	    						}
	    						
	    						// The masked value collides with the one of another original: mask again
	    						String [] x = new String[1];
	    						x[0]= val2;
	    						String [] y = new String[1];
	    						int i = 0;
	    						
	    						// Each attempt re-masks the original and applies the same type
	    						// adjustments, so a candidate is compared in its final stored
	    						// form. i counts 1 to 200001 before giving up.
	    						do {
	    							++i;
		    						// Sequential-mask columns are not retried: the row keeps its
		    						// colliding value and the map is not updated.
		    						if (config.isSequentialMask(sourceColCtr)) {
		    							continue rows;
		    						} 
	    							
	    							y = tokenService.mask(x, config.getMaskFormat(sourceColCtr).intValue(), null, config.getMaskLuhnCheck(sourceColCtr).booleanValue());
		    						if(numberType)
		    							y[0] = maskNumber(y[0]);
		    						if(decimalType)
		    							y[0] = replaceLeadingZero(y[0]);
		    						if(floatType)
		    							y[0] = maskNumber(y[0]);
		    						if(timestampType && Double.parseDouble(y[0]) > overflowLimit) {
		    							String val3 = "1"+y[0].substring(1);
		    							y[0] = val3;
		    						}
		    						
		    						// A candidate is accepted only when no other original already
		    						// uses it in this column; it is then recorded and stored.
		    						if(dateMap.get(y[0]) == null) {
		    							dateMap.put(y[0], val2);
		    							batch.setOutput(columnNumber-1, l, y[0]);
		    							i =0;
		    							continue rows;
		    						}else if(sourceDBType.equalsIgnoreCase("sqlserver") && val2.trim().equals("")) {
		    							batch.setOutput(columnNumber-1, l, "");
		    							i =0;
		    							continue rows;
		    						}
	    						}while(i <= 200000);
	    						// Reached only after every attempt produced a used value; the
	    						// inner catch turns this into DataBaseWriteError.
	    						throw new SQLException("Input values Range Column "+sourceColCtr+" is not enough for tokenization for format "+config.getMaskFormat(sourceColCtr));

	    					}
	    				}

						// The timer covers only the temp-file write, not the collision pass above.
						startTimer();
						
						// Each chunk goes to its own temp file. loadIntoDatabase reads suffixes 0
						// to chunkCount-1, so getChunkNumber must yield exactly those numbers.
						this.writeChunkCsv(batch);

						this.stopTimer();			
						
						chunkCount++;
					}
					else {
						if(readComplete) {
							// The bulk load runs once, after every chunk has been written to disk.
							this.startTimer();
							// Insert tokenized data to the destination database
							System.out.println("Inserting Data in destination DB...");
							loadIntoDatabase();
							System.out.println("Insertion Done !");
							this.stopTimer();
							
							getInputQueue().put(new CommandMessage(CoordinatorEvent.DataBaseWriteComplete));

							this.setState(ThreadState.Completed);
							this.debug("No packs in queue and tokenization complete. Exiting.");
							break;
						}
					}
				}
			}
			catch(Exception e) {
				// After this error report, control still reaches closeConnection below.
				log(e.toString());
				this.setState(ThreadState.Aborted);
				getInputQueue().put(new CommandMessage(CoordinatorEvent.DataBaseWriteError));
				log("Exception encountered. Exiting.");
			}
			
			this.closeConnection();
		}
		catch(Exception e) {
			// Catches failures of openConnection and closeConnection, which lie outside the inner
			// try.
			log(e.toString());
			this.setState(ThreadState.Aborted);
			getInputQueue().put(new CommandMessage(CoordinatorEvent.DataBaseWriteError));
			log("Exception encountered. Exiting.");

		}
	}
	
	
	/*
	 * Close connection with Database 
	 */
      private void closeConnection() throws Exception{
     	connection.close();
	}
	
	
	/**
	 * Builds the path from java.io.tmpdir, with backslashes turned into slashes. For example,
	 * "C:\Temp\" and chunk 3 give "C:/Temp/output.csv.3". PrintWriter creates or truncates that
	 * file, and the finally block closes it even when writeOutputs throws.
	 */
	private void writeChunkCsv( ColumnBatch batch) throws Exception {

		/**
		 * Get writable temp directory to write destination table column data to output.csv
		 */
		String tempOutDestPath = System.getProperty("java.io.tmpdir");
		String destDataFilePath = null;
		PrintWriter out = null;
		
		if (tempOutDestPath.contains("\\")){
			tempOutDestPath = tempOutDestPath.replace("\\", "/");
		}
		
		if (tempOutDestPath.endsWith("/")){
			destDataFilePath = tempOutDestPath+"output.csv";
		}else {
			destDataFilePath = tempOutDestPath+"/output.csv";
		}
		
		
		destDataFilePath = destDataFilePath+"."+batch.getChunkNumber();
		out = new PrintWriter(destDataFilePath);
		
		
		int columnCount = batch.getColumnCount();
		int rowCount = batch.getRowCount();
		
		debug("Write chunk: " + batch.getChunkNumber() + ", Rows: " + rowCount + ", Columns: " + columnCount);
		try {
			batch.writeOutputs(columnCount, rowCount, out);
		} finally {
			out.close();
		}
		out=null;
		return;
	}
	
	
	/* open a connection to destination Database
	 */
	private void openConnection() throws Exception {

		// All five destination settings must be set. The table name is checked here as well,
		// although only buildInsertSql uses it.
		String dbType = config.getDatabaseType("Destination");
		String dbHostName = config.getHostName("Destination");
		String dbPortNumber = config.getPortNumber("Destination");
		String dbName = config.getDatabaseName("Destination");
		String dbTableName = config.getTableName("Destination");
	
		if (dbType == null || dbHostName == null || dbPortNumber == null || dbName == null || dbTableName == null){
			throw new SQLException("Destination Database parameters are not set properly");
		}
		
		// For Oracle, a database name of "service:ORCLPDB" gives
		// jdbc:oracle:thin:@//host:port/ORCLPDB, and a plain "ORCL" gives the SID form
		// jdbc:oracle:thin:@host:port:ORCL. Any other shape leaves DB_URL null.
		if(dbType.equalsIgnoreCase("oracle")){
			DriverManager.registerDriver(new OracleDriver());
			String DB_URL = null;
			
			String[] args = dbName.split(":");
			if(args.length == 2 && args[0].equalsIgnoreCase("service")){
				DB_URL = "jdbc:oracle:thin:@//"+dbHostName+":"+dbPortNumber+"/"+args[1];
			
			}
			if(args.length == 1){
				DB_URL = "jdbc:oracle:thin:@"+dbHostName+":"+dbPortNumber+":"+dbName; // SID
			}
			connection = DriverManager.getConnection(DB_URL, config.getDestDbUser(), config.getDestDbPassword());
		}
		else if (dbType.equalsIgnoreCase("mysql")){
			DriverManager.registerDriver(new Driver());
			connection = DriverManager.getConnection("jdbc:mysql://"+dbHostName+":"+dbPortNumber+"/"+dbName+"?useUnicode=true&characterEncoding=UTF-8", config.getDestDbUser(), config.getDestDbPassword());

		} else if (dbType.equalsIgnoreCase("sqlserver")) {
			DriverManager.registerDriver(new SQLServerDriver());
			connection = DriverManager.getConnection("jdbc:sqlserver://"+dbHostName+":"+dbPortNumber+";sendStringParametersAsUnicode=true;selectMethod=direct;responseBuffering=full;databaseName="+dbName, config.getDestDbUser(), config.getDestDbPassword());

		} else {
			// Only oracle, mysql and sqlserver destinations are accepted, compared without regard
			// to case.
			throw new SQLException("Support for database write " + dbType + " is not provided");
		}
	}
   
	
	
	
	/*
	 * Build the parameterized insert statement for the destination table
	 * 
	 * @param batchSize the number of value placeholders
	 */
	private String buildInsertSql(int batchSize) throws Exception{
		// With batchSize 3 this yields "insert into T values (  ?  , ?  , ?  ) ". There is no
		// column list, so the placeholder count and order must match the destination table's
		// columns.
		String dbTableName = config.getTableName("Destination");
		StringBuffer statement = new StringBuffer();
		statement.append("insert into ");
		if(dbTableName == null){
			throw new SQLException("Destination Database parameters are not set properly");
		}
		statement.append(dbTableName);
		statement.append(" values ( ");
		boolean first = false;
		for (int a =0; a < batchSize; a++){
			if(!first){
				statement.append(" ? ");
				first = true;
			}else{
				statement.append(" , ? ");
			}
		}
		statement.append(" ) ");
		return statement.toString();
	}
	
	
	
	/*
	 * Copy the content of the chunk output files into the destination Database
	 */
	private void loadIntoDatabase() throws Exception{
		/**
		 * Get writable temp directory to write destination table column data to output.csv
		 */
		String tempOutDestPath = System.getProperty("java.io.tmpdir");
		
		if (tempOutDestPath.contains("\\")){
			tempOutDestPath = tempOutDestPath.replace("\\", "/");
		}
		
		String destDataFilePath = null;
		
		if (tempOutDestPath.endsWith("/")){
			destDataFilePath = tempOutDestPath+"output.csv";
		}else {
			destDataFilePath = tempOutDestPath+"/output.csv";
		}
		PreparedStatement psStmt = null;
		
		FileInputStream fstream = null;
		InputStreamReader in = null;
		BufferedReader br = null;
		String string = "";
		// The number of values per row, which is also the number of placeholders.
		int batchSize = config.getBatchLimit();
		int counter = 0;
		
		String sql = buildInsertSql(batchSize);
		// Prepared once and reused for every row of every chunk file.
		psStmt = connection.prepareStatement(sql);
		try {
		// Auto-commit is off, so nothing reaches the table until the single commit after the last
		// file.
		connection.setAutoCommit(false);
		
	   // Reads the files in suffix order 0 to chunkCount-1.
	   for(int i=0; i < chunkCount; i++){
		    	string = destDataFilePath + "." + i;
		    	
		    	
		    	// Open the file
		    	fstream = new FileInputStream(string);
		    	in = new InputStreamReader(fstream);
		    	br = new BufferedReader(in);
		    	
		    	// Read File
		    	
		    	counter = 0;
		    	// Each line holds one value, and counter is its column position within the row, so
		    	// getArgument(counter) picks how it is bound. DATE, TIMESTAMP and DATETIME lines
		    	// are parsed as epoch milliseconds; a MySQL TIMESTAMP is bound as the string form
		    	// of java.sql.Timestamp.
		    	while ((string = br.readLine()) != null) { 
		    		
		    		if(string != null && !string.equals("")){
		    	    	if(config.getArgument(counter).equalsIgnoreCase("DATE")){
		    	    		psStmt.setObject(counter+1, new java.sql.Timestamp(Long.parseLong(string)));
		    	    	} else if(config.getArgument(counter).equalsIgnoreCase("TIMESTAMP")){
		    	    		if(config.getDatabaseType("Destination").equalsIgnoreCase("mysql")) { 
		    	    	    	psStmt.setString(counter+1, new java.sql.Timestamp( Long.parseLong(string)).toString());
		    	    		} else {
		    	    			psStmt.setObject(counter+1, new java.sql.Timestamp(Long.parseLong(string)));
		    	    		}
		    	    	} else if(config.getArgument(counter).equalsIgnoreCase("DATETIME")){
		    	    		psStmt.setObject(counter+1, new java.sql.Timestamp( Long.parseLong(string)));
		    	    	}
		    	    	else {
		    	    		psStmt.setObject(counter+1, string);
		    	    	}	
		    		}else{
		    			// Empty lines become SQL NULL: a SQL Server source binds a null object,
		    			// and other sources use setNull.
		    			if(config.getDatabaseType("Source").equalsIgnoreCase("sqlserver")) {
		    				psStmt.setObject(counter+1, null);
		    			} else {
		    				psStmt.setNull(counter + 1, java.sql.Types.NULL);
		    			}
		    		}
		    		counter++;
		    		// Once batchSize values are bound, the row is added to the batch and counter
		    		// starts the next row.
		    		if(counter == batchSize){
		    			psStmt.addBatch();
		    			counter=0;
		    		}
		    	}
		    	 
		    	// Close the input stream
		    	br.close();
		    	// Executes the accumulated batch after every getBatchSize() files; with 4, that is
		    	// after files 3, 7 and so on. The rest is flushed after the loop. A zero setting
		    	// throws ArithmeticException.
		    	if((i+1)%config.getBatchSize() == 0)
		    		psStmt.executeBatch();
		    	
		    }
	   	psStmt.executeBatch();
	   	connection.commit();
		} finally {
	   	// Readers for earlier files were closed inside the loop, so only the last file's reader
	   	// may still be open here.
	   	psStmt.close();
	 	
	   if (br != null) br.close();
	   if (in != null) in.close();
	   if (fstream != null) fstream.close();
		}
	  
	   
	   // Deletion is reached only after a successful commit; any exception leaves the temp files
	   // in place.
	   debug("Written " + destDataFilePath);
	   for(int j=0; j < chunkCount; j++){
		   String delFile = null; 
		   delFile = destDataFilePath + "." + j;
		   File chunkfiles = new File(delFile);
		   chunkfiles.delete();
		   chunkfiles = null;
	   }

	}
	
	
	/**
	 * If a value begins with "0", replace it with a random value from [1,9]
	 * @param val the value to check
	 * @return the corrected value
	 */
	public String replaceLeadingZero(String val) {
		// For example, "0123" becomes one of "1123" to "9123", since nextInt(9)+1 gives 1 to 9.
		// Any other value, including "", comes back unchanged in content.
		StringBuffer sb = new StringBuffer();
		
		if(val.equals("") || val == "") {
			return val;
		}
		
		
		if(val.charAt(0) == '0') {
			// Replace a bad leading value
			int newVal = new Random().nextInt(9) + 1;
			sb.append(newVal);
		}
		else {
			// Preserve the original value
			sb.append(val.charAt(0));
		}
		
		sb.append(val.substring(1));
		return sb.toString();
	}
	
	/**
	 * Replace a leading "0" and the trailing "0" of a decimal value with random values from [1,9]
	 * @param val the value to check
	 * @return the corrected value
	 */
	public String maskNumber(String val) {
		// Keeps the middle characters and replaces a leading 0 and, only for values containing a
		// dot, a trailing 0 with a random digit from 1 to 9. For example, "0.50" becomes something
		// like "3.57", "10.0" becomes something like "10.7", and "100" is unchanged.
		if(val.equals("") || val == "") {
			return val;
		}
		StringBuffer sb = new StringBuffer();
		
		if(val.charAt(0) == '0') {
			// Replace a bad leading value
			int newVal = new Random().nextInt(9) + 1;
			sb.append(newVal);
		}
		else {
			// Preserve the original value
			sb.append(val.charAt(0));
		}
		
		if(val.contains(".") && val.endsWith("0")) {
			int newVal = new Random().nextInt(9) + 1;
			sb.append(val.substring(1, val.length()-1));
			sb.append(newVal);
		} else {
			sb.append(val.substring(1));
		}
		return sb.toString();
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
