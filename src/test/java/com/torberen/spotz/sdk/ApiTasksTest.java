/*
 * Drives each SDK task against the test server from SpotzTestBase and checks what the listener
 * receives and what the server recorded. Each test calls settle() after execute so the background
 * call and the main-thread callback have both run before anything is read. Capture holds the last
 * response and error. demo supplies the fixture app id, client key and spots.
 */
package com.torberen.spotz.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torberen.spotz.api.exceptions.LocalzApiException;
import com.torberen.spotz.api.models.ActivityType;
import com.torberen.spotz.api.models.Response;
import com.torberen.spotz.api.models.request.v1.ActivityReportPostRequest;
import com.torberen.spotz.api.models.request.v1.DeviceRegisterPostRequest;
import com.torberen.spotz.api.models.request.v1.DeviceUpdateIdsPutRequest;
import com.torberen.spotz.api.models.request.v1.SpotzGetRequest;
import com.torberen.spotz.api.models.response.v1.ActivityReportPostResponse;
import com.torberen.spotz.api.models.response.v1.DeviceRegisterPostResponse;
import com.torberen.spotz.api.models.response.v1.DeviceUpdateIdsPutResponse;
import com.torberen.spotz.api.models.response.v1.SpotzGetResponse;
import com.torberen.spotz.sdk.api.ActivityReportTask;
import com.torberen.spotz.sdk.api.DeviceRegisterTask;
import com.torberen.spotz.sdk.api.DeviceUpdateIdsTask;
import com.torberen.spotz.sdk.api.GetAllSpotzTask;
import com.torberen.spotz.sdk.api.GetSpotzTask;
import com.torberen.spotz.sdk.api.GetSpotzWithAttributesTask;
import com.torberen.spotz.sdk.listeners.ResponseListenerAdapter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApiTasksTest extends SpotzTestBase {

    /**
     * Overrides both callbacks so a test can assert on either outcome. onError also keeps the
     * response, which the last test shows is null for a failed call.
     */
    static class Capture<T> extends ResponseListenerAdapter<T> {
        Response<T> response;
        Exception error;

        @Override
        public void onSuccess(Response<T> response) {
            this.response = response;
        }

        @Override
        public void onError(Response<T> response, Exception ex) {
            this.response = response;
            this.error = ex;
        }
    }

    /**
     * Builds a v2 request with the demo credentials and no device; only uuid, major and minor
     * vary.
     */
    private com.torberen.spotz.api.models.request.v2.SpotzGetRequest v2Request(String uuid, Integer major, Integer minor) {
        return new com.torberen.spotz.api.models.request.v2.SpotzGetRequest(uuid, major, minor, demo.appId, demo.clientKey, null, null);
    }

    /**
     * Lists the spot ids from data.spotz in the order the server sent them. If the call failed,
     * capture.response is null and this throws, so a failure still shows up in the test.
     */
    private List<String> spotIds(Capture<com.torberen.spotz.api.models.response.v2.SpotzGetResponse> capture) {
        List<String> ids = new ArrayList<>();
        for (SpotzGetResponse spot : capture.response.data.spotz)
            ids.add(spot.id);
        return ids;
    }

    @Test
    public void getSpotzTaskAnswersTheSpotById() throws Exception {
        Capture<SpotzGetResponse> capture = new Capture<>();
        new GetSpotzTask(capture).execute(new SpotzGetRequest("spot-cafe", demo.appId, demo.clientKey, null, null));
        settle();

        // In the v1 response, data is a single spot rather than a list.
        SpotzGetResponse spot = capture.response.data;
        assertEquals("Cafe", spot.name);
        assertEquals("b-cafe-counter", spot.beacons[0].beaconId);
        assertEquals(Integer.valueOf(1), spot.beacons[0].ranging);
        assertEquals("g-cafe-south", spot.geofences[1].geofenceId);
        assertEquals(30, spot.geofences[1].radius);
        assertEquals(-37.8144, spot.geofences[1].latitude, 1e-9);
    }

    @Test
    public void getAllSpotzTaskSelectsByBeaconOrAnswersAll() throws Exception {
        String uuid = demo.spots.get(0).beacons.get(0).uuid;
        Capture<com.torberen.spotz.api.models.response.v2.SpotzGetResponse> exact = new Capture<>();
        Capture<com.torberen.spotz.api.models.response.v2.SpotzGetResponse> none = new Capture<>();
        // The first demo beacon's uuid, with major 100 and minor 2, selects only spot-lobby. No
        // uuid with major 0 applies no filter and returns all three fixture spots in order.
        new GetAllSpotzTask(exact).execute(v2Request(uuid, 100, 2));
        new GetAllSpotzTask(none).execute(v2Request(null, 0, null));
        settle();

        assertEquals(Collections.singletonList("spot-lobby"), spotIds(exact));
        assertEquals(java.util.Arrays.asList("spot-lobby", "spot-cafe", "spot-garage"), spotIds(none));
    }

    @Test
    public void getSpotzWithAttributesTaskSendsEncodedAttributes() throws Exception {
        // A key with a space and a value with & check that the encoded attributes still match on
        // the server.
        Map<String, String> special = new LinkedHashMap<>();
        special.put("opening hours", "9-5 & weekends");
        Map<String, String> two = new LinkedHashMap<>();
        two.put("floor", "ground");
        two.put("type", "food");
        Capture<com.torberen.spotz.api.models.response.v2.SpotzGetResponse> bySpecial = new Capture<>();
        Capture<com.torberen.spotz.api.models.response.v2.SpotzGetResponse> byTwo = new Capture<>();
        com.torberen.spotz.api.models.request.v2.SpotzGetRequest request = v2Request(null, null, null);
        request.attributes = special;
        new GetSpotzWithAttributesTask(bySpecial).execute(request);
        // A fresh request is built instead of changing attributes on the first, since neither task
        // has to run before settle and the first could otherwise read the second map.
        request = v2Request(null, null, null);
        request.attributes = two;
        new GetSpotzWithAttributesTask(byTwo).execute(request);
        settle();

        assertEquals(Collections.singletonList("spot-lobby"), spotIds(bySpecial));
        assertEquals(Collections.singletonList("spot-cafe"), spotIds(byTwo));
    }

    @Test
    public void deviceIsRegisteredAndItsIdsStored() throws Exception {
        Capture<DeviceRegisterPostResponse> registered = new Capture<>();
        new DeviceRegisterTask(registered).execute(new DeviceRegisterPostRequest(demo.appId, demo.clientKey, null));
        settle();
        // The server assigns the device id; the test reads it from the response and checks the
        // server linked it to the app id.
        String deviceId = registered.response.data.deviceId;
        assertEquals(demo.appId, server.devices.get(deviceId));

        DeviceUpdateIdsPutRequest request = new DeviceUpdateIdsPutRequest(demo.appId, demo.clientKey, deviceId, null);
        request.ids = new DeviceUpdateIdsPutRequest.Ids();
        request.ids.identity = "member-42";
        request.ids.payload = Collections.singletonMap("tier", "gold");
        Capture<DeviceUpdateIdsPutResponse> updated = new Capture<>();
        new DeviceUpdateIdsTask(updated).execute(request);
        settle();

        assertNull(updated.error);
        // The expected text depends on the toString and key order of the map the server stored.
        assertEquals("{identity=member-42, payload={tier=gold}}", String.valueOf(server.deviceIds.get(deviceId)));
    }

    @Test
    public void activityReportIsRecordedWithOrWithoutListener() throws Exception {
        ActivityReportPostRequest lobby = new ActivityReportPostRequest(demo.appId, demo.clientKey, "device-1", null);
        // Both records go in one request, so they appear as one comma-joined entry in reports(),
        // which holds one entry per request.
        lobby.addRecord(new Date(), ActivityType.BEACON_ENTER.getName(), "b-lobby-door", null, "spot-lobby");
        lobby.addRecord(new Date(), ActivityType.SPOTZ_ENTER.getName(), "b-lobby-door", null, "spot-lobby");
        ActivityReportPostRequest garage = new ActivityReportPostRequest(demo.appId, demo.clientKey, "device-1", null);
        garage.addRecord(new Date(), ActivityType.GEOFENCE_EXIT.getName(), null, "g-garage", "spot-garage");
        Capture<ActivityReportPostResponse> capture = new Capture<>();
        new ActivityReportTask(capture).execute(lobby);
        // This task has no listener: deliver returns early, but the garage report still reaches
        // the server as the second entry.
        new ActivityReportTask().execute(garage);
        settle();

        // extResp in the response equals the integration value set on the first demo spot.
        assertEquals(demo.spots.get(0).integration, capture.response.data.extResp);
        assertEquals(java.util.Arrays.asList("beacon-enter b-lobby-door spot-lobby, spotz-enter b-lobby-door spot-lobby",
                "geofence-exit g-garage spot-garage"), reports());
        // activityReports is indexed first by request and then by record, so [1][0] is the garage
        // record.
        assertEquals("device-1", server.activityReports.get(1).get(0).get("deviceId"));
    }

    @Test
    public void wrongClientKeyEndsInOnError() throws Exception {
        Capture<SpotzGetResponse> capture = new Capture<>();
        // A wrong client key makes the server answer 401. The task reports a LocalzApiException
        // whose cause message starts with that status, and response stays null because execute
        // threw before assigning it.
        new GetSpotzTask(capture).execute(new SpotzGetRequest("spot-cafe", demo.appId, "not-the-key", null, null));
        settle();

        assertTrue(capture.error instanceof LocalzApiException);
        assertTrue(capture.error.getCause().getMessage().startsWith("401"));
        assertNull(capture.response);
    }
}
