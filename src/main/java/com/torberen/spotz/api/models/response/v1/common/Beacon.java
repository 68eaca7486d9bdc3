/*
 * Serializable pair of major and minor values, stored as strings rather than numbers.
 */
package com.torberen.spotz.api.models.response.v1.common;

import java.io.Serializable;

public class Beacon implements Serializable {
    public String major;
    public String minor;
}
