/*
 * Runs a subclass's recognize step on a background thread against a recognition context, then
 * posts one empty message to a caller's handler. The context and both handlers must be set before
 * start(), because run uses them without null checks.
 */
package com.mitavik.mobile.ocr4;

import android.os.Handler;
import android.os.Message;

abstract class WorkThread extends Thread {
	
	protected Context recognitionContext = null;
	
	protected Handler finishedCallbackHandler = null;

	protected Handler errorCallbackHandler = null;
	
	void setRecognitionContext(Context _recognitionContext) {
		recognitionContext = _recognitionContext;
	}
	
	void setFinishedHandler(Handler _finishedCallbackHandler) {
		finishedCallbackHandler = _finishedCallbackHandler;
	}

	void setErrorHandler(Handler _errorCallbackHandler) {
		errorCallbackHandler = _errorCallbackHandler;
	}
	
	@Override
	public void run() {
		Handler callbackHandler = finishedCallbackHandler;
		try {
			recognize();
		} catch(Exception e) {
			// On failure, reporting switches to the error handler and the exception text is passed
			// to the context.
			callbackHandler = errorCallbackHandler;
			recognitionContext.setErrorMessageIfNoResults(e.toString());
		}
		// Runs after both success and failure, before the handler message is sent.
		recognitionContext.recognitionFinished();
		Message message = callbackHandler.obtainMessage();
		callbackHandler.sendMessage(message);
	}
	
	protected abstract void recognize() throws Exception;

}
