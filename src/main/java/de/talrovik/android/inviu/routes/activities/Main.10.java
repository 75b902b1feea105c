package de.talrovik.android.inviu.routes.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.customcontrols.ContextMenuListener;
import de.talrovik.android.inviu.routes.services.RoutesService;
import java.text.NumberFormat;
import java.util.Calendar;

import org.osmdroid.util.GeoPoint;

public class Main extends MapHelper implements ContextMenuListener {
	float density;
	RelativeLayout rootLayout;

	Dialog acceptDialog2 = null;
	PopupWindow popupWindow;

	class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// The work runs on the UI thread whatever thread owns this handler.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Debug info is refreshed only until the first init has finished. The dialogs
					// are shown only while deferredInit is set.
					if (!initDone) {
						updateDebugInfo();
					}
					updateStatusViews();
					AppMain.checkStorageFull(Main.this);
					AppMain.showRecordingLimitWarning(Main.this);
					if (deferredInit) {
						showConnectionDialog();
						showPowerSavingDialog();
					}
				}
			});
		}

		/**
		 * Any pending refresh is dropped first, so repeated calls merge into one refresh after the
		 * last delay.
		 */
		public void scheduleDelayed(long delayMillis) {
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}

	public static int selectedIndex = -1;

	static Dialog activeDialog2;

	public Handler uiHandler2 = new Handler();

	public int state = 0;

	boolean active = false;

	SuggestionHandler delayedHandler;

	public void showRatingPopup() {
		AppMain.applySettings(Main.this, null);

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

		DisplayMetrics metrics = new DisplayMetrics();

		Display display = this.getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		float density = metrics.density;

		View view = inflater.inflate(R.layout.ratingpopup_portrait, null, false);

		// The width is 309.33 dp changed to pixels; the final true makes the popup focusable.
		popupWindow = new PopupWindow(view, (int) (density * 309.33), LayoutParams.WRAP_CONTENT, true);

		Resources localResources = getResources();
		Theme localTheme3 = localResources.newTheme();
		// A translucent theme's window background is given to the popup. A PopupWindow needs a
		// background drawable before it will close on an outside touch.
		localTheme3.applyStyle(android.R.style.Theme_Translucent_NoTitleBar, true);
		TypedArray localTypedArray3 = localTheme3.obtainStyledAttributes(new int[] { android.R.attr.windowBackground });

		popupWindow.setBackgroundDrawable(localTypedArray3.getDrawable(0));

		// Showing can throw, for example while the activity window is not ready; the error is
		// logged and the views are still set up.
		try {
			popupWindow.showAtLocation(mapView, Gravity.CENTER, 0, 0);
		} catch (Exception e6) {
			AppMain.logException(e6);
		}

		final LinearLayout popupContainer = (LinearLayout) popupWindow.getContentView().findViewById(R.id.llBorder);
		popupContainer.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

		ImageView ivRatingIcon = (ImageView) popupWindow.getContentView().findViewById(R.id.ivRatingIcon);
		ivRatingIcon.setImageDrawable(AppMain.getLocaleManager().getDrawable("rating_icon"));

		ImageView ivRatingStars = (ImageView) popupWindow.getContentView().findViewById(R.id.ivRatingStars);
		ivRatingStars.setImageDrawable(AppMain.getLocaleManager().getDrawable("rating_stars"));

		TextView tvRatingTitle1Label = (TextView) popupWindow.getContentView().findViewById(R.id.ratingTitle1);
		tvRatingTitle1Label.setText(AppMain.getLocaleManager().getText("rating_title1"));

		TextView tvRatingTitle2Label = (TextView) popupWindow.getContentView().findViewById(R.id.ratingTitle2);
		tvRatingTitle2Label.setText(AppMain.getLocaleManager().getText("rating_title2"));

		TextView tvRatingMessageLabel = (TextView) popupWindow.getContentView().findViewById(R.id.ratingMessage);
		tvRatingMessageLabel.setText(AppMain.getLocaleManager().getText("rating_message"));

		final Button yesButton = (Button) popupWindow.getContentView().findViewById(R.id.btnYes);
		yesButton.setText(AppMain.getLocaleManager().getText("rating_yes"));
		yesButton.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("rating_yes_button"));
		yesButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					try {
						popupWindow.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Any failure to open the store, such as no app to handle market links, is
					// shown to the user as a toast.
					Intent browserIntent = new Intent("android.intent.action.VIEW",
							Uri.parse("market://details?id=de.talrovik.android.inviu.routes"));
					browserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					Main.this.startActivity(browserIntent);
					// A counter value of 3 is also used by the "never" button, so choosing to rate
					// and choosing never end up in the same state.
					AppMain.updateExecutionCounter(3);
				} catch (Exception e) {
					Toast.makeText(Main.this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});

		final Button laterButton = (Button) popupWindow.getContentView().findViewById(R.id.btnLater);
		laterButton.setText(AppMain.getLocaleManager().getText("rating_later"));
		laterButton.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("rating_no_button"));
		laterButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// "Later" moves the stored step up by one rather than setting a fixed value.
				AppMain.updateExecutionCounter(AppMain.preferences.getInt("appExecutionCounterStep", 0) + 1);

				try {
					popupWindow.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		final Button neverButton = (Button) popupWindow.getContentView().findViewById(R.id.btnNever);
		neverButton.setText(AppMain.getLocaleManager().getText("rating_dontask"));
		neverButton.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("rating_no_button"));
		neverButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AppMain.updateExecutionCounter(3);

				try {
					popupWindow.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static void loadFriends(Context context, int i) {
		// Nothing is loaded until friendImageResIds exists. A friend whose ID is not a key in it
		// is never cached or saved.
		if (AppMain.friendImageResIds != null) {
			Cursor cursor = RoutesService.database
					.query("Select Friends.ID, Friends.myNickName, Friends.nickName, Friends.fullName, Friends.lat, Friends.lng, Friends.timestamp, Friends.contactId, Friends.blocked, Friends.iconId, "
							+ "Friends.blackbox, Friends.ignition, Friends.timeout, Pictures.thumbnail, Pictures.orientation, Groups.fileName "
							+ "FROM Friends LEFT JOIN Pictures ON Friends.pictureId=Pictures.ID LEFT JOIN Groups ON Friends.groupId=Groups.ID WHERE Friends.ID="
							+ i);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				if (AppMain.friendImageResIds.containsKey(cursor.getInt(cursor.getColumnIndex("ID"))) && cursor != null
						&& cursor.getCount() != 0) {
					cursor.moveToFirst();
					do {
						int timeout;
						try {
							// A null timeout is treated as 600.
							timeout = cursor.isNull(cursor.getColumnIndex("timeout")) ? 600 : cursor.getInt(cursor.getColumnIndex("timeout"));
							int state = AppMain.getFriendVisibilityState(context, cursor.getInt(cursor.getColumnIndex("ID")),
									cursor.getLong(cursor.getColumnIndex("timestamp")),
									cursor.getInt(cursor.getColumnIndex("blackbox")), cursor.getInt(cursor.getColumnIndex("ignition")),
									timeout);
							AppMain.friendNames.put(cursor.getInt(cursor.getColumnIndex("ID")),
									cursor.getString(cursor.getColumnIndex("fullName")));
							// Coordinates are stored as integer microdegrees, e.g. 52.5 becomes
							// 52500000.
							AppMain.friendPositions.put(cursor.getInt(cursor.getColumnIndex("ID")), new GeoPoint(
									(int) (cursor.getDouble(cursor.getColumnIndex("lat")) * 1E6), (int) (cursor
											.getDouble(cursor.getColumnIndex("lng")) * 1E6)));
							// Picture order: a stored thumbnail first, then a numbered friend
							// icon, then the group's icon file, and last the no-photo drawable.
							if (cursor.getBlob(cursor.getColumnIndex("thumbnail")) != null) {
								Bitmap bitmap = AppMain.decodePicture(cursor.getBlob(cursor.getColumnIndex("thumbnail")), 1,
										cursor.getInt(cursor.getColumnIndex("orientation")));
								Bitmap friendImage = AppMain.createFriendBitmap2(context, bitmap, state, true);
								AppMain.bitmapById.put(cursor.getInt(cursor.getColumnIndex("ID")),
										AppMain.scaleBitmap(friendImage, 100.0F));
							} else if (!cursor.isNull(cursor.getColumnIndex("iconId"))
									&& cursor.getInt(cursor.getColumnIndex("iconId")) != 0) {
								AppMain.bitmapById.put(
										cursor.getInt(cursor.getColumnIndex("ID")),
										AppMain.scaleBitmap(
												AppMain.createFriendBitmap2(
														context,
														BitmapFactory.decodeResource(
																context.getResources(),
																context.getResources().getIdentifier(
																		"icon_friends" + cursor.getInt(cursor.getColumnIndex("iconId")),
																		"drawable", "de.talrovik.android.inviu.routes")), state, false),
												100.0F));
							} else if (!cursor.isNull(cursor.getColumnIndex("fileName"))
									&& !cursor.getString(cursor.getColumnIndex("fileName")).equals(""))
								AppMain.bitmapById.put(
										cursor.getInt(cursor.getColumnIndex("ID")),
										AppMain.scaleBitmap(
												AppMain.createFriendBitmap2(
														context,
														BitmapFactory.decodeResource(
																context.getResources(),
																context.getResources().getIdentifier(
																		"icon_" + cursor.getString(cursor.getColumnIndex("fileName")),
																		"drawable", "de.talrovik.android.inviu.routes")), state, false),
												100.0F));
							else
								AppMain.bitmapById.put(
										cursor.getInt(cursor.getColumnIndex("ID")),
										AppMain.scaleBitmap(
												AppMain.createFriendBitmap2(context,
														((BitmapDrawable) AppMain.getLocaleManager().getDrawable("icon_no_photo"))
																.getBitmap(), state, false),
												100.0F));
						} catch (Exception e) {
							// A friend that fails to load is skipped and not saved
							continue;
						}
						// Saving failures are ignored so the map refresh below still runs.
						try {
							saveFriendInBackground(context, cursor.getInt(cursor.getColumnIndex("ID")),
									cursor.getLong(cursor.getColumnIndex("timestamp")),
									cursor.getInt(cursor.getColumnIndex("blackbox")),
									cursor.getInt(cursor.getColumnIndex("ignition")), timeout);
						} catch (Exception e) {
						}

					} while (cursor.moveToNext());
				}
				cursor.close();
			}

			try {
				// The map is only touched while it is on screen; the distance refresh is posted to
				// its UI thread, and only once AppMain.ready is set.
				if (mapView != null && mapView.isShown()) {
					if (AppMain.ready)
						mapView.post(new Runnable() {

							@Override
							public void run() {
								try {
									RoutesService.mainActivity.getRecordingDistance();
								} catch (Exception ex) {

								}

							}
						});

					mapView.postInvalidate();
				}
			} catch (Exception e) {
				AppMain.logException(e);
			}
		}
	}

	public void showRoutePlannerInfo() {
		AppMain.applySettings(Main.this, null);

		activeDialog2 = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		activeDialog2.setContentView(R.layout.map_routeplanner_info);

		final LinearLayout editrouteContainer = (LinearLayout) activeDialog2.findViewById(R.id.llBorder);
		editrouteContainer.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));

		ImageView ivExit = (ImageView) activeDialog2.findViewById(R.id.ivExit);
		ivExit.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_exit_cross"));

		LinearLayout closeBtn = (LinearLayout) activeDialog2.findViewById(R.id.btnClose);
		// The close button is 40 dp square, sized with this activity's density field.
		closeBtn.getLayoutParams().width = (int) (density * 40.0F);
		closeBtn.getLayoutParams().height = (int) (density * 40.0F);

		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					activeDialog2.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		updateRoutePlannerInfo(this, true);

		activeDialog2.show();
	}

	public static void updateRoutePlannerInfo(final Context context, boolean force) {
		try {
			// Unless forced, this only refreshes a dialog that is already on screen. The forced
			// call from showRoutePlannerInfo fills the views before show().
			if (!force && (activeDialog2 == null || !activeDialog2.isShowing()))
				return;

			final TextView tvRemainingDistanceLabel = (TextView) activeDialog2.findViewById(R.id.remainingDistanceLabel);
			final TextView tvRemainingTravellingTimeLabel = (TextView) activeDialog2.findViewById(R.id.remainingTravellingTimeLabel);
			final TextView tvEtaLabel = (TextView) activeDialog2.findViewById(R.id.etaLabel);

			tvRemainingDistanceLabel.setText(AppMain.getLocaleManager().getText("routeplannerwidget_distance"));
			tvRemainingTravellingTimeLabel.setText(AppMain.getLocaleManager().getText("routeplannerwidget_time"));
			tvEtaLabel.setText(AppMain.getLocaleManager().getText("routeplannerwidget_eta"));

			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(1);
			// Grouping is off so a long distance reads as "1234.5" rather than with a thousands
			// separator; at most one decimal is shown.
			nf.setGroupingUsed(false);

			String distance = "";
			if (AppMain.preferences != null) {
				// The distance value is in metres: under 1000 it is shown as metres or feet (1 m =
				// 3.2808 ft), otherwise as kilometres or miles, e.g. 2500 gives "2.5 km" or "1.6
				// miles".
				if (AppMain.totalBytes < 1000) {
					if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric"))
						distance = nf.format((double) AppMain.totalBytes) + " " + AppMain.getLocaleManager().getText("m");
					else
						distance = nf.format(((double) AppMain.totalBytes) * 3.2808398950131235D) + " "
								+ AppMain.getLocaleManager().getText("ft");
				} else if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric"))
					distance = nf.format(((double) AppMain.totalBytes) / 1000.0D) + " " + AppMain.getLocaleManager().getText("km");
				else
					distance = nf.format(((double) AppMain.totalBytes) / 1000.0D * 0.621371192237334D) + " "
							+ AppMain.getLocaleManager().getText("miles");
			}

			final TextView tvRemainingDistance = (TextView) activeDialog2.findViewById(R.id.remainingDistance);
			tvRemainingDistance.setText(distance);

			NumberFormat nfTime = NumberFormat.getInstance();
			// Two integer digits keep hours and minutes zero-padded, so 5 minutes shows as "05".
			nfTime.setMinimumIntegerDigits(2);

			Calendar calendarTime = Calendar.getInstance();
			// The time is counted from midnight on the first day of a month so that hours and
			// minutes can be read straight off the calendar; every day past the first adds 24
			// hours.
			calendarTime.set(1900, 0, 1, 0, 0, 0);
			calendarTime.add(Calendar.SECOND, (int) (AppMain.freeBytes));
			int days = 0;
			// Example: 90061 seconds lands on day 2 at 01:01, which gives days = 1 and a text of
			// "25:01". A span past the end of the month wraps and drops days.
			if (calendarTime.get(Calendar.DAY_OF_MONTH) > 1)
				days = calendarTime.get(Calendar.DAY_OF_MONTH) - 1;
			String time = nfTime.format(calendarTime.get(Calendar.HOUR_OF_DAY) + days * 24) + ":"
					+ nfTime.format(calendarTime.get(Calendar.MINUTE));

			final TextView tvRemainingTravellingTime = (TextView) activeDialog2.findViewById(R.id.remainingTravellingTime);
			tvRemainingTravellingTime.setText("" + time);

			// The ETA is the current local time plus the same number of seconds, showing only hour
			// and minute, so it does not say whether arrival falls on a later day.
			Calendar calendarEta = Calendar.getInstance();
			calendarEta.add(Calendar.SECOND, (int) (AppMain.freeBytes));

			String eta = nfTime.format(calendarEta.get(Calendar.HOUR_OF_DAY)) + ":" + nfTime.format(calendarEta.get(Calendar.MINUTE));

			final TextView tvEta = (TextView) activeDialog2.findViewById(R.id.eta);
			tvEta.setText(eta);

			final TextView tvHeader = (TextView) activeDialog2.findViewById(R.id.header);
			tvHeader.setText(AppMain.searchText);

		} catch (Exception e) {
			AppMain.logException(e);
		}
	}

	private void initDetailsLabels() {
		final TextView tvSpeed = (TextView) findViewById(R.id.tvSpeed);
		tvSpeed.setText(AppMain.getLocaleManager().getText("notavailable"));
		TextView tvSpeedLabel = (TextView) findViewById(R.id.tvSpeedLabel);
		tvSpeedLabel.setText(AppMain.getLocaleManager().getText("kmh"));
		TextView osmLicense = (TextView) this.findViewById(R.id.tvOSMLicense);
		osmLicense.setText(AppMain.getLocaleManager().getText("osmlicense"));

		final TextView tvUploaded = (TextView) findViewById(R.id.tvRecordedLabel);
		tvUploaded.setText(AppMain.getLocaleManager().getText("recordedLabel"));

		final TextView tvTransmissionLabel = (TextView) findViewById(R.id.tvUploadedLabel);
		tvTransmissionLabel.setText(AppMain.getLocaleManager().getText("map_details_uploadedLabel"));

		final TextView tvIgnitionLabel = (TextView) findViewById(R.id.tvIgnitionLabel);
		tvIgnitionLabel.setText(AppMain.getLocaleManager().getText("map_details_ignition"));

		final TextView tvIgnition = (TextView) findViewById(R.id.tvIgnition);
		tvIgnition.setText(AppMain.getLocaleManager().getText("map_details_ignition_off"));

		final TextView tvTransmissionTitleLabel = (TextView) findViewById(R.id.tvTransmissionLabel);
		tvTransmissionTitleLabel.setText(AppMain.getLocaleManager().getText("map_details_lastupload"));

		final TextView tvTransmission = (TextView) findViewById(R.id.tvTransmission);
		tvTransmission.setText(AppMain.getLocaleManager().getText("notavailable"));

		final TextView tvBearing = (TextView) findViewById(R.id.tvBearing);
		tvBearing.setText(AppMain.getLocaleManager().getText("notavailable"));

		final TextView tvAltitudeLabel = (TextView) findViewById(R.id.tvAltitudeLabel);
		tvAltitudeLabel.setText(AppMain.getLocaleManager().getText("altitudeLabel"));

		final TextView tvLatitudeLabel = (TextView) findViewById(R.id.tvLatitudeLabel);
		tvLatitudeLabel.setText(AppMain.getLocaleManager().getText("map_details_latitude"));

		final TextView tvLongitudeLabel = (TextView) findViewById(R.id.tvLongitudeLabel);
		tvLongitudeLabel.setText(AppMain.getLocaleManager().getText("map_details_longitude"));

		final TextView tvAltitude = (TextView) findViewById(R.id.tvAltitude);
		tvAltitude.setText(AppMain.getLocaleManager().getText("notavailable"));

		final TextView tvLatitude = (TextView) findViewById(R.id.tvLatitude);
		tvLatitude.setText(AppMain.getLocaleManager().getText("notavailable"));

		final TextView tvLongitude = (TextView) findViewById(R.id.tvLongitude);
		tvLongitude.setText(AppMain.getLocaleManager().getText("notavailable"));

		final TextView tvInViewLabel = (TextView) findViewById(R.id.tvInViewLabel);
		tvInViewLabel.setText(AppMain.getLocaleManager().getText("map_details_inview"));

		final TextView tvInUseLabel = (TextView) findViewById(R.id.tvInUseLabel);
		tvInUseLabel.setText(AppMain.getLocaleManager().getText("map_details_inuse"));

		final TextView tvAccuracyLabel = (TextView) findViewById(R.id.tvAccuracyLabel);
		tvAccuracyLabel.setText(AppMain.getLocaleManager().getText("map_details_accuracy"));

		final TextView tvInView = (TextView) findViewById(R.id.tvInView);
		tvInView.setText(AppMain.getLocaleManager().getText("notavailable"));

		final TextView tvInUse = (TextView) findViewById(R.id.tvInUse);
		tvInUse.setText(AppMain.getLocaleManager().getText("notavailable"));

		final TextView tvAccuracy = (TextView) findViewById(R.id.tvAccuracy);
		tvAccuracy.setText(AppMain.getLocaleManager().getText("notavailable"));

		// The icon has no size until it has been laid out, so the bearing text is sized after a
		// 100 ms delay. If the width is still 0, it is left unchanged.
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				ImageView icon = (ImageView) findViewById(R.id.ivIconBearingHolder);

				if (icon.getWidth() != 0)
					tvBearing.setLayoutParams(new LayoutParams(icon.getWidth(), icon.getHeight()));
			}
		};

		uiHandler2.postDelayed(task, 100L);

		requestRoutePath();
	}

}
