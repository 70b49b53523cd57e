/*
 * Pairs a numeric record ID with a list of MobileUser entries, both set through plain setters.
 */
package com.pelvivio.runner.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * POJO for Contact When sync with device.
 */
public class ContactUser implements Serializable {

	/**
	 * Defaults to 0 until set, and the list stays null until setMobileUsers is called.
	 */
	private int recordId;
	private List<MobileUser> mobileUsers;

	/* **************************************************************************************************
											POJO Methods
    **************************************************************************************************/


	public List<MobileUser> getMobileUsers() {
		return mobileUsers;
	}

	public int getRecordId() {
		return recordId;
	}

	public void setMobileUsers(List<MobileUser> mobileUsers) {
		this.mobileUsers = mobileUsers;
	}

	public void setRecordId(int recordId) {
		this.recordId = recordId;
	}
}
