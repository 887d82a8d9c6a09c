/*
 * Data model for one event registrant, read from and shaped like a Firestore document. The
 * no-argument constructor and getter/setter pairs let Firestore fill it from documents, as
 * SearchActivity's adapter does. The ten-argument constructor builds a new walk-in registrant who
 * is already checked in, and getMap copies a fixed list of fields into a name-to-value map by
 * reflection.
 */
package com.sydavo.checkit;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class User {

    /**
     * Used only as the log tag for getMap failures.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * registrantId also serves as the document id that SearchActivity updates on a check-in
     * toggle.
     */
    private String registrantId, createdAccount, eventId, scanId, firstName, lastName, email,
            createdBy, attending, company, method, phone;

    private Date created;

    private Boolean walkin;

    /**
     * checkedIn is 0 when not checked in and otherwise a time in seconds; the constructor sets the
     * other three longs to 0.
     */
    private long ticketSent, checkedIn, inviteSent, attendingResponse;

    // Empty constructor
    public User() {}

    // New User constructor
    public User(String registrantId, String createdAccount, String eventId, String firstName, String lastName,
                String email, String company, String phone, String scanId, String createdBy) {

        this.registrantId = registrantId;
        this.createdAccount = createdAccount;
        this.eventId = eventId;
        this.scanId = scanId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.created = new Date();
        this.createdBy = createdBy;
        // Set to the current time in seconds, so a registrant made here is already checked in by
        // SearchActivity's rule of checkedIn greater than 0.
        this.checkedIn = new Date().getTime()/1000;
        this.walkin = true;
        this.attending = "pending";
        this.attendingResponse = 0;
        this.company = company;
        this.inviteSent = 0;
        this.method = "Android_register";
        this.phone = phone;
        this.ticketSent = 0;
    }

    /**
     * Loops over 18 names, each of which must exactly match a field declared in User. A name that
     * doesn't match throws NoSuchFieldException, which is logged, and that key is left out of the
     * map. Reflection can read the private fields here because the calling code is in User itself.
     * Longs come out boxed, and null fields are stored as null values. For example, after the
     * ten-argument constructor the map has "attending" set to "pending" and "walkin" set to true.
     */
    public Map<String, Object> getMap() {
        Map<String, Object> registrant = new HashMap<>();
        String fieldName;
        String[] fieldNames = {"attending", "attendingResponse", "checkedIn", "company", "created",
                "createdAccount", "createdBy", "email", "eventId", "firstName", "inviteSent", "lastName",
                "method", "phone", "registrantId", "scanId", "ticketSent", "walkin"};
        Object value;

        // Iterate over every field and put the fields into a map
        for (int i = 0; i < fieldNames.length; i++) {
            fieldName = fieldNames[i];
            try {
                // Get field
                Field field = this.getClass().getDeclaredField(fieldName);
                value = field.get(this);
                registrant.put(fieldName, value);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }

        return registrant;
    }

    public String getRegistrantId() {
        return registrantId;
    }

    public void setRegistrantId(String registrantId) {
        this.registrantId = registrantId;
    }

    public String getScanId() {
        return scanId;
    }

    public void setScanId(String scanId) {
        this.scanId = scanId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public long getCheckedIn() {
        return checkedIn;
    }

    public void setCheckedIn(long checkedIn) {
        this.checkedIn = checkedIn;
    }

    public String getAttending() {
        return attending;
    }

    public void setAttending(String attending) {
        this.attending = attending;
    }

    public long getAttendingResponse() {
        return attendingResponse;
    }

    public void setAttendingResponse(long attendingResponse) {
        this.attendingResponse = attendingResponse;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getCreatedAccount() {
        return createdAccount;
    }

    public void setCreatedAccount(String createdAccount) {
        this.createdAccount = createdAccount;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public long getInviteSent() {
        return inviteSent;
    }

    public void setInviteSent(long inviteSent) {
        this.inviteSent = inviteSent;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public long getTicketSent() {
        return ticketSent;
    }

    public void setTicketSent(long ticketSent) {
        this.ticketSent = ticketSent;
    }

    public Boolean getWalkin() {
        return walkin;
    }

    public void setWalkin(Boolean walkin) {
        this.walkin = walkin;
    }
}
