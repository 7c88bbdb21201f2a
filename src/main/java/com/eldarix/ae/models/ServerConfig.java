/*
 * Holds server settings: API key, server URL, push key and a shortcut flag. Two getters normalise
 * their values.
 */
package com.eldarix.ae.models;

public class ServerConfig {

	private String apiKey;
	public String serverURL;
    private String pushkey;
    private String addShortcut;

	public String getApiKey() {
		return apiKey;
	}

	public String getServerURL() {
		return serverURL;
	}
	
	public String getPushkey(){
        // A missing push key is returned as "".
        return pushkey == null ? "" : pushkey;
    }

    public boolean getAddShortcut(){
        // Only the exact string "1" enables the shortcut, and null or any other value gives false.
        return addShortcut != null && addShortcut.equals("1");
    }
}
