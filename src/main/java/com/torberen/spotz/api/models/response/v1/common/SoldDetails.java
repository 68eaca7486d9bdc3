/*
 * Serializable record pairing a price, kept as a string, with its sold date.
 */
package com.torberen.spotz.api.models.response.v1.common;

import java.io.Serializable;
import java.util.Date;

public class SoldDetails implements Serializable {
    public String price;
    public Date soldDate;
}
