package com.drametix.token;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Builds ErrorHandler instances for batch operations: one collects batch and row errors into a
 * TmResult, the other throws on the first error.
 */
public class BatchErrorHandler {

	/**
	 * 
	 * Creates an ErrorHandler instance
	 * 
	 * @param saveExceptions
	 *            true to collect errors in the result instead of throwing
	 * @param result
	 *            the result to fill, a new one if null
	 * @return an ErrorHandler instance
	 */
	public static ErrorHandler Create(final boolean saveExceptions,
			final TmResult result) {

		// With saveExceptions the handler is wrapped in SavingBatchErrorHandler, and errors are
		// reported through toTmResult instead of being thrown.
		if (saveExceptions) {

			return new SavingBatchErrorHandler(new ErrorHandler() {
				private TmResult tmResult = null;

				private String batchError = null;

				private ArrayList rowIndexes = new ArrayList();

				private ArrayList rowMessages = new ArrayList();

				{// init block
					// Row errors already recorded in a passed-in result are copied in first, so
					// toTmResult reports them together with new ones.
					if (result == null) {
						tmResult = new TmResult();
					} else {
						this.tmResult = result;
						if (result.getStatusRowError()) {
							Collections.addAll(rowIndexes, result
									.getErrorIndex());
							Collections.addAll(rowMessages, result
									.getErrorMessage());
						}
					}
				}

				public void setBatchError(final String msg)
						throws TokenException {
					this.batchError = msg;
					// statusType 1 marks a batch error; it stays ahead of any row errors in
					// toTmResult.
					tmResult.statusType = 1;
				}

				public void setBatchError(final TokenException e)
						throws TokenException {
					this.batchError = e.getLocalizedMessage();
					tmResult.statusType = 1;
				}

				public void setRowError(final int index, final String msg)
						throws TokenException {

					this.rowIndexes.add(Integer.valueOf(index));
					this.rowMessages.add(msg);
					// statusType 2 marks row errors, but a batch error, whether set earlier or
					// later, still wins in toTmResult.
					tmResult.statusType = 2;
				}

				public int getCountRowErrors() {
					return rowIndexes.size();
				}

				public TmResult toTmResult(final String[] output) {
					tmResult.output = output;
					// A batch error takes precedence: collected row errors are not written and
					// statusType ends as 1.
					if (this.batchError != null) {
						tmResult.statusType = 1;
						tmResult.batchErrorMessage = this.batchError;
						return tmResult;
					} else {
						if (rowIndexes.size() > 0) {

							tmResult.statusType = 2;

							tmResult.errorIndex = (Integer[]) this.rowIndexes
									.toArray(new Integer[this.rowIndexes
											.size()]);

							tmResult.errorMessage = (String[]) this.rowMessages
									.toArray(new String[this.rowMessages
											.size()]);

							return tmResult;

						} else {
							// No errors of either kind gives statusType 0.
							tmResult.statusType = 0;
							return tmResult;
						}
					}
				}

				public boolean saveExceptions() {
					return true;
				}
			});

		} else {
			// Without saveExceptions every error is thrown at once, so no row errors are ever
			// counted.
			return new ErrorHandler() {
				private TmResult tmResult = null;

				{// init block
					if (result == null) {
						tmResult = new TmResult();
					} else {
						this.tmResult = result;
					}
				}

				public void setBatchError(final String msg)
						throws TokenException {
					throw new TokenException(msg);
				}

				public void setBatchError(final TokenException e)
						throws TokenException {
					throw e;
				}

				public void setRowError(final int index, final String msg)
						throws TokenException {
					throw new TokenException(msg);
				}

				public int getCountRowErrors() {
					return 0;
				}

				public boolean saveExceptions() {
					return false;
				}

				public TmResult toTmResult(final String[] output) {
					tmResult.output = output;
					return tmResult;
				}
			};
		}
	}

	/**
	 * Creates an ErrorHandler instance
	 * 
	 * @param saveExceptions
	 *            true to collect errors in the result instead of throwing
	 * @return an ErrorHandler instance
	 */
	public static ErrorHandler Create(final boolean saveExceptions) {
		// Always passes a fresh TmResult, so the null branch in Create is not reached from here.
		return Create(saveExceptions, new TmResult());
	}

	/**
	 * 
	 * A handler for errors during batch
	 * 
	 * processes.
	 *
	 */
	public interface ErrorHandler {

		public abstract void setBatchError(String msg) throws TokenException;

		/**
		 * 
		 * sets a batch error
		 * 
		 * @param e
		 *            the exception
		 * 
		 * @throws TokenException
		 *             if no 'save exceptions'
		 */
		public abstract void setBatchError(TokenException e)
				throws TokenException;

		/**
		 * 
		 * Sets a row error
		 * 
		 * @param index
		 *            the index
		 * 
		 * @param message
		 *            the error message
		 * 
		 * @throws TokenException
		 *             if no 'save exceptions'
		 */
		public abstract void setRowError(int index, String message)
				throws TokenException;

		/**
		 * Gets the number of row errors
		 * 
		 * @return int
		 */
		public abstract int getCountRowErrors();

		/**
		 * 
		 * Returns true if exceptions should be saved.
		 * 
		 * @return true if exceptions should be saved.
		 */
		public abstract boolean saveExceptions();


		/**
		 * Builds the result for the given output
		 * 
		 * @param output
		 * @return TmResult
		 */
		public abstract TmResult toTmResult(String[] output);

	}
}
