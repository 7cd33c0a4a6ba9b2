/*
 * Reads a whole source table over JDBC and splits its rows into numbered chunks for the chunk sink
 * queue. run() opens a connection from the "Source" settings and loads the configured column
 * names. It then records each table column's type, and the 1-based positions of the configured
 * columns, into MigrationSettings, and checks names, order, date formats and types before reading
 * any row. Rows go into ColumnBatch objects of getBatchSize() rows, each queued as a PriorityItem
 * keyed by its chunk number, with a progress message per queued chunk. Coordinator commands are
 * polled once per row, and the final worker state decides whether DataBaseReadComplete is sent.
 */
package com.drametix.token.migration;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ChunkReaderTask extends WorkerThread {
		private MigrationSettings 			settings		= null;
		private String						ownerName		= null;
		private TokenQueue					chunkSink		= null;
	 	/**
	 	 * Number given to the next ColumnBatch; it is incremented when each chunk is started, so
	 	 * getSummary counts chunks begun, including a partly filled last one.
	 	 */
	 	private int							chunkCounter	= 0;
	 	private Connection connection  					= null;
	 	/**
	 	 * Configured source column names in configuration order, filled by loadColumnNames and
	 	 * later looked up one by one in columnIndexMap.
	 	 */
	 	private List columnNames= new CaseInsensitiveList(); 
	    /**
	     * Maps a lower-cased table column name to "position:type" with a 0-based position, e.g.
	     * "2:VARCHAR2" for the third column; filled in table order by run().
	     */
	    private LinkedHashMap columnIndexMap = new LinkedHashMap();
	 	
	 	/**
	 	 * The settings singleton is fetched once here, and sourceName is sent as the owner in the
	 	 * start status message.
	 	 */
	 	public ChunkReaderTask(String threadName,CommandQueue coordinatorQueue,TokenQueue chunkSink,String sourceName) {
			super(threadName, coordinatorQueue, new CommandQueue("DataBaseReaderCommandQ"));
			this.ownerName	= sourceName;
			this.chunkSink	= chunkSink;
			this.settings	= MigrationSettings.getInstance();
		}
	   
	    private void openConnection() throws Exception
	    {
	    	// All four Source values must be set; any null fails with SQLException before a driver
	    	// is registered or a connection attempted.
	    	String dbType = settings.getDatabaseType("Source");
	    	String hostName = settings.getHostName("Source");
	    	String portNumber = settings.getPortNumber("Source");
	    	String dbName = settings.getDatabaseName("Source");
	    	if(dbType == null || hostName==null || portNumber == null || dbName == null) {
	    	throw new SQLException("Source Database parameters are not set properly");
	    	}
	    	 try {
	    	    if(dbType.equalsIgnoreCase("oracle"))
	    		 {
	    			 DriverManager.registerDriver(new oracle.jdbc.OracleDriver());
	    			 String dbString=null;
	    			 // For Oracle, a database name such as "service:X" builds the //host:port/X
	    			 // service-name URL, while a name without a colon builds the host:port:name
	    			 // form.
	    			 String []tokenDbname=dbName.split(":");
	    			 if(tokenDbname.length == 2 && tokenDbname[0].equalsIgnoreCase("service"))
	    				 dbString="jdbc:oracle:thin:@//"+hostName+":"+portNumber+"/"+tokenDbname[1];
	    			 if(tokenDbname.length == 1 )
	    				 dbString="jdbc:oracle:thin:@"+hostName+":"+portNumber+":"+dbName;
	    			 connection = DriverManager.getConnection(dbString,settings.getSourceDbUser(),settings.getSourceDbPassword());
	    			 
	    		 }
	    		 else if(dbType.equalsIgnoreCase("mysql") )
	    		 {
	    			 DriverManager.registerDriver(new com.mysql.jdbc.Driver ());
	    			 connection = DriverManager.getConnection("jdbc:mysql://"+hostName+":"+portNumber+"/"+dbName+"?useUnicode=true&characterEncoding=UTF-8",settings.getSourceDbUser(),settings.getSourceDbPassword());
	    		 }
	    		 else if(dbType.equalsIgnoreCase("sqlserver")) {
	    			 DriverManager.registerDriver(new com.microsoft.sqlserver.jdbc.SQLServerDriver ());
	    			 connection = DriverManager.getConnection("jdbc:sqlserver://"+hostName+":"+portNumber+";sendStringParametersAsUnicode=true;selectMethod=direct;responseBuffering=full;databaseName="+dbName,settings.getSourceDbUser(),settings.getSourceDbPassword());
	    		 }
	    		 else {
	    			 throw new SQLException("Support for database "+dbType+" is not provided");
	    		 }
	    		 }catch(Exception e) {
	    		 System.out.println("Exception in DataBase operation = "+e);
	    		 throw e;
	    	    }
	    
	    }
	    private void loadColumnNames() throws Exception {
	    
	    	// Reads Source column names at index 0, 1, 2 and so on, stopping at the first null, so
	    	// a gap in the numbering ends the list there.
	    	int i=0;
	        while(true) {
	        String columnName = settings.getColumnName("Source",i);
	        i=i+1;
	        if(columnName==null)
	        	break;
	        columnNames.add(columnName);
	        }
	        // At least one column must be configured; an empty list fails the read.
	        if(columnNames.size()==0) {
	        	throw new SQLException("Column Name not set");
	        }
	    	  
	    }    
	     private void closeConnection() throws Exception {
	        connection.close();
	     }
	     /*
		 * sendStatusUpdate()
		 * 
		 * Send a status update to the coordinator.
		 * 
		 */
		private void sendStatusUpdate() {
			MigrationStartMessage startMsg	= null;
			CommandMessage msg					= null;
			long optimalBufferSize			= 0L;
			// Posts a start status to the coordinator through getInputQueue(); the buffer size
			// sent is 0.
			startMsg	= new MigrationStartMessage(ownerName, optimalBufferSize);
			msg			= new CommandMessage(CoordinatorEvent.ThreadStatusUpdate, startMsg);
			getInputQueue().enqueue(msg);
		}

		/**
		 * The count sent is the rows read since the previous report, not a running total, because
		 * run() resets its counter after each call.
		 */
		private void sendProgress(long recordsRead) {
			ReadByteMessage recordsProcessedMsg	= null;
			CommandMessage msg					= null;
			recordsProcessedMsg	= new ReadByteMessage(recordsRead);
			msg			= new CommandMessage(CoordinatorEvent.ThreadStatusUpdate, recordsProcessedMsg);
			getInputQueue().enqueue(msg);
		}
		
		/**
		 * Throws SQLException when the type is absent from the list for the source database.
		 * ArrayList.contains compares with equals, so case matters: the SQL Server names are lower
		 * case, the others upper case. The returned false carries no meaning; acceptance is
		 * signalled only by not throwing.
		 */
		private boolean checkDataType(String datatype) throws Exception {
		  if (this.settings.getDatabaseType("Source").equalsIgnoreCase("oracle"))
		  {
		   ArrayList oracleDataType = new ArrayList();
		   oracleDataType.add("NUMBER");
		   oracleDataType.add("CHAR");
		   oracleDataType.add("VARCHAR2");
		   oracleDataType.add("DATE");
		   oracleDataType.add("TIMESTAMP");
		   if(!oracleDataType.contains(datatype)) {
			   throw new SQLException("Oracle datatype " + datatype + " is not supported");
		   }
		  }
		  else if (this.settings.getDatabaseType("Source").equalsIgnoreCase("mysql"))
		  {
		   ArrayList mysqlDataType = new ArrayList();
		     mysqlDataType.add("CHAR");
		     mysqlDataType.add("VARCHAR");
		     mysqlDataType.add("INT");
		     mysqlDataType.add("INTEGER");
		     mysqlDataType.add("SMALLINT");
		     mysqlDataType.add("TINYINT");
		     mysqlDataType.add("MEDIUMINT");
		     mysqlDataType.add("BIGINT");
		     mysqlDataType.add("FLOAT");
		     mysqlDataType.add("DECIMAL");
		     mysqlDataType.add("DOUBLE");
		     mysqlDataType.add("DATETIME");
		     mysqlDataType.add("DATE");
		     mysqlDataType.add("TIMESTAMP");
		    if(!mysqlDataType.contains(datatype)) {
		    	throw new SQLException("MySQL datatype " + datatype + " is not supported");
		    }
		  }
		  else if (this.settings.getDatabaseType("Source").equalsIgnoreCase("sqlserver"))
		  {
		   ArrayList sqlserverDataType = new ArrayList();
		   sqlserverDataType.add("int");
		   sqlserverDataType.add("bigint");
		   sqlserverDataType.add("tinyint");
		   sqlserverDataType.add("smallint");
		   sqlserverDataType.add("float");
		   sqlserverDataType.add("real");
		   sqlserverDataType.add("decimal");
		   sqlserverDataType.add("numeric");
		   sqlserverDataType.add("char");
		   sqlserverDataType.add("varchar");
		   sqlserverDataType.add("nchar");
		   sqlserverDataType.add("nvarchar");
		   sqlserverDataType.add("datetime");
		   sqlserverDataType.add("date");		   	   		   
		   if(!sqlserverDataType.contains(datatype)) {
			 throw new SQLException("SQLServer datatype " + datatype + " is not supported");
			   }
		  }
		  return false;
		 
		 }
		
		/**
		 * Only mask formats 1, 3, 4 and 7 are accepted for DATE columns; any other value fails the
		 * read.
		 */
		private void checkDateFormat(Integer dataFormat) throws Exception {
			if((!dataFormat.equals(1))&&(!dataFormat.equals(7))&&(!dataFormat.equals(3))&&(!dataFormat.equals(4))) {
				throw new SQLException("Format " + dataFormat + " not supported for Date datatype");
			}
		}

	   
	    @Override
	    public void run() {
			ColumnBatch chunk		= null;
			String tableName  		= null;
			long	recordsRead	= 0L;
		  	setState(ThreadState.Started);
		    int 	rowsInChunk		= 0;
		    try {
			openConnection();
			sendStatusUpdate();
			tableName =settings.getTableName("Source");
			if(tableName == null) {
			throw new SQLException("Table Name not set");
			} 
			loadColumnNames();
			connection.setAutoCommit(false);
		  	// The thread limit becomes the number of configured columns, and after the query the
		  	// batch limit becomes the table's full column count.
		  	settings.setThreadLimit(columnNames.size());
		  	// Every table column is selected, so values are indexed by table position; configured
		  	// columns only decide which positions are recorded with addColumnIndex.
		  	String SQL="SELECT  * FROM "+tableName;
		  	int columnCount;
		    PreparedStatement preparedStatement=connection.prepareStatement(SQL);
		    // The fetch size equals the chunk size, asking the driver to fetch about one chunk per
		    // round trip.
		    preparedStatement.setFetchSize(settings.getBatchSize());
			String sourceDBType = settings.getDatabaseType("Source");
			ResultSet rs= preparedStatement.executeQuery(); 
			 ResultSetMetaData rsmd = rs.getMetaData();
			 columnCount = rsmd.getColumnCount();
			 settings.setBatchLimit(columnCount);
		    // For MySQL and Oracle the types come from result-set metadata; addArgument is called
		    // once per column in order, so getArgument(col) later gives the type of result-set
		    // column col+1.
		    if(sourceDBType.equalsIgnoreCase("mysql") || sourceDBType.equalsIgnoreCase("oracle")) {
		        for(int i=0; i<columnCount;i++) {
		        	String columnName = rsmd.getColumnName(i+1);
		        	settings.addArgument(rsmd.getColumnTypeName(i+1)); //storing datatype to an array
		        	if(columnNames.contains(columnName)) {
		        	settings.addColumnIndex(i+1); //storing column position to an array
	        	}
	        	// Keys are lower-cased because the configured names are lower-cased at lookup too.
	        	// The stored position is 0-based, while addColumnIndex receives the 1-based one.
	        	this.columnIndexMap.put(columnName.toLowerCase(), i+":"+rsmd.getColumnTypeName(i+1));
	        }
		       }
		    else if(sourceDBType.equalsIgnoreCase("sqlserver")) {
		    	// For SQL Server the types come from the catalog, one row per column ordered by
		    	// column_id, filling the argument list, positions and map the same way as the
		    	// metadata branch.
		    	String sql = "SELECT DISTINCT t.Name 'Data type' "
		    			+ ", c.name 'ColumnName' "
		    			+ ", c.column_id "
		    			+ "FROM sys.columns c "
		    			+ "INNER JOIN sys.types t\t"
		    			+ " ON c.user_type_id = t.user_type_id "
		    			+ " LEFT OUTER JOIN sys.index_columns ic"
		    			+ " ON  ic.object_id = c.object_id"
		    			+ " AND ic.column_id = c.column_id "
		    			+ " LEFT OUTER JOIN  sys.indexes i"
		    			+ " ON ic.object_id = i.object_id"
		    			+ " AND ic.index_id = i.index_id "
		    			+ "WHERE  c.object_id = OBJECT_ID('"+tableName+"') "
		    			+ "ORDER BY c.column_id";   
		        PreparedStatement stmt = connection.prepareStatement(sql);
		        ResultSet rset = stmt.executeQuery();
		     	int columnIndex = 0;
		        while (rset.next()) {   
		       	String name = rset.getString(2);
		       	settings.addArgument(rset.getString(1)); //storing datatype to an array
		        if(columnNames.contains(name)) {
		        	settings.addColumnIndex(columnIndex+1); //storing column position to an array
		        }
		       	this.columnIndexMap.put(name.toLowerCase(), columnIndex + ":" + rset.getString(1));
		       	columnIndex++;
		        } 
		        if(rset != null) {
		       	  rset.close();
		        }
		        if(stmt != null) {
		       	  stmt.close();
		        }
		    	
		    }
		    
		    	// Each configured name must exist in the table and the names must follow table
		    	// order: for a table (A, B), configuring B then A gives positions 1 then 0 and
		    	// fails. Equal positions are let through.
		    	int lastColumnIndex = 0;
		    	int index = 0;

		    	for (Iterator iter = columnNames.iterator(); iter.hasNext();) {

		    	    String columnName = (String)iter.next();

		    	    String mappingData = (String) this.columnIndexMap.get(columnName.toLowerCase());
		    	    if(mappingData == null) { //checks whether column name entered by user is correct or not. If not correct, throws error
		    	    throw new SQLException("Invalid Source Column Name "+columnName);
		    	    }
		    	    // The position is the text before the colon, e.g. 1 from "1:DATE", and the
		    	    // type is the text after it.
		    	    int columnIndex = Integer.parseInt(mappingData.substring(0, mappingData.indexOf(":")));

		    	    if (lastColumnIndex > columnIndex) { //comparing column index of Table to column index of Mapping in config file
		    	    throw new SQLException("Sequence of Source.Column Property doesn't match column sequence of Source Table");
		    	    }
		    	    lastColumnIndex = columnIndex;

		    	    // index counts configured columns, so the first configured DATE column uses
		    	    // getMaskFormat of its place in the configuration, starting at 0.
		    	    String columnDatatype = mappingData.substring(mappingData.indexOf(":") +1);
		    	    if(columnDatatype.equalsIgnoreCase("DATE")) {
		    	    	checkDateFormat(settings.getMaskFormat(index));
		    	    }
		    	    index++;
		    	    }


		    	     // Every table column's type is checked, not only configured ones, since
		    	     // SELECT * reads them all.
		    	     for (Map.Entry entry : (Set<Map.Entry>) this.columnIndexMap.entrySet()) { //checking for valid datatypes
		    	        String datatype=(String) entry.getValue();
		    	        datatype = datatype.substring(datatype.indexOf(":")+1);
		    	        checkDataType(datatype);		    	        
		    	      } 
		     
		    	    while(rs.next()) 
		    	    { 	
		    	    	// An abort command ends the loop at once; a status request only logs the
		    	    	// summary.
		    	    	CommandMessage cmd = receiveMessage();
		    	    	if(cmd != null) {
		    	    		if(cmd.getType() == CoordinatorEvent.CoordinatorAbort) {
		    	    			debug("Abort command received. Exiting.");
		    	    			setState(ThreadState.Aborted);
		    	    			break;
		    	    		} else if(cmd.getType() == CoordinatorEvent.CoordinatorStatus) {
		    	    			debug(getSummary());
		    	    		}
		    	    	}
		    	    startTimer();
		    	    // A new batch with the next chunk number is created on the first row of each
		    	    // chunk.
		    	    if(rowsInChunk == 0)  { 
		    	    chunk = new	ColumnBatch(chunkCounter++);
		    	    }
		    	    ArrayList row = new ArrayList();
		    	    for(int col=0;col<columnCount;col++) //add data from result set to Array and then to Arraylist
		    	    {
		    	    // Null values become empty strings; DATE, TIMESTAMP and DATETIME values become
		    	    // epoch milliseconds, SQL Server DATE through getDate and all others through
		    	    // getTimestamp; remaining types keep the getObject value.
		    	    if(rs.getObject(col+1)==null) {
		    	    	row.add(""); //add default value if null
		    	    }
		    	    else if(settings.getArgument(col).equalsIgnoreCase("DATE")) {
		    	    	if(sourceDBType.equalsIgnoreCase("sqlserver")) {
		    	    	row.add(rs.getDate(col+1).getTime());
		    	    	}
		    	    	else {
		    	    	row.add(rs.getTimestamp(col+1).getTime());
		    	    	}
		    	       
		    	    }
		    	    else if(settings.getArgument(col).equalsIgnoreCase("TIMESTAMP")) {
		    	    	row.add(rs.getTimestamp(col+1).getTime());
		    	    }	
		    	    else if(settings.getArgument(col).equalsIgnoreCase("DATETIME")) {
		    	    	row.add(rs.getTimestamp(col+1).getTime());
		    	    }
					else {  
		    	    row.add(rs.getObject(col+1));    
		    	    }    
		    	    }
		    	    chunk.addRow(rowsInChunk,row); //adding row to the Chunk object
		    	    rowsInChunk++;
		    	    recordsRead++;
		    	    // A full chunk is queued with chunk.getChunkNumber() as its priority, and
		    	    // progress reports the rows read since the last report. Resetting rowsInChunk
		    	    // makes the next row start a new chunk.
		    	    if(rowsInChunk == settings.getBatchSize()) { //storing chunk to priority queue
		    	    PriorityItem item = new PriorityItem(chunk.getChunkNumber(), chunk);
					chunkSink.enqueue(item);
					sendProgress(recordsRead);
					recordsRead = 0L;
		    	    rowsInChunk = 0;
		    	    }
			    	stopTimer();
		    		
		    	    }
		    	      
		    	    // The partly filled last chunk is queued here, also after an abort break, so
		    	    // rows already read are still sent; 2500 rows with batch size 1000 end with
		    	    // chunk 2 holding 500 rows.
		    	    if(rowsInChunk !=0)
		    	    {
					startTimer();
			    	PriorityItem item = new PriorityItem(chunk.getChunkNumber(), chunk);
			    	chunkSink.enqueue(item);
					sendProgress(recordsRead);
			    	stopTimer();
			
		    	    } 		

		    	    rs.close();
		    	    closeConnection();
		    	   
		    	    }
		    catch(Exception e) {
				// Any failure closes the connection, ignoring errors from the close itself, sets
				// Aborted and posts DataBaseReadError; the Aborted state also stops the completion
				// message below.
				log(e.toString());
				try {
					if(connection != null) connection.close();
				} catch(SQLException closeError) {
				}
				setState(ThreadState.Aborted);
				CommandMessage msg	= new CommandMessage(CoordinatorEvent.DataBaseReadError);
				getInputQueue().enqueue(msg);
				log("Exception encountered. Exiting.");
			}

			// Completion is sent only when neither an abort command nor an exception set the
			// Aborted state.
			if (getWorkerState() != ThreadState.Aborted) {
				setState(ThreadState.Completed);
				CommandMessage msg	= new CommandMessage(CoordinatorEvent.DataBaseReadComplete);
				sendMessage(msg);
			}
	}
	/*
	 * getSummary()
	 * 
	 * Return a summary of the state of this task.
	 */
	@Override
	public String getSummary() {
		return getWorkerState() + ". " +
			chunkCounter + " chunk(s), " + getElapsedTime() + " msec elapsed";
		}
}
