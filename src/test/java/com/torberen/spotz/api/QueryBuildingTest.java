/*
 * Checks the exact path and query string that SpotzAllGetApi and SpotzByAttriburtesGetApi ask the
 * HTTP transport for. A MockHttpTransport records each requested URL without its host and answers
 * every request with an empty spotz list, so each execute completes. The host comes from a system
 * property set before any call. The expected strings show that null parameters, and a major of 0,
 * are left out. Attribute names and values are percent-encoded in map order.
 */
package com.torberen.spotz.api;

import static org.junit.Assert.assertEquals;

import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.torberen.spotz.api.models.request.v2.SpotzGetRequest;
import com.torberen.spotz.api.v2.SpotzAllGetApi;
import com.torberen.spotz.api.v2.SpotzByAttriburtesGetApi;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The URLs that the two v2 methods send, as the transport receives them. */
public class QueryBuildingTest {

    /**
     * One list is shared by both loops, so the final assertion also checks the order of all five
     * calls.
     */
    private final List<String> urls = new ArrayList<>();
    private final MockHttpTransport transport = new MockHttpTransport() {
        @Override
        public LowLevelHttpRequest buildRequest(String method, String url) {
            // Removing the host set through HOST_URL_PROPERTY leaves only the path and query to
            // compare.
            urls.add(url.substring("http://spotz.test".length()));
            // The smallest body that parses as a response holding an empty spotz array.
            return new MockLowLevelHttpRequest().setResponse(new MockLowLevelHttpResponse().setContent("{\"data\":{\"spotz\":[]}}"));
        }
    };

    private SpotzGetRequest request(String uuid, Integer major, Integer minor, Map<String, String> attributes) {
        // App, key and device are fixed, so only uuid, major, minor and attributes change the URL.
        SpotzGetRequest request = new SpotzGetRequest(uuid, major, minor, "app", "key", "device", null);
        request.attributes = attributes;
        return request;
    }

    @Test
    public void queriesCarryOnlyTheGivenParameters() throws Exception {
        // Set before any API is built or executed, so every URL starts with this host.
        System.setProperty(ApiMethod.HOST_URL_PROPERTY, "http://spotz.test");
        // LinkedHashMap keeps insertion order, and the expected query string lists "opening hours"
        // before "floor" in that order.
        Map<String, String> attributes = new LinkedHashMap<>();
        attributes.put("opening hours", "9-5 & weekends");
        attributes.put("floor", "ground");

        // The third request has major 0, and its expected bare "/v2/spotz" shows a zero major is
        // dropped just like a null one.
        for (SpotzGetRequest request : Arrays.asList(request("u-1", 5, null, null), request(null, 5, 7, null), request(null, 0, null, null))) {
            SpotzAllGetApi api = new SpotzAllGetApi();
            api.httpRequestFactory = transport.createRequestFactory();
            api.execute(request);
        }
        // An empty attribute map yields the metadata path with no query string.
        for (Map<String, String> given : Arrays.asList(attributes, Collections.<String, String>emptyMap())) {
            SpotzByAttriburtesGetApi api = new SpotzByAttriburtesGetApi();
            api.httpRequestFactory = transport.createRequestFactory();
            api.execute(request(null, null, null, given));
        }

        assertEquals(Arrays.asList("/v2/spotz?uuid=u-1&major=5", "/v2/spotz?major=5&minor=7", "/v2/spotz",
                "/v2/spotz/metadata?opening%20hours=9-5%20%26%20weekends&floor=ground", "/v2/spotz/metadata"), urls);
    }
}
