/*
 * Wraps an OCR Manager to read one line of text from a bitmap image. initializeMitavikOcr creates
 * the Manager, setOcrReadingLanguage turns integer language codes into a LanguageSelection and
 * applies it, and mitavikRecognizeImageBmp reapplies that selection, starts recognition with this
 * object as callback and polls until it ends. The finished and failed callbacks share m_OcrOk and
 * m_OcrResult with that polling method, which returns the line nearest the image's vertical middle
 * with trailing and repeated line separators removed. Calls must come in that order, since the
 * later steps use Manager.getExistingInstance and the stored selection.
 */
package com.gartenex.cpen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.mitavik.mobile.ocr4.Manager;
import com.mitavik.mobile.ocr4.RecognitionCallback;
import com.mitavik.mobile.ocr4.RecognitionLanguage;
import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrTextBlock;
import com.mitavik.mobile.ocr4.layout.MocrTextLine;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CTMobileOcrEngine implements RecognitionCallback
{
	private String LOG_TAG = "MobileOcrEngine";
	private Context m_Context = null;
	/**
	 * Set only by finished; mitavikRecognizeImageBmp clears it before each run and reads it after
	 * polling.
	 */
	private boolean m_OcrOk = false;
	/**
	 * Layout from the last finished callback, or null when none came or the result was not a
	 * MocrLayout.
	 */
	private MocrLayout m_OcrResult = null;
	/**
	 * Selection from the last setOcrReadingLanguage call; each recognition reapplies it, so it
	 * must be set before the first image.
	 */
	private LanguageSelection m_langSel = null;
    
    private final String MobileOCREngineTrialVersionKey_PrevVer = "<MITAVIK_TRIAL_LICENSE_KEY>";
    private final String MobileOCREngineTrialVersionKey = "<MITAVIK_TRIAL_LICENSE_KEY>";
    /**
     * These three keys are the ones passed to Manager.instance.
     */
    private final String MobileOCREngine_GARTENEX_Key = "<MITAVIK_LICENSE_KEY>";
    private final String MobileOCREngine_GARTENEX_CJK_Key = "<MITAVIK_CJK_LICENSE_KEY>";
    private final String MobileOCREngine_GARTENEX_CYR_Key = "<MITAVIK_CYR_LICENSE_KEY>";
    
    
	public CTMobileOcrEngine()
	{
	}

	/**
	 * Progress notifications are only logged.
	 */
	public void called(int arg0, int arg1)
	{
		Log.d(LOG_TAG, "Method: called(...)");
	}
	
	public void finished(Object result)
	{		
		Log.d(LOG_TAG, "Method: finished(...) result=" + result.toString());
		// Set before the cast. A result of another type leaves m_OcrOk true with a null layout,
		// which mitavikRecognizeImageBmp turns into "".
		m_OcrOk = true;
		try
		{
			m_OcrResult = (MocrLayout)result;  
		}
		catch(Exception ex)
		{
			m_OcrResult = null;
		}
	}
	
	/**
	 * Only logs; m_OcrOk stays false, so the recognition in progress returns an empty string.
	 */
	public void failed(Exception ex)
	{
		Log.d(LOG_TAG, "Method: failed(...): " + ex.getMessage() + "  " + ex.getStackTrace());
		StackTraceElement stearr[] = ex.getStackTrace();
		for (int iSte = 0; iSte < stearr.length; iSte++)
		{
			Log.d(LOG_TAG, "Exception: " + stearr[iSte]);
		}
		ex.printStackTrace();
	}
	
	/**
	 * Returns 1 once the Manager is created, -1 if that throws an Exception and -2 for any other
	 * Throwable such as an Error. The local reference is not kept; later methods fetch the Manager
	 * through Manager.getExistingInstance.
	 */
	public int initializeMitavikOcr(Context context)
	{
		Log.d(LOG_TAG, "initializeMitavikOcr");
		int res = -1;
		try
		{
			m_Context = context;
            Manager mitavikManager = 
                    Manager.instance(m_Context.getAssets(), 
                            new String[] { MobileOCREngine_GARTENEX_Key, 
                                           MobileOCREngine_GARTENEX_CJK_Key , 
                                           MobileOCREngine_GARTENEX_CYR_Key  });
			res = 1;
		}
		catch(Exception ex)
		{
			Log.d(LOG_TAG, "Exception: " + ex.getMessage());
			Log.d(LOG_TAG, "Exception: " + ex.getStackTrace());
			ex.printStackTrace();
			res = -1;
		}
		catch (Throwable t)
		{
			Log.d(LOG_TAG, "Throwable: " + t.getMessage());
			StackTraceElement stearr[] = t.getStackTrace();
			for (int iSte = 0; iSte < stearr.length; iSte++)
			{
				Log.d(LOG_TAG, "Throwable: " + stearr[iSte]);
			}
			t.printStackTrace();
			res = -2;
		}
		
		return res;
	}
	
	/**
	 * Returns true when the converted selection holds any CJK language; for MICR codes, null or
	 * empty input it returns false.
	 */
	public Boolean setOcrReadingLanguage(int[] languages)
	{
		Log.d(LOG_TAG, "setOcrReadingLanguage");
		return setOcrReadingLanguage(ConvertLanguagesToMitavikFormat(languages));
	}
	
	/**
	 * The selection is stored before it is applied so reloadOcrReadingLanguages can apply it again
	 * before each image.
	 */
	private Boolean setOcrReadingLanguage(LanguageSelection inLangSel)
	{
		Boolean retVal = false;
		Manager mitavikManager = Manager.getExistingInstance();
		m_langSel = inLangSel;
        
		 // For normal text, the default options apply with the chosen languages, or English only
		 // when none were given. Any other mode uses MICR mode with English.
		 if (m_langSel.mode == ScanMode.NORMAL_TEXT)
        {
                if (m_langSel.langCache != null) {
                    // The loop stops at the first CJK language; it only decides the return value,
                    // while the whole set is applied below.
                    for(Iterator iter = m_langSel.langCache.iterator(); iter.hasNext() && !retVal;)
                    {
                        Object obj = iter.next();
                        if (obj instanceof RecognitionLanguage)
                        {
                            RecognitionLanguage rl = (RecognitionLanguage) obj;
                            if (rl.isCjk())
                                retVal = true;
                        }
                    }
                    mitavikManager.setRecognitionOptions(Manager.RecognitionOptions.DEFAULT);
                    mitavikManager.setLanguages(m_langSel.langCache);                    
                } else {
                    mitavikManager.setRecognitionOptions(Manager.RecognitionOptions.DEFAULT);
                    mitavikManager.setLanguages(EnumSet.of(RecognitionLanguage.English));                    
                }

        }else
        {
             mitavikManager.setRecognitionOptions(Manager.RecognitionOptions.MICR_MODE);
             mitavikManager.setLanguages(EnumSet.of(RecognitionLanguage.English));
        }
		return retVal;
	}
    
	/**
	 * With no selection stored, m_langSel.mode throws and the recognition catches it, returning an
	 * empty string.
	 */
	private void reloadOcrReadingLanguages()
	{
		Log.d(LOG_TAG, "reloadOcrReadingLanguages");
		Manager mitavikManager = Manager.getExistingInstance();
		Log.d(LOG_TAG, "reloadOcrReadingLanguages 2 : mitavikManager = " + mitavikManager);
		setOcrReadingLanguage(m_langSel);
	}
    
	/**
	 * Only the first code decides the mode: below 1000 every code is an index into
	 * RecognitionLanguage.values(), and an index outside that range throws; 1000 or more gives
	 * MICR_E13B and the other codes are ignored. Null or empty input keeps the defaults,
	 * NORMAL_TEXT with no set, which is applied as English only.
	 */
	private LanguageSelection ConvertLanguagesToMitavikFormat(int[] languages)
	{
	    LanguageSelection returnObj = new LanguageSelection();
	    if (languages != null && languages.length > 0)
        {
            boolean addEn = false;
	        //normal text, need to translate
	        if (languages[0] < 1000) {
	            returnObj.mode = ScanMode.NORMAL_TEXT;
	            RecognitionLanguage[] rlList = RecognitionLanguage.values();
	            ArrayList<RecognitionLanguage> l = new ArrayList<RecognitionLanguage>();
	            for(int i=0;i<languages.length;i++)
	            {
	                RecognitionLanguage rl = rlList[languages[i]];
    				Log.d(LOG_TAG, "Adding language: " + rl.name());
                    // A CJK language pulls in English too; EnumSet.copyOf then drops duplicates,
                    // so the codes of one CJK language given twice yield a list of three entries
                    // but a set of two members.
                    if (rl.isCjk())
                        addEn = true;
	                l.add(rl);
	            }
                if (addEn && !l.contains(RecognitionLanguage.English))
                {
                    Log.d(LOG_TAG, "Adding language: " + RecognitionLanguage.English.name());
                    l.add(RecognitionLanguage.English);
                }
	            returnObj.langCache = EnumSet.copyOf(l);
	        } else {
	            returnObj.mode = ScanMode.MICR_E13B;
	            returnObj.langCache = null;
				Log.d(LOG_TAG, "Adding language: " + languages[0]);
	        }

        }
	    
		return returnObj;
	}
      
    
	/**
	 * Destroys the Manager created by initializeMitavikOcr.
	 */
	public void unInitializeMitavikOcr()
	{
		Log.d(LOG_TAG, "unInitializeMitavikOcr");
		Manager.destroyInstance();
	}
	
	/**
	 * Blocks the calling thread until recognition ends, polling every 250 ms. Any exception or
	 * assertion failure yields an empty string. Of the size values, only lImageHeight is read, to
	 * find the middle.
	 */
	public String mitavikRecognizeImageBmp(byte[] imageDataBmp, long lImageWidth, long lImageHeight, long lImageByteWidth)
	{
		String retVal = "";
		try
		{
			Manager mitavikManager = Manager.getExistingInstance();
			
			m_OcrOk = false;
			m_OcrResult = null;

			// For bytes BitmapFactory cannot decode, imageTmp is null and the toString below
			// throws, which the catch turns into an empty string.
			Bitmap imageTmp = BitmapFactory.decodeByteArray(imageDataBmp, 0, imageDataBmp.length);
			Log.d(LOG_TAG, "mitavikRecognizeImageBmp recognize image ... " + imageTmp.toString());
			
			reloadOcrReadingLanguages();
			
			mitavikManager.recognizeImage(imageTmp, this);
			
			Log.d(LOG_TAG, "mitavikRecognizeImageBmp recognize called");
			
			// m_OcrOk and m_OcrResult are filled in by the finished callback during this wait.
			while (mitavikManager.isRecognitionInProgress() == true)
			{
				Thread.sleep(250);
			}
			
			if (m_OcrOk && m_OcrResult != null)
			{
				// Pick the text line whose vertical center is closest to the image middle
				int imageMiddle = ((int)lImageHeight/2);
				Log.d(LOG_TAG, "Image middle = " + imageMiddle);
				List<MocrTextBlock> listTextBlocks = m_OcrResult.getTextBlocks();
				
				int minDistToMiddle = 0;
				boolean firstLine = true;
				for (int iBlocks = 0; iBlocks < listTextBlocks.size(); iBlocks++)
				{
					MocrTextBlock block = listTextBlocks.get(iBlocks);
					Log.d(LOG_TAG, "TextBlock text=" + block.getText());
					Log.d(LOG_TAG, "Block Rect, centerY=" + block.getRect().centerY());
					List<MocrTextLine> listTextLines = block.getTextLines();
					for (int iLines = 0; iLines < listTextLines.size(); iLines++)
					{
						MocrTextLine line = listTextLines.get(iLines);
						Log.d(LOG_TAG, "TextLine text=" + line.getText());
						Log.d(LOG_TAG, "Line Rect, middle=" + line.getRect().centerY());
						
						// Example: height 100 gives middle 50, and lines centered at 20 and 55 are
						// 30 and 5 away, so the second wins. On a tie the earlier line stays
						// because the test is strict.
						if (firstLine) {
							firstLine = false;
							minDistToMiddle = Math.abs(imageMiddle - line.getRect().centerY());
							retVal = line.getText();
						}
						else
						{
							int distToMiddle = Math.abs(imageMiddle - line.getRect().centerY());
							if (distToMiddle < minDistToMiddle)
							{
								minDistToMiddle = distToMiddle;
								retVal = line.getText();
							}
						}
					}
				}
			}
		}
		catch (Exception | AssertionError ex) // the Manager's checks fail with AssertionFailedError
		{
			Log.d(LOG_TAG, "Exception: " + ex.getMessage());
			retVal = "";
		}
		
		// Also runs on the empty result, which comes back unchanged.
		retVal = removeTrailingAndDoubleNewLines(retVal);
		Log.d(LOG_TAG, "Result line=" + retVal);
		return retVal;
	}
	
	// Returns the middle non-empty line of a multi-line string
	private String findMiddleLine(String inStr)
	{
		// With no separator in the input, or if every piece is empty so the get below throws, the
		// input comes back unchanged. Example: a, b and c on three lines give [a, b, c] and index
		// 3/2 = 1, so b; four lines give index 2, the third line.
		String retVal = inStr;

		try {
			String sep = System.getProperty("line.separator");

			int start = 0;
			int end = 0;
			end = inStr.indexOf(sep);
			Log.d(LOG_TAG, "inStr = " + inStr + ", 1 start = " + start + ", end = " + end);
			if (end > -1) {
				
				List<String> listLines = new ArrayList<String>();
				
				while(end > -1)
				{
					String line = inStr.substring(start, end);
					if (line.length() > 0) {
						Log.d(LOG_TAG, "adding line =" + line);
	
						listLines.add(line);
					}
					start = end + sep.length();
					if (start <= inStr.length()) {
						end = inStr.indexOf(sep, start);
						if (end == -1) 
						{
							// The piece after the last separator is added only when it is
							// non-empty.
							if (start+1 <= inStr.length())
							{
								String lastLine = inStr.substring(start);
								if (lastLine.length() > 0) {
									Log.d(LOG_TAG, "adding line =" + line);
				
									listLines.add(lastLine);
								}
							}
						}
					} else {
						end = -1;
					}
						
					Log.d(LOG_TAG, "new end = " + end);
				}
	
				int mIndex = listLines.size()/2;
				retVal =  listLines.get(mIndex);
				Log.d(LOG_TAG, "retVal=" + retVal);
			}
		}
		catch(Exception ex)
		{
			Log.d(LOG_TAG, ex.getMessage());
		}
		
		return retVal;
	}
	
	/**
	 * First strips separators from the end, but only while one starts after index 0, so a string
	 * that is just one separator is kept. Then each run of adjacent separators shrinks to one: a,
	 * three separators, b becomes a, two separators, b, then a, one separator, b. A null input
	 * makes indexOf throw, which is caught, so null comes back.
	 */
	private String removeTrailingAndDoubleNewLines(String inStr)
	{
		String retVal = inStr;
		
		try {
			String sep = System.getProperty("line.separator");
			int lenSep = sep.length();
			boolean stopLoop = false;
			do
			{
				if (retVal != null && retVal.length() >= lenSep)
				{
					int i = retVal.lastIndexOf(sep, retVal.length()-1); 
					if (i > 0 && i == (retVal.length() - lenSep))
					{
						retVal = retVal.substring(0, i);
						Log.d(LOG_TAG, "Removing trailing newline");
					}
					else
					{
						stopLoop = true;
					}
				}
				else
				{
					stopLoop = true;
				}
			}while(stopLoop == false);
			
			int start = 0;
			int sepIndex = 0;
			do
			{
				sepIndex = retVal.indexOf(sep, start);
				// Searching from one past the found separator still finds a separator that follows
				// directly, even a two-character one.
				start = sepIndex + 1;
				Log.d(LOG_TAG, "sepIndex=" + sepIndex);
				if (sepIndex > -1) {
					int sepIndex2 = retVal.indexOf(sep, start);
					Log.d(LOG_TAG, "sepIndex2=" + sepIndex2);
					if (sepIndex2 == (sepIndex + lenSep))
					{
						String tmp = retVal.substring(0, sepIndex);
						tmp += retVal.substring(sepIndex2, retVal.length());
						retVal = tmp;
						// The kept separator is checked again against the one after it.
						start = sepIndex;
						Log.d(LOG_TAG, "in loop retVal=" + retVal);
					}
				}
				
			}while(sepIndex > -1);
		}
		catch (Exception ex)
		{
			Log.d(LOG_TAG, "Exception: " + ex.getMessage());
		}
		
		return retVal;
	}
	
	/**
	 * A null langCache in NORMAL_TEXT mode is applied as English only.
	 */
	class LanguageSelection
	{ 
	    public ScanMode mode = ScanMode.NORMAL_TEXT;
	    public Set langCache = null;
	}
	
	/**
	 * Any mode other than NORMAL_TEXT is applied as MICR mode with English.
	 */
	enum ScanMode 
	{
	    NORMAL_TEXT, 
	    MICR_E13B, 
	    UNDEFINED
	}

}
