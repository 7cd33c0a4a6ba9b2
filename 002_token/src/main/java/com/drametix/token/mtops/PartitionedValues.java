package com.drametix.token.mtops;

/**
 * Wrapper class for holding the data partitions for each thread.
 * 
 */
class PartitionedValues {
  /** Part of the data together with its position in the whole */
  static class Slice {
    String[] values = null;
    int offset = 0;
  }

  /** Data to partition */
  String[] values = null;

  /** Calculator of partitions */
  Partitioner partitioner = null;

  /**
   * Constructor setting up data to partition.
   * 
   * @param values Data to partition
   * @param partitioner Calculator of partitions
   */
  PartitionedValues(String[] values, Partitioner partitioner) {
    this.values = values;
    this.partitioner = partitioner;
  }

  /**
   * Gets the slice of the data that can be executed by thread identified by index.
   * 
   * @param index Index of thread, which is also index of slice to use
   * @return
   * 		The slice of the data that the thread can execute
   */
  Slice getSlice(int index) {
    // Null or empty data gives a slice with null values and offset 0.
    Slice slice = new Slice();


    if(values == null  || values.length == 0) {
      return slice;
    }

    int index0 = 0;
    int index1 = 0;

    // Adds up the sizes of partitions 0 to index, so index0 ends at the slice's start. Example:
    // with sizes 503, 500, 500, 500 and index 2, index0 is 1003 and index1 is 1503.
    for(int n=0; n<(index+1); n++) {
      index0 = index1;
      index1 += partitioner.getPartitionSize(n);
    }

    slice.values = new String[partitioner.getPartitionSize(index)];
    slice.offset = index0;
    // Throws if values is shorter than the partition sizes assume, for example when customData is
    // shorter than the data it was partitioned for.
    System.arraycopy(values, index0, slice.values, 0, slice.values.length);

    return slice;
  }

  /**
   * Writes the processed data of a slice into processedData at the slice's offset.
   * 
   * @param processedData Output array to write post process data into
   * @param slice Slice that can be merged with processedData
   */
  void mergeSlice(String[] processedData, Slice slice) {
    // slice.values must be non-null. The offset is the one set by getSlice.
    System.arraycopy(slice.values, 0, processedData, slice.offset, slice.values.length);
  }
}
