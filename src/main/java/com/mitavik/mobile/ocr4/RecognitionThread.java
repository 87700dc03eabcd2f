/*
 * Performs the recognition step by asking the context to recognize its image.
 */
package com.mitavik.mobile.ocr4;

class RecognitionThread extends WorkThread {
	
	@Override
	protected void recognize() throws Exception {
		recognitionContext.RecognizeImage();
	}

}
