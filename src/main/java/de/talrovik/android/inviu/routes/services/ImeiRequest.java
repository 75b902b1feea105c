/*
 * Sends a POST with an empty body to the URL passed to the constructor, using OkHttp's
 * asynchronous queue. On an HTTP 200 reply it strips newlines and the first seven characters from
 * the body and hands the rest to SerialManager.saveSerial. Failures, non-200 replies and short or
 * empty bodies are dropped without notice, and nothing is returned to the caller, so the outcome
 * shows only as a saved serial.
 */
package de.talrovik.android.inviu.routes.services;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ImeiRequest {

	private String url = "";
	private String placeholder = "";
	private SerialManager serialCallback;

	public ImeiRequest(String url, SerialManager serialCallback) {
		this.url = url;
		this.serialCallback = serialCallback;

	}

	public void execute() {

		// A null media type with zero bytes gives a POST with no content, so every parameter has
		// to travel in the URL's query string.
		Request request = new Request.Builder().url(url)
				.method("POST", RequestBody.create(null, new byte[0])).build();

		OkHttpClient client = new OkHttpClient().newBuilder()
				.connectTimeout(10, TimeUnit.SECONDS)
				.readTimeout(10, TimeUnit.SECONDS).build();

		// enqueue returns at once, and the callbacks run later on an OkHttp worker thread, so
		// execute() never waits for or reports the result.
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {

			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				if (!response.isSuccessful() || response.code() != 200) {
					return;
				}
				InputStream in = response.body().byteStream();
				String str;
				ByteArrayOutputStream result = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int length;
				while ((length = in.read(buffer)) != -1) {
					result.write(buffer, 0, length);
				}
				in.close();
				str = result.toString();
				if (str == null || str.equals("")) {
					return;
				}
				str = str.replace("\n", "");
				// A body shorter than seven characters is ignored; one of exactly seven leaves an
				// empty string, which saveSerial then rejects.
				if (str.length() < 7) {
					return;
				}
				// drop the 7-character prefix of the response
				str = str.substring(7, str.length());
				SerialManager.saveSerial(str);
			}
		});
	}

}
