/*
 * Fetches one spot with a signed GET of /v1/spotz/ followed by the URL-encoded spot id. The
 * request has no body and no query, and it returns the decoded spot with its beacons and
 * geofences. Errors are wrapped in LocalzApiException.
 */
package com.torberen.spotz.api.v1;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.torberen.spotz.api.ApiMethod;
import com.torberen.spotz.api.exceptions.LocalzApiException;
import com.torberen.spotz.api.models.Response;
import com.torberen.spotz.api.models.request.v1.SpotzGetRequest;
import com.torberen.spotz.api.models.response.v1.SpotzGetResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public class SpotzGetApi extends ApiMethod<SpotzGetRequest, SpotzGetResponse> {

	private final static String PATH = "/v1/spotz/";

	@Override
	public Response<SpotzGetResponse> execute(SpotzGetRequest request) throws LocalzApiException {
		// Runs before building the URL, which needs hostUrl, and before signing.
		setupAppAndDeviceAttributes(request.appId, request.clientKey, request.channelId, request.deviceId);

		try {
			// spotId goes through URLEncoder.encode without String.valueOf, so it must not be
			// null; an id of a b gives /v1/spotz/a+b.
			String path = PATH + URLEncoder.encode(request.spotId, "UTF-8");
			HttpResponse response = httpRequestFactory.buildGetRequest(new GenericUrl(hostUrl + path))
					.setHeaders(createDeviceSignedHeaders(new Date(), "GET", path, 1)).execute();
			return response(response, SpotzGetResponse.TYPE);
		} catch (IOException e) {
			// Non-success statuses are thrown by execute as HttpResponseException, an IOException,
			// under the HTTP library's default.
			throw new LocalzApiException("Exception while executing API request: " + SpotzGetApi.class.getSimpleName(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new LocalzApiException("Exception while creating signature: ", e);
		} catch (InvalidKeyException e) {
			throw new LocalzApiException("Exception while creating signature: ", e);
		}
	}
}
