package com.drametix.token;

import com.drametix.token.BatchErrorHandler.ErrorHandler;

/**
 * Keeps the errors of a batch whose rows run on several threads: each call reaches the collecting
 * handler one at a time.
 */
class SavingBatchErrorHandler implements ErrorHandler {
	private final ErrorHandler handler;

	SavingBatchErrorHandler(ErrorHandler handler) {
		this.handler = handler;
	}

	public synchronized void setBatchError(String msg) throws TokenException {
		handler.setBatchError(msg);
	}

	public synchronized void setBatchError(TokenException e) throws TokenException {
		handler.setBatchError(e);
	}

	public synchronized void setRowError(int index, String message) throws TokenException {
		handler.setRowError(index, message);
	}

	public synchronized int getCountRowErrors() {
		return handler.getCountRowErrors();
	}

	public boolean saveExceptions() {
		return true;
	}

	public synchronized TmResult toTmResult(String[] output) {
		return handler.toTmResult(output);
	}
}
