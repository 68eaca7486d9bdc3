/*
 * Serializable start and end dates; nothing here checks that start precedes end.
 */
package com.torberen.spotz.api.models.response.v1.common;

import java.io.Serializable;
import java.util.Date;

public class Ofi implements Serializable {
    public Date start;
    public Date end;
}
