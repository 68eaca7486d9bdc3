/*
 * Fetches spotz matching metadata attributes through a signed GET on /v2/spotz/metadata. Each
 * attribute key and value is URL-encoded as UTF-8 and joined into a query string. That query is
 * appended to the path, which is both requested and passed to the header signer. The response is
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
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public class SpotzByAttriburtesGetApi extends ApiMethod<SpotzGetRequest, SpotzGetResponse>{

	private final static String PATH = "/v2/spotz/metadata?key1=value1&key2=value2";
	private final static String PATH_SIMPLE = "/v2/spotz/metadata";
	
	@Override
	public Response<SpotzGetResponse> execute(SpotzGetRequest request) throws LocalzApiException {
		setupAppAndDeviceAttributes(request.appId, request.clientKey, request.channelId, request.deviceId);

		try {
			String path = PATH_SIMPLE;

			// A lone "?" marks an empty query, and only the first pair skips the "&". For example,
			// {color: red, size: L} gives ?color=red&size=L in the map's iteration order.
			String generated = "?";
			if (request.attributes != null && !request.attributes.isEmpty()) {
				for (String key : request.attributes.keySet()) {
					String sep = generated.length() == 1 ? "" : "&";
					// URLEncoder turns spaces into "+", so a value of "big box" is sent as
					// big+box.
					generated += sep + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(request.attributes.get(key), "UTF-8");
				}
			}

			// With a null or empty attribute map, the plain /v2/spotz/metadata path is requested.
			if (generated.length() > 1) {
				path = path + generated;
			}
			HttpResponse response = httpRequestFactory.buildGetRequest(new GenericUrl(hostUrl + path))
					.setHeaders(createDeviceSignedHeaders(new Date(), "GET", path, 2)).execute();
			return response(response, SpotzGetResponse.TYPE);
		} catch (IOException e) {
			throw new LocalzApiException("Exception while executing API request: " + SpotzByAttriburtesGetApi.class.getSimpleName(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new LocalzApiException("Exception while creating signature: ", e);
		} catch (InvalidKeyException e) {
			throw new LocalzApiException("Exception while creating signature: ", e);
		}
	}	
}
