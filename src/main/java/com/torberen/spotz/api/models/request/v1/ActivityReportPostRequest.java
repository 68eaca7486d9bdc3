/*
 * Builds one activity report. Each addRecord call appends one record in call order, and getLength
 * counts them. The whole list is serialized as the request body, and each record's date is written
 * in ApiMethod's JSON date format.
 */
package com.torberen.spotz.api.models.request.v1;

import com.torberen.spotz.api.models.request.ParentRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One report holds several records, sent together in one request.
 */
public class ActivityReportPostRequest extends ParentRequest {
	public List<Record> records = new ArrayList<>();

	public ActivityReportPostRequest(String appId, String clientKey, String deviceId, String channelId) {
		super(appId, clientKey, deviceId, channelId);
	}

	/**
	 * Any of the id arguments may be null; the record stores each value as given.
	 */
	public void addRecord(Date date, String activityType, String beaconId, String geofenceId, String spotId) {
		Record record = new Record();
		record.date = date;
		record.activityType = activityType;
		record.beaconId = beaconId;
		record.geofenceId = geofenceId;
		record.spotId = spotId;
		records.add(record);
	}

	public int getLength() {
		return records.size();
	}

	public static class Record {
		public Date date;
		public String activityType;
		public String beaconId;
		public String geofenceId;
		public String spotId;
	}
}
