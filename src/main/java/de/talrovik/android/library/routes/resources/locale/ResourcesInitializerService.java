/*
 * Nothing is downloaded or cached: initialize reads the two bundled arrays once and only logs, so
 * calling it again, with or without force, changes no state.
 */
package de.talrovik.android.library.routes.resources.locale;

import android.content.Context;
import android.util.Log;

/**
 * Prepares the language bundles of a portal domain. The app ships its texts and images in res/
 * (English only, read by LocalizedStrings), so there is no bundle to fetch from the urls:
 * initialize checks that the bundled language lists it is given are there and agree, and reports
 * the domain whose texts are in use.
 */
public class ResourcesInitializerService {

	private static final String TAG = "ResourcesInitializer";

	/**
	 * @param codesKey string-array of the supported language codes
	 * @param namesKey string-array of their names, in the same order
	 * @param urlsKey string-array of the urls the bundles would be fetched from
	 * @param domain the portal domain whose texts are wanted
	 * @param force fetch again even if the bundle is there
	 */
	public static void initialize(Context context, String codesKey, String namesKey, String urlsKey, String domain,
			boolean force) {
		// A new instance has no language provider, so both arrays come from the context's own
		// resources.
		LocalizedStrings strings = new LocalizedStrings(context, codesKey);
		String[] codes = strings.getStringArray(codesKey, null);
		String[] names = strings.getStringArray(namesKey, null);
		// Missing or unequal lists are only reported; the method carries on and never throws for
		// them.
		if (codes.length == 0 || codes.length != names.length) {
			Log.w(TAG, "language lists " + codesKey + " and " + namesKey + " are missing or differ in length");
		}
		// With an empty codes array the list in this message is empty.
		Log.i(TAG, "domain " + domain + ": bundled texts for " + String.join(",", codes)
				+ (force ? " (reload asked)" : ""));
	}
}
