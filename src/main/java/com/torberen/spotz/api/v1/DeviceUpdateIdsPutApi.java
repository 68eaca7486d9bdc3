/*
 * Sends a signed PUT of the request's JSON to the device's ids path and returns the decoded reply.
 * The device id is placed in the path URL-encoded. The same path is used for the URL and the
 * signature, and the signature covers it as GenericUrl re-encodes it. Failures are wrapped in
 * LocalzApiException.
 */
package com.torberen.spotz.api.v1;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.torberen.spotz.api.ApiMethod;
import com.torberen.spotz.api.exceptions.LocalzApiException;
import com.torberen.spotz.api.models.Response;
import com.torberen.spotz.api.models.request.v1.DeviceUpdateIdsPutRequest;
import com.torberen.spotz.api.models.response.v1.DeviceUpdateIdsPutResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public class DeviceUpdateIdsPutApi extends ApiMethod<DeviceUpdateIdsPutRequest, DeviceUpdateIdsPutResponse> {

	private final static String PATH = "/v1/devices/{deviceId}/ids";

	@Override
	public Response<DeviceUpdateIdsPutResponse> execute(DeviceUpdateIdsPutRequest request) throws LocalzApiException {
		// Must come first, because hostUrl and the signing fields are set here.
		setupAppAndDeviceAttributes(request.appId, request.clientKey, request.channelId, request.deviceId);

		try {
			// Encoding keeps the id within one path segment: an id of a/b gives
			// /v1/devices/a%2Fb/ids. String.valueOf turns a null id into "null".
			String path = PATH.replace("{deviceId}", URLEncoder.encode(String.valueOf(request.deviceId), "UTF-8"));
			HttpResponse response = httpRequestFactory.buildPutRequest(new GenericUrl(hostUrl + path), json(request))
					.setHeaders(createDeviceSignedHeaders(new Date(), "PUT", path, 1)).execute();
			return response(response, DeviceUpdateIdsPutResponse.TYPE);
		} catch (IOException e) {
			// Non-success statuses arrive here as HttpResponseException under the HTTP library's
			// default.
			throw new LocalzApiException("Exception while executing API request: " + DeviceUpdateIdsPutApi.class.getSimpleName(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new LocalzApiException("Exception while creating signature: ", e);
		} catch (InvalidKeyException e) {
			throw new LocalzApiException("Exception while creating signature: ", e);
		}
	}
}
