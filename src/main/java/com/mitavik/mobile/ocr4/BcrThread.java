/*
 * Overrides the recognition step to run business card recognition through the shared context.
 */
package com.mitavik.mobile.ocr4;

class BcrThread extends WorkThread
{

	@Override
	protected void recognize() throws Exception
	{
		recognitionContext.RecognizeBusinessCard();
	}

}
