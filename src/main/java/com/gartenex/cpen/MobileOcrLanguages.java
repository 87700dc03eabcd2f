/*
 * Maps human-readable OCR language names to integer language codes, each taken from the ordinal of
 * a constant in the nested LanguageID enum. The map is filled once in a static initializer when
 * the class loads. Lookups use the exact key strings, so callers must match spacing and case, such
 * as "Crimean Tatar" or "ChineseSimplified".
 */
package com.gartenex.cpen;

import java.util.HashMap;

public class MobileOcrLanguages {

	/**
	 * Keys are display names and values are LanguageID ordinals. A name not put here, any other
	 * spelling included, gets null back from get. HashMap iteration does not follow the order of
	 * the put calls below.
	 */
	public static final HashMap<String, Integer> Languages = new HashMap<String, Integer>();
	static {
		// Each value comes from the enum's declaration position and not from this list.
		// LID_Undefined is ordinal 0, so "Afrikaans" maps to 1 and, counting down the enum,
		// "English" maps to 15.
		Languages.put("Afrikaans", LanguageID.LID_Afrikaans.ordinal());
		Languages.put("Albanian", LanguageID.LID_Albanian.ordinal());
		Languages.put("Basque", LanguageID.LID_Basque.ordinal());
		Languages.put("Breton", LanguageID.LID_Breton.ordinal());
		Languages.put("Bulgarian", LanguageID.LID_Bulgarian.ordinal());
		Languages.put("Byelorussian", LanguageID.LID_Byelorussian.ordinal());
		Languages.put("Catalan", LanguageID.LID_Catalan.ordinal());
		Languages.put("Chechen", LanguageID.LID_Chechen.ordinal());
		// Although put early in this list, the Chinese entries sit after LID_WestEuropean in the
		// enum, so "ChineseSimplified" maps to 65 and "ChineseTraditional" to 66.
		Languages.put("ChineseSimplified", LanguageID.LID_ChineseSimplified.ordinal());
		Languages.put("ChineseTraditional", LanguageID.LID_ChineseTraditional.ordinal());
		// The key has a space while the constant does not; the same holds for the other multi-word
		// names such as "Dutch Belgian" and "Norwegian Bokmal".
		Languages.put("Crimean Tatar", LanguageID.LID_CrimeanTatar.ordinal());
		Languages.put("Croatian", LanguageID.LID_Croatian.ordinal());
		Languages.put("Czech", LanguageID.LID_Czech.ordinal());
		Languages.put("Danish", LanguageID.LID_Danish.ordinal());
		Languages.put("Dutch", LanguageID.LID_Dutch.ordinal());
		Languages.put("Dutch Belgian", LanguageID.LID_DutchBelgian.ordinal());
		Languages.put("English", LanguageID.LID_English.ordinal());
		Languages.put("Estonian", LanguageID.LID_Estonian.ordinal());
		Languages.put("Fijian", LanguageID.LID_Fijian.ordinal());
		Languages.put("Finnish", LanguageID.LID_Finnish.ordinal());
		Languages.put("French", LanguageID.LID_French.ordinal());
		Languages.put("German", LanguageID.LID_German.ordinal());
		Languages.put("German New Spelling", LanguageID.LID_GermanNewSpelling.ordinal());
		Languages.put("Greek", LanguageID.LID_Greek.ordinal());
		Languages.put("Hawaiian", LanguageID.LID_Hawaiian.ordinal());
		Languages.put("Hungarian", LanguageID.LID_Hungarian.ordinal());
		Languages.put("Icelandic", LanguageID.LID_Icelandic.ordinal());
		Languages.put("Indonesian", LanguageID.LID_Indonesian.ordinal());
		Languages.put("Irish", LanguageID.LID_Irish.ordinal());
		Languages.put("Italian", LanguageID.LID_Italian.ordinal());
		Languages.put("Japanese", LanguageID.LID_Japanese.ordinal());
		Languages.put("Kabardian", LanguageID.LID_Kabardian.ordinal());
		Languages.put("Korean", LanguageID.LID_Korean.ordinal());
		Languages.put("Latin", LanguageID.LID_Latin.ordinal());
		Languages.put("Latvian", LanguageID.LID_Latvian.ordinal());
		Languages.put("Lithuanian", LanguageID.LID_Lithuanian.ordinal());
		Languages.put("Macedonian", LanguageID.LID_Macedonian.ordinal());
		Languages.put("Malay", LanguageID.LID_Malay.ordinal());
		Languages.put("Maori", LanguageID.LID_Maori.ordinal());
		Languages.put("Mixed", LanguageID.LID_Mixed.ordinal());
		Languages.put("Moldavian", LanguageID.LID_Moldavian.ordinal());
		Languages.put("Mongol", LanguageID.LID_Mongol.ordinal());
		Languages.put("Norwegian", LanguageID.LID_Norwegian.ordinal());
		Languages.put("Norwegian Bokmal", LanguageID.LID_NorwegianBokmal.ordinal());
		Languages.put("Norwegian Nynorsk", LanguageID.LID_NorwegianNynorsk.ordinal());
		Languages.put("Ossetic", LanguageID.LID_Ossetic.ordinal());
		Languages.put("Polish", LanguageID.LID_Polish.ordinal());
		Languages.put("Portuguese", LanguageID.LID_Portuguese.ordinal());
		Languages.put("Portuguese Brazilian", LanguageID.LID_PortugueseBrazilian.ordinal());
		Languages.put("Provencal", LanguageID.LID_Provencal.ordinal());
		Languages.put("Rhaeto Romanic", LanguageID.LID_RhaetoRomanic.ordinal());
		Languages.put("Romanian", LanguageID.LID_Romanian.ordinal());
		Languages.put("Russian", LanguageID.LID_Russian.ordinal());
		Languages.put("Samoan", LanguageID.LID_Samoan.ordinal());
		Languages.put("Serbian", LanguageID.LID_Serbian.ordinal());
		Languages.put("Slovak", LanguageID.LID_Slovak.ordinal());
		Languages.put("Slovenian", LanguageID.LID_Slovenian.ordinal());
		Languages.put("Spanish", LanguageID.LID_Spanish.ordinal());
		Languages.put("Swahili", LanguageID.LID_Swahili.ordinal());
		Languages.put("Swedish", LanguageID.LID_Swedish.ordinal());
		Languages.put("Tagalog", LanguageID.LID_Tagalog.ordinal());
		Languages.put("Tatar", LanguageID.LID_Tatar.ordinal());
		Languages.put("Turkish", LanguageID.LID_Turkish.ordinal());
		Languages.put("Ukrainian", LanguageID.LID_Ukrainian.ordinal());
		Languages.put("Welsh", LanguageID.LID_Welsh.ordinal());
		Languages.put("Yiddish", LanguageID.LID_Yiddish.ordinal());
		Languages.put("Digits", LanguageID.LID_Digits.ordinal());
		Languages.put("WestEuropean", LanguageID.LID_WestEuropean.ordinal());
	}

