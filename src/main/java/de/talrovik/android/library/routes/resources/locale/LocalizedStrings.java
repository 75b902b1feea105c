/*
 * Every lookup first resolves the key to a resource id in the app's default resources, then reads
 * the value from a Resources object for the wanted language, built once per code and kept in a
 * map. A key without a matching resource falls back to the key itself for texts, an empty array
 * for lists and null for images. A lookup without an explicit code asks the provider each time, so
 * a changed answer takes effect at once.
 */
package de.talrovik.android.library.routes.resources.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * Texts, text lists and images of the app, looked up by key. The key is the name of the resource:
 * a string or string-array in res/values, an image in res/drawable. The resources are read for the
 * language that the LanguageCodeProvider names (or the code a caller passes); the app ships its
 * texts in English only, so every language falls back to those. Formatted texts take their
 * arguments as String.format does (%1$s, %2$d, ...).
 */
public class LocalizedStrings {

	/**
	 * Names the language whose texts are wanted, e.g. "en".
	 */
	public interface LanguageCodeProvider {
		String getLanguageCode();
	}

	private final Context context;
	private final String languageCodesKey;
	private LanguageCodeProvider languageCodeProvider;
	/**
	 * One Resources object per language code, filled on first use and never cleared; getResources
	 * is synchronized because it fills this map.
	 */
	private final HashMap<String, Resources> resourcesByLanguage = new HashMap<String, Resources>();

	/**
	 * @param languageCodesKey name of the string-array that lists the supported language codes
	 */
	public LocalizedStrings(Context context, String languageCodesKey) {
		this.context = context;
		this.languageCodesKey = languageCodesKey;
	}

	public void setLanguageCodeProvider(LanguageCodeProvider languageCodeProvider) {
		this.languageCodeProvider = languageCodeProvider;
	}

	/**
	 * The resources for the given language; null means the provider's language.
	 */
	private synchronized Resources getResources(String languageCode) {
		// An explicit code wins over the provider.
		if (languageCode == null && languageCodeProvider != null) {
			languageCode = languageCodeProvider.getLanguageCode();
		}
		// No provider, or a null or empty code, means the context's own resources, with no cache
		// entry.
		if (languageCode == null || languageCode.length() == 0) {
			return context.getResources();
		}
		Resources resources = resourcesByLanguage.get(languageCode);
		if (resources == null) {
			// Copies the current configuration so that only the locale differs, e.g. "en" gives
			// English resources with the device's other settings.
			Configuration configuration = new Configuration(context.getResources().getConfiguration());
			configuration.setLocale(new Locale(languageCode));
			resources = context.createConfigurationContext(configuration).getResources();
			resourcesByLanguage.put(languageCode, resources);
		}
		return resources;
	}

	private int getId(String key, String type) {
		// Ids are always looked up in the base resources of the app's package; 0 means a null key
		// or no such resource.
		return key == null ? 0 : context.getResources().getIdentifier(key, type, context.getPackageName());
	}

	/**
	 * The text of the key; a key without text is returned as it is.
	 */
	public String getString(String key) {
		int id = getId(key, "string");
		// The key doubles as the fallback text, so a missing resource shows its name instead of
		// failing.
		return id == 0 ? key : getResources(null).getString(id);
	}

	/**
	 * The text of the key in the given language (null: the current one), formatted with the
	 * arguments.
	 */
	public String getFormattedString(String key, String languageCode, Object... args) {
		int id = getId(key, "string");
		String text = id == 0 ? key : getResources(languageCode).getString(id);
		// Numbers are formatted in the device locale, not in languageCode; when no text exists,
		// the key itself is the format.
		return String.format(Locale.getDefault(), text, args);
	}

	/**
	 * The string-array of the key in the given language (null: the current one); empty if there is
	 * none.
	 */
	public String[] getStringArray(String key, String languageCode) {
		int id = getId(key, "array");
		return id == 0 ? new String[0] : getResources(languageCode).getStringArray(id);
	}

	/**
	 * Whether the language code is one of the supported language codes.
	 */
	public boolean isLanguageAvailable(String languageCode) {
		// An exact, case-sensitive match, e.g. "EN" is not found when the array holds "en".
		return Arrays.asList(getStringArray(languageCodesKey, null)).contains(languageCode);
	}

	/**
	 * The image of the key, or null if there is none. An image's bitmap is the caller's own, as
	 * callers recycle the bitmaps they are given (e.g. the map's marker frames).
	 */
	public Drawable getDrawable(String key) {
		int id = getId(key, "drawable");
		Drawable drawable = id == 0 ? null : getResources(null).getDrawable(id, context.getTheme());
		if (drawable instanceof BitmapDrawable) {
			// A bitmap image is decoded anew rather than returned as the resources hold it, so
			// recycling it leaves the bitmap that other lookups of the key share untouched; other
			// drawable kinds are returned as loaded.
			return new BitmapDrawable(getResources(null), BitmapFactory.decodeResource(getResources(null), id));
		}
		return drawable;
	}
}
