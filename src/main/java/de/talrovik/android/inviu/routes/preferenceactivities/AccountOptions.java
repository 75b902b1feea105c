/*
 * Builds and runs an account settings screen: a device serial, an editable own-name entry,
 * create-account and link/unlink-account actions, and an entry that opens the Trackables list.
 * Every label is resolved through AppMain's locale manager, and all state lives in
 * AppMain.preferences under keys such as edit_username, edit_password, edit_myownname and
 * isMessengerRoleActivated. Server calls run on worker threads, and their results come back to the
 * main thread through mainHandler or a main-looper Handler before any dialog is shown. The dialogs
 * chain into one another: a failed link or signup reopens its form with the values typed so far,
 * and a successful signup leads into the link-credentials dialog. The static
 * showSecurityCodeDialog and setKeepScreenOn are also called with other activities as the context.
 */
package de.talrovik.android.inviu.routes.preferenceactivities;

import static android.R.style.Theme_Translucent_NoTitleBar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.AuthClient;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.activities.Main;
import de.talrovik.android.inviu.routes.customcontrols.EditTextPreferenceEx;
import de.talrovik.android.inviu.routes.customcontrols.PreferenceEx;
import de.talrovik.android.inviu.routes.services.SerialManager;

/**
 * Settings/preference activity for the application
 */
@SuppressWarnings("deprecation")
public class AccountOptions extends PreferenceActivity {

	/**
	 * The preference items are created once in createPreferenceScreen2 and kept as fields so that
	 * refreshTexts, the dialogs and worker callbacks can retitle, add or remove them later;
	 * refreshTexts assumes they are non-null.
	 */
	PreferenceCategory accountCategory;
	EditTextPreferenceEx myOwnNamePreference;
	PreferenceEx linkAccountPreference;
	PreferenceEx createAccountPreference;
	PreferenceEx serialNumberPreference;
	PreferenceEx blackboxPreference;

	/**
	 * Created during activity construction, so it is bound to the main looper; worker threads post
	 * through it whenever they need to touch views or show dialogs.
	 */
	Handler mainHandler = new Handler();
	
	/**
	 * Called when activity is created
	 */
	  @SuppressWarnings("deprecation")
	  @Override
	public void onCreate(Bundle savedInstanceState) {
		   // super.onCreate must run first, because getPreferenceManager() and setPreferenceScreen
		   // depend on the PreferenceActivity being set up.
		   super.onCreate(savedInstanceState);

		   // Every later step reads AppMain.preferences without a null check, so the shared
		   // preferences are loaded here if no other component has done it yet.
		   if (AppMain.preferences == null)
			   AppMain.preferences = PreferenceManager.getDefaultSharedPreferences(this);
		   
		   // Applies configuration from the launching intent before any localized string is read
		   // below.
		   AppMain.setConfiguration(this, getIntent());
		   
		   // refreshTexts sets the same title again, so this first call only covers the time
		   // before the screen is built.
		   this.setTitle(AppMain.getLocaleManager().getString("myaccounts"));
		   
			// Stores whether AppMain reports the app as not installed into the static
			// Main.deferredInit, for Main to read later.
			Main.deferredInit = AppMain.isInviuNotInstalled(this);
		   
		   // The screen has to be built before refreshTexts, because refreshTexts dereferences the
		   // preference fields that createPreferenceScreen2 assigns.
		   this.setPreferenceScreen(createPreferenceScreen2());
	
		   // init locale specific texts
		   refreshTexts();
		   
			// securitycode not empty
			if (!AppMain.preferences.getString("securitycode", "").equals(""))
				AccountOptions.showSecurityCodeDialog(this, false, AppMain.getLocaleManager().getString("securitycodeunlock_settings"));
		}
	  
		/**
		 * Runs on every start, so a change to toggle_screenstate made elsewhere takes effect the
		 * next time this screen becomes visible.
		 */
		@Override
		protected void onStart() {
			// The flag defaults to false, so without a stored value the screen is allowed to turn
			// off.
			setKeepScreenOn(this, AppMain.preferences.getBoolean("toggle_screenstate", false)); 
			super.onStart();
		}
	  