	/**
	 * Only the order of these constants matters to the map, because each value is ordinal().
	 * Inserting, removing or reordering a constant shifts the number of every constant after it,
	 * and with them the values the map returns.
	 */
	enum LanguageID
	{
		/**
		 * Ordinal 0, with no key in the map, so no name lookup yields it.
		 */
		LID_Undefined,          // No language specified.

		// Western languages

		LID_Afrikaans,
		LID_Albanian,
		LID_Basque,
		LID_Breton,
		LID_Bulgarian,
		LID_Byelorussian,
		LID_Catalan,
		LID_Chechen,
		LID_CrimeanTatar,
		LID_Croatian,
		LID_Czech,
		LID_Danish,
		LID_Dutch,
		LID_DutchBelgian,
		LID_English,
		LID_Estonian,
		LID_Fijian,
		LID_Finnish,
		LID_French,
		LID_German,     // Old German spelling.
		LID_GermanNewSpelling,
		LID_Greek,
		LID_Hawaiian,
		LID_Hungarian,
		LID_Icelandic,
		LID_Indonesian,
		LID_Irish,
		LID_Italian,
		LID_Kabardian,
		LID_Latin,
		LID_Latvian,
		LID_Lithuanian,
		LID_Macedonian,
		LID_Malay,
		LID_Maori,
		LID_Mixed,      // Mixture of western languages
		LID_Moldavian,
		LID_Mongol,
		LID_Norwegian,
		LID_NorwegianBokmal,
		LID_NorwegianNynorsk,
		LID_Ossetic,
		LID_Polish,
		LID_Portuguese,
		LID_PortugueseBrazilian,
		LID_Provencal,
		LID_RhaetoRomanic,
		LID_Romanian,
		LID_Russian,
		LID_Samoan,
		LID_Serbian,
		LID_Slovak,
		LID_Slovenian,
		LID_Spanish,
		LID_Swahili,
		LID_Swedish,
		LID_Tagalog,
		LID_Tatar,
		LID_Turkish,
		LID_Ukrainian,
		LID_Welsh,
		LID_Yiddish,
		LID_Digits,     // Only digits
		/**
		 * Ordinal 64, the last of the western block; the oriental constants that follow run from
		 * 65 (ChineseSimplified) to 69 (KoreanHangul).
		 */
		LID_WestEuropean,   // The group of western languages

		// Oriental languages
		LID_ChineseSimplified,
		LID_ChineseTraditional,
		LID_Japanese,
		LID_Korean,
		/**
		 * Ordinal 69, the only constant besides LID_Undefined that has no entry in the map.
		 */
		LID_KoreanHangul
	}
}
