/*
 * Runs a worker loop that takes ColumnBatch chunks from an input queue, formats and trims each one
 * with formatRows and trimValues, and passes the same item on to an output queue. Between chunks
 * it checks its command queue for abort, file-read-complete and status messages. It stops once the
 * read-complete notice has arrived and the input queue returns nothing, then reports
 * BatchHandlerComplete; any exception ends the loop and reports BatchHandlerError instead.
 */
package com.drametix.token.migration;

import com.ingrian.security.nae.NAESession;

import java.util.HashMap;

class DecryptorCommandThread extends WorkerThread {

    private MigrationSettings lockHolder = null;
    
    private TokenQueue inputQueue8 = null;
    private TokenQueue outputQueue8 = null;
    
    private boolean readFileIsComplete = false;
    
    private Long chunksProcessed = 0L;
    private NAESession session = null;
    
    private HashMap columnCache = null;
    private HashMap lengthCache = null;
    
// -----------------------------------------------
    
    public DecryptorCommandThread(String name, CommandQueue cq, TokenQueue vq, TokenQueue wq, NAESession samp) {
        
        super(name, cq, new CommandQueue("BatchDecryptorCommandQ"));
        
        inputQueue8 = vq;         // input/create - raw data chunks
        
        outputQueue8 = wq;        // output/write - raw data chunks
        
        readFileIsComplete = false;
        
        lockHolder = MigrationSettings.getInstance();
                
        session = samp;
        
        columnCache = new HashMap();
 
        lengthCache = new HashMap();
        
    } // end of constructor
    
    @Override
    public void run() {
        
        setState(ThreadState.Started);
        
        try {       // catches exceptions
            
            // Control messages are checked before each take, so the read-complete flag can be set
            // while the loop is still waiting for chunks.
            while (true) {
                
             // check queue for control message
                
                CommandMessage message = receiveMessage();
                
                if (message != null) {
                    
                 // handle control command message
                    
                    if (message.getType() == CoordinatorEvent.CoordinatorAbort) {
                        
                        debug("Abort command received. Exiting.");
                        
                        setState(ThreadState.Aborted);
                        
                        return;
                        
                    }
                    
                    else if (message.getType() == CoordinatorEvent.CoordinatorFileReadComplete) {
                        
                        readFileIsComplete = true;
                        
                    }
                    else if (message.getType() == CoordinatorEvent.CoordinatorStatus) {
                        
                        debug(getSummary());
                        
                    }
                }
                
         // take token chunk from input queue
                
                PriorityItem pack = inputQueue8.take();
                
                // Chunks queued before the read-complete notice are still drained, because the
                // loop leaves only when the flag is set and take returns nothing.
                if (pack == null) {     // queue empty
                    
                    if (readFileIsComplete) break;
                    
                    else continue;
                 
                }
                
                // Counts processed chunks for getSummary.
                Long chunkId = chunksProcessed++;
                
                ColumnBatch chunk = (ColumnBatch) pack.getPayload();
                
                startTimer();
                
                // formatRows must run first because trimValues builds values from formattedRows,
                // and only on its first call.
                chunk.formatRows();
                
                chunk.trimValues();
                
                debug("Chunk: " + pack.getPriority() + ", Rows: " + chunk.getRowCount() + ", Columns: " + chunk.getColumnCount());

                stopTimer();
                
                // The same item is forwarded, so the chunk keeps its priority in the output queue.
                outputQueue8.enqueue(pack);
               
            } // outer while
            
            // Reached only through the break above, after the input queue has been drained.
            getInputQueue().enqueue(new CommandMessage(CoordinatorEvent.BatchHandlerComplete));
            
            setState(ThreadState.Completed);
            
            debug("No packs in queue and file read complete. Exiting.");
                        
        }
        
        catch (Exception e) {
            
            // Any exception ends the whole thread, and the chunk being processed is not forwarded.
            log(e.toString());
        
            setState(ThreadState.Aborted);
        
            getInputQueue().enqueue(new CommandMessage(CoordinatorEvent.BatchHandlerError));
            
            log("Exception encountered. Exiting.");
            
        }
            
    } // end of run()

    /**
     * Get computation status
     * 
     * @return - String of state, chunk count and elapsed time
     */
    @Override
    public String getSummary() {
        
        return getWorkerState() + ". " + chunksProcessed + " chunk(s), "  + getElapsedTime() + " msec elapsed";

    }
    
} // end of class DecryptorCommandThread