	  /**
	   * Creates and returns the preference screen
	   * @return
	   * 		The {@link PreferenceScreen} which includes all the categories and options
	   */
	  private PreferenceScreen createPreferenceScreen2() {
		  // Titles and summaries are left empty here; refreshTexts fills them after the items
		  // exist.
		  PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		  
		  /**
		   * MY ACCOUNTS
		   */
		  accountCategory = new PreferenceCategory(this);
		  // One category holds all items; the setOrder values 0 to 4 keep serial, name, create,
		  // link and blackbox in a fixed order, even after createAccountPreference is removed and
		  // added back.
		  root.addPreference(accountCategory);
		  
		  // identification number
		  serialNumberPreference = new PreferenceEx(this);
		  // Has no key and no listener, so it only displays the serial summary that refreshTexts
		  // sets.
		  serialNumberPreference.setOrder(0);
		  accountCategory.addPreference(serialNumberPreference);
		  
		  // edit: set my own name
		  myOwnNamePreference = new EditTextPreferenceEx(this);
		  myOwnNamePreference.setOrder(1);
		  // The key ties the preference to the same SharedPreferences entry that the listener and
		  // showMyOwnNameDialog write.
		  myOwnNamePreference.setKey("edit_myownname");

		  // Returning false below stops the framework from persisting newValue itself, so the
		  // trimmed value written here is the one stored; setDeviceName on the worker thread gets
		  // newValue as typed, with the stored username and password, which may be empty when no
		  // account is linked.
		  myOwnNamePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, final Object newValue) {
					
				// store in sharedpreferences
				Editor editor = AppMain.preferences.edit();
				// Example: an input of "  Truck 7 " is stored as "Truck 7", and
				// edit_myownname_changed is set to true.
				editor.putString("edit_myownname", newValue.toString().trim());
				editor.putBoolean("edit_myownname_changed", true);
				editor.commit();

				
				// The server call runs off the main thread so that saving the name never blocks
				// the dialog; its outcome is not checked here.
				Thread thread = new Thread(new Runnable() {
					public void run() {
						// set new device name on server
						AppMain.setDeviceName(newValue.toString(), AppMain.preferences.getString("edit_username", ""), AppMain.preferences.getString("edit_password", ""));
					}
				});
				
				thread.start();									
				
				myOwnNamePreference.setSummary(AppMain.getLocaleManager().getString("options_myownname_definedvalue") + ": " + newValue);
				
				// stop from further processing
				return false;
			}
		  });
		  
		  // Because the change listener blocks framework persistence, the edit field is loaded
		  // from the stored edit_myownname, so the dialog shows the last saved name rather than
		  // the framework's own copy.
		  myOwnNamePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				myOwnNamePreference.getEditText().setText(AppMain.preferences.getString("edit_myownname", ""));
				return true;
			}
		  });
		  
		  accountCategory.addPreference(myOwnNamePreference);
		  

		  
		  // create account
		  createAccountPreference = new PreferenceEx(this);
		  createAccountPreference.setOrder(2);
		  // Opens an empty signup form; later retries reopen the same dialog with the user's
		  // earlier input through showErrorWithRetryFull.
		  createAccountPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
					showCreateAccountDialog("", "", "", "", "", "", "");
				return false;
			}
		  });
		  // Shown only when both username and password are empty, meaning no account is linked;
		  // the link flow removes it and unlinking adds it back.
		  if (AppMain.preferences.getString("edit_username", "").equals("") && AppMain.preferences.getString("edit_password", "").equals("") ) 
			  accountCategory.addPreference(createAccountPreference);
		  
		  
		  // link-remove account
		  linkAccountPreference = new PreferenceEx(this);
		  linkAccountPreference.setOrder(3);
		  // The same item both links and unlinks. With no stored credentials it links, and if no
		  // own name is stored it asks for a name first; with stored credentials it asks for
		  // confirmation and then unlinks.
		  linkAccountPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// link inviu account
				if (AppMain.preferences.getString("edit_username", "").equals("") && AppMain.preferences.getString("edit_password", "").equals("")) {
					
					// missing myown name
					if (AppMain.preferences.getString("edit_myownname", "").equals(""))
						// show my own name dialog
						showMyOwnNameDialog();
					else
						// link inviu account Dialog
						showCredentialsDialog("", "", false, "", "");
				}
				else {
					// unlink inviu account
					final Dialog dialog = new Dialog(AccountOptions.this, Theme_Translucent_NoTitleBar);
	
					// Reuses the generic yes/no layout; its text view carries the localized
					// message with the stored username filled in.
					dialog.setContentView(R.layout.dialogex_dialog_yesno_textview);
					
					LinearLayout border = (LinearLayout)dialog.findViewById(R.id.llBorder);
					border.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
					
					TextView title;
					title = (TextView)dialog.findViewById(R.id.txtTitle);
					title.setText(AppMain.getLocaleManager().getString("link_account_remove"));
					
					TextView text;
					text = (TextView)dialog.findViewById(R.id.txtMessage);
					text.setText(AppMain.getLocaleManager().getFormattedString("link_account_remove_message", null, AppMain.preferences.getString("edit_username", "")));
					
					Button button;
					button = (Button) dialog.findViewById(R.id.btnNo);
					button.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
					button.setText(AppMain.getLocaleManager().getString("credentials_cancel"));
					button.setOnClickListener(new android.view.View.OnClickListener() {
	
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
	
					button = (Button) dialog.findViewById(R.id.btnYes);
					button.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
					button.setText(AppMain.getLocaleManager().getString("credentials_remove"));
					// Confirming unlinks the device on the server in the background and clears the
					// local credentials straight away, without waiting for the server result.
					button.setOnClickListener(new android.view.View.OnClickListener() {
	
						public void onClick(View v) {
							dialog.dismiss();
							
							// The credentials are copied before they are cleared below, so the
							// worker thread still sends the old values.
							final String username = AppMain.preferences.getString("edit_username", "");
							final String password = AppMain.preferences.getString("edit_password", "");
							new Thread(new Runnable() {
								public void run() {
									try {
										// Any exception from the server call is only logged; the
										// local unlink below goes ahead either way.
										AppMain.unregisterDevice(username, password);
									}
									catch(Exception e) {
										AppMain.logException(e);
									}
								}
							}).start();
							
							Editor editor = AppMain.preferences.edit();
							editor.putString("edit_username", "");
							editor.putString("edit_password", "");
							// Clearing isMessengerRoleActivated together with the credentials
							// keeps the role flag from outliving the linked account.
							editor.putBoolean("isMessengerRoleActivated", false);
							editor.commit();
							
							// Adding the create-account item back restores the state shown when no
							// account is linked; its order value keeps it at position 2.
							accountCategory.addPreference(createAccountPreference);
							
							// Switches the link item's title and summary back to the link texts,
							// because both credential fields are now empty.
							refreshLinkAccountPreference();
						}
					});
	
					dialog.show();
				}			
				return false;
			}
		  });
		  
		  accountCategory.addPreference(linkAccountPreference);
		  
		  /** black box **/
		  blackboxPreference = new PreferenceEx(this);
		  blackboxPreference.setOrder(4);
		  blackboxPreference.setLayoutResource(R.layout.preferenceex_layout);
		  blackboxPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// start trackables list page
				Intent intent = new Intent(AccountOptions.this, Trackables.class);
				// Opens the Trackables activity; returning false below lets the framework go on
				// with its default click handling, which does nothing here because no intent is
				// set.
				startActivity(intent);
				
				return false;
			}
		  });
		  
		  accountCategory.addPreference(blackboxPreference);		  
		  
		  return root;
	  }
	  
	  /**
	   * Reapplies every localized title and summary. It is called once from onCreate and again
	   * after a successful link when the messenger role is active, so it must only touch items
	   * that already exist.
	   */
	  private void refreshTexts() {
		  
			// set activity title
			this.setTitle(AppMain.getLocaleManager().getString("myaccounts"));
			
			accountCategory.setTitle(AppMain.getLocaleManager().getString("myaccounts_title"));

			// serial number
			serialNumberPreference.setTitle(AppMain.getLocaleManager().getString("options_serialnumber_title"));
			
			// get serial number
			new Thread (new Runnable() {
				public void run() {
					// The summary is written through mainHandler, so the preference view is
					// updated on the main thread.
					mainHandler.post(new Runnable() {
						public void run() {
							serialNumberPreference.setSummary(SerialManager.getSerial());
						}
					});
				}
			}).start();			
			
			// edit: set my own name
			myOwnNamePreference.setDialogTitle(AppMain.getLocaleManager().getString("options_setmyownname"));
			myOwnNamePreference.setTitle(AppMain.getLocaleManager().getString("options_myownname"));
			// The summary reflects the stored name; when none is stored it ends in ": " with
			// nothing after it.
			myOwnNamePreference.setSummary(AppMain.getLocaleManager().getString("options_myownname_definedvalue") + ": " + AppMain.preferences.getString("edit_myownname", ""));
			myOwnNamePreference.setConfirmButtonText(AppMain.getLocaleManager().getString("options_myownname_save"));
			myOwnNamePreference.setCancelButtonText(AppMain.getLocaleManager().getString("options_myownname_cancel"));
			
			// create account
			createAccountPreference.setTitle(AppMain.getLocaleManager().getString("createinviuaccount_title"));
			// Set even while the item is not in the category, so the texts are ready when
			// unlinking adds it back.
			createAccountPreference.setSummary(AppMain.getLocaleManager().getString("createinviuaccount_summary"));
			
			// link-remove account
			refreshLinkAccountPreference();
			
			// black box
			blackboxPreference.setTitle(AppMain.getLocaleManager().getString("blackbox_credentials"));
			blackboxPreference.setSummary(AppMain.getLocaleManager().getString("options_blackbox_credentials_summary"));
	  }
	  
	  /**
	   * Posts to mainHandler so that worker threads in the link flow can call it safely. The texts
	   * are chosen by whether both credential fields are empty, the same test the link click and
	   * the create-account visibility use.
	   */
	  private void refreshLinkAccountPreference() {
		  mainHandler.post(new Runnable() {
			public void run() {
				  if (AppMain.preferences.getString("edit_username", "").equals("") && AppMain.preferences.getString("edit_password", "").equals("") ) {
					  linkAccountPreference.setTitle(AppMain.getLocaleManager().getString("link_account"));
					  linkAccountPreference.setSummary(AppMain.getLocaleManager().getString("link_account_summary"));
				  }
				  else {
					  linkAccountPreference.setTitle(AppMain.getLocaleManager().getString("link_account_remove"));
					  linkAccountPreference.setSummary(AppMain.getLocaleManager().getFormattedString("link_account_remove_summary2", null, AppMain.preferences.getString("edit_username", "")));
				  }
			}
		  });
	  }
	  
	  /**
	   * The two modes share one form. With oldAccount false it links the entered account to this
	   * device; with oldAccount true it unregisters the entered account and then registers the
	   * device with oldUsername/oldPassword. username and password only prefill the fields, so
	   * retries keep what was typed.
	   */
	  public void showCredentialsDialog(final String username, final String password, final boolean oldAccount, final String oldUsername, final String oldPassword) {
		  
		  
		    		  
		  
			// Nothing is built when there is no connection, and only an info dialog appears; with
			// a connection the dialog is built through mainHandler, so the method can be called
			// from any thread.
			if (AppMain.isNetworkConnected(this)) {
				mainHandler.post(new Runnable() {
					public void run() {
						String title;
						String linkText;
						// Only the title and the confirm-button label differ between the two
						// modes; the fields and the flow below stay the same.
						if (!oldAccount) {
							title = AppMain.getLocaleManager().getString("credentials");
							linkText = AppMain.getLocaleManager().getString("credentials_link");
						}
						else {
							title = AppMain.getLocaleManager().getString("credentials_old");
							linkText = AppMain.getLocaleManager().getString("credentials_link_old");
						}
							
										
						final Dialog dialog = new Dialog(AccountOptions.this, Theme_Translucent_NoTitleBar);
	
						dialog.setContentView(R.layout.credentials);
	
						LinearLayout border = (LinearLayout)dialog.findViewById(R.id.llBorder);
						border.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("popup_blue"));

						TextView text;
						text = (TextView) dialog.findViewById(R.id.title);
						text.setText(title);
												
						text = (TextView) dialog.findViewById(R.id.description);
						text.setText(AppMain.getLocaleManager().getString("dialog_inviu_credentials_description"));
					
						final EditText usernameField = (EditText) dialog.findViewById(R.id.txtUsername);
						usernameField.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
						usernameField.setHint(AppMain.getLocaleManager().getString("credentials_username"));
						// The email-address variation tells the keyboard that the username is an
						// email address.
						usernameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
						usernameField.setText(username);

						final EditText passwordField = (EditText) dialog.findViewById(R.id.txtPassword);
						passwordField.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
						passwordField.setHint(AppMain.getLocaleManager().getString("credentials_password"));
						passwordField.setText(password);
						
						final float scale = getResources().getDisplayMetrics().density;

						// show password checkbox
						CheckBox chkShowPassword = (CheckBox)dialog.findViewById(R.id.chkShowPassword);
						// Adds 5 dp of extra left padding, converted to pixels with rounding: at
						// density 2.0 that is (int)(10 + 0.5) = 10 px, and at density 1.5 it is
						// (int)(7.5 + 0.5) = 8 px.
						chkShowPassword.setPadding(chkShowPassword.getPaddingLeft() + (int)(5.0f * scale + 0.5f), chkShowPassword.getPaddingTop(), chkShowPassword.getPaddingRight(), chkShowPassword.getPaddingBottom());
						chkShowPassword.setText(AppMain.getLocaleManager().getString("options_showpassword"));
						chkShowPassword.setOnCheckedChangeListener(new OnCheckedChangeListener() {

							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								// A null transformation shows the password as plain text; the
								// password-transformation instance masks it again.
								if (isChecked)
									passwordField.setTransformationMethod(null);
								else
									passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
								
								// set cursor to end of text
								passwordField.setSelection(passwordField.length());
							}
						});
						
						Button button = (Button) dialog.findViewById(R.id.btnSet);
						button.setText(linkText);
						button.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
						
						button.setOnClickListener(new android.view.View.OnClickListener() {
		
							public void onClick(View v) {
								// The whole check runs on a new thread because fetchAuthToken,
								// isDeviceRegistered and the register/unregister calls go to the
								// server; UI work is posted back to the main thread.
								new Thread(new Runnable() {									
									public void run() {
										// A non-null token counts as valid credentials; a null
										// token leads to the retry dialog built from
										// AppMain.lastErrorCode.
										if (AppMain.fetchAuthToken(usernameField.getText().toString(), passwordField.getText().toString(), false) != null) {
											if (!oldAccount) {
												
												// If the device is not yet registered with this
												// account it is registered now through
												// validateCredentials, and credentials are stored
												// only when that succeeds; the else branch stores
												// them straight away because the device is already
												// registered.
												if (!AppMain.isDeviceRegistered(usernameField.getText().toString(), passwordField.getText().toString())) {									
													// register this device with the account
													if (validateCredentials(usernameField.getText().toString(), passwordField.getText().toString())) {
														// store credentials
														SharedPreferences.Editor editor = AppMain.preferences.edit();
														editor.putString("edit_username", usernameField.getText().toString());
														editor.putString("edit_password", passwordField.getText().toString());
														editor.commit();
														
														// Linked state is reached, so the create-account
														// item is taken out of the category.
														accountCategory.removePreference(createAccountPreference);
														
														// The messenger role is checked on a further thread,
														// so this worker can go on to
														// refreshLinkAccountPreference without waiting for
														// the role check.
														new Thread(new Runnable() {
															public void run() {
																// check sharepoint role
																AppMain.checkMessengerRole(usernameField.getText().toString(), passwordField.getText().toString());																

																mainHandler.post(new Runnable() {
																	public void run() {
																		try {
																			// refreshTexts runs only when the role check left
																			// isMessengerRoleActivated true; any exception while
																			// refreshing is logged rather than thrown.
																			if (AppMain.preferences.getBoolean("isMessengerRoleActivated", false) == true) {															
																				refreshTexts();
																			}
																		}
																		catch(Exception e) {
																			AppMain.logException(e);
																		}
																	}
																});
															}
														}).start();
														
														
														// refresh preferences screen
														refreshLinkAccountPreference();
													}
												}
												else {
													// store credentials
													SharedPreferences.Editor editor = AppMain.preferences.edit();
													// The device was already registered with this
													// account, so the credentials are saved without a
													// registration call and no registration success
													// dialog appears; the success notice comes from
													// check_credentials_valid further down.
													editor.putString("edit_username", usernameField.getText().toString());
													editor.putString("edit_password", passwordField.getText().toString());
													editor.commit();
													
													// check sharepoint role
													AppMain.checkMessengerRole(usernameField.getText().toString(), passwordField.getText().toString());
													
													mainHandler.post(new Runnable() {
														public void run() {
															accountCategory.removePreference(createAccountPreference);
															
															if (AppMain.preferences.getBoolean("isMessengerRoleActivated", false) == true) {
																refreshTexts();
															}
														}
													});
													
													// refresh preferences screen
													refreshLinkAccountPreference();
													
													// show information dialog link succesful
													mainHandler.post(new Runnable() {
														public void run() {
															AppMain.showInfoDialog(AccountOptions.this, AppMain.getLocaleManager().getString("check_credentials_valid"));
														}
													});
												}
											}
											else {
												// In old-account mode, true is passed as silent, so
												// the unregister success message is suppressed;
												// failure messages still appear. The old credentials
												// are stored only when both unregistering the
												// entered account and registering with the old one
												// succeed.
												if (unregisterCredentials(usernameField.getText().toString(), passwordField.getText().toString(), oldAccount)) {
													// register this device with the old account
													if (validateCredentials(oldUsername, oldPassword)) {
														// store credentials
														SharedPreferences.Editor editor = AppMain.preferences.edit();
														editor.putString("edit_username", oldUsername);
														editor.putString("edit_password", oldPassword);
														editor.commit();
														
														// check sharepoint role
														AppMain.checkMessengerRole(oldUsername, oldPassword);														

														accountCategory.removePreference(createAccountPreference);

														if (AppMain.preferences.getBoolean("isMessengerRoleActivated", false) == true) {															
															refreshTexts();
														}
														
														// refresh preferences screen
														refreshLinkAccountPreference();
													}
												}
												
											}
										}
										else {
											// The typed values are captured here so the retry
											// dialog can reopen the form prefilled with them.
											final String inputEmail = usernameField.getText().toString();
											final String inputPassword = passwordField.getText().toString();

											// show a message
											android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());

											handler.post(new Runnable() {
												public void run() {
													// The error text comes from AppMain.lastErrorCode
													// and the typed email; closing the dialog reopens
													// this form in the same mode with the same old
													// credentials.
													showErrorWithRetry(AppMain.ticketErrorMessage(AccountOptions.this, AppMain.lastErrorCode, inputEmail), inputEmail, inputPassword, oldAccount, oldUsername, oldPassword);
												}
											});											
										}
										
										// Runs after both the success and the failure branch, so
										// the form closes once a result is reached.
										dialog.dismiss();
									}
								}).start();
							}
						});
		
						button = (Button) dialog.findViewById(R.id.btnCancel);
						button.setText(AppMain.getLocaleManager().getString("editroute_cancel"));
						button.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
						button.setOnClickListener(new android.view.View.OnClickListener() {
		
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						
						
						
						dialog.show();
						
						// The username field gets focus and the keyboard is toggled for its window
						// right after the dialog is shown.
						usernameField.requestFocusFromTouch();
						InputMethodManager inputMgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMgr.toggleSoftInputFromWindow(usernameField.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);

					}
				});
								
				// A second forced keyboard toggle about 500 ms later, after the posted dialog has
				// had time to appear.
				mainHandler.postDelayed(new Runnable() {
					public void run() {
						InputMethodManager inputMgr = (InputMethodManager)AccountOptions.this.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
						
					}
				}, 500);
				 
					
							
			}
			else {
				AppMain.showInfoDialog(AccountOptions.this, AppMain.getLocaleManager().getString("check_credentials_noconnection"));
			}  	  
	  } 
	  
	  /**
	   * Registers this device with the given account. It is called on a worker thread, blocks on
	   * the server call, and posts only the resulting dialog to the main thread; true means
	   * registered, and false covers both no connection and a server refusal.
	   */
	  private Boolean validateCredentials(final String username, final String password) {
	
		  android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
		  
			if (AppMain.isNetworkConnected(this)) {
				
				// A success shows the register_with_inviu_successful notice, and the caller then
				// stores the credentials.
				if (AppMain.registerDevice(username, password)) { 
	
					handler.post(new Runnable() {
						public void run() {
							AppMain.showInfoDialog(AccountOptions.this, AppMain.getLocaleManager().getString("register_with_inviu_successful"));				
						}					
					});

					return true;
				}
				else {
					
	
					handler.post(new Runnable() {
						public void run() {
							// not registered correctly
							
							// custom error from server
							if (AppMain.pendingRequestId != 5008)
								AppMain.showInfoDialog(AccountOptions.this,  AppMain.registrationErrorMessage(AccountOptions.this, AppMain.pendingRequestId, AppMain.preferences.getString("edit_username", "")));
							else
								showAlreadyRegisteredDialog(username, password);
						}					
					});
	
					return false;
				}
			}
			else {
				
				// Without a connection the caller gets false and only a no-connection notice is
				// shown.
				handler.post(new Runnable() {
					public void run() {
						AppMain.showInfoDialog(AccountOptions.this, AppMain.getLocaleManager().getString("check_credentials_noconnection"));
					}
				});
				
				return false;
			}
	  }
	  
	  /**
	   * Unregisters the device from the given account on the calling worker thread; silent
	   * suppresses only the success notice, while the error and no-connection notices are always
	   * posted.
	   */
	  private Boolean unregisterCredentials(final String username, final String password, final boolean silent) {
		  
		  android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());

		    		  
			if (AppMain.isNetworkConnected(this)) {
				
				// true means the server call succeeded; the caller goes on to register with the
				// old account only in that case.
				if (AppMain.unregisterDevice(username, password)) { 
					
					if (!silent) {
						handler.post(new Runnable() {
							public void run() {
								AppMain.showInfoDialog(AccountOptions.this,  AppMain.getLocaleManager().getString("unregister_with_inviu_successful"));
							}
						});
					}

					return true;
				}
				else {
					
					handler.post(new Runnable() {
						public void run() {
							// not registered correctly
							AppMain.showInfoDialog(AccountOptions.this,  AppMain.registrationErrorMessage(AccountOptions.this, AppMain.pendingRequestId, username));
						}
					});

					return false;
				}
			}
			else {
				
				handler.post(new Runnable() {
					public void run() {
						AppMain.showInfoDialog(AccountOptions.this, AppMain.getLocaleManager().getString("check_credentials_noconnection"));
					}
				});
				
				return false;
			}
	  }
	  
	  /**
	   * Shown by the link item when no own name is stored, so a name is saved before the
	   * credentials dialog opens; the name entered here is stored without trimming.
	   */
	  private void showMyOwnNameDialog() {
			final Dialog dialog = new Dialog(AccountOptions.this, Theme_Translucent_NoTitleBar);
		
			dialog.setContentView(R.layout.dialogex_dialog_yesno_textview);
			
			LinearLayout border = (LinearLayout)dialog.findViewById(R.id.llBorder);
			border.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
			
			TextView title;
			title = (TextView)dialog.findViewById(R.id.txtTitle);
			title.setText(AppMain.getLocaleManager().getString("options_setmyownname"));
			
			TextView text;
			text = (TextView)dialog.findViewById(R.id.txtMessage);
			// The generic yes/no layout is switched to its edit-field form: the message view is
			// hidden and the txtEdit field is shown.
			text.setVisibility(View.GONE);
			
			final EditText input;
			input = (EditText)dialog.findViewById(R.id.txtEdit);
			input.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
			input.setVisibility(View.VISIBLE);
			
			Button button;
			button = (Button) dialog.findViewById(R.id.btnNo);
			button.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
			button.setText(AppMain.getLocaleManager().getString("options_myownname_cancel"));
			button.setOnClickListener(new android.view.View.OnClickListener() {

				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			button = (Button) dialog.findViewById(R.id.btnYes);
			button.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
			button.setText(AppMain.getLocaleManager().getString("options_myownname_save"));
			button.setOnClickListener(new android.view.View.OnClickListener() {

				public void onClick(View v) {
					dialog.dismiss();
					
					// store in sharedpreferences
					Editor editor = AppMain.preferences.edit();
					// An empty input is saved as "", so the next link click asks for a name again.
					editor.putString("edit_myownname", input.getText().toString());
					editor.putBoolean("edit_myownname_changed", true);
					editor.commit();
					
					myOwnNamePreference.setSummary(AppMain.getLocaleManager().getString("options_myownname_definedvalue") + ": " + AppMain.preferences.getString("edit_myownname", ""));
					
					// link account with myown name defined
					showCredentialsDialog("", "", false, "", "");
				}
			});

			dialog.show();
	  }
	  
	  
	  /**
	   * Shows a one-button error dialog; closing it reopens the credentials dialog with the same
	   * values and mode, so the user can retry without typing again.
	   */
	  private void showErrorWithRetry(final String error, final String username, final String password, final boolean oldAccount, final String oldUsername, final String oldPassword) {
		  
			try {
				// Applies the locale settings to this activity before the dialog is inflated.
				AppMain.applyLocaleSettings(this, null);

				final Dialog dialog = new Dialog(AccountOptions.this, Theme_Translucent_NoTitleBar);

				dialog.setContentView(R.layout.dialogex_dialog);
				
				LinearLayout border = (LinearLayout)dialog.findViewById(R.id.llBorder);
				border.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
				
				TextView title;
				title = (TextView)dialog.findViewById(R.id.txtTitle);
				title.setText(AppMain.getLocaleManager().getString("info_dialog_header"));
				
				TextView text;
				text = (TextView)dialog.findViewById(R.id.txtMessage);
				text.setText(error);
				
				Button button;
				button = (Button) dialog.findViewById(R.id.button);
				button.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
				button.setText(AppMain.getLocaleManager().getString("warning_name_dialog_close"));
				button.setOnClickListener(new android.view.View.OnClickListener() {

					public void onClick(View v) {
						dialog.dismiss();
						
						// The retry goes through showCredentialsDialog, which checks the network
						// again and can show the no-connection notice instead of the form.
						showCredentialsDialog(username, password, oldAccount, oldUsername, oldPassword);
					}
				});

				dialog.show();
			}
			catch(Exception e){
				// do nothing
			}
	  }
	  
	  /**
	   * Shown when registration returns pendingRequestId 5008. Declining only closes it; accepting
	   * opens the credentials dialog in old-account mode with empty fields and the rejected
	   * credentials kept as the old account.
	   */
	  private void showAlreadyRegisteredDialog(final String username, final String password) {
		  final Dialog dialog = new Dialog(AccountOptions.this, Theme_Translucent_NoTitleBar);

			dialog.setContentView(R.layout.dialogex_dialog_yesno_textview);
			
			LinearLayout border = (LinearLayout)dialog.findViewById(R.id.llBorder);
			border.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
			
			TextView title;
			title = (TextView)dialog.findViewById(R.id.txtTitle);
			title.setText(AppMain.getLocaleManager().getString("options_alreadyregistered_title"));
			
			TextView text;
			text = (TextView)dialog.findViewById(R.id.txtMessage);
			text.setText(AppMain.getLocaleManager().getString("options_alreadyregistered_message"));
			
			Button button;
			button = (Button) dialog.findViewById(R.id.btnNo);
			button.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
			button.setText(AppMain.getLocaleManager().getString("options_alreadyregistered_no"));
			button.setOnClickListener(new android.view.View.OnClickListener() {

				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			button = (Button) dialog.findViewById(R.id.btnYes);
			button.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
			button.setText(AppMain.getLocaleManager().getString("options_alreadyregistered_yes"));
			button.setOnClickListener(new android.view.View.OnClickListener() {

				public void onClick(View v) {
					dialog.dismiss();
					
					showCredentialsDialog("", "", true, username, password);
				}
			});

			dialog.show();
	  }
	  
	  /**
	   * Static, so Main, LeisureMode and this activity can lock themselves behind the stored
	   * securitycode. The dialog cannot be cancelled, and a wrong code opens a fresh copy, so the
	   * only ways out are a matching code or the cancel button, which closes some callers.
	   */
	  public static void showSecurityCodeDialog(final Context context, final boolean isRecordingToggle, final String title) {
		  
		  
			LayoutInflater inflater = LayoutInflater.from(context);
			View dialogContent = inflater.inflate(R.layout.securitycodeunlock, null);
			
			TextView securitycode1label = (TextView)dialogContent.findViewById(R.id.txtSecurityCode1Label);
			securitycode1label.setText(AppMain.getLocaleManager().getString("options_securitycode1_remove"));
			
			final EditText securityCode = (EditText)dialogContent.findViewById(R.id.txtSecurityCode1);
			// A numeric input type gives a number keyboard, and the code is masked until the
			// checkbox shows it.
			securityCode.setInputType(InputType.TYPE_CLASS_NUMBER);
			securityCode.setTransformationMethod(PasswordTransformationMethod.getInstance());

			
			CheckBox chkShowSecurityCode = (CheckBox)dialogContent.findViewById(R.id.chkShowSecurityCode);

			chkShowSecurityCode.setText(AppMain.getLocaleManager().getString("options_show_securitycode"));
			chkShowSecurityCode.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						securityCode.setTransformationMethod(null);
					else
						securityCode.setTransformationMethod(PasswordTransformationMethod.getInstance());
					
					// set cursor to end of text
					securityCode.setSelection(securityCode.length());
				}
			});
			
			final Dialog dialog = new Dialog(context, Theme_Translucent_NoTitleBar);

			dialog.setContentView(R.layout.dialogex_dialog_yesno_view);

			LinearLayout border = (LinearLayout)dialog.findViewById(R.id.llBorder);
			border.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));


			TextView text;
			text = (TextView) dialog.findViewById(R.id.txtTitle);
			text.setText(title);
			
			// add security layout
			LinearLayout linearLayout = (LinearLayout)dialog.findViewById(R.id.llContent);
			// The inflated securitycodeunlock view is placed inside the generic yes/no dialog's
			// content area.
			linearLayout.addView(dialogContent);
			
			Button button;
			button = (Button)  dialog.findViewById(R.id.btnNo);
			button.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
			button.setText(AppMain.getLocaleManager().getString("options_unlocksecuritycode_cancel"));
			button.setOnClickListener(new android.view.View.OnClickListener() {

				public void onClick(View v) {
					
					// hide soft keyboard
					InputMethodManager inputManager =
				      (InputMethodManager) context.getSystemService( Context.INPUT_METHOD_SERVICE );
				  // The keyboard is hidden before finishing or dismissing, so it does not stay
				  // open over the screen underneath.
				  inputManager.hideSoftInputFromWindow(securityCode.getWindowToken(), 0);

					// Cancel closes Main only when the dialog is not a recording toggle; for a
					// recording toggle it just dismisses and Main stays open. For AccountOptions
					// it always closes the settings screen.
					if (context instanceof Main && !isRecordingToggle)
						((Main)context).finish();
					else if (context instanceof AccountOptions)
						((AccountOptions)context).finish();
										
					dialog.dismiss();
				}
			});

			button = (Button) dialog.findViewById(R.id.btnYes);
			button.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
			button.setText(AppMain.getLocaleManager().getString("options_unlocksecuritycode_unlock"));
			button.setOnClickListener(new android.view.View.OnClickListener() {

				public void onClick(View v) {
					// hide soft keyboard
					InputMethodManager inputManager =
				      (InputMethodManager) context.getSystemService( Context.INPUT_METHOD_SERVICE );
				  inputManager.hideSoftInputFromWindow(securityCode.getWindowToken(), 0);
										

					
					// The code is compared as an exact string with the stored securitycode.
					if (securityCode.getText().toString().equals(AppMain.preferences.getString("securitycode", ""))) {
						// record toggle
						if (context instanceof Main && isRecordingToggle)
							((Main)context).toggleRecording(null);
						else if (context instanceof LeisureMode)
							((LeisureMode)context).readOnly = false;
					}
					else {
						// show dialog until match
						AccountOptions.showSecurityCodeDialog(context, isRecordingToggle, title);
						
						AppMain.showInfoDialog(context, AppMain.getLocaleManager().getString("options_securitycode_unlock_notequal"));
					}
										
					dialog.dismiss();
				}
			});

			// Non-cancelable, so the back key cannot skip the code prompt.
			dialog.setCancelable(false);
			
			dialog.show();
			
			securityCode.requestFocusFromTouch();
			InputMethodManager inputMgr = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
	}
  
	/**
	 * Adds or clears FLAG_KEEP_SCREEN_ON on the activity's window; keepScreenOn is a Boolean
	 * object and is unboxed here, so null would throw a NullPointerException.
	 */
	public static void setKeepScreenOn(Activity activity, Boolean keepScreenOn) {
		
		if (keepScreenOn)
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}  
	  
	  /**
	   * Builds the signup form on the main thread, prefilled with the given values, so that error
	   * retries keep what was typed. Password mismatch is checked on the device; signup runs on a
	   * worker thread, and every outcome ends in a dialog.
	   */
	  private void showCreateAccountDialog(final String email, final String password, final String retypePassword, final String firstName, final String lastName, final String mobile, final String company) {
		  
		  
		  
		  
			if (AppMain.isNetworkConnected(this)) {
				
				mainHandler.post(new Runnable() {
					public void run() {
						// Reapplies configuration with no intent before the form is inflated.
						AppMain.setConfiguration(AccountOptions.this, null);
						
						final Dialog dialog = new Dialog(AccountOptions.this, Theme_Translucent_NoTitleBar);
						
	
			
						dialog.setContentView(R.layout.createinviuaccount);
	
						LinearLayout border = (LinearLayout)dialog.findViewById(R.id.llBorder);
						border.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("popup_blue"));
						
						Button button = (Button) dialog.findViewById(R.id.btnSet);
						button.setText(AppMain.getLocaleManager().getString("editroute_ok2"));
						button.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
						button.setOnClickListener(new android.view.View.OnClickListener() {
		
							public void onClick(View v) {
								
								// extract input information
								final EditText emailField = (EditText) dialog.findViewById(R.id.txtUsername);
								final EditText passwordField = (EditText) dialog.findViewById(R.id.txtPassword);	
								final EditText retypePasswordField = (EditText) dialog.findViewById(R.id.txtRetypePassword);	
								final EditText firstNameField = (EditText) dialog.findViewById(R.id.txtFirstName);	
								final EditText lastNameField = (EditText) dialog.findViewById(R.id.txtLastName);	
								final EditText mobileNumberField = (EditText) dialog.findViewById(R.id.txtMobileNumber);	
								final EditText companyNameField = (EditText) dialog.findViewById(R.id.txtCompanyName);	
								
								final String inputEmail = emailField.getText().toString();
								final String inputPassword = passwordField.getText().toString();
								final String inputRetypePassword = retypePasswordField.getText().toString();
								final String inputFirstName = firstNameField.getText().toString();
								final String inputLastName = lastNameField.getText().toString();
								final String inputMobileNumber = mobileNumberField.getText().toString();
								final String inputCompanyName = companyNameField.getText().toString();
								
								// The form is closed before validation; every path reopens a
								// dialog, either a retry or the success notice.
								dialog.dismiss();
								
								// verify match of password
								if (!inputPassword.equals(inputRetypePassword)) {
									showErrorWithRetryFull(AppMain.getLocaleManager().getString("createinviuaccount_checkpassword"), inputEmail, inputPassword, inputRetypePassword, inputFirstName, inputLastName, inputMobileNumber, inputCompanyName);									
								}
								else {													
									new Thread(new Runnable() {
										public void run() {
											try {
												// call createaccount
												Context context = AccountOptions.this;
												// signUp blocks on the server, which is why it runs
												// inside this worker thread.
												AuthClient.SignupResponse signupResponse = AppMain.signUp(context, inputEmail, inputPassword, inputFirstName, inputLastName, inputMobileNumber, inputCompanyName);
												
												// A code of "0" is success; the notice shown then
												// opens the credentials dialog prefilled with the
												// new email and password, so the new account can be
												// linked.
												if (signupResponse.code.equals("0")) {
													// success
													mainHandler.post(new Runnable() {
														public void run() {
															showErrorMessage(AppMain.getLocaleManager().getFormattedString("createinviuaccount_success", null, inputEmail), inputEmail, inputPassword);
														}
													});
												}
												else {
													// error
													final String errorMessage = AppMain.getSignupErrorMessage(context, Integer.parseInt(signupResponse.code));
													mainHandler.post(new Runnable() {
														public void run() {
															showErrorWithRetryFull(errorMessage, inputEmail, inputPassword, inputRetypePassword, inputFirstName, inputLastName, inputMobileNumber, inputCompanyName);
														}
													});
												}
											}
											catch (final Exception ex) {
												// Any exception, including a parse failure, shows
												// the unexpected-error text with the exception
												// message and keeps the form values; the exception
												// is also logged.
												mainHandler.post(new Runnable() {
													public void run() {
														showErrorWithRetryFull(AppMain.getLocaleManager().getString("ticketerror_unexpected_error") + "\n" + ex.getMessage(), inputEmail, inputPassword, inputRetypePassword, inputFirstName, inputLastName, inputMobileNumber, inputCompanyName);
													}
												});
												
												// send exception
												AppMain.logException(ex);
											}
										}
									}).start();
								}
							}
						});
		
						button = (Button) dialog.findViewById(R.id.btnCancel);
						button.setText(AppMain.getLocaleManager().getString("editroute_cancel"));
						button.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
						button.setOnClickListener(new android.view.View.OnClickListener() {
		
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						
	
						// edit fields
						
						TextView textView = (TextView)dialog.findViewById(R.id.createLabel);
						textView.setText(AppMain.getLocaleManager().getString("registration_createlabel"));
	 					
						EditText editText = (EditText)dialog.findViewById(R.id.txtUsername);
						editText.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
						editText.setHint(AppMain.getLocaleManager().getString("createinviuaccount_email"));
						editText.setText(email);

						// The password fields are kept in final locals because the show-password
						// listener below changes both of them.
						final EditText passwordField = (EditText)dialog.findViewById(R.id.txtPassword);
						passwordField.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
						passwordField.setHint(AppMain.getLocaleManager().getString("createinviuaccount_password"));
						passwordField.setText(password);

						final EditText retypePasswordField = (EditText)dialog.findViewById(R.id.txtRetypePassword);
						retypePasswordField.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
						retypePasswordField.setHint(AppMain.getLocaleManager().getString("createinviuaccount_retype_password"));
						retypePasswordField.setText(retypePassword);
	
						editText = (EditText)dialog.findViewById(R.id.txtFirstName);
						editText.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
						editText.setHint(AppMain.getLocaleManager().getString("createinviuaccount_firstname"));
						editText.setText(firstName);
						
						editText = (EditText)dialog.findViewById(R.id.txtLastName);
						editText.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
						editText.setHint(AppMain.getLocaleManager().getString("createinviuaccount_lastname"));
						editText.setText(lastName);
						
						editText = (EditText)dialog.findViewById(R.id.txtMobileNumber);
						editText.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
						editText.setHint(AppMain.getLocaleManager().getString("createinviuaccount_mobilenumber"));
						editText.setText(mobile);
						
						editText = (EditText)dialog.findViewById(R.id.txtCompanyName);
						editText.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("edittext_background"));
						editText.setHint(AppMain.getLocaleManager().getString("createinviuaccount_companyname"));
						editText.setText(company);
						
						
						// show password checkbox
						CheckBox chkShowPassword = (CheckBox)dialog.findViewById(R.id.chkShowPassword);
						chkShowPassword.setText(AppMain.getLocaleManager().getString("options_showpassword"));
						chkShowPassword.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	
							// Toggles masking on both password fields together so that they always
							// match; the cursor is moved only in the first field.
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								if (isChecked) {
									passwordField.setTransformationMethod(null);
									retypePasswordField.setTransformationMethod(null);
								}
								else {
									passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
									retypePasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
								}
								
								// set cursor to end of text
								passwordField.setSelection(passwordField.length());
							}
						});
						
						
						dialog.show();	
					}
				});
				
				// Forces the soft keyboard about 500 ms later, after the posted form has had time
				// to appear.
				mainHandler.postDelayed(new Runnable() {
					public void run() {
						InputMethodManager inputMgr = (InputMethodManager)AccountOptions.this.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
					}
				}, 500);
			}
			else {
				AppMain.showInfoDialog(AccountOptions.this, AppMain.getLocaleManager().getString("check_credentials_noconnection"));
			}  	  
	  }
	  
	  
	  /**
	   * One-button error dialog for the signup form; closing it calls showCreateAccountDialog with
	   * every value unchanged, which checks the network again before the form reopens.
	   */
	  public void showErrorWithRetryFull(final String error, final String email, final String password, final String retypePassword, final String firstName, final String lastName, final String mobile, final String company) {
		  
			try {
				AppMain.applyLocaleSettings(this, null);

				final Dialog dialog = new Dialog(AccountOptions.this, Theme_Translucent_NoTitleBar);

				dialog.setContentView(R.layout.dialogex_dialog);
				
				LinearLayout border = (LinearLayout)dialog.findViewById(R.id.llBorder);
				border.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
				
				TextView title;
				title = (TextView)dialog.findViewById(R.id.txtTitle);
				title.setText(AppMain.getLocaleManager().getString("info_dialog_header"));
				
				TextView text;
				text = (TextView)dialog.findViewById(R.id.txtMessage);
				text.setText(error);
				
				Button button;
				button = (Button) dialog.findViewById(R.id.button);
				button.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
				button.setText(AppMain.getLocaleManager().getString("warning_name_dialog_close"));
				button.setOnClickListener(new android.view.View.OnClickListener() {

					public void onClick(View v) {
						dialog.dismiss();
						
						showCreateAccountDialog(email, password, retypePassword, firstName, lastName, mobile, company);
					}
				});

				dialog.show();
			}
			catch(Exception e){
				// do nothing
			}
	  }  
  
  /**
   * Used for the signup success notice. Closing it opens the credentials dialog in new-account
   * mode, prefilled with the given username and password, so linking the new account needs no
   * retyping.
   */
  private void showErrorMessage(final String error, final String username, final String password) {
	  
		try {
			AppMain.applyLocaleSettings(this, null);

			final Dialog dialog = new Dialog(AccountOptions.this, Theme_Translucent_NoTitleBar);

			dialog.setContentView(R.layout.dialogex_dialog);
			
			LinearLayout border = (LinearLayout)dialog.findViewById(R.id.llBorder);
			border.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
			
			TextView title;
			title = (TextView)dialog.findViewById(R.id.txtTitle);
			title.setText(AppMain.getLocaleManager().getString("info_dialog_header"));
			
			TextView text;
			text = (TextView)dialog.findViewById(R.id.txtMessage);
			text.setText(error);
			
			Button button;
			button = (Button) dialog.findViewById(R.id.button);
			button.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
			button.setText(AppMain.getLocaleManager().getString("warning_name_dialog_close"));
			button.setOnClickListener(new android.view.View.OnClickListener() {

				public void onClick(View v) {
					dialog.dismiss();
					
					// The chain continues only when the user closes this dialog; any exception
					// while building it is swallowed and the chain stops.
					showCredentialsDialog(username, password, false, "", "");
				}
			});

			dialog.show();
		}
		catch(Exception e){
			// do nothing
		}
  }  

}
