package com.drametix.token.mtops;

import com.drametix.token.TokenException;

/**
 * Master abstract class for handling threaded cryptographic operations.
 * 
 */
public abstract class TmThreadOpManager {
    /** Number of partitions to divide work */
    protected int _numberOfPartitions = 4;

    /** The data to perform crypto operation on */
    protected String[] _values = null;

    /** The data to initialize object with that may be needed during crypto operation */
    private String[] customData = null;

    /** Class providing TM specific data and logic */
    protected TmCallableOp.TMThreadData _threadData = null;

    /** Object for getting silces of data values */
    protected PartitionedValues _sapValues = null;

    /** Object for getting silces of custom values */
    protected PartitionedValues _sapCustomData = null;

    /**
     * Constructor for creating manager for performing threaded cryptographic operations.  The "values" must have the same length
     * as the customData array.
     * 
     * @param threadData
     * 		Object for providing TM specific data and logic
     * @param numberOfPartitions
     * 		Number of threads to use
     * @param values
     * 		Data to prform crypto operations on
     * @param customData
     * 		Data to pass to implementing class for tracking crypto metadata
     */
    public TmThreadOpManager(TmCallableOp.TMThreadData threadData, int numberOfPartitions, String[] values, String[] customData) {
        _threadData = threadData;
        _numberOfPartitions = numberOfPartitions;
        _values = values;
        this.customData = customData;
        initPartitions();
    }

    /**
     * Instantiate partition related data.
     */
    private void initPartitions() {
        Partitioner pr = new Partitioner();
        // _values must be non-null here. customData is cut with the same partition sizes, so it
        // must be null, empty, or at least as long as _values.
        pr.computePartitions(_values.length, _numberOfPartitions);
        _sapValues = new PartitionedValues(_values,pr);
        _sapCustomData = new PartitionedValues(customData,pr);
        // The partitioner can use fewer partitions than requested, for example one when there are
        // at most 2000 values. The count is therefore replaced with the real one, because
        // runAndWait sizes its arrays and loops from it.
        _numberOfPartitions = pr.getPartitionCount();
    }

    /**
     * Runs and waits for worker threads to completed.
     * 
     * @return
     * 		Processed data
     */
    public abstract String[] runAndWait() throws TokenException;
}
