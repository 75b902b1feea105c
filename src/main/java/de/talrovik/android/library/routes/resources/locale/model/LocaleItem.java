package de.talrovik.android.library.routes.resources.locale.model;

/**
 * One item of a LocaleGroup; nothing reads a member of it.
 */
public class LocaleItem
{
}
