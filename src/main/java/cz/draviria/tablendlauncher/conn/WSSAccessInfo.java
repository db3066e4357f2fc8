package cz.draviria.tablendlauncher.conn;

import java.util.ArrayList;

/**
 * Accumulates an access token and an ordered list of addresses through setter and adder calls.
 */
public class WSSAccessInfo {
	private String accessToken;
	private ArrayList<String> wssAddr;

	public WSSAccessInfo() {
		accessToken = null;
		wssAddr = new ArrayList<String>();
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void addWssAddr(String wssAddr) {
		this.wssAddr.add(wssAddr);
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * Returns null rather than an empty array when no address was added, so callers must check for
	 * null; otherwise the order of addition is kept.
	 */
	public String[] getWssAddr() {
		String[] addr = null;

		if(wssAddr.size() > 0) {
			addr = new String[wssAddr.size()];
			addr = wssAddr.toArray(addr);
		}
		
		return addr;
	}
}
