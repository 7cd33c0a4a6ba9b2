package com.drametix.token.mtops;

import java.util.ArrayList;
import java.util.List;

/**
 * Divider of work among individual tasks.
 * 
 * @see PartitionedValues
 * 
 */
class Partitioner {
    /** Collection of individual task sizes for the work */
    private List partitionSizes = null;

    /**
     * Default constructor.
     */
    Partitioner() {
        super();
    }

    /**
     * Computes total work to each partition and if work is at most 2000 then one partition is used.
     * Any remainder is added to the first partition.
     * 
     * 
     * @param dataLength
     *		Quantity of work
     * @param numberOfPartitions
     *      Number of threads used for work
     */
    void computePartitions(int dataLength, int numberOfPartitions) {
        // Up to 2000 values always go to a single partition, whatever count was requested. Zero
        // values give one partition of size 0.
        if(dataLength<=2000) {
            partitionSizes = new ArrayList(1);
            partitionSizes.add(dataLength);
        }
        else {
            int data = 0;
            int remainder = 0;


            // numberOfPartitions must be positive here, or the division throws.
            data = dataLength/numberOfPartitions;

            if (dataLength % numberOfPartitions!=0) {
                // Example: 2003 values in 4 partitions give 500 each, with the remainder of 3
                // added to the first partition, so the sizes are 503, 500, 500, 500.
                remainder = dataLength - (numberOfPartitions * data);
            }
            partitionSizes = new ArrayList(numberOfPartitions);

            for(int n=0; n<numberOfPartitions; n++) {
                if(n==0) {
                    partitionSizes.add(data+remainder);
                }
                else {
                    partitionSizes.add(data);
                }
            }
        }
    }

    /**
     * Get the number of partitions
     * 
     * @return
     * 		The number of threads to use for work
     */
    int getPartitionCount() {
        return partitionSizes.size();
    }

    /**
     * Gets the amount of work given to a thread
     * 
     * @param index
     * 		Index of the partition
     * @return
     * 		Amount of work to assign to given partition
     */
    int getPartitionSize(int index) {
        return (Integer)partitionSizes.get(index);
    }
}
