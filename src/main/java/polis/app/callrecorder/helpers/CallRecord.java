/*
 * Holds one recording's call details and a lock flag. DB builds these objects from rows and writes
 * them back, matching rows by fileName.
 */
package polis.app.callrecorder.helpers;

/**
 * One recorded call as stored in the database. isChecked is the row's selection on screen only and
 * is not stored.
 */
public class CallRecord {
	private String contactName;
	private String phoneNumber;
	private String callState;
	private Long callTime;
	private String fileName;
	/**
	 * Stored as an INTEGER, and the tests treat 1 as locked and 0 as unlocked.
	 */
	private Integer lockStatus;
	public boolean isChecked = false;

	public CallRecord(String contactName, String phoneNumber, String callState, Long callTime,
			String fileName, Integer lockStatus) {
		this.contactName = contactName;
		this.phoneNumber = phoneNumber;
		this.callState = callState;
		this.callTime = callTime;
		this.fileName = fileName;
		this.lockStatus = lockStatus;
	}

	public String getContactName() {
		return contactName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getCallState() {
		return callState;
	}

	public Long getCallTime() {
		return callTime;
	}

	public String getFileName() {
		return fileName;
	}

	public Integer getLockStatus() {
		return lockStatus;
	}

	/**
	 * Changes only this object, so DB.updateRecord must be called before the new status reaches
	 * the table.
	 */
	public void setLock(int lockStatus) {
		this.lockStatus = lockStatus;
	}
}
