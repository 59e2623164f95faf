package com.wmclient.clientsdk;

/**
 * A channel of a device: its id and its name, which may be empty.
 */
public class WMChannelInfo {

	private int channelId;
	/**
	 * May be null as well as empty; nothing here checks the name or the id.
	 */
	private String channelName;

	public WMChannelInfo(int channelId, String channelName) {
		this.channelId = channelId;
		this.channelName = channelName;
	}

	public int getChannelId() {
		return channelId;
	}

	public String getChannelName() {
		return channelName;
	}

}
