/*
 * Shows the localized licence text in a WebView and offers two actions. Accepting records the
 * choice in the shared preferences and moves on to the privacy policy screen. Saving a PDF copy
 * runs on a background thread that checks free storage, downloads the file through the shared HTTP
 * client, stores it in the app's files folder and reports a status code through a static handler.
 * The progress dialog, download thread, status code and file name are static so they outlive a
 * recreated activity. onSaveInstanceState and onCreate hand the dialog over across recreation, and
 * dismissing the dialog triggers the status report.
 */
package de.talrovik.android.inviu.routes.activities;

import kotlin.Pair;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.logging.TrafficMonitor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class EULAActivity extends Activity implements
		DialogInterface.OnDismissListener {
	/**
	 * Index into languages, reset to 0 in onCreate and replaced by the "lang" intent extra when
	 * that extra is present; an extra of 2 selects "fr".
	 */
	public static volatile int languageIndex;
	public static final String languages[] = new String[] { "en", "de", "fr",
			"es" };
	/**
	 * Null until a save starts; a non-null value together with a live downloadThread tells
	 * onCreate to build a new progress dialog after recreation.
	 */
	private static volatile ProgressDialog progressDialog = null;
	private static volatile Thread downloadThread = null;
	private static volatile String savedFileName;
	/**
	 * Status code read by showStatusDialog: 1 not enough storage, 2 connection failure, 3 write
	 * failure, 4 saved; 0 means there is nothing to report.
	 */
	private static volatile int downloadState;

	/**
	 * Receives the worker's status message, closes the progress dialog if it is still showing,
	 * which fires onDismiss for the status report, and stores msg.what as the current status.
	 */
	private static volatile Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				progressDialog = null;
			}
			downloadState = msg.what;
		}
	};

	/**
	 * True from the start of a save until its status has been reported; it is kept in the saved
	 * instance state so a recreated activity can restore either the dialog or the result.
	 */
	private boolean showingDialog;
	private String logTag = "EULA";

	Handler uiHandler = new Handler();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		try {
			languageIndex = 0;
			String currentLanguage = languages[languageIndex];
			if (getIntent() != null && getIntent().hasExtra("lang")) {
				languageIndex = getIntent().getIntExtra("lang", languageIndex);
				currentLanguage = languages[languageIndex];
			}
			Log.d(logTag, "Language is: " + currentLanguage);
			setContentView(R.layout.eula);

			// Restore removed progress dialog
			if (savedInstanceState != null) {
				showingDialog = savedInstanceState.getBoolean("isShowing");

				if (showingDialog) {
					// After recreation, a new dialog for this activity is shown while a download is
					// still running; otherwise the finished result is shown straight away.
					if (progressDialog != null && downloadThread != null) {
						progressDialog = new ProgressDialog(this);
						progressDialog.setTitle(AppMain.getLocaleManager().getString("title"));
						progressDialog.setMessage(AppMain.getLocaleManager().getString("message"));
						progressDialog.setCancelable(false);
						progressDialog.setOwnerActivity(this);
						progressDialog.setOnDismissListener(this);
						progressDialog.show();
					} else {
						showStatusDialog();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		WebView app = (WebView) findViewById(R.id.txtEula);
		app.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		String html = AppMain.getLocaleManager().getString("eula_html_head")
				+ AppMain.getLocaleManager().getString("eula_html_ch1_p1")
				+ AppMain.getLocaleManager().getString("eula_html_ch1_p2")
				+ AppMain.getLocaleManager().getString("eula_html_ch2")
				+ AppMain.getLocaleManager().getString("eula_html_ch3")
				+ AppMain.getLocaleManager().getString("eula_html_ch4")
				+ AppMain.getLocaleManager().getString("eula_html_ch5_p1")
				+ AppMain.getLocaleManager().getString("eula_html_ch5_p2")
				+ AppMain.getLocaleManager().getString("eula_html_ch6")
				+ AppMain.getLocaleManager().getString("eula_html_ch7_and_8");

		// Every backslash in the concatenated localized fragments is stripped so that none of them
		// reaches the WebView.
		html = html.replace("\\", "");

		app.loadDataWithBaseURL(null, html, "text/html", "utf8", null);

		Button btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setText(AppMain.getLocaleManager().getString("save"));
		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startDownload();
			}
		});

		Button btnConfirm = (Button) findViewById(R.id.btnConfirm);
		btnConfirm.setText(AppMain.getLocaleManager().getString("confirm"));
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				acceptEula();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the flag is saved; the dialog object stays in the static field, which onCreate
		// checks to choose between a new progress dialog and the final status.
		outState.putBoolean("isShowing", showingDialog);

		// Temporary remove progress dialog if exists
		if (progressDialog != null && progressDialog.isShowing()) {
			// The listener is detached first so that this temporary dismissal does not call
			// onDismiss and report a status before the download has ended.
			progressDialog.setOnDismissListener(null);
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows a long toast for codes 1 to 3 and an alert naming the saved file for code 4; any other
	 * code shows nothing. In every case it clears showingDialog and resets the code to 0 so the
	 * same result is not reported twice.
	 */
	private void showStatusDialog() {
		switch (downloadState) {
		case 1:
			Toast toast = Toast.makeText(this,
					AppMain.getLocaleManager().getString("no_sdcard_space"),
					Toast.LENGTH_LONG);
			toast.show();
			break;
		case 2:
			toast = Toast.makeText(this,
					AppMain.getLocaleManager().getString("connection_error"),
					Toast.LENGTH_LONG);
			toast.show();
			break;
		case 3:
			toast = Toast.makeText(this,
					AppMain.getLocaleManager().getString("save_error"),
					Toast.LENGTH_LONG);
			toast.show();
			break;
		case 4:

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(
					AppMain.getLocaleManager().getString("saved_ok") + savedFileName)
					.setCancelable(true)
					.setPositiveButton(
							AppMain.getLocaleManager().getString("ok"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									try {
										dialog.dismiss();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
			AlertDialog alert = builder.create();
			alert.show();

			break;
		default:
			break;
		}

		showingDialog = false;
		downloadState = 0;
	}

	/**
	 * Writes showEULA=false with a synchronous commit before leaving, then opens the privacy
	 * policy screen; finish() drops this screen from the back stack.
	 */
	private void acceptEula() {
		SharedPreferences.Editor editor = AppMain.preferences.edit();
		editor.putBoolean("showEULA", false);
		editor.commit();

		Intent intent = new Intent(this, PrivacyPolicyActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Leaving with Back closes the screen without touching the showEULA preference.
	 */
	@Override
	public void onBackPressed() {
		this.finish();
	}

	private void startDownload() {
		// A second tap is ignored while a save's progress dialog is still showing.
		if (progressDialog != null && progressDialog.isShowing()) {
			return;
		}

		final String downloadUrl = AppMain.getLocaleManager().getString("download_url");
		// Prefix for the temporary file, built from the display name of the device's current
		// locale.
		final String currentLanguage = "EULA_"
				+ this.getResources().getConfiguration().locale
						.getDisplayName();

		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(AppMain.getLocaleManager().getString("title"));
		progressDialog.setMessage(AppMain.getLocaleManager().getString("message"));
		progressDialog.setCancelable(false);
		progressDialog.setOnDismissListener(this);
		progressDialog.show();
		showingDialog = true;

		// Any earlier worker is interrupted and dropped so that only the new thread is referenced.
		if (downloadThread != null) {
			downloadThread.interrupt();
			downloadThread = null;
		}

		downloadThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Starts at 4 (saved); each failure path below puts its own code into the message
				// and returns early.
				downloadState = 4;
				Message message = new Message();

				long freeSpace = getFreeSpace();
				// Keeps the last path segment together with its leading slash: a URL ending in
				// "/docs/eula.pdf" gives "/eula.pdf". File resolves this as a child of the files
				// folder, and the same text is shown to the user.
				String fileName = downloadUrl.substring(
						downloadUrl.lastIndexOf('/'), downloadUrl.length());

				// Counter readings taken before the request, later subtracted from fresh readings
				// to give this save's traffic; a NoClassDefFoundError is logged and leaves the
				// value at 0.
				long tempRecBytes = 0;
				long tempSentBytes = 0;
				try {
					tempRecBytes = TrafficStats.getUidRxBytes(Main.selectedIndex);
					tempSentBytes = TrafficStats.getUidTxBytes(Main.selectedIndex);
				} catch (NoClassDefFoundError ex) {
					AppMain.logException(ex);
				}

				okhttp3.Request getRequest = new okhttp3.Request.Builder()
						.url(downloadUrl).build();

				okhttp3.Response response;
				try {
					response = AppMain.getHttpClient().newCall(getRequest).execute();
					long contentLength = -1;

					// contentLength stays -1 when no Content-Length header is sent, so the space
					// check below passes and the download proceeds.
					for (Pair<? extends String, ? extends String> entry : response
							.headers()) {
						if (entry.getFirst()
								.equalsIgnoreCase("Content-Length")) {
							contentLength = Integer
									.parseInt(entry.getSecond());
							break;
						}
					}
					// A body of 5,000,000 bytes against 4,096,000 free bytes gives status 1 and
					// stops before anything is written.
					if (contentLength >= freeSpace) {
						message.what = 1;
						handler.dispatchMessage(message);
						return;
					}
				} catch (Exception e) {
					Log.e(getClass().getName(), "Connection error!", e);
					message.what = 2;
					handler.dispatchMessage(message);
					return;
				}

				// Saving file
				File tempFile = null;
				try {
					tempFile = File.createTempFile(currentLanguage, ".pdf");
					InputStream is = response.body().byteStream();
					FileOutputStream fileOutput = new FileOutputStream(tempFile);
					BufferedOutputStream bufferedOutput = new BufferedOutputStream(
							fileOutput, 4096);

					byte[] buffer = new byte[4096];
					int bufferLength = 0;

					// read returns -1 only at the end of the stream; a read of 0 bytes writes
					// nothing and the loop goes on.
					while ((bufferLength = is.read(buffer, 0, buffer.length)) >= 0) {
						bufferedOutput.write(buffer, 0, bufferLength);
					}

					bufferedOutput.flush();
					bufferedOutput.close();
					is.close();
					fileOutput.close();
				} catch (Exception e) {
					Log.e(getClass().getName(),
							"Problem with receiving and saving file!", e);
					message.what = 3;
					handler.dispatchMessage(message);
					return;
				}

				// Putting saved file into the files folder
				File newPath = new File(AppMain.appContext.getFilesDir(), fileName);
				// The finished temp file replaces any earlier copy with the same name: an existing
				// file is deleted before the rename.
				if (!newPath.exists()) {
					tempFile.renameTo(newPath);
				} else {
					newPath.delete();
					tempFile.renameTo(newPath);
				}

				// The name is stored before status 4 is dispatched because the success alert reads
				// it.
				savedFileName = fileName;
				message.what = 4;
				handler.dispatchMessage(message);
				downloadThread = null;

				// The second reading minus the earlier one gives the bytes of this save, recorded
				// under the id "savePdf()".
				try {
					tempRecBytes = TrafficStats
							.getUidRxBytes(Main.selectedIndex)
							- tempRecBytes;
					tempSentBytes = TrafficStats
							.getUidTxBytes(Main.selectedIndex)
							- tempSentBytes;
				} catch (NoClassDefFoundError ex) {
					AppMain.logException(ex);
				}

				TrafficMonitor.recordTraffic("savePdf()", tempRecBytes,
						tempSentBytes);
			}

		});

		downloadThread.start();
	}

	/**
	 * Free bytes on the data partition are available blocks times block size: 1,000 blocks of
	 * 4,096 bytes give 4,096,000.
	 */
	private long getFreeSpace() {
		StatFs stat = new StatFs(Environment.getDataDirectory()
				.getAbsolutePath());
		long freeSpace = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
		return freeSpace;
	}

	/**
	 * Only progress-dialog dismissals lead to a status report; the success alert has no dismiss
	 * listener of its own.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (dialog instanceof ProgressDialog) {
			showStatusDialog();
		}
	}

}
