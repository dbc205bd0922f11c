package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;

import java.util.HashMap;

/**
 * The view options of the client, stored for the user: names and values.
 */
@JsonData
public class ViewOptionsData extends HashMap<String, String> {
}
