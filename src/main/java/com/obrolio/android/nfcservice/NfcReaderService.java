/*
 * Reads NFC tags for a host activity and passes each accepted tag to listeners as a Payload. The
 * constructor sets the defaults, builds the dispatch objects and creates the read-interval guard.
 * onStart and onStop switch foreground dispatch on and off. dispatchIntent turns each NFC intent
 * into NfcTagData, filters it through acceptTag and the guard, plays feedback, then calls
 * dispatchData. User messages come from override fields or from localized resources.
 */
package com.obrolio.android.nfcservice;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Parcelable;
import android.os.Vibrator;
import android.util.Log;

import com.obrolio.android.nfcservice.dialogs.DialogHelper;
import com.obrolio.android.nfcservice.dialogs.SoundPlayer;
import com.obrolio.android.nfcservice.nfc.NfcTagFactory;
import com.obrolio.android.nfcservice.types.FeedbackType;
import com.obrolio.android.nfcservice.types.IdSource;
import com.obrolio.android.service.base.BaseService;
import com.obrolio.android.service.base.Payload;

import java.util.Locale;

public class NfcReaderService extends BaseService {
	/**
	 * Static, so it is shared by every instance. Once true, acceptTag shows no more alerts and
	 * also rejects tags even after the guard has passed.
	 */
	public static boolean alertShown = false;
	private static final String TAG = NfcReaderService.class.getName();
	private static Locale locale;

	private NfcAdapter nfcAdapter;
	private PendingIntent pendingIntent;
	private IntentFilter[] intentFilters;
	private String[][] techLists;
	private Context context2;
	private boolean readingMode = false;
	private String vibrateErrorMsg;
	private String alertFileMsg;
	private String assetTypesMsg;
	private String noReadMsg1;
	private String noReadSameTagMsg;
	private String noReadMsg2;
	private String noReadMsg3;
     
	private ReadIntervalGuard readGuard;
	private String lastTagId;
	/**
	 * Held in milliseconds; setReadInterval multiplies its argument by 1000.
	 */
	private int readInterval = 0;

	private FeedbackType feedbackType = FeedbackType.NONE;
	private IdSource idType = IdSource.TAGID;
	private boolean mergeTags = false;
	private boolean playFeedback;
	
	private String soundFile = null;

	public NfcReaderService(Context context) {
		super(context, "NFCSERVICE_CODE");

		// Foreground dispatch and PendingIntent.getActivity need an Activity, so any other context
		// leaves the service uninitialised with only a message shown.
		if (context instanceof Activity) {
			context2 = context;
			setReadingMode(true);
			// 5 seconds becomes 5000 ms. This runs before the guard is created below, so the guard
			// starts with 5000.
			setReadInterval(5);
			
			setPlayFeedback(true);
			setFeedbackType(FeedbackType.VIBRATE);
			setMergeTags(false);

			notifyStart();
			
			if (readGuard == null) {
				readGuard = new ReadIntervalGuard();
				readGuard.setInterval(readInterval);
			}
		} else {
			DialogHelper.showMessage(
					context,
					"Context has to be activity that hosts nfc service. Service not initialised properly",
					0);
		}

	}
	
	public void setReadInterval(int readInterval) {
		this.readInterval = readInterval * 1000;
	}

	public void setReadingMode(boolean readingMode) {
		this.readingMode = readingMode;
	}

	public void setMergeTags(boolean mergeTags) {
		this.mergeTags = mergeTags;
	}

	public void setFeedbackType(FeedbackType type) {
		this.feedbackType = type;
	}

	@Override
	public void onStart() {

		if (nfcAdapter != null && nfcAdapter.isEnabled()) {
			// enableForegroundDispatch throws IllegalStateException when the activity is not
			// resumed, and that exception is ignored here.
			try {
				nfcAdapter.enableForegroundDispatch((Activity) context2,
						pendingIntent, intentFilters, techLists);
			} catch (IllegalStateException ex) {

			}
		}
	}

	@Override
	public void onStop() {

		if (nfcAdapter != null && context2 instanceof Activity) {
			try {
				nfcAdapter.disableForegroundDispatch((Activity) context2);
			} catch (IllegalStateException ex) {

			}
		}

	}

