/*
 * Serializable record for one message in an incidence thread: its text, its date, whether the app
 * user wrote it and whether it has been read. IncidencesMessagesAdapter uses is_user to pick the
 * row layout. The date can be formatted either for display or as the longer timestamp that
 * getDateApi builds.
 */
package com.quasalix.vencafesa;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IncidenceMessage implements Serializable {
    private int id;
    private String text;
    private Date date;
    /**
     * True for messages written by the app user; IncidencesMessagesAdapter maps true to view type
     * 1 and false to 0.
     */
    private boolean is_user;
    private boolean is_read;

    public IncidenceMessage(int id, String text, Date date, boolean is_user, boolean is_read) {
        this.id = id;
        this.text = text;
        this.date = date;
        this.is_user = is_user;
        this.is_read = is_read;
    }

    public Date getDate() {
        return date;
    }

    /**
     * The fraction has six digits, microseconds: 45 ms prints as "045000". Z prints an offset
     * such as +0100.
     */
    @SuppressLint("SimpleDateFormat")
    public String getDateApi(){
        // A new formatter is created on each call, so concurrent calls share no formatter state.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'000'Z").format(date);
    }

    @SuppressLint("SimpleDateFormat")
    public String getDateString() {
        // Uses the same display pattern as Incidence.getDateString, so message dates and incidence
        // dates look alike.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(date);
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public boolean is_read() {
        return is_read;
    }

    public boolean is_user() {
        return is_user;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIs_read(boolean is_read) {
        this.is_read = is_read;
    }

    public void setIs_user(boolean is_user) {
        this.is_user = is_user;
    }

    public void setText(String text) {
        this.text = text;
    }
}
