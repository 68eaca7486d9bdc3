/*
 * Registers the device with a signed POST to /v1/devices and returns the decoded reply holding the
 * new device id. The request built by DeviceRegisterPostRequest carries no device id, so the
 * device-id header is set from a null value. Failures are wrapped in LocalzApiException.
 */
package com.torberen.spotz.api.v1;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.torberen.spotz.api.ApiMethod;
import com.torberen.spotz.api.exceptions.LocalzApiException;
import com.torberen.spotz.api.models.Response;
import com.torberen.spotz.api.models.request.v1.DeviceRegisterPostRequest;
import com.torberen.spotz.api.models.response.v1.DeviceRegisterPostResponse;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public class DeviceRegisterPostApi extends ApiMethod<DeviceRegisterPostRequest, DeviceRegisterPostResponse> {

	private final static String PATH = "/v1/devices";

	@Override
	public Response<DeviceRegisterPostResponse> execute(DeviceRegisterPostRequest request) throws LocalzApiException {
		// Must run before the URL and headers are built, since both read the fields it sets.
		setupAppAndDeviceAttributes(request.appId, request.clientKey, request.channelId, request.deviceId);

		try {
			// The request is serialized as JSON, and PATH is the signed path.
			HttpResponse response = httpRequestFactory.buildPostRequest(new GenericUrl(hostUrl + PATH), json(request))
					.setHeaders(createDeviceSignedHeaders(new Date(), "POST", PATH, 1)).execute();
			return response(response, DeviceRegisterPostResponse.TYPE);
		} catch (IOException e) {
			// This catch also receives non-success statuses, which the HTTP library raises as
			// HttpResponseException by default.
			throw new LocalzApiException("Exception while executing API request: " + DeviceRegisterPostApi.class.getSimpleName(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new LocalzApiException("Exception while creating signature: ", e);
		} catch (InvalidKeyException e) {
			throw new LocalzApiException("Exception while creating signature: ", e);
		}
	}
}