	@Override
	public void dispatchIntent(Intent intent) {
		// Intents that are not NFC intents skip straight to super.dispatchIntent.
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())
				|| NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())
				|| NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {

			String action = intent.getAction();
			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			
			Parcelable[] parcelables = intent
					.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

			// The NDEF messages array may be absent for tech or tag intents, in which case it is
			// passed as null.
			NfcTagData tagData = NfcTagFactory.createTagData(action, tag, parcelables, intent);  
					
			Log.i("NFC", 
					"TagID: " + tagData.getTagId() +
					"; Content: " + tagData.getContent() +
					";");
		

			// Merging happens before acceptTag, so the guard compares the merged tag id.
			if (mergeTags) {
				tagData = NfcTagFactory.mergeTagData(tagData, tag);
			}

			// A rejected tag returns before super.dispatchIntent, so base handling is skipped for
			// it.
			if (!acceptTag(tagData.getTagId()))
				return;
			
			// lastTagId is updated only for accepted tags, and acceptTag uses it to detect
			// repeats.
			lastTagId = tagData.getTagId();
			
			if (playFeedback) {
				notifyStop();
			}
			
			dispatchData(new Payload(tagData));
		}
		
        super.dispatchIntent(intent);
	}
	
	
	private void notifyStart() {
		// Each object is built only when it is still null, so calling this again reuses the
		// existing objects. FLAG_ACTIVITY_SINGLE_TOP delivers the tag intent to the running
		// activity instead of starting a new one.
		if (pendingIntent == null) {
			pendingIntent = PendingIntent.getActivity(
					(Activity) context2,
					0,
					new Intent((Activity) context2, ((Activity) context2)
							.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
					0);
		}
		if (intentFilters == null) {
			intentFilters = new IntentFilter[] {
					new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
					new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
					new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED) };
		}
		// A null tech list means enableForegroundDispatch filters by the intent filters alone.
		techLists = null;
		
		if (nfcAdapter == null) {
			// getDefaultAdapter returns null on devices without NFC, and onStart and onStop check
			// for that.
			nfcAdapter = NfcAdapter.getDefaultAdapter(context2);
		}
		
	}

	private boolean acceptTag(String tagId) {
		// While the guard has not passed, the same tag in reading mode is rejected, and any tag is
		// rejected when reading mode is off. A different tag in reading mode falls through and is
		// accepted without restarting the guard.
		if (!readGuard.isPassed()) {
			if (readingMode && isSameAsLastTag(tagId)) {
				Log.d(TAG, "isReading: " + readingMode + " check : "
						+ isSameAsLastTag(tagId) + " isPassed : " + readGuard.passed);
				if (!alertShown) {
					// The remaining time falls back to the full interval when it is 0 and is
					// divided by 1000 with integer division. For example, 3200 ms shows as 3 and 0
					// shows as 5000/1000 = 5.
					DialogHelper.showMessage(context2, String.format("%s %s %s %s %s", getNoReadSameTagMsg(), readInterval / 1000, getNoReadMsg2(), (readGuard.getRemainingTime() == 0 ? readInterval
							: readGuard.getRemainingTime()) / 1000, getNoReadMsg3()),
							1);
					alertShown = true;
				}
				return false;
			} else if (!readingMode) {
				if (!alertShown) {
					DialogHelper.showMessage(context2, String.format("%s %s %s %s %s", getNoReadMsg1(), readInterval / 1000, getNoReadMsg2(), (readGuard.getRemainingTime() == 0 ? readInterval
							: readGuard.getRemainingTime()) / 1000, getNoReadMsg3()),
							1);
					alertShown = true;
				}
				return false;
			}
		} else {
			if (alertShown)
				return false;
			// On an accepted tag the guard is armed with the current interval, marked not passed,
			// and run on its own thread.
			readGuard.setInterval(readInterval);
			readGuard.setPassed(false);
			new Thread(readGuard).start();
		}
		return true;
	}

	private boolean isSameAsLastTag(String tagId) {
		if ((lastTagId != null) && lastTagId.equals(tagId)) {
			return true;
		}
		return false;
	}

	private void notifyStop() {
		// A null feedback type, or NONE, produces no feedback.
		if (feedbackType != null) {
			switch (feedbackType) {
			case VIBRATE:
				Vibrator v = (Vibrator) context2
						.getSystemService(Context.VIBRATOR_SERVICE);
				if (v != null) {
					try {
						// Vibrates for 250 ms. A SecurityException is thrown when the app lacks
						// vibrate permission, and a message is shown instead.
						v.vibrate(250);
					} catch (SecurityException ex) {
						DialogHelper.showMessage(context2,
								getVibrateErrorMsg(), 0);
					}
				}
				break;
			case SOUND:
				// A configured sound file takes precedence; otherwise the bundled nfc_scan.mp3
				// asset is tried.
				if (soundFile != null) {
					SoundPlayer.playSoundFile(context2, soundFile);
				} else {
					if (!SoundPlayer.playAssetSound(
							context2, "nfc_scan.mp3")) {
						DialogHelper.showMessage(context2, getAlertFileMsg()
								+ "nfc_scan.mp3" + " .\n" + getAssetTypesMsg(),
								0);
					}
				}
				break;
			}
		}
	}

	public void setPlayFeedback(boolean playFeedback) {
		this.playFeedback = playFeedback;
	}

	// messages

	private String getVibrateErrorMsg() {
		// Each message getter returns its override field when set, and otherwise reads the
		// resource string.
		return vibrateErrorMsg != null ? vibrateErrorMsg : getLocalizedString(
				context2, R.string.nfcServiceMsgSecutiryExceptionVibrate);
	}

	private String getAlertFileMsg() {
		return alertFileMsg != null ? alertFileMsg : getLocalizedString(
				context2, R.string.nfcServiceMsgNfcAlertFileRequired);
	}
	
	private String getAssetTypesMsg() {
		return assetTypesMsg != null ? assetTypesMsg : getLocalizedString(
				context2, R.string.nfcServiceMsgNfcSupportedAssetFileTypes);
	}
	
	private String getNoReadMsg1() {
		return noReadMsg1 != null ? noReadMsg1 : getLocalizedString(
				context2, R.string.nfcServiceMsgNoReadIntervalPart1);
	}
	
	private String getNoReadSameTagMsg() {
		return noReadSameTagMsg != null ? noReadSameTagMsg : getLocalizedString(
				context2, R.string.nfcServiceMsgNoReadIntervalPart1SameTag);
	}
	
	private String getNoReadMsg2() {
		return noReadMsg2 != null ? noReadMsg2 : getLocalizedString(
				context2, R.string.nfcServiceMsgNoReadIntervalPart2);
	}
	
	private String getNoReadMsg3() {
		return noReadMsg3 != null ? noReadMsg3 : getLocalizedString(
				context2, R.string.nfcServiceMsgNoReadIntervalPart3);
	}


	private static String getLocalizedString(Context ctx, int resourceId) {
		// A new Configuration carries only the static locale. Applying it changes the shared
		// resources of the context before the string is read.
		Configuration config = new Configuration();
		config.locale = locale;
		ctx.getResources().updateConfiguration(config, null);
		return ctx.getResources().getString(resourceId);
	}

}
