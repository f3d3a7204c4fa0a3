/*
 * Serializable value object for a support incidence: id, title, state text and state id, date,
 * user id and its messages. Because it is Serializable, IncidencesAdapter can pass a whole
 * incidence to the detail screen as an Intent extra. getDateString formats the date for the list
 * rows.
 */
package com.quasalix.vencafesa;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Incidence implements Serializable {

    private int id;
    private String title;
    private int state_id;
    private String state;
    private Date date;
    private int user_id;
    /**
     * Stored by reference, not copied, so changes made through getMessages affect this incidence.
     * The messages must be serializable too for the incidence to go into an Intent.
     */
    private List<IncidenceMessage> messages;

    public Incidence(int id, String title, int state_id, String state, Date date, int user_id, List<IncidenceMessage> messages) {
        this.id = id;
        this.title = title;
        this.state_id = state_id;
        this.state = state;
        this.date = date;
        this.user_id = user_id;
        this.messages = messages;
    }

    public Date getDate() {
        return date;
    }

    @SuppressLint("SimpleDateFormat")
    public String getDateString() {
        // Day, month and four-digit year, then 24-hour hours and minutes, in the default time
        // zone. A new formatter is built on each call, so no SimpleDateFormat instance is shared
        // between threads.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(date);
    }

    public int getId() {
        return id;
    }

    public List<IncidenceMessage> getMessages() {
        return messages;
    }

    public String getState() {
        return state;
    }

    public int getState_id() {
        return state_id;
    }

    public String getTitle() {
        return title;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMessages(List<IncidenceMessage> messages) {
        this.messages = messages;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setState_id(int state_id) {
        this.state_id = state_id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }
}
