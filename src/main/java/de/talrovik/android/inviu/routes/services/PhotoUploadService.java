/*
 * A started service that, when created, starts a background thread which makes one pass every
 * minute. Each pass queries the Pictures table for rows with no uploaded mark taken in the last
 * 180 days, then uploads each one through uploadPhoto. The loop uses static state shared with
 * other components, AppMain.preferences and RoutesService.database, and creates either one here if
 * it is still null. For each row, the picture bytes are loaded through AppMain, written to a temp
 * file, tagged with GPS EXIF data and posted as multipart form data. A true result marks the row
 * as uploaded. uploadPhoto also shows status notifications and puts the serial from SerialManager
 * into the form.
 */
package de.talrovik.android.inviu.routes.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.preference.PreferenceManager;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.RouteDatabase;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Service that uploads photos that are stored in db but are not yet uploaded to
 * the server.
 * 
 */
public class PhotoUploadService extends Service {

	/**
	 * Returning null means no component can bind; the service runs only when it is started.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// start upload photo loop
		startUploadLoop();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return 3;
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	/**
	 * Thread that checks for not uploaded photos every minute and sends them to
	 * the server.
	 */
	private void startUploadLoop() {

		// Preferences and database are created here only if nothing has set them yet, so the loop
		// also works when the service starts without the main UI.
		if (AppMain.preferences == null)
			AppMain.preferences = PreferenceManager
					.getDefaultSharedPreferences(this);

		// open database
		if (RoutesService.database == null) {
			RoutesService.database = new RouteDatabase();
		}

		new Thread(new Runnable() {
			public void run() {

				// Each pass sits inside try/finally, so any exception is logged and the one-minute
				// sleep still runs before the next pass.
				while (true) {

					AppMain.logMessage("startPhotoUpload() START UPLOADING");

					// catch exceptions hidden in runnables
					try {

						// A pass uploads only if the username or the password is non-empty (either
						// one is enough) and automatic photo upload is switched on.
						if (!AppMain.preferences.getString("edit_username", "")
								.equals("")
								|| !AppMain.preferences.getString(
										"edit_password", "").equals("")) {
							if (AppMain.preferences.getBoolean(
									"toggle_uploadPhotosAutomatically", false) == true) {

								// select pictures of the last 180 days that are not uploaded yet
								String selectQuery = "SELECT Matchcode AS name, lat, lng, ID as pictureID, "
										+ "Matchcode as pictureName, Pictures.timestamp as pictureTimestamp FROM Pictures "
										+ "WHERE uploaded IS NULL and timestamp>"
										+ (new Date().getTime() - 180l
												* 24l * 60l * 60l * 1000l);
								Cursor cursor = RoutesService.database
										.query(selectQuery);
								if (cursor != null) {

									// The count check keeps moveToFirst off an empty cursor; the
									// do/while then visits each row once, starting with the first.
									if (cursor.getCount() > 0) {

										// move to first record
										cursor.moveToFirst();

										String selectedRoute = cursor
												.getString(cursor
														.getColumnIndex("name"));

										// With the Wi-Fi toggle off, every row is tried; with it
										// on, a row is tried only when isNetworkConnected2 returns
										// true. Skipped rows keep uploaded NULL and come back on
										// the next pass.
										do {

											// try to upload the photo
											if (AppMain.preferences
													.getBoolean(
															"toggleUploadPhotosWIFI",
															false) == false
													|| (AppMain.preferences
															.getBoolean(
																	"toggleUploadPhotosWIFI",
																	false) == true && AppMain
															.isNetworkConnected2(PhotoUploadService.this) == true)) {

												String photoName = cursor
														.getString(cursor
																.getColumnIndex("pictureName"));
												// A missing or empty name is replaced by the current
												// epoch milliseconds as text, which also serves as
												// the temp file name.
												if (photoName == null
														|| photoName
																.equals(""))
													photoName = ""
															+ (new Date()
																	.getTime());

												// read picture bytes from
												// db
												byte[] pictureData = AppMain
														.loadPictureBytes(cursor
																.getInt(cursor
																		.getColumnIndex("pictureID")));
												// write bytes to local
												// temp file
												File tempFile = AppMain
														.writeTempFile(
																PhotoUploadService.this,
																pictureData,
																photoName);

												// write GPS exif tags
												double lat = cursor
														.getDouble(cursor
																.getColumnIndex("lat"));
												double lng = cursor
														.getDouble(cursor
																.getColumnIndex("lng"));

												// The reference bytes are chosen by sign, with zero
												// counted as non-negative, so 0.0 gets the same byte
												// as a positive value.
												byte latRef = lat >= 0 ? (byte) 78
														: (byte) 83;
												byte lngRef = lng >= 0 ? (byte) 69
														: (byte) 87;

												// A failed EXIF write is logged only; the photo is
												// still uploaded without GPS tags.
												try {
													AppMain.writeGpsExif(
															PhotoUploadService.this,
															tempFile, lat,
															latRef, lng,
															lngRef);
												} catch (Exception e) {
													AppMain.logException(e);
												}

												try {
													// The formatter is set to UTC so that the literal Z
													// suffix in the pattern matches the zone the time is
													// printed in.
													SimpleDateFormat sdf = new SimpleDateFormat(
															"yyyy-MM-dd'T'HH:mm:ss'Z'");
													sdf.setTimeZone(TimeZone
															.getTimeZone("UTC"));

													AppMain.logMessage("startPhotoUpload() Trying to upload: "
															+ tempFile
																	.getAbsolutePath());

													// try to upload photo
													if (uploadPhoto(
															PhotoUploadService.this,
															tempFile,
															sdf.format(new Date(
																	cursor.getLong(cursor
																			.getColumnIndex("pictureTimestamp")))),
															photoName) == true) {

														AppMain.logMessage("startPhotoUpload() Successfully uploaded: "
																+ tempFile
																		.getAbsolutePath());

														// if it worked
														// update db with
														// uploaded = 1
														RoutesService.database
																.setPictureUploaded(
																		cursor.getInt(cursor
																				.getColumnIndex("pictureID")),
																		true);
													} else {

														AppMain.logMessage("startPhotoUpload() Upload failed: "
																+ tempFile
																		.getAbsolutePath());
													}

												} catch (Exception e) {

													AppMain.logException(e);
												}
											}

										} while (cursor.moveToNext());
									}

									// The cursor is closed whether or not it had rows.
									try {
										cursor.close();
									} catch (Exception e) {
										AppMain.logException(e);
									}
								}
							}
						}

					} catch (Exception e1) {
						AppMain.logException(e1);

					} finally {

						AppMain.logMessage("startPhotoUpload() FINISH UPLOADING");

						// next run in 1minute
						try {
							// The one-minute wait is counted from the end of a pass, so a slow
							// pass pushes back the next one.
							Thread.sleep(60 * 1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Uploads the selected Photo to the defined webservice
	 * 
	 * @param context
	 * @param tempFile
	 *            - file of the photo
	 * @param date
	 *            - date of the photo
	 * @param photoName
	 *            - name of the photo
	 * @return true when the server took the photo (HTTP 200), otherwise false
	 */
	public static boolean uploadPhoto(Context context, File tempFile,
			String date, String photoName) {

		// create status progress notification
		int uploadNotification = AppMain.showStatusNotification(
				context,
				AppMain.getLocaleManager().getString(
						"photoupload_notification_title"),
				AppMain.getLocaleManager()
						.getString("photoupload_notification_uploading")
						+ " "
						+ photoName + "...",
				0,
				0, "", "", 0);

		// The path is appended directly to AppMain.portalUrl, with no separator added.
		String urlString = AppMain.portalUrl + "mm/api/upload/image";

		HttpURLConnection connection = null;
		DataOutputStream outputStream = null;

		String existingFileName = tempFile.getAbsolutePath();

		String lineEnd = "\r\n";
		String twoHyphens = "--";
		// One boundary string is used in the Content-Type header, in every part delimiter and in
		// the closing delimiter; all three must match for the server to split the parts.
		String boundary = "*****" + Long.toString(System.currentTimeMillis())
				+ "*****";

		int bytesRead, bytesAvailable, bufferSize;
		byte[] buffer;
		int maxBufferSize = 1024 * 1024;

		try {

			String fileName = existingFileName;
			// The display name is the last segment after splitting on "/", for example
			// "/files/abc.jpg" gives "abc.jpg".
			String[] fileNameSplitted = fileName.split("/");
			String fileDisplayName = fileNameSplitted[fileNameSplitted.length - 1];

			FileInputStream fileInputStream = new FileInputStream(new File(
					tempFile.getAbsolutePath()));

			URL url = new URL(urlString);

			connection = (HttpURLConnection) url.openConnection();

			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);

			connection.setRequestMethod("POST");

			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("User-Agent",
					"Android Multipart HTTP Client 1.0");
			connection.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);

			// getOutputStream opens the connection, so the request method and headers above must
			// be set before this call.
			outputStream = new DataOutputStream(connection.getOutputStream());

			// add image upload
			{

				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
				outputStream
						.writeBytes("Content-Disposition: form-data; name=\"image-data\"; filename=\""
								+ fileDisplayName + "\"" + lineEnd);

				outputStream
						.writeBytes("Content-Type: image/jpeg" + lineEnd);
				outputStream.writeBytes("Content-Transfer-Encoding: binary"
						+ lineEnd);

				outputStream.writeBytes(lineEnd);

				// The file is copied in chunks sized from available(), capped at 1024 × 1024 =
				// 1,048,576 bytes; the loop ends once read returns 0 or -1.
				bytesAvailable = fileInputStream.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				buffer = new byte[bufferSize];

				bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				while (bytesRead > 0) {
					outputStream.write(buffer, 0, bufferSize);
					bytesAvailable = fileInputStream.available();
					bufferSize = Math.min(bytesAvailable, maxBufferSize);
					bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				}

				outputStream.writeBytes(lineEnd);
			}

			// The text fields are written as one query-style string and split on "&" and "=", so
			// no value may contain either character; the date pattern used by the caller contains
			// neither. When getSerial returns an empty string, "trackableSerial=" splits into a
			// single element, strItem[1] throws, and the method ends in the catch block returning
			// false.
			String[] data = ("clientName=inviu_routes&clientVersion=418&trackableSerial="
					+ SerialManager.getSerial() + "&imageDate=" + date)
					.split("&");
			for (String rawData : data) {
				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
				String[] strItem = rawData.split("=");
				outputStream.writeBytes("Content-Disposition: form-data; name=\""
						+ strItem[0] + "\"" + lineEnd);
				outputStream.writeBytes("Content-Type: text/plain"
						+ lineEnd);
				outputStream.writeBytes(lineEnd);
				outputStream.writeBytes(strItem[1]);
				outputStream.writeBytes(lineEnd);
			}

			// The closing delimiter adds a trailing "--" after the boundary to end the multipart
			// body.
			outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

			// Response code from the server
			int serverResponseCode = connection.getResponseCode();

			// Only 200 and 400 replace the notification. Only 200 returns true, so a refused photo
			// stays pending.
			if (serverResponseCode == HttpURLConnection.HTTP_OK) {
				final InputStream responseStream = connection
						.getInputStream();

				final String responseString = readStreamToString(responseStream);
				responseStream.close();

				AppMain.cancelNotification(context, uploadNotification);
				AppMain.showStatusNotification(
						context,
						AppMain.getLocaleManager().getString(
								"photoupload_notification_title"),
						photoName
								+ " "
								+ AppMain
										.getLocaleManager()
										.getString("photoupload_notification_uploadfinished"),
						0,
						0, "", "", 0);

			} else if (serverResponseCode == HttpURLConnection.HTTP_BAD_REQUEST) {

				// For a 400 reply the body comes from getErrorStream, not getInputStream, and is
				// only logged.
				InputStream errorStream = connection.getErrorStream();

				String errorMessage = readStreamToString(errorStream);
				errorStream.close();

				AppMain.logMessage("PHoto upload failed reason: "
						+ errorMessage);

				AppMain.cancelNotification(context, uploadNotification);
				AppMain.showStatusNotification(
						context,
						AppMain.getLocaleManager().getString(
								"photoupload_notification_title"),
						photoName
								+ " "
								+ AppMain
										.getLocaleManager()
										.getString("photoupload_notification_uploadfailed"),
						0,
						0, "", "", 0);

			}

			// Other status codes fall through to here, close the streams and return false.
			fileInputStream.close();
			outputStream.flush();
			outputStream.close();

			return serverResponseCode == HttpURLConnection.HTTP_OK;

		} catch (Exception ex) {

			// Any exception, such as a missing file, a network error or a malformed field, ends
			// here: the notification is switched to "failed" and the row stays pending.
			AppMain.logException(ex);

			AppMain.cancelNotification(context, uploadNotification);
			AppMain.showStatusNotification(
					context,
					AppMain.getLocaleManager().getString(
							"photoupload_notification_title"),
					photoName
							+ " "
							+ AppMain.getLocaleManager().getString(
									"photoupload_notification_uploadfailed"),
					0, 0,
					"", "", 0);

			return false;
		}
	}

	/**
	 * Reads the whole stream with the platform default charset and joins the lines with no
	 * separator, so line breaks are dropped. It closes the stream itself, so a later close by the
	 * caller is a second close. An IOException partway through returns the text read so far.
	 */
	private static String readStreamToString(InputStream stream) {
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(stream));
		StringBuilder result = new StringBuilder();
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				result.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result.toString();
	}
}
