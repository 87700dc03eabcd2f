package com.mitavik.mobile.ocr4;

/**
 * Predefined languages for text recognition
 */
public enum RecognitionLanguage {
	Undefined, 
	Afrikaans,
	Albanian,
	Basque,
	Breton,
	/** Bulgarian dictionary */
	Bulgarian("Bulgar", false), 
	Byelorussian,
	Catalan,
	Chechen,
	CrimeanTatar,
	Croatian,
	/** Czech dictionary */
	Czech("Czech", false), 
	/** Danish dictionary */
	Danish("Danish", true), 
	/** Dutch dictionary */
	Dutch("Dutch", true), 
	/** Flemish dictionary */
	DutchBelgian("Flemmish", false), 
	/** English dictionary */
	English("English", true), 
	/** Estonian dictionary */
	Estonian("Eston", true), 
	Fijian,
	/** Finnish dictionary */
	Finnish("Finnish", true), 
	/** French dictionary */
	French("French", true), 
	/** German dictionary */
	German("German", true), 
	/** German (new spelling) dictionary */
	GermanNewSpelling("GermanNS", false),
	/** Greek dictionary */
	Greek("Greek", true),
	Hawaiian, 
	Hungarian, 
	Icelandic, 
	/** Indonesian dictionary. */
	Indonesian("Indones", true), 
	Irish, 
	/** Italian dictionary */
	Italian("Italian", true), 
	Kabardian,
	Latin,
	Latvian, 
	Lithuanian, 
	Macedonian,
	Malay,
	Maori, 
	Mixed, 
	Moldavian,
	Mongol,
	Norwegian, 
	/** Norwegian (Bokmal) dictionary */
	NorwegianBokmal("NorwBok", true), 
	/** Norwegian (Nynorsk) dictionary */
	NorwegianNynorsk("NorwNyn", true), 
	Ossetic, 
	/** Polish dictionary */
	Polish("Polish", true), 
	/** Portuguese dictionary */
	Portuguese("Portug", true), 
	/** Brazilian Portuguese dictionary */
	PortugueseBrazilian("Brazil", true),
	Provencal, 
	RhaetoRomanic, 
	Romanian, 
	/** Russian dictionary */
	Russian("Russian", true), 
	Samoan, 
	Serbian, 
	Slovak, 
	Slovenian, 
	/** Spanish dictionary */
	Spanish("Spanish", true), 
	Swahili,
	/** Swedish dictionary */
	Swedish("Swedish", true), 
	Tagalog,
	Tatar,
	/** Turkish dictionary */
	Turkish("Turkish", true), 
	/** Ukrainian dictionary */
	Ukrainian("Ukrain", true), 
	Welsh,
	Yiddish,
	Digits,
	/** WestEuropean dictionary */
	WestEuropean("WestEuropean", true),
	ChineseSimplified(true, true),
	ChineseTraditional(true, true),
	Japanese(true, true),
	Korean(true, true),
	KoreanHangul(true, false);
		
	private boolean isCjk = false;
	private boolean hasDictionary = false;
	private boolean hasKeywords = false;
	/**
	 * Field initializers run after Enum has stored the name, so name() is usable here and each
	 * constructor only overrides what differs.
	 */
	private String fileName = name();
	
	RecognitionLanguage() {
	}
	
	/**
	 * CJK entries have no dictionary file; their keywords and patterns paths use the constant
	 * name.
	 */
	RecognitionLanguage(boolean _isCjk, boolean _hasKeywords) {
		isCjk = true;
		hasKeywords = _hasKeywords;
		fileName = name();
	}
	
	/**
	 * The file name stem serves both paths, e.g. Estonian gives "dictionaries/Eston.edc" and
	 * "keywords/Eston.akw".
	 */
	RecognitionLanguage(String _fileName, boolean _hasKeywords) {
		hasDictionary = true;
		hasKeywords = _hasKeywords;
		fileName = _fileName;
	}
	
	public boolean isCjk() {
		return isCjk;
	}
	
	public boolean hasDictionary() {
		return hasDictionary;
	}
	
	public boolean hasKeywords() {
		return hasKeywords;
	}
	
	/**
	 * Null when the language has no dictionary.
	 */
	String getDictionaryFileName() {
		return hasDictionary ? "dictionaries/" + fileName + ".edc" : null; 
	}

	String getKeywordsFileName() {
		return hasKeywords ? "keywords/" + fileName + ".akw" : null; 
	}

	String getPatternsFileName() {
		// Every language gets a patterns file: one shared by all CJK entries, another for the
		// rest.
		return isCjk ? "patterns/ChineseJapanese.mp3" : "patterns/European.mp3";
	}
	
	String getAdditionalPatternsFileName() {
		// Only the two Korean entries get an extra patterns file; null for all others.
		return (this == Korean || this == KoreanHangul) ? "patterns/KoreanSpecific.mp3" : null;
	}
}
