/*
 * Holds one text message as plain strings, one field per attribute of an item element plus the
 * element text as body. Nothing is parsed or checked, so every value, dates and flags included,
 * stays exactly as set, and a field never set stays null.
 */
package com.teltario.dummydata;

/**
 * One message of message.xml: the attributes of an item element and its text as body.
 */
public class SmsItem {

    /**
     * Every field starts null until its setter runs; callers that need a number or a date convert
     * the string themselves.
     */
    private String address;
    private String person;
    private String date;
    private String protocol;
    private String read;
    private String status;
    private String type;
    /**
     * The underscore in names such as reply_path_present and error_code carries into the
     * accessors, so the getter is getReply_path_present and not a camel-case form.
     */
    private String reply_path_present;
    private String body;
    private String locked;
    private String error_code;
    private String seen;

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getPerson() { return person; }
    public void setPerson(String person) { this.person = person; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public String getProtocol() { return protocol; }
    public void setProtocol(String protocol) { this.protocol = protocol; }
    public String getRead() { return read; }
    public void setRead(String read) { this.read = read; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getReply_path_present() { return reply_path_present; }
    public void setReply_path_present(String reply_path_present) { this.reply_path_present = reply_path_present; }
    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }
    public String getLocked() { return locked; }
    public void setLocked(String locked) { this.locked = locked; }
    public String getError_code() { return error_code; }
    public void setError_code(String error_code) { this.error_code = error_code; }
    public String getSeen() { return seen; }
    public void setSeen(String seen) { this.seen = seen; }
}
