/*
 * Base of each server call. A subclass's execute first calls setupAppAndDeviceAttributes with the
 * request's credentials, which also reads the host url. It then builds its URL from hostUrl plus
 * its path, makes a JSON body with json and signed headers with createDeviceSignedHeaders, and
 * decodes the reply with response. The attribute fields and hostUrl hold the latest call's values,
 * so each call overwrites them before signing.
 */
package com.torberen.spotz.api;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.util.Base64;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.torberen.spotz.api.exceptions.LocalzApiException;
import com.torberen.spotz.api.models.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * One call of the server API. The server's address is the one setting, the system property
 * HOST_URL_PROPERTY (for example http://127.0.0.1:8080); no address is built in.
 */
public abstract class ApiMethod<Q, R> {

	public static final String HOST_URL_PROPERTY = "com.torberen.spotz.api.hostUrl";

	public static final String HEADER_APP_ID = "X-App-Id";
	public static final String HEADER_DEVICE_ID = "X-Device-Id";
	public static final String HEADER_CHANNEL_ID = "X-Channel-Id";
	public static final String HEADER_API_VERSION = "X-Api-Version";
	public static final String HEADER_DATE = "X-Date";
	public static final String HEADER_SIGNATURE = "X-Signature";

	/**
	 * Formats and parses dates inside JSON bodies, such as report record dates; the X-Date header
	 * uses a different format.
	 */
	private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();

	protected HttpRequestFactory httpRequestFactory = new NetHttpTransport().createRequestFactory();
	/**
	 * Null until setupAppAndDeviceAttributes runs, and null when the property is not set.
	 */
	protected String hostUrl;

	private String appId;
	private String clientKey;
	private String channelId;
	private String deviceId;

	public abstract Response<R> execute(Q request) throws LocalzApiException;

	protected void setupAppAndDeviceAttributes(String appId, String clientKey, String channelId, String deviceId) {
		this.appId = appId;
		this.clientKey = clientKey;
		this.channelId = channelId;
		this.deviceId = deviceId;
		// The property is read on every call, so changing it affects the next request.
		this.hostUrl = System.getProperty(HOST_URL_PROPERTY);
	}

	/**
	 * The signature is HMAC-SHA256, keyed by the client key, over "METHOD\npathWithQuery\ndate",
	 * Base64-encoded. The path and query are signed as GenericUrl sends them (it re-encodes, e.g. a
	 * "+" in the query goes out as "%20"), so the server recomputes it from what it receives.
	 */
	protected HttpHeaders createDeviceSignedHeaders(Date date, String method, String pathWithQuery, int apiVersion) throws NoSuchAlgorithmException, InvalidKeyException {
		// A new SimpleDateFormat is made per call because the class is not thread-safe; Locale.US
		// keeps the day and month names in English.
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		String dateString = format.format(date);

		HttpHeaders headers = new HttpHeaders();
		headers.set(HEADER_APP_ID, appId);
		headers.set(HEADER_DEVICE_ID, deviceId);
		headers.set(HEADER_CHANNEL_ID, channelId);
		headers.set(HEADER_API_VERSION, String.valueOf(apiVersion));
		headers.set(HEADER_DATE, dateString);
		String sentPathWithQuery = new GenericUrl(hostUrl + pathWithQuery).buildRelativeUrl();
		headers.set(HEADER_SIGNATURE, sign(clientKey, method, sentPathWithQuery, dateString));
		return headers;
	}

	/**
	 * For a GET of /v1/spotz/abc, the signed text is three lines: GET, then /v1/spotz/abc, then
	 * the X-Date value. String.valueOf turns a null key into the text "null".
	 */
	private static String sign(String key, String method, String pathWithQuery, String date) throws NoSuchAlgorithmException, InvalidKeyException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(String.valueOf(key).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		byte[] signature = mac.doFinal((method + "\n" + pathWithQuery + "\n" + date).getBytes(StandardCharsets.UTF_8));
		return Base64.encodeBase64String(signature);
	}

	protected HttpContent json(Object request) {
		return new ByteArrayContent("application/json", GSON.toJson(request).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads the whole body as a string and maps it to type, which must be a Response type such as
	 * a TYPE constant. disconnect runs in finally, so the connection is released even when parsing
	 * throws.
	 */
	protected Response<R> response(HttpResponse response, Type type) throws IOException {
		try {
			return GSON.fromJson(response.parseAsString(), type);
		} finally {
			response.disconnect();
		}
	}
}
