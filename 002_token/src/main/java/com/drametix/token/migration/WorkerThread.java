/*
 * Base for the pipeline threads. Each holds a name, a lifecycle state that starts at Created, two
 * command queues, and a PerfCounter used both as a timer and as a processed-item counter. A worker
 * sends by adding to its inputQueue and receives by polling its outputQueue, which is the queue
 * the coordinator's broadcast writes to. Subclasses supply getSummary.
 */
package com.drametix.token.migration;

//////////////////////////////////////////////////////////////////////////////
abstract class WorkerThread extends Thread
{
    ///////////////////////////////////////////////////////////////////////
    // private and protected data.
    ///////////////////////////////////////////////////////////////////////
    protected boolean verbose = false;

    protected ThreadState state = null;
    protected CommandQueue inputQueue = null;
    protected CommandQueue outputQueue = null;

    protected PerfCounter timer = null;

    ///////////////////////////////////////////////////////////////////////
    // constructor
    ///////////////////////////////////////////////////////////////////////
    public WorkerThread(String name, CommandQueue inputQueue, CommandQueue outputQueue)
    {
        super(name);
        this.inputQueue = inputQueue;
        this.outputQueue = outputQueue;
        state = ThreadState.Created;
        // The counter name wraps the thread name, so a thread named FileWriter gets
        // PCFileWriterProcessingTime.
        timer = new PerfCounter("PC" + name + "ProcessingTime");
    }

    ///////////////////////////////////////////////////////////////////////
    // protected methods.
    ///////////////////////////////////////////////////////////////////////
    protected void sendMessage(CommandMessage message)
    {
        inputQueue.add(message);
    }

    protected CommandMessage receiveMessage()
    {
        return outputQueue.poll();
    }

    protected CommandQueue getInputQueue()
    {
        return inputQueue;
    }

    protected CommandQueue getOutputQueue()
    {
        return outputQueue;
    }

    public ThreadState getWorkerState()
    {
        return state;
    }

    ////////////////////////////////////////////////////////////////////
    // Protected and private methods.
    ////////////////////////////////////////////////////////////////////
    protected void setState(ThreadState value)
    {
        state = value;
    }

    protected void log(String text)
    {
        System.out.println(getName() + ": " + text);
    }

    protected void debug(String text)
    {
        if (verbose)
        {
            log(text);
        }

    }

    /**
     * Counts only finished start and stop intervals; a running timer adds nothing until stopTimer.
     */
    protected long getElapsedTime()
    {
        return timer.getTotalMillis();
    }

    protected void startTimer() throws Exception
    {
        timer.start();
    }

    protected void stopTimer() throws Exception
    {
        timer.stop();
    }

    protected void addCount(Long count)
    {
        timer.addCount(count);
    }

    protected long getProcessedCount()
    {
        return timer.getCount();
    }

    public abstract String getSummary();

}
