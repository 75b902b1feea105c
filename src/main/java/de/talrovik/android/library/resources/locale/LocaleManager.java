/*
 * Only fixes the key of the supported-codes array; every lookup is inherited, so
 * isLanguageAvailable reads lang_support_codes.
 */
package de.talrovik.android.library.resources.locale;

import android.content.Context;

import de.talrovik.android.library.routes.resources.locale.LocalizedStrings;

/**
 * The texts and images of the widget library by key: the app's own string and drawable
 * resources, read as the app's LocalizedStrings reads them.
 */
public class LocaleManager extends LocalizedStrings {

    public LocaleManager(Context context) {
        super(context, "lang_support_codes");
    }
}
