/*
 * Holds one help topic's id and title, as read from the API response.
 */
package com.cytevik.app.Help;

public class HelpItem {

    public String id;
    public String title;
}
