/*
 * Serializable holder of plain string fields for a person: names, agency code, email, two phone
 * numbers and a photo URL.
 */
package com.torberen.spotz.api.models.response.v1.common;

import java.io.Serializable;

public class Agent implements Serializable {
    /**
     * _id and id are separate public fields; nothing here links or validates them.
     */
    public String _id;
    public String id;
    public String firstName;
    public String lastName;
    public String displayName;
    public String fullName;
    public String agencyCode;
    public String email;
    public String phoneWork;
    public String phoneMob;
    public String photoUrl;
}
