package com.drametix.token.migration;

final class WorkerFactory {

	/**
	 * Maps the command-line flag to its coordinator. Any other flag returns null, so callers must
	 * check the flag first, as main does.
	 */
	public static WorkerThread createWorker(String decisionParameter) throws Exception {
		WorkerThread thread = null;

		if (decisionParameter.equals("-t")) {
			thread = new DecryptionCoordinator();
		} // if (decisionParameter.equals("-t"))
		else if (decisionParameter.equals("-d")) {
			thread = new DeTokenizerCoordinator();
		} // else if (decisionParameter.equals("-d"))
		else if (decisionParameter.equals("-ftf")) {
			thread = new MaskingCoordinator();
		} // else if (decisionParameter.equals("-ftf"))
		else if (decisionParameter.equals("-dtd")) {
			thread = new MaskDbCoordinator();
		} // else if (decisionParameter.equals("-dtd"))

		return thread;
	} // public WorkerThread createWorker(String decisionParameter)
} // class WorkerFactory
