/*
 * Fetches spotz through a signed GET on /v2/spotz, optionally filtered by uuid, major and minor.
 * The request's credentials are loaded first through setupAppAndDeviceAttributes. The query string
 * is then built, and the exact path plus query is both requested and signed. The HTTP response is
 * parsed with SpotzGetResponse.TYPE.
 */
package com.torberen.spotz.api.v2;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.torberen.spotz.api.ApiMethod;
import com.torberen.spotz.api.exceptions.LocalzApiException;
import com.torberen.spotz.api.models.Response;
import com.torberen.spotz.api.models.request.v2.SpotzGetRequest;
import com.torberen.spotz.api.models.response.v2.SpotzGetResponse;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public class SpotzAllGetApi extends ApiMethod<SpotzGetRequest, SpotzGetResponse>{

	private final static String PATH = "/v2/spotz?uuid={uuid}&major={major}&minor={minor}";
	private final static String PATH_SIMPLE = "/v2/spotz";
	
	@Override
	public Response<SpotzGetResponse> execute(SpotzGetRequest request) throws LocalzApiException {
		// The arguments go channel then device, the reverse of the ParentRequest constructor
		// order.
		setupAppAndDeviceAttributes(request.appId, request.clientKey, request.channelId, request.deviceId);

		try {
			String path = PATH_SIMPLE;

			// generated starts as a lone "?", so a length above 1 means a parameter was added;
			// that check picks the "&" separators and decides whether any query is appended.
			String generated = "?";
			if (request.uuid != null) {
				generated += "uuid=" + request.uuid;
			}
			// major and minor are sent only when non-null and positive, so zero is dropped: uuid
			// null, major 5, minor 0 gives /v2/spotz?major=5.
			if (request.major != null && request.major > 0) {
				if (generated.length() > 1) {
					generated += "&";
				}
				generated += "major=" + request.major;
			}
			if (request.minor != null && request.minor > 0) {
				if (generated.length() > 1) {
					generated += "&";
				}
				generated += "minor=" + request.minor;
			}

			if (generated.length() > 1) {
				path = path + generated;
			}
			// The same path, query included, goes to the header signer, so the signed path and the
			// requested path stay identical.
			HttpResponse response = httpRequestFactory.buildGetRequest(new GenericUrl(hostUrl + path))
					.setHeaders(createDeviceSignedHeaders(new Date(), "GET", path, 2)).execute();
			return response(response, SpotzGetResponse.TYPE);
		} catch (IOException e) {
			throw new LocalzApiException("Exception while executing API request: " + SpotzAllGetApi.class.getSimpleName(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new LocalzApiException("Exception while creating signature: ", e);
		} catch (InvalidKeyException e) {
			throw new LocalzApiException("Exception while creating signature: ", e);
		}
	}	
}
