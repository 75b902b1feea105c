/*
 * Builds the app's settings screen in code, reading and writing the shared preferences held in
 * AppMain. It reacts to changes by restarting itself, rescheduling service handlers or sending a
 * settings broadcast. onCreate first makes sure the shared preferences and editor exist, may
 * import an encrypted settings file passed as the intent data, then builds the preference tree and
 * fills in localized titles, list entries and the unit summary in that order, since the text steps
 * write into preferences the builder creates. When a security code is stored, an unlock dialog
 * guards the screen and any import waits in pendingSettings until the right code is entered. The
 * static helpers for unlocking, the database size dialog and keep-screen-on are also called with
 * other activities as context, and activity results handle a picked database file and a chosen
 * external directory.
 */
package de.talrovik.android.inviu.routes.preferenceactivities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.RouteDatabase;
import de.talrovik.android.inviu.routes.activities.Help;
import de.talrovik.android.inviu.routes.activities.Main;
import de.talrovik.android.inviu.routes.util.CryptoHelper;
import de.talrovik.android.inviu.routes.util.DialogHelper;
import de.talrovik.android.inviu.routes.customcontrols.CheckBoxPreferenceEx;
import de.talrovik.android.inviu.routes.customcontrols.EditTextPreferenceEx;
import de.talrovik.android.inviu.routes.customcontrols.ListPreferenceEx;
import de.talrovik.android.inviu.routes.customcontrols.PreferenceEx;
import de.talrovik.android.inviu.routes.customcontrols.RangeSeekBarPreference;
import de.talrovik.android.inviu.routes.services.RoutesService;
import de.talrovik.android.library.routes.resources.locale.ResourcesInitializerService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The preference fields are assigned by buildPreferenceScreen on every build. dontUseMapPref,
 * maxLogSizePref, errorReportingPref and aboutPref are only created when Main.loggedIn is true, so
 * every other access to them sits behind the same check.
 */
public class Options extends PreferenceActivity {	
	/**
	 * Its title, summary and click action switch between setting and removing a code;
	 * updateSecurityCodePref picks which one from the stored securitycode value.
	 */
	PreferenceEx securityCodePref;
	EditTextPreferenceEx maxDatabaseSizePref;
	EditTextPreferenceEx maxLogSizePref;
	PreferenceEx recordingParametersPref;	
	PreferenceEx ignitionParametersPref;
	CheckBoxPreferenceEx keepScreenOnPref;	
	RangeSeekBarPreference gpsPowerSavingPref;
	CheckBoxPreferenceEx disablePowerSavingPref;
	RangeSeekBarPreference gpsPercentPref;
	PreferenceEx coloredRoutesPref;
	CheckBoxPreferenceEx displayTimestampsPref;		
	RangeSeekBarPreference routePathTimePref;
	RangeSeekBarPreference deleteJobsTimePref;
	PreferenceEx rateAppPref;
	RangeSeekBarPreference addressUpdatePref;
	PreferenceEx leisureModePref;
	ListPreferenceEx domainPref;
	CheckBoxPreferenceEx uploadPhotosAutoPref;
	CheckBoxPreferenceEx uploadPhotosWifiPref;
	PreferenceEx importDatabasePref;
	PreferenceEx batteryOptimizationPref;
	/**
	 * Fetched in onCreate before the tree is built, because the battery optimization entry queries
	 * it while being built and again on every resume.
	 */
	PowerManager powerManager;

	PreferenceCategory generalCategory;
	PreferenceCategory sendingPositionsCategory;
	PreferenceCategory photosCategory;
	PreferenceCategory otherCategory;	
	PreferenceCategory routeParametersCategory;
	PreferenceCategory gpsPowerSavingCategory;
	PreferenceCategory recordingCategory;
	
	ListPreferenceEx unitPref;
	CheckBoxPreferenceEx offlineModePref;
	CheckBoxPreferenceEx wifiDataPref;
	CheckBoxPreferenceEx dontUseMapPref;
	CheckBoxPreferenceEx displayScaleBarPref;
	CheckBoxPreferenceEx storeRoutesLocallyPref;
	CheckBoxPreferenceEx geoNoteSoundPref;	
	CheckBoxPreferenceEx recordOnStartupPref;
	CheckBoxPreferenceEx recordOnBootPref;
	EditTextPreferenceEx distanceCounterPref;		
	EditTextPreferenceEx promoCodePref;
	ListPreferenceEx languagePref;
	PreferenceEx helpPref;
	PreferenceEx aboutPref;
	PreferenceEx recommendPref;
	ListPreferenceEx errorReportingPref;
	/**
	 * Set once in onCreate to the localized speed unit that matches the stored unit system.
	 */
	String unitLabel;
	EditTextPreferenceEx deleteShortRoutesPref;	
	Handler handler = new Handler();
	/**
	 * URI of a settings file handed in while a security code was set; it is held here until the
	 * unlock dialog calls applyPendingSettings.
	 */
	private Uri pendingSettings;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
        // Must be assigned before buildPreferenceScreen runs, which calls
        // isIgnoringBatteryOptimizations on it.
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		
		// initialize shared preferences and editor
		if(AppMain.preferences == null)
			AppMain.preferences = PreferenceManager.getDefaultSharedPreferences(this);					
	    // A fresh editor is taken on every create and shared through AppMain; the maximum database
	    // size handlers write through it and commit, so it has to exist before any preference
	    // change can arrive.
	    AppMain.preferencesEditor = AppMain.preferences.edit();
	    
	    // Intent for importing exported settings
	    Intent intent = getIntent();
		if(intent != null) {
			// The intent data is the URI of an exported settings file; a plain launch carries none
			// and skips the import.
			Uri importedSettings = intent.getData();
			if(importedSettings != null) {
				// with a security code set, settings are imported only after unlocking
				if(AppMain.preferences.getString("securitycode", "").equals(""))
					applyImportedSettings(importedSettings);
				else
					pendingSettings = importedSettings;
			}			
		}
		
	    AppMain.setConfiguration(this, this.getIntent());
		setTitle(AppMain.getLocaleManager().getString("app_name"));
		
		// Initialize login status
		Main.loggedIn = AppMain.isLoggedIn(this);
		
		// Any stored unit other than "Metric" is treated as imperial, so unitLabel then holds the
		// mph string.
		if(AppMain.preferences.getString("list_unit", "Metric").equals("Metric"))
			unitLabel = AppMain.getLocaleManager().getString("kmh");
		else
			unitLabel = AppMain.getLocaleManager().getString("mph");
	
		
		// These four steps must run in this order: refreshTitles, refreshListEntries and
		// updateUnitSummary write into preference objects that only exist once
		// buildPreferenceScreen has returned, and updateUnitSummary looks up the unit entries that
		// refreshTitles sets.
		setPreferenceScreen(buildPreferenceScreen());
		refreshTitles();
		refreshListEntries(null);
		updateUnitSummary(null);
		
