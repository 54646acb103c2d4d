package allevo;

import java.text.MessageFormat;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This object fetches strings from bundles for internationalization.
 */
public class Locale {
	
	// the resource bundle for different languages
	private static ResourceBundle repo = null;
	
	private Locale() {
		// nothing to construct
	}
	
	// hard-code the supported languages
	private static final String[] locales = {"en","it"};
	
	/**
	 * Gets the supported locale that matches the given language.
	 * @param desired	The desired language code, such as "en".
	 * @return The language that corresponds to the given code.
	 */
	public static String getMatchingLocale(String desired) {
		// Only the first two letters are compared, ignoring case, so "EN_us" matches "en"; a code
		// shorter than two letters never matches.
		for(int i = 0; i < locales.length; i++) {
			if(locales[i].regionMatches(true,0,desired,0,2)) {
				return locales[i];
			}
		}
		// otherwise return English
		return "en";
	}
	
	/**
	 * Loads all the supported Locale names into a the given list.
	 * @param list	The list object to store strings.
	 */
	public static void retrieveLocaleNames(List list) {
		for(int i = 0; i < locales.length; i++) {
			// The names are in the same order as locales, so a list row matches localeFromIndex.
			list.add(new java.util.Locale(locales[i]).getDisplayLanguage());
		}
	}
	
	/**
	 * Gets the Locale code that corresponds to the row in a list, such as 0 to "en".
	 * @param listIndex		The index of the selection of a list (from 0 to N).
	 * @return The language that corresponds to the given row, such as 0="en".
	 */
	public static String localeFromIndex(int listIndex) {
		if(listIndex >= 0 && listIndex < locales.length) {
			return locales[listIndex];
		}
		return "en";
	}
	
	/**
	 * Gets the row in the list that corresponds to a language code, such as "en" to 0.
	 * @param code			The language code, such as "en".
	 * @return The row that corresponds to the given language, such as "en"=0.
	 */
	public static int indexFromLocale(String code) {
		for(int i = 0; i < locales.length; i++) {
			if(locales[i].equals(code)) {
				return i;
			}
		}
		// -1 marks a code that is not supported, which is not a valid row.
		return -1;
	}
	
	/**
	 * Sets the default locale from the row of a list.
	 * @param listIndex		The index of the selection of a list (from 0 to N).
	 */
	public static void setLocale(int listIndex) {
		// An out-of-range index leaves the locale unchanged.
		for(int i = 0; i < locales.length; i++) {
			if(i == listIndex) {
				setLocale(locales[i]);
				break;
			}
		}
	}
	
	/**
	 * Sets the default locale.
	 * @param code		Language code, such as "en".
	 */
	public static void setLocale(String code) {
		// This changes the JVM-wide default locale, which the bundle lookup below and getLocale
		// both rely on.
		java.util.Locale.setDefault(new java.util.Locale(code));
		// Until a setLocale call, repo is null and getString throws instead of returning the
		// marked key.
		repo = ResourceBundle.getBundle("messages");
	}
	
	/**
	 * Gets a string from the resource bundle.
	 * @param key	Key string to look up in the resource bundle.
	 * @return The string matching the key, or the key surrounded by bangs (!) if none.
	 */
	public static String getString(String key) {
		try {
			return repo.getString(key);
		}
		catch(MissingResourceException e) {
			// A missing key comes back as !key!, so untranslated text is visible in the UI instead
			// of causing an error.
			return "!" + key + "!";
		}
	}
	
	/**
	 * Gets a string from the resource bundle, with attached formatting and data.
	 * @param key	Key string to look up in the resource bundle.
	 * @param args	Array of parameters passed to the method according to the order of occurrence.
	 * @return The formatted string matching the key, or the key surrounded by bangs (!) if none.
	 */
	public static String getFormattedString(String key,Object[] args) {
		try {
			return MessageFormat.format(repo.getString(key),args);
		}
		catch(MissingResourceException e) {
			return "!" + key + "!";
		}
	}
	
	/**
	 * Returns the current locale.
	 * @return String The 2-character language code.
	 */
	public static String getLocale() {
		return java.util.Locale.getDefault().getLanguage();
	}
}