		// With a code stored, the unlock dialog decides what happens next: cancelling finishes
		// this activity and unlocking applies any waiting import. The showdatabasesize extra is
		// only honoured when no code is stored.
		if(!AppMain.preferences.getString("securitycode", "").equals(""))
		{
			showUnlockDialog(this, false, AppMain.getLocaleManager().getString("securitycodeunlock_settings"));
		}
		else
		{
			if(this.getIntent().getExtras() != null) {
				// A caller can open the screen with this extra set to go straight into the
				// database size dialog.
				if(this.getIntent().getExtras().getBoolean("showdatabasesize", false)) {
					showMaxDatabaseSizeDialog(this, AppMain.getLocaleManager().getString("maxdatabasesize"));
				}
			}
		}
	}
	
	/**
	 * Runs importSettings and reports the outcome as a toast. importSettings catches and logs its
	 * own errors and then returns false, so this catch only covers failures while building or
	 * showing the toast.
	 */
	private void applyImportedSettings(Uri importedSettings) {
		try{
			if(importSettings(importedSettings) == true)
				AppMain.showToast(this, AppMain.getLocaleManager().getString("settings_import_success"));
			else
				AppMain.showToast(this, AppMain.getLocaleManager().getString("settings_import_failed"));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Called by showUnlockDialog once the right code is entered. The field is cleared before the
	 * import so that a later unlock cannot apply the same file twice; nothing happens when no
	 * import was waiting.
	 */
	private void applyPendingSettings() {
		Uri importedSettings = pendingSettings;
		pendingSettings = null;
		if(importedSettings == null)
			return;
		
		applyImportedSettings(importedSettings);
		
		// The import replaced the stored preferences, so the tree is rebuilt and its text
		// refreshed in the same order as in onCreate, which makes the imported values visible.
		setPreferenceScreen(buildPreferenceScreen());
		refreshTitles();
		refreshListEntries(null);
		updateUnitSummary(null);
	}
	
	@Override
	protected void onResume() {
		super. onResume();
		// Checked again on every resume because the user may have just granted the exemption in
		// the system screen this entry opens. The && keeps isIgnoringBatteryOptimizations from
		// being called below API 23.
		batteryOptimizationPref.setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !powerManager.isIgnoringBatteryOptimizations(getPackageName()));
	}

	@Override
	protected void onDestroy() {
		// On leaving the screen the address handler is run once and then rescheduled with the
		// slider interval. That interval is stored in seconds and converted here, so the default
		// 30 gives a delay of 30000 ms.
		RoutesService.addressHandler.handleMessage(null);
		RoutesService.addressHandler.schedule(AppMain.preferences.getInt("rng_addressUpdate_new", 30) * 1000);
	    super.onDestroy();
	}
	
	@Override
	protected void onStart() {		
		// Applied before super.onStart, so the window flag matches the stored toggle_screenstate
		// value every time the screen becomes visible.
		setKeepScreenOn(this, (AppMain.preferences.getBoolean("toggle_screenstate", false)));
		super.onStart();
	}
	
	// Preference list
	private PreferenceScreen buildPreferenceScreen() {
		// Called from onCreate and applyPendingSettings. Each call creates new preference objects
		// and reassigns the fields, so the text refresh methods must run after it.
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		
		
		// General
		generalCategory = new PreferenceCategory(this);
		
		languagePref = new ListPreferenceEx(this);
		// The order values sort the general entries: language 0, domain 1, rating 2, promotional
		// code 3, unit 4, then database size and recommend, which both use 5.
		languagePref.setOrder(0);
		
		String languages="";
		String languagesShort ="";
		String detectedLanguage = "en";
		 
		// Collects every code in lang_support_codes whose resources are available into parallel
		// ';'-joined strings of codes and display names. The name comes from language_names at the
		// same index, so the two arrays must line up. A code equal to the device language becomes
		// the default; otherwise the default stays "en".
		for(int i = 0; i < AppMain.getLocaleManager().getStringArray("lang_support_codes", AppMain.preferences.getString("list_language", "en")).length;i++)
		{
			if(AppMain.getLocaleManager().isLanguageAvailable(AppMain.getLocaleManager().getStringArray("lang_support_codes", AppMain.preferences.getString("list_language", "en"))[i]))
			{
				languagesShort += AppMain.getLocaleManager().getStringArray("lang_support_codes", AppMain.preferences.getString("list_language", "en"))[i] + ";";
				languages += AppMain.getLocaleManager().getStringArray("language_names", AppMain.preferences.getString("list_language", "en"))[i] + ";";
				
				if(getResources().getConfiguration().locale.getLanguage().equals(AppMain.getLocaleManager().getStringArray("lang_support_codes", AppMain.preferences.getString("list_language", "en"))[i]))
					detectedLanguage = getResources().getConfiguration().locale.getLanguage();
				
			}
		}
		
		// Drops the trailing ';' before splitting, which relies on at least one language having
		// been appended. Example: "de;en;" becomes "de;en" and splits into two entry values.
		languagesShort = languagesShort.substring(0, languagesShort.length() - 1);
		languages = languages.substring(0, languages.length() - 1);
		
	
		languagePref.setEntries(languages.split(";"));
		languagePref.setEntryValues(languagesShort.split(";"));
		
		languagePref.setDefaultValue(detectedLanguage);
		languagePref.setKey("list_language");
		languagePref.setNegativeButtonLabel(AppMain.getLocaleManager().getString("cancel"));
		// Returning false for a language the locale manager cannot load keeps the old value. An
		// accepted language makes the activity start a fresh copy of itself and finish, so every
		// title is rebuilt in the new language.
		languagePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
	            boolean result = AppMain.getLocaleManager().isLanguageAvailable((String)newValue);
	            if(result == false)
	            	return false;
	            
	            Intent intent = new Intent(Options.this, Options.class);
				startActivity(intent);
				Options.this.finish();
	            return true;
	        }
	    });
		
		// languagesShort is reused here to collect the domain ids that become the entry values;
		// domains collects their display names.
		languagesShort="";
		String domains="";
		
		for(int i = 0; i < AppMain.getLocaleManager().getStringArray("liferay_domains", AppMain.preferences.getString("list_language", "en")).length;i++)
		{
			languagesShort += AppMain.getLocaleManager().getStringArray("liferay_domains", AppMain.preferences.getString("list_language", "en"))[i] + ";";

			
			String domainName;
			// When liferay_domain_names has no element at this index, the lookup throws and the
			// domain id is shown as its own name.
			try{
				domainName = AppMain.getLocaleManager().getStringArray("liferay_domain_names", AppMain.preferences.getString("list_language", "en"))[i];	
			}catch(Exception e){
				domainName = AppMain.getLocaleManager().getStringArray("liferay_domains", AppMain.preferences.getString("list_language", "en"))[i];
			}
			domains += domainName + ";";
			
		}
		
		// Only the values string is trimmed, which assumes liferay_domains is not empty. The names
		// string keeps its trailing ';', and split drops the empty string that would follow it.
		languagesShort = languagesShort.substring(0, languagesShort.length() - 1);
		
		domainPref = new ListPreferenceEx(this);
		domainPref.setOrder(1);
		domainPref.setEntries(domains.split(";"));
		domainPref.setEntryValues(languagesShort.split(";"));		
		domainPref.setDefaultValue("routes-general");
		domainPref.setKey("liferay_domains");
		
		domainPref.setNegativeButtonLabel(AppMain.getLocaleManager().getString("cancel"));
		domainPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Main.initDone.booleanValue();
				    
				String choice = (String)newValue;
				
				// Choosing a domain initializes the locale resources again for that choice. The
				// summary then shows the display name at the index of the chosen value.
				ResourcesInitializerService.initialize(getApplicationContext(), "lang_support_codes", "language_names", "lang_support_urls2", choice, true);
		        
	            preference.setSummary(AppMain.getLocaleManager().getFormattedString("options_domain_summary", null, ((ListPreferenceEx)preference).getEntries()[((ListPreferenceEx) preference).findValueIndex(choice)].toString()));
	            return true;
	        }
	    });
		
		unitPref = new ListPreferenceEx(this);
		// Order 4 sorts the unit entry after the promotional code (3), although it is built before
		// it.
		unitPref.setOrder(4);
		// Only the values are fixed here. The localized entries come from refreshTitles, and the
		// summary lookup by index needs both in the same order, Metric then Imperial.
		unitPref.setEntryValues(new String[] { "Metric", "Imperial" });
		unitPref.setDefaultValue("Metric");
		unitPref.setKey("list_unit");
		unitPref.setNegativeButtonLabel(AppMain.getLocaleManager().getString("cancel"));
		// Any unit change restarts the screen, so the distance and counter summaries are built
		// again with m or ft to match.
		unitPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Intent intent = new Intent(Options.this, Options.class);
				startActivity(intent);
				Options.this.finish();
	            return true;
	        }
	    });
		
		rateAppPref = new PreferenceEx(this);
		rateAppPref.setOrder(2);
	    	rateAppPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				// Opens the store page for this app's package. NO_HISTORY keeps the store activity
				// off the back stack once the user leaves it.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=de.talrovik.android.inviu.routes"));
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(intent);
				return false;
			}
		});
		
		promoCodePref = new EditTextPreferenceEx(this);
		promoCodePref.setOrder(3);
		promoCodePref.setDialogTitle(AppMain.getLocaleManager().getString("options_promotionalcode_dialogtitle"));
		promoCodePref.setKey("edit_promotionalcode");
		promoCodePref.setTitle(AppMain.getLocaleManager().getString("options_promotionalcode_title"));
		promoCodePref.setConfirmButtonText(AppMain.getLocaleManager().getString("options_promotionalcode_use"));
		promoCodePref.setCancelButtonText(AppMain.getLocaleManager().getString("options_promotionalcode_cancel"));
		// The code is passed to AppMain.handlePromotionalCode, and any exception message is shown
		// as a toast. Because the listener always returns false, the typed text is never stored
		// under edit_promotionalcode.
		promoCodePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				try {					
					AppMain.handlePromotionalCode(Options.this, (String) newValue);
				} catch (Exception e) {
					AppMain.showToast( Options.this, e.getMessage());
				}
	            return false;				
	        }
	    });
		
		maxDatabaseSizePref = new EditTextPreferenceEx(this);
		maxDatabaseSizePref.setOrder(5);
		maxDatabaseSizePref.setKey("edit_maxdatabasesize");
		// Stored as a string like the other edit-text values, so the default limit of 10 MB is
		// kept as "10".
		maxDatabaseSizePref.setDefaultValue(10+"");
		// Each time the dialog opens, the field is refilled with the stored limit, so a value that
		// was typed and then rejected does not stay in it.
		maxDatabaseSizePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				String maxSize = AppMain.preferences.getString("edit_maxdatabasesize", "10");
				maxDatabaseSizePref.getEditText().setText(maxSize);
				
	            return true;
	        }
	    });

		maxDatabaseSizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The allowed maximum is 90 percent of the free storage reported in MB. Example:
				// with 2000 MB free the limit is 2000 - 200 = 1800, so 2500 opens the warning
				// dialog and 1500 is accepted.
				double maximumDatabaseSize = AppMain.getFreeStorageMb() - AppMain.getFreeStorageMb() * 10F / 100F;
				try {			
					// check the value against the allowed maximum
					if(!(Double.parseDouble(newValue.toString()) <= maximumDatabaseSize)) {
						// With no fraction digits, the warning shows the limit rounded to a whole
						// number in the default locale's format.
						NumberFormat formatter = NumberFormat.getInstance();
						formatter.setMinimumFractionDigits(0);
						formatter.setMaximumFractionDigits(0);
						
						// A translucent, title-less dialog built on the shared dialogex_dialog
						// layout; its close button only dismisses it and stores nothing.
						final Dialog dialog = new Dialog(Options.this, android.R.style.Theme_Translucent_NoTitleBar);			 					
						dialog.setContentView(R.layout.dialogex_dialog);
											
						// Get a reference to the borders to apply the border image
						LinearLayout borders = (LinearLayout) dialog.findViewById(R.id.llBorder);
						borders.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));				
							
						// Dialog title
						TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
						txtTitle.setText(AppMain.getLocaleManager().getString("maxdatabasesize"));
						
						// Dialog message
						TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
						txtMessage.setText(AppMain.getLocaleManager().getFormattedString("maxdatabasesizemessage2", null, formatter.format(maximumDatabaseSize)));
												
						// Close button
						Button button = (Button) dialog.findViewById(R.id.button);
						button.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
						button.setText(AppMain.getLocaleManager().getString("warning_name_dialog_close"));
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) 
							{
								dialog.dismiss();
							}
						});
						
						dialog.show();
					}				
					else {					
						// Committed here through the shared editor. Because the listener then
						// returns true, the preference stores the same value as well. The new
						// limit is also broadcast with the setGlobalSettings action under the same
						// key.
						AppMain.preferencesEditor.putString("edit_maxdatabasesize", newValue.toString());
						AppMain.preferencesEditor.commit();
						
						Intent intent = new Intent();
						intent.setAction("de.talrovik.android.inviu.action.setGlobalSettings");			    	
						intent.putExtra("edit_maxdatabasesize", newValue.toString());
						
						sendBroadcast(intent);
						
						
					    NumberFormat formatter = NumberFormat.getInstance();
					    formatter.setMinimumFractionDigits(2);
					    formatter.setMaximumFractionDigits(2);
					    
						// The summary shows the current database size with two decimals against
						// the stored limit, for example the localized label followed by "12.34 MB
						// / 50 MB" in an English locale.
						maxDatabaseSizePref.setSummary(AppMain.getLocaleManager().getString("maxdatabasesizemessage")+ " " +formatter.format(AppMain.getDatabaseSizeMb()) + " MB / " + AppMain.preferences.getString("edit_maxdatabasesize", "10") + " MB");					
						
						// If the database is already larger than the new limit, AppMain shows its
						// size warning at once.
						if(AppMain.getDatabaseSizeMb() > Double.parseDouble(newValue.toString()))
							AppMain.showDatabaseSizeWarning(Options.this);
						return true;
					}
					
				} catch (Exception e) {
					return false;
				}
	            // Reached only after the over-limit dialog, so a rejected value is never stored.
	            return false;
	        }
	    });
		maxDatabaseSizePref.setTitle(AppMain.getLocaleManager().getString("maxdatabasesize"));
		maxDatabaseSizePref.setDialogTitle(AppMain.getLocaleManager().getString("maxdatabasesize"));
		NumberFormat formatter = NumberFormat.getInstance();
	    formatter.setMinimumFractionDigits(2);
	    formatter.setMaximumFractionDigits(2);
		// Built once at construction from the current database size. The change listener and
		// showMaxDatabaseSizeDialog rebuild it whenever a new limit is saved.
		maxDatabaseSizePref.setSummary(AppMain.getLocaleManager().getString("maxdatabasesizemessage")+ " " +formatter.format(AppMain.getDatabaseSizeMb()) + " MB / " + AppMain.preferences.getString("edit_maxdatabasesize", "10") + " MB");
		maxDatabaseSizePref.setConfirmButtonText(AppMain.getLocaleManager().getString("maxdatabasesize_save"));
		maxDatabaseSizePref.setCancelButtonText(AppMain.getLocaleManager().getString("maxdatabasesize_cancel"));
		// The input type allows a sign and decimals. Only the upper bound is checked, in the
		// change listener.
		maxDatabaseSizePref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		
		// General category		
		root.addPreference(generalCategory);
		// Language, unit, rating, promotional code and database size are listed only for a
		// logged-in user. They are still created either way, because refreshTitles and
		// updateUnitSummary write text into several of them without checking the login state.
		if(Main.loggedIn)
		{
			generalCategory.addPreference(languagePref);		
			generalCategory.addPreference(unitPref);
			generalCategory.addPreference(rateAppPref);
			generalCategory.addPreference(promoCodePref);	
			generalCategory.addPreference(maxDatabaseSizePref);
		}
		
		recommendPref = new PreferenceEx(this);
		recommendPref.setOrder(5);
		recommendPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {		
				// Fills the recommend_email_message template with a name-and-link string and the
				// download link, converts the HTML to styled text for EXTRA_TEXT, and lets the
				// chooser offer every app that accepts text/plain.
				String messageHTML = AppMain.getLocaleManager().getFormattedString(
						"recommend_email_message", 
						null, 
						"TalroVik (" + AppMain.getLocaleManager().getString("talrovik_link") + ")",						
						AppMain.getLocaleManager().getString("download_link"));
				
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		        intent.setType("text/plain");
		        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, AppMain.getLocaleManager().getString("recommend_email_subject"));
		        intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(messageHTML));
		        startActivity(Intent.createChooser(intent, AppMain.getLocaleManager().getString("recommendtofriend")));	        
				
				return false;
			}
		});
		generalCategory.addPreference(recommendPref);

        // Routes		
        root.addPreference(routeParametersCategory = new PreferenceCategory(this));
        
        // This entry and the next two only open their own sub-screen: recording parameters,
        // ignition parameters and route colors, each with the shared preferenceex_layout.
        recordingParametersPref = new PreferenceEx(this);
        recordingParametersPref.setOrder(5);
        recordingParametersPref.setLayoutResource(R.layout.preferenceex_layout);
        recordingParametersPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				Intent intent = new Intent(Options.this, RecordingParameters.class);
				startActivity(intent);				
				return false;
			}
		});
        routeParametersCategory.addPreference(recordingParametersPref);
        
        ignitionParametersPref = new PreferenceEx(this);
        ignitionParametersPref.setOrder(6);
        ignitionParametersPref.setLayoutResource(R.layout.preferenceex_layout);
        ignitionParametersPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				Intent intent = new Intent(Options.this, IgnitionParameters.class);
				startActivity(intent);				
				return false;
			}
		});		
        routeParametersCategory.addPreference(ignitionParametersPref);
        
        
        coloredRoutesPref = new PreferenceEx(this);
        coloredRoutesPref.setOrder(7);
        coloredRoutesPref.setLayoutResource(R.layout.preferenceex_layout);
        coloredRoutesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				Intent intent = new Intent(Options.this, RouteColors.class);
				startActivity(intent);				
				return false;
			}
		});
        routeParametersCategory.addPreference(coloredRoutesPref);
        
        // Route path point interval
        routePathTimePref = new RangeSeekBarPreference(this);
        routePathTimePref.setOrder(8);
        // With Main.initDone set, the shortest interval offered is one minute; otherwise 5 and 30
        // seconds are offered too. Values are in seconds and match the short slider labels and the
        // longer display texts index by index. 600 seconds (10 minutes) is the default in both
        // cases and is the entry marked as recommended.
        if(Main.initDone == true) {
        	routePathTimePref.setValues(new int[] {60, 300, 600, 1800, 3600, 14400, 43200, 86400});
        	routePathTimePref.setEntries(new String[] {"1" + AppMain.getLocaleManager().getString("slider_minuteshort"), "5" + AppMain.getLocaleManager().getString("slider_minuteshort"), "10" + AppMain.getLocaleManager().getString("slider_minuteshort"), "30" + AppMain.getLocaleManager().getString("slider_minuteshort"), "1" + AppMain.getLocaleManager().getString("slider_hourshort"), "4" + AppMain.getLocaleManager().getString("slider_hourshort"), "12" + AppMain.getLocaleManager().getString("slider_hourshort"), "24" + AppMain.getLocaleManager().getString("slider_hourshort")});
        	
        	routePathTimePref.setDisplayValues(new String[] {"1 " + AppMain.getLocaleManager().getString("options_minuteshort"), "5 " + AppMain.getLocaleManager().getString("options_minuteshort"), "10 " + AppMain.getLocaleManager().getString("options_minuteshort") + " (" + AppMain.getLocaleManager().getString("recommended") + ")", "30 " + AppMain.getLocaleManager().getString("options_minuteshort"), "1 " + AppMain.getLocaleManager().getString("options_hour"), "4 " + AppMain.getLocaleManager().getString("options_hours"), "12 " + AppMain.getLocaleManager().getString("options_hours"), "24 " + AppMain.getLocaleManager().getString("options_hours")}); 
        	routePathTimePref.setSelection(600);
		} else {
			routePathTimePref.setValues(new int[] {5, 30, 60, 300, 600, 1800, 3600, 14400, 43200, 86400});
			routePathTimePref.setEntries(new String[] {"5" + AppMain.getLocaleManager().getString("slider_secondshort"),"30" + AppMain.getLocaleManager().getString("slider_secondshort"), "1" + AppMain.getLocaleManager().getString("slider_minuteshort"), "5" + AppMain.getLocaleManager().getString("slider_minuteshort"), "10" + AppMain.getLocaleManager().getString("slider_minuteshort"), "30" + AppMain.getLocaleManager().getString("slider_minuteshort"), "1" + AppMain.getLocaleManager().getString("slider_hourshort"), "4" + AppMain.getLocaleManager().getString("slider_hourshort"), "12" + AppMain.getLocaleManager().getString("slider_hourshort"), "24" + AppMain.getLocaleManager().getString("slider_hourshort")});
        	routePathTimePref.setDisplayValues(new String[] {"5 " + AppMain.getLocaleManager().getString("options_secondshort"), "30 " + AppMain.getLocaleManager().getString("options_secondshort"), "1 " + AppMain.getLocaleManager().getString("options_minuteshort"), "5 " + AppMain.getLocaleManager().getString("options_minuteshort"), "10 " + AppMain.getLocaleManager().getString("options_minuteshort") + " (" + AppMain.getLocaleManager().getString("recommended") + ")", "30 " + AppMain.getLocaleManager().getString("options_minuteshort"), "1 " + AppMain.getLocaleManager().getString("options_hour"), "4 " + AppMain.getLocaleManager().getString("options_hours"), "12 " + AppMain.getLocaleManager().getString("options_hours"), "24 " + AppMain.getLocaleManager().getString("options_hours")});
        	routePathTimePref.setSelection(600);
		}
        
        routePathTimePref.setKey("list_routepathtime_new");
        routePathTimePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				try
				{
					// Acts only when the value really changes. A value of 0 removes pending what-0
					// messages from routePathHandler. Any other value reschedules it in
					// milliseconds, for example 300 seconds becomes 300000 ms. Exceptions are
					// logged, and the value is accepted in every case.
					if(AppMain.preferences.getInt("list_routepathtime_new", 600) != (Integer)newValue)
					{
						if((Integer)newValue == 0)
						{
							AppMain.mainActivity.routePathHandler.removeMessages(0);
						}			           
			            else
			            {
			            	if(AppMain.mainActivity != null)
				            	AppMain.mainActivity.routePathHandler.scheduleRoutePath(((Integer)newValue).longValue() * 1000L);// convert seconds to milliseconds
			            }        			        
					}
				}
		        catch(Exception e)
		        {
		        	AppMain.logException(e);
		        }
	            return true;
	        }
	    });
        routeParametersCategory.addPreference(routePathTimePref);
        
        // Delete jobs interval
        deleteJobsTimePref = new RangeSeekBarPreference(this);
        deleteJobsTimePref.setOrder(9);
        // Values are in seconds, from one minute to 30 days. The default 60 * 240 = 14400 seconds
        // is the 4-hour entry that the display texts mark as recommended.
        deleteJobsTimePref.setValues(new int[] {60, 600, 1800, 3600, 14400, 43200, 86400, 604800, 2592000});
        deleteJobsTimePref.setEntries(new String[] {"1" + AppMain.getLocaleManager().getString("slider_minuteshort"), "10" + AppMain.getLocaleManager().getString("slider_minuteshort"), "30" + AppMain.getLocaleManager().getString("slider_minuteshort"), "1" + AppMain.getLocaleManager().getString("slider_hourshort"), "4" + AppMain.getLocaleManager().getString("slider_hourshort"), "12" + AppMain.getLocaleManager().getString("slider_hourshort"), "24" + AppMain.getLocaleManager().getString("slider_hourshort"), "7" + AppMain.getLocaleManager().getString("slider_dayshort"), "30" + AppMain.getLocaleManager().getString("slider_dayshort")});
        deleteJobsTimePref.setSelection(60 * 240);
        deleteJobsTimePref.setDisplayValues(new String[] {"1 " + AppMain.getLocaleManager().getString("options_minuteshort"), "10 " + AppMain.getLocaleManager().getString("options_minuteshort"), "30 " + AppMain.getLocaleManager().getString("options_minuteshort"), "1 " + AppMain.getLocaleManager().getString("options_hour"), "4 " + AppMain.getLocaleManager().getString("options_hours") + " (" + AppMain.getLocaleManager().getString("recommended") + ")", "12 " + AppMain.getLocaleManager().getString("options_hours"), "24 " + AppMain.getLocaleManager().getString("options_hours"), "7 " + AppMain.getLocaleManager().getString("options_days"), "30 " + AppMain.getLocaleManager().getString("options_days")});
        // The entry is always created and keyed, but it is placed on the screen, and titled in
        // refreshTitles, only while isMessengerRoleActivated is true.
        deleteJobsTimePref.setKey("list_deletejobstime_new");
        // Display this parameter only if the messenger role is activated        
        if(AppMain.preferences.getBoolean("isMessengerRoleActivated", false) == true)
        	routeParametersCategory.addPreference(deleteJobsTimePref);	        
        
        // Recording group
        root.addPreference(recordingCategory = new PreferenceCategory(this));
        
        recordOnStartupPref = new CheckBoxPreferenceEx(this);
        recordOnStartupPref.setKey("toggle_recordRouteOnStartUp");
        recordOnStartupPref.setDefaultValue(false);
        // Like the boot option below, it defaults to off.
        recordingCategory.addPreference(recordOnStartupPref);
        
		recordOnBootPref = new CheckBoxPreferenceEx(this);
		recordOnBootPref.setKey("toggle_recordRouteOnBoot");
		recordOnBootPref.setDefaultValue(false);
		// When the box reads unchecked here, the stored security code is wiped. The security code
		// and leisure mode entries, which are enabled only while boot recording is on, are then
		// refreshed, and AppMain.alarmReceiver schedules its alarm again for this context.
		recordOnBootPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {			
			@Override
			public boolean onPreferenceClick(Preference arg0) {
		        CheckBoxPreferenceEx chkPref = (CheckBoxPreferenceEx)arg0;
				if(chkPref.isChecked() == false) {					
					SharedPreferences.Editor editor = AppMain.preferences.edit();
					editor.putString("securitycode", "");
					editor.commit();
				}
				
				updateSecurityCodePref();	
				updateLeisureModePref();
				
				AppMain.alarmReceiver.scheduleAlarm(Options.this);
							
				return false;
			}
		});		
		recordingCategory.addPreference(recordOnBootPref);
		
		securityCodePref = new PreferenceEx(this);
		// updateSecurityCodePref sets the title, summary, click action and enabled state from the
		// stored code and the boot toggle, so it is called here and again whenever either one
		// changes.
		updateSecurityCodePref();
		recordingCategory.addPreference(securityCodePref);
		
		leisureModePref = new PreferenceEx(this);
		updateLeisureModePref();
		leisureModePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				Intent intent = new Intent(Options.this, LeisureMode.class);
				startActivity(intent);	
				return false;
			}
		});
		recordingCategory.addPreference(leisureModePref);
		
		distanceCounterPref = new EditTextPreferenceEx(this);				
		distanceCounterPref.setDialogTitle(AppMain.getLocaleManager().getString("distancecounter"));
		distanceCounterPref.setKey("edit_distanceCounter");
		distanceCounterPref.setDefaultValue("0");
		distanceCounterPref.setTitle(AppMain.getLocaleManager().getString("distancecounter"));		
		distanceCounterPref.setConfirmButtonText(AppMain.getLocaleManager().getString("save"));
		distanceCounterPref.setCancelButtonText(AppMain.getLocaleManager().getString("cancel"));
		distanceCounterPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		// A negative count is refused with a toast, and text that is not a number is refused
		// silently; either way, returning false keeps the old value. An accepted value is shown
		// with m for Metric and ft otherwise.
		distanceCounterPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				try {
					if(Double.valueOf(Double.parseDouble((String)newValue)) < 0)
					{
						AppMain.showToast(Options.this, AppMain.getLocaleManager().getString("options_distancecounter_lessthan0"));
						return false;
					}		
					
					preference.setSummary(AppMain.getLocaleManager().getFormattedString("options_distancecounter_summary", null, ((String)newValue) + " " + (AppMain.preferences.getString("list_unit", "Metric").equals("Metric") ? AppMain.getLocaleManager().getString("m") : AppMain.getLocaleManager().getString("ft"))));
			
				} catch (Exception e) {
					return false;
				}
	            return true;
	        }
	    });
		recordingCategory.addPreference(distanceCounterPref);
		
		deleteShortRoutesPref = new EditTextPreferenceEx(this);
		deleteShortRoutesPref.setDialogTitle(AppMain.getLocaleManager().getString("deleteshortroutes_title"));
		deleteShortRoutesPref.setKey("edit_deleteRoute");
		deleteShortRoutesPref.setDefaultValue("0");
		deleteShortRoutesPref.setTitle(AppMain.getLocaleManager().getString("deleteshortroutes_title"));		
		// The initial summary uses the stored value even when it is "0"; refreshTitles replaces it
		// right after the build with deleteshortroutes_message2 in that case.
		deleteShortRoutesPref.setSummary(AppMain.getLocaleManager().getFormattedString("deleteshortroutes_message", null, AppMain.preferences.getString("edit_deleteRoute", "0") + " " + (AppMain.preferences.getString("list_unit", "Metric").equals("Metric") ? AppMain.getLocaleManager().getString("m") : AppMain.getLocaleManager().getString("ft"))));
		deleteShortRoutesPref.setConfirmButtonText(AppMain.getLocaleManager().getString("deleteshortroutes_save"));
		deleteShortRoutesPref.setCancelButtonText(AppMain.getLocaleManager().getString("deleteshortroutes_cancel"));
		deleteShortRoutesPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		deleteShortRoutesPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				try {
					// The value must parse as a whole number, so text such as "1.5" throws and is
					// refused although the input type allows decimals. Parsing also normalizes the
					// text: "00" becomes "0" and gets deleteshortroutes_message2, while "050" is
					// not "0" and is shown as typed, as "050 m".
					if(!Integer.toString(Integer.parseInt((String)newValue)).equals("0"))
						deleteShortRoutesPref.setSummary(AppMain.getLocaleManager().getFormattedString("deleteshortroutes_message", null, ((String)newValue) + " " + (AppMain.preferences.getString("list_unit", "Metric").equals("Metric") ? AppMain.getLocaleManager().getString("m") : AppMain.getLocaleManager().getString("ft"))));
					else
						deleteShortRoutesPref.setSummary(AppMain.getLocaleManager().getString("deleteshortroutes_message2"));
			
				} catch (Exception e) {
					return false;
				}
	            return true;
	        }
	    });
		recordingCategory.addPreference(deleteShortRoutesPref);
		
		// GPS power saving group
		root.addPreference(gpsPowerSavingCategory = new PreferenceCategory(this));
		
		gpsPowerSavingPref = new RangeSeekBarPreference(this);
		gpsPowerSavingPref.setKey("seekGPSPowerSaving_new");
		// The slider defaults to 50, in the middle of the range between its always-on and
		// maximum-saving labels.
		gpsPowerSavingPref.setSelection(50);
		gpsPowerSavingPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference arg0, Object arg1) {				
				AppMain.isActive = true;
		        // From the new slider value v, the code derives a minimum idle time of
		        // (int)300^(v/100) * 2. Example: v = 50 gives 300^0.5 ≈ 17.32, truncated to 17, so
		        // the minimum is 34; v = 100 gives 600 and v = 0 gives 2. If the stored
		        // list_ignitionoffidletime is lower, it is raised to the first
		        // IgnitionParameters.idleTimeValues entry from index 1 on that reaches the
		        // minimum. If no entry reaches it, the stored value stays.
		        if(AppMain.preferences.getInt("list_ignitionoffidletime", 60) < ((int)Math.pow(300, ((Integer)arg1).doubleValue() / 100.0) * 2))
		        {
					for(int i = 1; i < IgnitionParameters.idleTimeValues.length; i++)
		     		{
		        		if(IgnitionParameters.idleTimeValues[i] >= ((int)Math.pow(300, ((Integer)arg1).doubleValue() / 100.0) * 2))
		        		{
		        			AppMain.preferencesEditor.putInt("list_ignitionoffidletime", IgnitionParameters.idleTimeValues[i]);
		        			AppMain.preferencesEditor.commit();
		        			break;
		        		}
		     		}
		        }
		        // Like the other power saving controls, a change sets AppMain.isActive and
		        // schedules the power save handler to run 1000 ms later with the new setting.
		        RoutesService.powerSaveHandler.schedule(1000L);
		        return true;
			}
		});
		gpsPowerSavingCategory.addPreference(gpsPowerSavingPref);
		
		disablePowerSavingPref = new CheckBoxPreferenceEx(this);
		disablePowerSavingPref.setKey("toggle_disablepowersaving");
		// Defaults to on. Toggling it follows the same isActive and one-second reschedule as the
		// sliders around it.
		disablePowerSavingPref.setDefaultValue(true);
		disablePowerSavingPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		    public boolean onPreferenceChange(Preference preference, Object newValue) {
		    	AppMain.isActive = true;
		    	RoutesService.powerSaveHandler.schedule(1000L);
				return true;
		    }
		});
		gpsPowerSavingCategory.addPreference(disablePowerSavingPref);
		
		gpsPercentPref = new RangeSeekBarPreference(this);
		gpsPercentPref.setKey("list_gpsps_percent_new");
		// Values 0 to 100 in steps of 10 match the eleven labels. 0 shows the localized off text,
		// and 100 is the default.
		gpsPercentPref.setValues(new int[] {0,10,20,30,40,50,60,70,80,90,100});
		gpsPercentPref.setEntries(new String[] {AppMain.getLocaleManager().getString("options_gpspowersaving_percentage_off"),"10%","20%","30%","40%","50%","60%","70%","80%","90%","100%"});
		gpsPercentPref.setSelection(100);
		gpsPercentPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference arg0, Object arg1) {
				AppMain.isActive = true;
				RoutesService.powerSaveHandler.schedule(1000L);
				return true;
			}
		});
		gpsPowerSavingCategory.addPreference(gpsPercentPref);
		
		// Sending positions group
		root.addPreference(sendingPositionsCategory = new PreferenceCategory(this));
		
		// Check boxes that get no explicit default here start unchecked unless a value is already
		// stored under their key.
		offlineModePref = new CheckBoxPreferenceEx(this);
		offlineModePref.setKey("toggle_offlineMode");
		sendingPositionsCategory.addPreference(offlineModePref);		
		
		
		storeRoutesLocallyPref = new CheckBoxPreferenceEx(this);
		storeRoutesLocallyPref.setKey("toggle_storeRoutesLocally");
		storeRoutesLocallyPref.setDefaultValue(true);
		sendingPositionsCategory.addPreference(storeRoutesLocallyPref);		
		wifiDataPref = new CheckBoxPreferenceEx(this);
		wifiDataPref.setKey("toggle_wifiData");
		sendingPositionsCategory.addPreference(wifiDataPref);
		
		// dontUseMapPref exists only for a logged-in user, and refreshTitles checks the same flag
		// before setting its text.
		if(Main.loggedIn)
		{
			dontUseMapPref = new CheckBoxPreferenceEx(this);
			dontUseMapPref.setKey("toggle_dontusemap");
			sendingPositionsCategory.addPreference(dontUseMapPref);
		}
		
		displayScaleBarPref = new CheckBoxPreferenceEx(this);
		displayScaleBarPref.setKey("toggle_displayscalebar");
		sendingPositionsCategory.addPreference(displayScaleBarPref);
		
		keepScreenOnPref = new CheckBoxPreferenceEx(this);
		keepScreenOnPref.setKey("toggle_screenstate");
		// Applies the window flag at once. onStart applies the stored value again on later visits.
		keepScreenOnPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {		
	    	public boolean onPreferenceChange(Preference preference, Object newValue) {
	    		setKeepScreenOn(Options.this, (Boolean)newValue);
	        	return true;
	        }
	    });
		sendingPositionsCategory.addPreference(keepScreenOnPref);
		
		geoNoteSoundPref = new CheckBoxPreferenceEx(this);
		geoNoteSoundPref.setKey("toggle_geonotesoundalert");
		sendingPositionsCategory.addPreference(geoNoteSoundPref);
		
		displayTimestampsPref = new CheckBoxPreferenceEx(this);
		displayTimestampsPref.setKey("toggle_displaytimestamps");
		displayTimestampsPref.setDefaultValue(true);
		sendingPositionsCategory.addPreference(displayTimestampsPref);
		
		addressUpdatePref = new RangeSeekBarPreference(this);
		addressUpdatePref.setKey("rng_addressUpdate_new");
		// Values are in seconds. onDestroy multiplies the stored value by 1000 to reschedule the
		// address handler, with 30 as the default.
		addressUpdatePref.setValues(new int[] {1, 5, 10, 30, 60, 300, 600});
		addressUpdatePref.setEntries(new String[] {"1" + AppMain.getLocaleManager().getString("slider_secondshort"),"5" + AppMain.getLocaleManager().getString("slider_secondshort"), "10" + AppMain.getLocaleManager().getString("slider_secondshort"), "30" + AppMain.getLocaleManager().getString("slider_secondshort"), "60" + AppMain.getLocaleManager().getString("slider_secondshort"), "300" + AppMain.getLocaleManager().getString("slider_secondshort"), "600" + AppMain.getLocaleManager().getString("slider_secondshort")});
		addressUpdatePref.setSelection(30);
		sendingPositionsCategory.addPreference(addressUpdatePref);
		
		// Photo group		
		root.addPreference(photosCategory = new PreferenceCategory(this));
		uploadPhotosAutoPref = new CheckBoxPreferenceEx(this);		
		uploadPhotosAutoPref.setKey("toggle_uploadPhotosAutomatically");
		// The two photo upload toggles only store their booleans; the screen attaches no listener
		// to them.
		photosCategory.addPreference(uploadPhotosAutoPref);
		uploadPhotosWifiPref = new CheckBoxPreferenceEx(this);		
		uploadPhotosWifiPref.setKey("toggleUploadPhotosWIFI");
		photosCategory.addPreference(uploadPhotosWifiPref);
		
		// Other group	
		root.addPreference(otherCategory = new PreferenceCategory(this));
		
		importDatabasePref = new PreferenceEx(this);
		// After a yes/no question, the yes button opens a content picker for any type with request
		// code 123321, which onActivityResult handles. The no button has no action.
		importDatabasePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {				
				DialogHelper.showYesNoDialog(
		        		Options.this, 
		        		AppMain.getLocaleManager().getString("dialog_application_database_import_question_title"), 
		        		AppMain.getLocaleManager().getString("dialog_application_database_import_question_message"), 
		        		AppMain.getLocaleManager().getString("dialog_application_database_import_question_button_yes"), 
		        		new View.OnClickListener() 
		        		{
							@Override
							public void onClick(View v) 
							{
								Intent intent = new Intent(Intent.ACTION_GET_CONTENT);		            
								intent.setType("*/*");
								startActivityForResult(intent, 123321);
							}
						}, 
		        		AppMain.getLocaleManager().getString("dialog_application_database_import_question_button_no"), 
		        		null);
				
				return false;
			}
		});
		otherCategory.addPreference(importDatabasePref);

		batteryOptimizationPref = new PreferenceEx(this);
		batteryOptimizationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The system exemption request exists only from API 23 on. On older versions the
				// entry is disabled, and a click does nothing.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
					intent.setData(Uri.parse("package:" + getPackageName()));
					startActivity(intent);
				}
				return false;
			}
		});
		// Enabled only from API 23 on and only while the app is not yet exempt; onResume repeats
		// this check.
		batteryOptimizationPref.setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !powerManager.isIgnoringBatteryOptimizations(getPackageName()));
		otherCategory.addPreference(batteryOptimizationPref);
		
		helpPref = new PreferenceEx(this);
		helpPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				Intent intent = new Intent(Options.this, Help.class);
				startActivity(intent);				
				return false;
			}
		});
		otherCategory.addPreference(helpPref);
		// The log size limit, error reporting and about entries are built only for a logged-in
		// user. refreshTitles and refreshListEntries guard them with the same flag.
		if(Main.loggedIn)
		{
			maxLogSizePref = new EditTextPreferenceEx(this);
			maxLogSizePref.setKey("edit_maxlogsize");
			maxLogSizePref.setDefaultValue("200");
			maxLogSizePref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);

			// Refills the field with the stored limit each time the dialog opens.
			maxLogSizePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					String maxSize = AppMain.preferences.getString("edit_maxlogsize", "200");
					((EditTextPreferenceEx)preference).getEditText().setText(maxSize);
		            return false;
		        }
		    });

			maxLogSizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The number format uses the stored list_language, or the device language when
					// none is stored, and shows no decimals.
					java.text.NumberFormat formatter = NumberFormat.getInstance(new java.util.Locale(AppMain.preferences.getString("list_language", getResources().getConfiguration().locale.getLanguage())));
					formatter.setMinimumFractionDigits(0);
					formatter.setMaximumFractionDigits(0);

					String sizeStr = (String)newValue;
					// Non-empty text is committed directly. The listener returns false, so the
					// preference does not store it a second time, and empty text keeps the old
					// value. The summary is then rebuilt from the stored value, for example "200
					// MB" by default.
					if(!TextUtils.isEmpty(sizeStr)) {
						SharedPreferences.Editor editor = AppMain.preferences.edit();
						editor.putString("edit_maxlogsize", sizeStr);
						editor.commit();
					}
					maxLogSizePref.setSummary(AppMain.getLocaleManager().getString("options_maxlogsize_definedvalue") + ": " + formatter.format(Double.parseDouble(AppMain.preferences.getString("edit_maxlogsize", "200"))) + " MB");
					
					return false;
				}
			});

			// hidden in release mode unless the user is a special user
			if(!Main.initDone || Main.loggingEnabled)
				otherCategory.addPreference(maxLogSizePref);


			errorReportingPref = new ListPreferenceEx(this);

			// The values are fixed here. refreshListEntries adds the localized entries in the same
			// order, Never, Always, Ask, and the summary lookup by index depends on that order.
			errorReportingPref.setEntryValues(new String[] { "Never", "Always", "Ask" });
			errorReportingPref.setDefaultValue("Ask");
			errorReportingPref.setKey("list_errorreporting");
			errorReportingPref.setNegativeButtonLabel(AppMain.getLocaleManager().getString("cancel"));
			errorReportingPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The summary label is taken from the entry at the new value's index, so
					// entries and values must stay aligned.
					preference.setSummary(
							AppMain.getLocaleManager().getFormattedString("options_bugreport_summary2", 
									null, 
									((ListPreferenceEx)preference).getEntries()[((ListPreferenceEx)preference).findValueIndex((String)newValue)].toString()));	            
					return true;
				}
			});
			otherCategory.addPreference(errorReportingPref);
			
			//About
			aboutPref = new PreferenceEx(this);		
			aboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {				
				@Override
				public boolean onPreferenceClick(Preference arg0) {					
					LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					View layout = inflater.inflate(R.layout.about_dialog, (ViewGroup) findViewById(R.id.layout_root));

					TextView tv = (TextView) layout.findViewById(R.id.text);			
					// The about_message template is filled with the app name and the version name.
					// Backslashes are removed before the HTML is parsed, and LinkMovementMethod
					// makes the links in the text clickable.
					String message = AppMain.getLocaleManager().getFormattedString("about_message", null, AppMain.getLocaleManager().getString("app_name"), getAppVersionName());
					tv.setText(Html.fromHtml(message.replace("\\", "")));
					tv.setMovementMethod(LinkMovementMethod.getInstance());

					ImageView image = (ImageView) layout.findViewById(R.id.image);			
					image.setImageDrawable(AppMain.getLocaleManager().getDrawable("talrovik_logo_frosted"));

					// The positive button has an empty handler; pressing it just closes the
					// dialog.
					AlertDialog dialog = new AlertDialog.Builder(Options.this).setIcon(android.R.drawable.ic_dialog_info)
							.setTitle(AppMain.getLocaleManager().getString("about"))
							.setView(layout)
							.setPositiveButton(AppMain.getLocaleManager().getString("close"), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {}
							})
							.create();			
					dialog.show();

					// The logo listener is attached after show. Tapping the image starts a view
					// intent for the about_logo_url string.
					image.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {					
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppMain.getLocaleManager().getString("about_logo_url")));
							startActivity(browserIntent);	
						}
					});				

					return false;
				}
			});
			otherCategory.addPreference(aboutPref);
		}
		
		// The caller installs this root with setPreferenceScreen; the titles are still empty until
		// refreshTitles runs.
		return root;
	}
	
	// Display strings
	private void refreshTitles()
	{
		// Sets every visible text from the current locale strings. It must run after
		// buildPreferenceScreen, and it touches the login-only and messenger-role entries only
		// under the same conditions that created or added them.
		setTitle(AppMain.getLocaleManager().getString("options"));
		
		generalCategory.setTitle(AppMain.getLocaleManager().getString("options_generaloptions"));
		routeParametersCategory.setTitle(AppMain.getLocaleManager().getString("options_routeparameters_title"));
		
		unitPref.setDialogTitle(AppMain.getLocaleManager().getString("measurementunit"));
		unitPref.setTitle(AppMain.getLocaleManager().getString("measurementunit"));
		unitPref.setEntries(new String[] { AppMain.getLocaleManager().getString("metric"), AppMain.getLocaleManager().getString("imperial") });		
		// unitPref entries are set on the line above, so findValueIndex can turn the stored value
		// into its label: "Metric" maps to index 0 and "Imperial" to 1.
		unitPref.setSummary(AppMain.getLocaleManager().getString("measurementunitmessage")+ " " + unitPref.getEntries()[unitPref.findValueIndex(AppMain.preferences.getString("list_unit", "Metric"))]);
		
		unitPref.setNegativeButtonLabel(AppMain.getLocaleManager().getString("cancel"));
		
		sendingPositionsCategory.setTitle(AppMain.getLocaleManager().getString("options_sendingpositions"));
		photosCategory.setTitle(AppMain.getLocaleManager().getString("options_sendingphotos"));
		
		offlineModePref.setTitle(AppMain.getLocaleManager().getString("offlinemode"));
		offlineModePref.setSummary(AppMain.getLocaleManager().getString("offlinemodemessage"));
		
		wifiDataPref.setTitle(AppMain.getLocaleManager().getString("wifidata"));
		wifiDataPref.setSummary(AppMain.getLocaleManager().getString("wifidatamessage"));
		
		if(Main.loggedIn)
		{
			dontUseMapPref.setTitle(AppMain.getLocaleManager().getString("options_dontusemap"));
			dontUseMapPref.setSummary(AppMain.getLocaleManager().getString("options_dontusemap_message"));				
		}
		
		displayScaleBarPref.setTitle(AppMain.getLocaleManager().getString("options_showmapscale"));
		displayScaleBarPref.setSummary(AppMain.getLocaleManager().getString("options_showmapscale_summary"));
		
		storeRoutesLocallyPref.setTitle(AppMain.getLocaleManager().getString("storerouteslocally"));
		storeRoutesLocallyPref.setSummary(AppMain.getLocaleManager().getString("storerouteslocallymessage"));
		
		geoNoteSoundPref.setTitle(AppMain.getLocaleManager().getString("options_geonotesoundalert"));
		geoNoteSoundPref.setSummary(AppMain.getLocaleManager().getString("options_geonotesoundalert_message"));	
		
		displayTimestampsPref.setTitle(AppMain.getLocaleManager().getString("options_displaytimestamps"));
		displayTimestampsPref.setSummary(AppMain.getLocaleManager().getString("options_displaytimestamps_message"));
		
		recordOnBootPref.setTitle(AppMain.getLocaleManager().getString("recordrouteonboot"));
		recordOnBootPref.setSummary(AppMain.getLocaleManager().getString("recordrouteonbootmessage"));
		
		recordOnStartupPref.setTitle(AppMain.getLocaleManager().getString("recordrouteonstartup"));
		recordOnStartupPref.setSummary(AppMain.getLocaleManager().getString("recordrouteonstartupmessage"));	
		
		// The security code and leisure mode texts depend on stored state, so their own update
		// methods produce them instead of this method.
		updateSecurityCodePref();		
		
		distanceCounterPref.setDialogTitle(AppMain.getLocaleManager().getString("distancecounter"));
		distanceCounterPref.setTitle(AppMain.getLocaleManager().getString("distancecounter"));
		// The counter is shown with m for Metric and ft otherwise, matching the summary the change
		// listener builds.
		distanceCounterPref.setSummary(AppMain.getLocaleManager().getFormattedString("options_distancecounter_summary", null, AppMain.preferences.getString("edit_distanceCounter", "0") + " " + (AppMain.preferences.getString("list_unit", "Metric").equals("Metric") ? AppMain.getLocaleManager().getString("m") : AppMain.getLocaleManager().getString("ft"))));
		distanceCounterPref.setConfirmButtonText(AppMain.getLocaleManager().getString("save"));
		distanceCounterPref.setCancelButtonText(AppMain.getLocaleManager().getString("cancel"));	
		
		deleteShortRoutesPref.setDialogTitle(AppMain.getLocaleManager().getString("deleteshortroutes_title"));
		deleteShortRoutesPref.setTitle(AppMain.getLocaleManager().getString("deleteshortroutes_title"));		
		// A stored value of exactly "0" gets deleteshortroutes_message2; any other value is shown
		// with its unit.
		if(AppMain.preferences.getString("edit_deleteRoute", "0").equals("0"))
			deleteShortRoutesPref.setSummary(AppMain.getLocaleManager().getString("deleteshortroutes_message2"));		
		else
			deleteShortRoutesPref.setSummary(AppMain.getLocaleManager().getFormattedString("deleteshortroutes_message", null, AppMain.preferences.getString("edit_deleteRoute", "0") + " " + (AppMain.preferences.getString("list_unit", "Metric").equals("Metric") ? AppMain.getLocaleManager().getString("m") : AppMain.getLocaleManager().getString("ft"))));
		deleteShortRoutesPref.setConfirmButtonText(AppMain.getLocaleManager().getString("deleteshortroutes_save"));
		deleteShortRoutesPref.setCancelButtonText(AppMain.getLocaleManager().getString("deleteshortroutes_cancel"));
		
		otherCategory.setTitle(AppMain.getLocaleManager().getString("otheroptions"));
		
		coloredRoutesPref.setTitle(AppMain.getLocaleManager().getString("options_coloredroutes_title"));
		coloredRoutesPref.setSummary(AppMain.getLocaleManager().getString("options_coloredroutes_summary"));
		
		languagePref.setDialogTitle(AppMain.getLocaleManager().getString("language_title"));
		languagePref.setTitle(AppMain.getLocaleManager().getString("language_title"));
		try
		{
			// getEntry is null when no stored value matches an entry value, and the first language
			// name is then used. Any other failure is only logged, leaving the summary unchanged.
			if(languagePref.getEntry() != null)
				languagePref.setSummary(AppMain.getLocaleManager().getFormattedString("language_summary2", null, languagePref.getEntry().toString()));
			else
				languagePref.setSummary(AppMain.getLocaleManager().getFormattedString("language_summary2", null, languagePref.getEntries()[0].toString()));
		}
		catch(Exception e) {
			AppMain.logException(e);
		}
		languagePref.setNegativeButtonLabel(AppMain.getLocaleManager().getString("cancel"));		
		
		domainPref.setDialogTitle(AppMain.getLocaleManager().getString("options_domain"));
		domainPref.setTitle(AppMain.getLocaleManager().getString("options_domain"));
		try
		{
			// If getEntry is null or the lookup fails, the summary falls back to the literal
			// routes-general.
			domainPref.setSummary(AppMain.getLocaleManager().getFormattedString("options_domain_summary", null, domainPref.getEntry().toString()));
		}
		catch(Exception e){
			domainPref.setSummary(AppMain.getLocaleManager().getFormattedString("options_domain_summary", null, "routes-general"));
		}
		domainPref.setNegativeButtonLabel(AppMain.getLocaleManager().getString("cancel"));
		
		helpPref.setTitle(AppMain.getLocaleManager().getString("help_title"));
		helpPref.setSummary(AppMain.getLocaleManager().getString("help_summary"));
		
		
		promoCodePref.setDialogTitle(AppMain.getLocaleManager().getString("options_promotionalcode_dialogtitle"));
		promoCodePref.setTitle(AppMain.getLocaleManager().getString("options_promotionalcode_title"));
		promoCodePref.setSummary(AppMain.getLocaleManager().getString("options_promotionalcode_summary"));
		promoCodePref.setConfirmButtonText(AppMain.getLocaleManager().getString("options_promotionalcode_use"));
		promoCodePref.setCancelButtonText(AppMain.getLocaleManager().getString("options_promotionalcode_cancel"));
		
		keepScreenOnPref.setTitle(AppMain.getLocaleManager().getString("keep_screen_on"));
		keepScreenOnPref.setSummary(AppMain.getLocaleManager().getString("keep_screen_on_summary"));
		
		
		recommendPref.setTitle(AppMain.getLocaleManager().getString("recommendtofriend"));
		recommendPref.setSummary(AppMain.getLocaleManager().getString("recommendtofriendsummary"));
		
		importDatabasePref.setTitle(AppMain.getLocaleManager().getString("preference_import_title"));
		importDatabasePref.setSummary(AppMain.getLocaleManager().getString("preference_import_message"));
		
		batteryOptimizationPref.setTitle(AppMain.getLocaleManager().getString("preference_disable_battery_optimizaton_title"));
		batteryOptimizationPref.setSummary(AppMain.getLocaleManager().getString("preference_disable_battery_optimizaton_message"));
		
		if(Main.loggedIn)
		{
			// Same locale rule as the log size listener: the stored list_language or the device
			// language, whole numbers only.
			NumberFormat nf = NumberFormat.getInstance(new java.util.Locale(AppMain.preferences.getString("list_language", getResources().getConfiguration().locale.getLanguage())));		
			nf.setMinimumFractionDigits(0);
			nf.setMaximumFractionDigits(0);
			
			maxLogSizePref.setDialogTitle(AppMain.getLocaleManager().getString("options_setmaxlogsize"));
			maxLogSizePref.setTitle(AppMain.getLocaleManager().getString("options_maxlogsize"));			
			// Parses the stored limit as a double, so the default "200" shows as 200 MB.
			maxLogSizePref.setSummary(AppMain.getLocaleManager().getString("options_maxlogsize_definedvalue") + ": " + nf.format(Double.parseDouble(AppMain.preferences.getString("edit_maxlogsize", "200"))) + " MB");
			maxLogSizePref.setConfirmButtonText(AppMain.getLocaleManager().getString("options_maxlogsize_save"));
			maxLogSizePref.setCancelButtonText(AppMain.getLocaleManager().getString("options_maxlogsize_cancel"));
			
			errorReportingPref.setDialogTitle(AppMain.getLocaleManager().getString("options_bugreport"));
			errorReportingPref.setTitle(AppMain.getLocaleManager().getString("options_bugreport"));
			
			errorReportingPref.setNegativeButtonLabel(AppMain.getLocaleManager().getString("cancel"));
			
			aboutPref.setTitle(AppMain.getLocaleManager().getString("about"));			
			aboutPref.setSummary(AppMain.getLocaleManager().getString("aboutmessage"));
			
			rateAppPref.setTitle(AppMain.getLocaleManager().getString("ratetheapp"));
			rateAppPref.setSummary(AppMain.getLocaleManager().getString("ratetheapp_message"));
		}
		
		recordingParametersPref.setTitle(AppMain.getLocaleManager().getString("options_recordingparameters"));
		recordingParametersPref.setSummary(AppMain.getLocaleManager().getString("options_recordingparameters_summary"));
		
		ignitionParametersPref.setTitle(AppMain.getLocaleManager().getString("options_ignitionparameters"));
		ignitionParametersPref.setSummary(AppMain.getLocaleManager().getString("options_ignitionparameters_summary"));
		
		gpsPowerSavingCategory.setTitle(AppMain.getLocaleManager().getString("options_gpspowersaving_group"));
		
		recordingCategory.setTitle(AppMain.getLocaleManager().getString("options_recording_options"));
		
		gpsPowerSavingPref.setTitle(AppMain.getLocaleManager().getString("options_gpspowersaving"));		
		gpsPowerSavingPref.setSummary(AppMain.getLocaleManager().getString("options_gpspowersaving_message"));
		// The slider's two ends are labelled with the localized always-on and maximum-saving
		// texts.
		gpsPowerSavingPref.setLeftUnits(AppMain.getLocaleManager().getString("options_gpspowersaving_alwayson"));
		gpsPowerSavingPref.setRightUnits(AppMain.getLocaleManager().getString("options_gpspowersaving_maxsaving"));
		
		addressUpdatePref.setTitle(AppMain.getLocaleManager().getString("options_addressupdate"));
		// Display texts for the address interval match the seven values set in the builder, index
		// by index.
		addressUpdatePref.setDisplayValues(new String[] { "1 " + AppMain.getLocaleManager().getString("options_secondshort"), "5 " + AppMain.getLocaleManager().getString("options_secondshort"), "10 " + AppMain.getLocaleManager().getString("options_secondshort"), "30 " + AppMain.getLocaleManager().getString("options_secondshort"), "60 " + AppMain.getLocaleManager().getString("options_secondshort"), "300 " + AppMain.getLocaleManager().getString("options_secondshort"), "600 " + AppMain.getLocaleManager().getString("options_secondshort")});
		addressUpdatePref.setSummary(AppMain.getLocaleManager().getString("options_addressupdate_summary"));
        
		disablePowerSavingPref.setTitle(AppMain.getLocaleManager().getString("options_gpspowersaving_charging"));
		disablePowerSavingPref.setSummary(AppMain.getLocaleManager().getString("options_gpspowersaving_charging_summary"));
		
		gpsPercentPref.setTitle(AppMain.getLocaleManager().getString("options_gpspowersaving_percentage"));
		// The last label marks 100 percent as recommended, matching the default selection of 100.
		gpsPercentPref.setDisplayValues(new String[] {AppMain.getLocaleManager().getString("options_gpspowersaving_percentage_off"),"10 %","20 %","30 %","40 %","50 %","60 %","70 %","80 %","90 %","100 % (" + AppMain.getLocaleManager().getString("options_recommended") + ")"});
		gpsPercentPref.setSummary(AppMain.getLocaleManager().getString("options_gpspowersaving_percentage_summary"));
		
		routePathTimePref.setTitle(AppMain.getLocaleManager().getString("options_listRoutePathTime_title"));
		routePathTimePref.setSummary(AppMain.getLocaleManager().getString("options_listRoutePathTime_summary2"));
		
		// The same condition under which deleteJobsTimePref was added to the screen.
		if(AppMain.preferences.getBoolean("isMessengerRoleActivated", false) == true) {
			deleteJobsTimePref.setTitle(AppMain.getLocaleManager().getString("options_listdeletejobtime_title"));
			deleteJobsTimePref.setSummary(AppMain.getLocaleManager().getString("options_listdeletejobtime_summary2"));
		}
		
		uploadPhotosAutoPref.setTitle(AppMain.getLocaleManager().getString("options_uploadphotosauto_title"));
		uploadPhotosAutoPref.setSummary(AppMain.getLocaleManager().getString("options_uploadphotosauto_message"));
		
		uploadPhotosWifiPref.setTitle(AppMain.getLocaleManager().getString("options_uploadphotoswifi_title"));
		uploadPhotosWifiPref.setSummary(AppMain.getLocaleManager().getString("options_uploadphotoswifi_message"));
		
		// Leisure mode text and enabled state come from its own update method, like the security
		// code entry.
		updateLeisureModePref();
	}
	
	// Change entries (list preferences only)
	private void refreshListEntries(Object refreshType)
	{
		// The summary relies on getEntry finding a label for the stored list_errorreporting value,
		// which needs the entries set on the line before.
		if(Main.loggedIn)
		{
			errorReportingPref.setEntries(new String[] { AppMain.getLocaleManager().getString("options_bugreport_neversend"), AppMain.getLocaleManager().getString("options_bugreport_alwayssend"), AppMain.getLocaleManager().getString("options_bugreport_askbeforesend") });
			errorReportingPref.setSummary(AppMain.getLocaleManager().getFormattedString("options_bugreport_summary2", null, errorReportingPref.getEntry().toString()));
		}
		
		// The same display texts for gpsPercentPref are set in refreshTitles as well; this call
		// sets them again.
		gpsPercentPref.setDisplayValues(new String[] {AppMain.getLocaleManager().getString("options_gpspowersaving_percentage_off"),"10 %","20 %","30 %","40 %","50 %","60 %","70 %","80 %","90 %","100 % (" + AppMain.getLocaleManager().getString("options_recommended") + ")"});		
	}
	
	private void updateUnitSummary(Object newValue)
	{
		// Passing null means "use the stored value", which is how onCreate and
		// applyPendingSettings call it.
		if(newValue == null)
			newValue = AppMain.preferences.getString("list_unit", "Metric");
		
		// Depends on refreshTitles having set the unit entries, or the label lookup has nothing to
		// index.
		unitPref.setSummary(AppMain.getLocaleManager().getString("measurementunitmessage")+ " " + unitPref.getEntries()[unitPref.findValueIndex((String)newValue)]);
	}
	
	private String getAppVersionName() {		
		 try { 
			 // Returns an empty string if the package lookup fails, so the about text still gets a
			 // value to format.
			 PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);			 
			 return packageInfo.versionName;
		    } 
		    catch (Exception ex) { 
		    	return "";
		    } 		 
	}
	
	/**
	 * The two arguments prefill the fields, so after a failed check the dialog can be reopened
	 * with what the user typed. Saving a valid code finishes the activity.
	 */
	public void showSetSecurityCodeDialog(String code1, String code2) {
		LayoutInflater factory = LayoutInflater.from(this);
	   	final View layout = factory.inflate(R.layout.securitycode, null);
	
	   	TextView txtSecurityCode1Label = (TextView)layout.findViewById(R.id.txtSecurityCode1Label);
	   	txtSecurityCode1Label.setText(AppMain.getLocaleManager().getString("options_securitycode1"));
	   	
	   	TextView txtSecurityCode2Label = (TextView)layout.findViewById(R.id.txtSecurityCode2Label);
	   	txtSecurityCode2Label.setText(AppMain.getLocaleManager().getString("options_securitycode2"));
	   	
	   	final EditText txtSecurityCode1 = (EditText)layout.findViewById(R.id.txtSecurityCode1);
	   	txtSecurityCode1.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
	   	txtSecurityCode1.setInputType(InputType.TYPE_CLASS_NUMBER);
	   	// Both fields accept digits only and start masked; the check box below switches the
	   	// masking on and off.
	   	txtSecurityCode1.setTransformationMethod(PasswordTransformationMethod.getInstance());
	   	txtSecurityCode1.setText(code1);
	   	
	   	final EditText txtSecurityCode2 = (EditText)layout.findViewById(R.id.txtSecurityCode2);
	   	txtSecurityCode2.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
	   	txtSecurityCode2.setInputType(InputType.TYPE_CLASS_NUMBER);
	   	txtSecurityCode2.setTransformationMethod(PasswordTransformationMethod.getInstance());
	   	txtSecurityCode2.setText(code2);
	
	   	float scale = getResources().getDisplayMetrics().density;
	   	final CheckBox chkShowSecurityCode = (CheckBox)layout.findViewById(R.id.chkShowSecurityCode);
	   	// Adds 5 dp of left padding converted to pixels with rounding; at density 2.0 that is
	   	// (int)(10.5) = 10 px.
	   	chkShowSecurityCode.setPadding(chkShowSecurityCode.getPaddingLeft() + (int)(5.0f * scale + 0.5f), chkShowSecurityCode.getPaddingTop(), chkShowSecurityCode.getPaddingRight(), chkShowSecurityCode.getPaddingBottom());
	   	chkShowSecurityCode.setText(AppMain.getLocaleManager().getString("options_show_securitycode"));
	   	// Switching visibility replaces the transformation method on both fields, and the cursor
	   	// is then placed at the end of each.
	   	chkShowSecurityCode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	   		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	   			if(isChecked) {
	   				txtSecurityCode1.setTransformationMethod(null);
	   				txtSecurityCode2.setTransformationMethod(null);
	   			}
	   			else {
	   				txtSecurityCode1.setTransformationMethod(PasswordTransformationMethod.getInstance());
	   				txtSecurityCode2.setTransformationMethod(PasswordTransformationMethod.getInstance());
	   			}
	   			txtSecurityCode1.setSelection(txtSecurityCode1.length()); 
	   			txtSecurityCode2.setSelection(txtSecurityCode2.length()); 
	   		}
	   	});
	   	
	   	// The yes/no layout provides the border, title and buttons, and the inflated security code
	   	// view goes into its llContent area.
	   	final Dialog dialog = new Dialog(Options.this, android.R.style.Theme_Translucent_NoTitleBar);			 					
		dialog.setContentView(R.layout.dialogex_dialog_yesno_view);
									
		// Get a reference to the borders to apply the border image
		LinearLayout llBorder = (LinearLayout) dialog.findViewById(R.id.llBorder);
		llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));				
			
		// Dialog title
		TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
		txtTitle.setText(AppMain.getLocaleManager().getString("options_setsecuritycode"));
		
		LinearLayout llContent = (LinearLayout) dialog.findViewById(R.id.llContent);
		llContent.addView(layout);
		
		// Cancel button
		Button btnNo = (Button) dialog.findViewById(R.id.btnNo);
		btnNo.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
		btnNo.setText(AppMain.getLocaleManager().getString("options_setsecuritycode_cancel"));
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// Hides the keyboard, which was forced open when the dialog appeared.
				InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(txtSecurityCode1.getWindowToken(), 0);
			
				dialog.dismiss();
			}
		});
		
		// Set button
		Button btnYes = (Button) dialog.findViewById(R.id.btnYes);
		btnYes.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
		btnYes.setText(AppMain.getLocaleManager().getString("options_setsecuritycode_set"));
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(txtSecurityCode1.getWindowToken(), 0);
								
				// The first code needs at least 4 characters after trimming, and both fields must
				// match exactly as typed. Example: "1234" twice passes, while "123" fails the
				// length check. On either failure a fresh dialog opens with the typed values and a
				// toast explains why, and then this one is dismissed.
				if(txtSecurityCode1.getText().toString().trim().length() < 4)
				{
					showSetSecurityCodeDialog(txtSecurityCode1.getText().toString(), txtSecurityCode2.getText().toString());
					AppMain.showToast(Options.this, AppMain.getLocaleManager().getString("options_securitycode_minlength"));
				}
				else if(!txtSecurityCode1.getText().toString().equals(txtSecurityCode2.getText().toString()))
				{
					showSetSecurityCodeDialog(txtSecurityCode1.getText().toString(), txtSecurityCode2.getText().toString());
					AppMain.showToast(Options.this, AppMain.getLocaleManager().getString("options_securitycode_notequal"));					
				}
				else
				{
					// Saving stores the code under securitycode and finishes the activity, so the
					// next time settings open, onCreate asks for it.
					SharedPreferences.Editor editor = AppMain.preferences.edit();
					editor.putString("securitycode", txtSecurityCode1.getText().toString());
					editor.commit();
					
					finish();
				}
				
				dialog.dismiss();
			}
		});
		
		// Display dialog				
		dialog.show();

		// After show, focus moves to the first field and the keyboard is forced open so the user
		// can type at once.
		txtSecurityCode1.requestFocusFromTouch();
		InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
	
	/**
	 * Removing requires the stored code typed exactly. A match clears it and refreshes the
	 * security code entry, a mismatch only shows a toast, and the dialog closes either way.
	 */
	public void showRemoveSecurityCodeDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
	   	final View layout = factory.inflate(R.layout.securitycoderemove, null);
	
	   	TextView txtSecurityCode1Label = (TextView)layout.findViewById(R.id.txtSecurityCode1Label);
	   	txtSecurityCode1Label.setText(AppMain.getLocaleManager().getString("options_securitycode1_remove"));
	   		   	
	   	final EditText txtSecurityCode1 = (EditText)layout.findViewById(R.id.txtSecurityCode1);
	   	txtSecurityCode1.setInputType(InputType.TYPE_CLASS_NUMBER);
	   	txtSecurityCode1.setTransformationMethod(PasswordTransformationMethod.getInstance());
	   	
	   	final CheckBox chkShowSecurityCode = (CheckBox)layout.findViewById(R.id.chkShowSecurityCode);
	   	chkShowSecurityCode.setText(AppMain.getLocaleManager().getString("options_show_securitycode"));
	   	chkShowSecurityCode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	   		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	   			if(isChecked)
	   				txtSecurityCode1.setTransformationMethod(null);
	   			else
	   				txtSecurityCode1.setTransformationMethod(PasswordTransformationMethod.getInstance());

	   			txtSecurityCode1.setSelection(txtSecurityCode1.length()); 
	   		}
	   	});
	   	
	   	final Dialog dialog = new Dialog(Options.this, android.R.style.Theme_Translucent_NoTitleBar);			 					
		dialog.setContentView(R.layout.dialogex_dialog_yesno_view);
									
		// Get a reference to the borders to apply the border image
		LinearLayout llBorder = (LinearLayout) dialog.findViewById(R.id.llBorder);
		llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));				
			
		// Dialog title
		TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
		txtTitle.setText(AppMain.getLocaleManager().getString("options_removesecuritycode"));
		
		LinearLayout llContent = (LinearLayout) dialog.findViewById(R.id.llContent);
		llContent.addView(layout);
		
		// Cancel button
		Button btnNo = (Button) dialog.findViewById(R.id.btnNo);
		btnNo.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
		btnNo.setText(AppMain.getLocaleManager().getString("options_removesecuritycode_cancel"));
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(txtSecurityCode1.getWindowToken(), 0);
								
				dialog.dismiss();
			}
		});
		
		// Remove button
		Button btnYes = (Button) dialog.findViewById(R.id.btnYes);
		btnYes.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
		btnYes.setText(AppMain.getLocaleManager().getString("options_removesecuritycode_remove"));
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(txtSecurityCode1.getWindowToken(), 0);
								
				// Compares the raw text with the stored code, with no trimming.
				if(txtSecurityCode1.getText().toString().equals(AppMain.preferences.getString("securitycode", "")))
				{
					SharedPreferences.Editor editor = AppMain.preferences.edit();
					editor.putString("securitycode", "");
					editor.commit();					
					updateSecurityCodePref();
					
					AppMain.showToast(Options.this, AppMain.getLocaleManager().getString("options_removesecuritycode_success"));
				}
				else
				{
					AppMain.showToast(Options.this, AppMain.getLocaleManager().getString("options_securitycode_remove_notequal"));					
				}
				
				dialog.dismiss();
			}
		});
		
		// Display dialog
		dialog.show();
		
		txtSecurityCode1.requestFocusFromTouch();
		InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
	
	private void updateSecurityCodePref()
	{
		AppMain.setConfiguration( this, (Intent)null);
		if(AppMain.preferences.getString("securitycode", "").equals(""))
		{
			securityCodePref.setTitle(AppMain.getLocaleManager().getString("options_usesecuritycode"));
			securityCodePref.setSummary(AppMain.getLocaleManager().getString("options_usesecuritycode_message"));
			securityCodePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {				
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					showSetSecurityCodeDialog("", "");
					return false;
				}
			});
		}
		else
		{
			securityCodePref.setTitle(AppMain.getLocaleManager().getString("options_usesecuritycode_remove"));
			securityCodePref.setSummary(AppMain.getLocaleManager().getString("options_usesecuritycode_remove_message"));
			securityCodePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {				
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					showRemoveSecurityCodeDialog();														
					return false;
				}
			});
		}
		
		// Setting or removing a code is possible only while boot recording is on.
		securityCodePref.setEnabled(AppMain.preferences.getBoolean("toggle_recordRouteOnBoot", false));
	}
	
	/**
	 * Static so other activities can guard themselves with it. The context type decides the
	 * result: for Main, recording true means a correct code toggles recording and recording false
	 * means cancel finishes Main. For LeisureMode a correct code clears readOnly, and for Options
	 * cancel finishes it while unlock applies any waiting import. A wrong code opens a new dialog
	 * with the same arguments and a toast before this one is dismissed.
	 */
	public static void showUnlockDialog(final Context context, final boolean recording, final String title) {
		LayoutInflater factory = LayoutInflater.from(context);
	   	final View layout = factory.inflate(R.layout.securitycodeunlock, null);
	
	   	TextView txtSecurityCode1Label = (TextView)layout.findViewById(R.id.txtSecurityCode1Label);
	   	txtSecurityCode1Label.setText(AppMain.getLocaleManager().getString("options_securitycode1_remove"));
	   		   	
	   	final EditText txtSecurityCode1 = (EditText)layout.findViewById(R.id.txtSecurityCode1);
	   	txtSecurityCode1.setInputType(InputType.TYPE_CLASS_NUMBER);
	   	txtSecurityCode1.setTransformationMethod(PasswordTransformationMethod.getInstance());
	   	
	   	final CheckBox chkShowSecurityCode = (CheckBox)layout.findViewById(R.id.chkShowSecurityCode);
	   	chkShowSecurityCode.setText(AppMain.getLocaleManager().getString("options_show_securitycode"));
	   	chkShowSecurityCode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	   		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	   			if(isChecked)
	   				txtSecurityCode1.setTransformationMethod(null);
	   			else
	   				txtSecurityCode1.setTransformationMethod(PasswordTransformationMethod.getInstance());

	   			txtSecurityCode1.setSelection(txtSecurityCode1.length()); 
	   		}
	   	});
	   	
	   	final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);			 					
		dialog.setContentView(R.layout.dialogex_dialog_yesno_view);
									
		// Get a reference to the borders to apply the border image
		LinearLayout llBorder = (LinearLayout) dialog.findViewById(R.id.llBorder);
		llBorder.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));				
			
		// Dialog title
		TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
		// The caller supplies the title, so each guarded screen can say what is being unlocked.
		txtTitle.setText(title);
		
		LinearLayout llContent = (LinearLayout) dialog.findViewById(R.id.llContent);
		llContent.addView(layout);
		
		// Cancel button
		Button btnNo = (Button) dialog.findViewById(R.id.btnNo);
		btnNo.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
		btnNo.setText(AppMain.getLocaleManager().getString("options_unlocksecuritycode_cancel"));
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				InputMethodManager inputManager = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(txtSecurityCode1.getWindowToken(), 0);
								
				// Cancelling while Main is recording leaves Main open. Contexts other than Main
				// and Options only lose the dialog.
				if(context instanceof Main && recording == false)
					((Main)context).finish();
				else if(context instanceof Options)
					((Options)context).finish();
				
				dialog.dismiss();
			}
		});
		
		// Unlock button
		Button btnYes = (Button) dialog.findViewById(R.id.btnYes);
		btnYes.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
		btnYes.setText(AppMain.getLocaleManager().getString("options_unlocksecuritycode_unlock"));
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				InputMethodManager inputManager = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(txtSecurityCode1.getWindowToken(), 0);
								
				if(txtSecurityCode1.getText().toString().equals(AppMain.preferences.getString("securitycode", "")))
				{
					if(context instanceof Main && recording == true)
						((Main)context).toggleRecording(null);
					else if(context instanceof LeisureMode)
						((LeisureMode)context).readOnly = false;
					else if(context instanceof Options)
						((Options)context).applyPendingSettings();
				}
				else
				{
					showUnlockDialog(context, recording, title);
					AppMain.showToast(context, AppMain.getLocaleManager().getString("options_securitycode_unlock_notequal"));	
				}
				
				dialog.dismiss();
			}
		});
		
		// Not cancelable, so Back or a touch outside cannot close it; only the two buttons do.
		dialog.setCancelable(false);
		
		// Display dialog				
		dialog.show();
		
		txtSecurityCode1.requestFocusFromTouch();
		InputMethodManager mgr = (InputMethodManager)context.getSystemService(INPUT_METHOD_SERVICE);
		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
		
	/**
	 * Returns the input field so that a caller can reach it.
	 */
	public static EditText showMaxDatabaseSizeDialog(final Context context, final String title) {
		LayoutInflater inflater = LayoutInflater.from(context);
		final View dialogView = inflater.inflate(R.layout.maxdatabasesizedialog, null);
		
		EditText txtValue = (EditText)dialogView.findViewById(R.id.txtValue);
		// Prefilled with the stored limit, default "10", and allows a sign and decimals like the
		// preference field.
		txtValue.setText(AppMain.preferences.getString("edit_maxdatabasesize", "10"));
		txtValue.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		
		final AlertDialog alertDialog = new AlertDialog.Builder(context)
		  .setTitle(title)
		  .setView(dialogView)
		  .setPositiveButton(AppMain.getLocaleManager().getString("maxdatabasesize_save"), new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialogInterface, int id) {
		    	// The same 90 percent rule as the preference listener: with 500 MB free, values up
		    	// to 450 are accepted.
		    	double maximumDatabaseSize = AppMain.getFreeStorageMb() - AppMain.getFreeStorageMb() * 10F / 100F;
				try {
					EditText txtValue = (EditText)dialogView.findViewById(R.id.txtValue);

					// check the value against the allowed maximum
					if(!(Double.parseDouble(txtValue.getText().toString()) <= maximumDatabaseSize)) {
						NumberFormat formatter = NumberFormat.getInstance();
						formatter.setMinimumFractionDigits(0);
						formatter.setMaximumFractionDigits(0);
						
						final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);			 					
						dialog.setContentView(R.layout.dialogex_dialog);
											
						// Get a reference to the borders to apply the border image
						LinearLayout borders = (LinearLayout) dialog.findViewById(R.id.llBorder);
						borders.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));				
							
						// Dialog title
						TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
						txtTitle.setText(AppMain.getLocaleManager().getString("maxdatabasesize"));
						
						// Dialog message
						TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
						txtMessage.setText(AppMain.getLocaleManager().getFormattedString("maxdatabasesizemessage2", null, formatter.format(maximumDatabaseSize)));
												
						// Close button
						Button button = (Button) dialog.findViewById(R.id.button);
						button.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
						button.setText(AppMain.getLocaleManager().getString("warning_name_dialog_close"));
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) 
							{
								dialog.dismiss();
								showMaxDatabaseSizeDialog(context, title);
							}
						});
						
						dialog.show();
					}				
					else {
						// The limit is written through AppMain's shared editor and through a new
						// editor on the default preferences of context, then broadcast. The rest
						// of this branch casts context to Options and finds the preference by key,
						// so it only completes with an Options context. Every exception here,
						// including text that does not parse, is caught and silently ends the
						// save.
						AppMain.preferencesEditor.putString("edit_maxdatabasesize", txtValue.getText().toString());
						AppMain.preferencesEditor.commit();
						
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
						editor.putString("edit_maxdatabasesize", txtValue.getText().toString());
						editor.commit();
						
						Intent intent = new Intent();
						intent.setAction("de.talrovik.android.inviu.action.setGlobalSettings");			    	
						intent.putExtra("edit_maxdatabasesize", txtValue.getText().toString());
						
						((Options)context).sendBroadcast(intent);						
						
					    java.text.NumberFormat formatter = NumberFormat.getInstance();
					    formatter.setMinimumFractionDigits(2);
					    formatter.setMaximumFractionDigits(2);
					    
					    @SuppressWarnings("deprecation")
						EditTextPreferenceEx maxDatabaseSizePref = (EditTextPreferenceEx)((Options)context).findPreference("edit_maxdatabasesize");						
						maxDatabaseSizePref.setSummary(AppMain.getLocaleManager().getString("maxdatabasesizemessage")+ " " +formatter.format(AppMain.getDatabaseSizeMb()) + " MB / " + AppMain.preferences.getString("edit_maxdatabasesize", "10") + " MB");						
						// setDialogText updates the text the preference's own dialog shows the
						// next time it opens.
						maxDatabaseSizePref.setDialogText(txtValue.getText().toString());						
						
						// Shows the size warning at once when the database is already larger than
						// the new limit.
						if(AppMain.getDatabaseSizeMb() > Double.parseDouble(txtValue.getText().toString()))
							AppMain.showDatabaseSizeWarning((Options)context);
					}
				}
				catch(Exception e){}
		      }
		    })
		  .setNegativeButton(AppMain.getLocaleManager().getString("maxdatabasesize_cancel"), null)
		  .create();
		
		// Once the field has focus, the dialog window keeps the soft keyboard visible.
		txtValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	        public void onFocusChange(View v, boolean hasFocus) {
	            if(hasFocus)
	                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	        }
		});
		
		alertDialog.show();
		
		return txtValue;
	}
	
	@Override
	 public void onBackPressed() {
	       // For a logged-in user who has not turned off the map, Back returns to Main with
	       // CLEAR_TOP, which removes the activities above it. Otherwise result code 333 is set
	       // for the caller, and the activity finishes in both cases.
	       if(Main.loggedIn && !AppMain.preferences.getBoolean("toggle_dontusemap", false))
	       {
	    	   Intent intent = new Intent(this,Main.class);
	    	   intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

	    	   startActivity(intent);
	       }
	       else
	    	   setResult(333);
	       finish();
	       super.onBackPressed();
	 }
	   
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		 AppMain.setConfiguration( this, (Intent)null);
		 super.onPrepareOptionsMenu(menu);
		 // The menu is rebuilt each time it is prepared. Only a logged-in user gets item 500,
		 // which onOptionsItemSelected handles as logout.
		 menu.clear();
		 
		 if(Main.loggedIn)		 
			 menu.add(0, 500, 0, AppMain.getLocaleManager().getString("logout")).setIcon(AppMain.getLocaleManager().getDrawable("icon_logout"));
		 
		 return true;
	}
	   
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		AppMain.setConfiguration( this, (Intent)null);
		try {
			switch(item.getItemId())	
			{
			case 500:	
				// Logout finishes this screen and starts Main with the finishActivity extra set to
				// true.
				finish();
				
				Intent intent = new Intent(this, Main.class);
				intent.putExtra("finishActivity", true);
				startActivity(intent);
				
				return true;
			}		
		}
		catch(Exception e) {
			AppMain.logException(e);
		}
		
		return false;
	}
	
	/**
	 * Adds or clears FLAG_KEEP_SCREEN_ON on the given activity's window. The Boolean is unboxed,
	 * so it must not be null.
	 */
	public static void setKeepScreenOn(Activity activity, Boolean isKeepScreenOn) {
		final int KEEP_SCREEN_ON = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		if (isKeepScreenOn)
			activity.getWindow().addFlags(KEEP_SCREEN_ON);
		else
			activity.getWindow().clearFlags(KEEP_SCREEN_ON);
	}
	
	private void updateLeisureModePref() {
		AppMain.setConfiguration( this, (Intent)null);
		
		leisureModePref.setTitle(AppMain.getLocaleManager().getString("leisuremode_title"));
		leisureModePref.setSummary(AppMain.getLocaleManager().getString("leisuremode_summary"));
		
		// Leisure mode is enabled only while boot recording is on.
		leisureModePref.setEnabled(AppMain.preferences.getBoolean("toggle_recordRouteOnBoot", false));
	}
	
	/**
	 * Reads the whole file behind the URI through a memory-mapped channel, decodes it with the
	 * platform default charset, decrypts it with CryptoHelper, and parses JSON holding a
	 * routes_settings array of items with type, name and value strings. All existing preferences
	 * are cleared and replaced by these items in one commit. If anything throws before that
	 * commit, the error is logged, false is returned and the stored preferences stay as they were.
	 */
	private boolean importSettings(Uri settingsPath) {
		// read settings
		try {
			String settingsJSON;
			// Creates the route database object when RoutesService has not done so yet.
			if(RoutesService.database == null)
				RoutesService.database = new RouteDatabase();
			
		    // The cast requires the resolver to return a file-backed stream. Any other stream type
		    // throws, and the import reports failure.
		    FileInputStream stream = (FileInputStream) getContentResolver().openInputStream(settingsPath);
		    
		    try {
		        FileChannel fc = stream.getChannel();
		        // Maps the whole file from offset 0 to its size read-only, and the finally block
		        // closes the stream even when decoding fails.
		        MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
		        settingsJSON = Charset.defaultCharset().decode(bb).toString();
		    }
		    finally {
		        stream.close();
		    }
		    
		    JSONObject obj = new JSONObject(CryptoHelper.decrypt(settingsJSON));
			// A missing routes_settings array throws here, before any preference is touched.
			JSONArray settings = obj.getJSONArray("routes_settings");
			
			SharedPreferences.Editor editor = AppMain.preferences.edit();
			// clear() and the puts take effect only at commit, so a failure midway leaves the old
			// preferences intact.
			editor.clear();
			
			for (int i = 0; i < settings.length(); i++) {
			    JSONObject settingsItem = settings.getJSONObject(i);
			    
			    // Each item's type picks the typed setter. Boolean uses Boolean.valueOf, so only
			    // "true" in any letter case gives true. The numeric types throw on bad text, which
			    // aborts the whole import, and unknown types are skipped.
			    if(settingsItem.getString("type").equals("String"))
			    	editor.putString(settingsItem.getString("name"), settingsItem.getString("value"));
			    else if(settingsItem.getString("type").equals("Boolean"))
			    	editor.putBoolean(settingsItem.getString("name"), Boolean.valueOf(settingsItem.getString("value")));
			    else if(settingsItem.getString("type").equals("Float"))
			    	editor.putFloat(settingsItem.getString("name"), Float.parseFloat(settingsItem.getString("value")));
			    else if(settingsItem.getString("type").equals("Integer"))
			    	editor.putInt(settingsItem.getString("name"), Integer.parseInt(settingsItem.getString("value")));
			    else if(settingsItem.getString("type").equals("Long"))
			    	editor.putLong(settingsItem.getString("name"), Long.parseLong(settingsItem.getString("value")));
			    else if(settingsItem.getString("type").equals("Promotion"))
			    {
				    // A Promotion item with this exact name creates an empty contacts.cts file in
				    // the app's files directory if it does not exist yet. No preference is written
				    // for it.
				    if(settingsItem.getString("name").equals("vent1959")) {
				    	File contacts = new File(AppMain.appContext.getFilesDir(), "contacts.cts");
					    if (!contacts.exists())
					    {
							FileWriter fstream = new FileWriter(contacts, true);
							fstream.write("");
							fstream.close();
						}
				    }
			    }
			}
			
			// A single commit applies the clear and every put; success is reported only after it.
			editor.commit();
			
			return true;
		}
		catch (Exception e) {
			AppMain.logException(e);
		}
		
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);	
		
		// Request 123321 is the database picker started from importDatabasePref; 123322 stores a
		// chosen directory URI.
		switch (requestCode) 
		{
			// Import database
			case 123321:
			{				
				if (data != null) 
				{					
					// Only a picked URI whose text ends in EGT.db3 is taken further. Any other
					// choice just shows the import message dialog.
					if(data.getData().toString().endsWith("EGT.db3"))
					{
						DialogHelper.showMessageDialog(
								Options.this, 
								AppMain.getLocaleManager().getString("dialog_application_close_title"), 
								AppMain.getLocaleManager().getString("dialog_application_close_message"), 
								AppMain.getLocaleManager().getString("dialog_application_close_button_ok"), 
								new View.OnClickListener()
								{
			
									@Override
									public void onClick(View v) 
									{
										try
										{
											// The open database is closed before
											// RouteDatabase.exportDatabase gets the picked URI,
											// then reopened, and the process is ended. On failure
											// the database is reopened if possible and the error
											// message is shown as a toast.
											RoutesService.database.close();
											
											RouteDatabase.exportDatabase(data.getData());
											
											RoutesService.database.ensureOpen();
																
											// kill the process
											android.os.Process.killProcess(android.os.Process.myPid());
										}
										catch(Exception e){
											AppMain.logException(e);
											try {
												RoutesService.database.ensureOpen();
											}
											catch(Exception e2) {
												AppMain.logException(e2);
											}
											AppMain.showToast(Options.this, e.getMessage());
										}															
									}
								});
					}
					else
					{
						DialogHelper.showMessageDialog(
								Options.this, 
								AppMain.getLocaleManager().getString("dialog_application_database_import_title"), 
								AppMain.getLocaleManager().getString("dialog_application_database_import_message"), 
								AppMain.getLocaleManager().getString("dialog_application_database_import_button_ok"), 
								null);
					}
				}
	        }
			break;
			case 123322: {
				// The URI is stored as a string under externalDirectory. A persistable permission
				// is taken for only the read and write grant bits the result carried, so access
				// survives restarts.
				if (data != null && data.getData() != null) {
					AppMain.preferences.edit().putString("externalDirectory", data.getData().toString()).commit();
					AppMain.appContext.getContentResolver().takePersistableUriPermission(data.getData(), data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
				}
			} break;
		}		
	} // end onActivityResult
}
