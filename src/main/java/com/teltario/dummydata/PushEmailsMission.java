/*
 * Holds the settings of one email push mission: an email folder path, an account file path, two
 * outcome flags and a mission type, each exposed through a plain getter and setter.
 */
package com.teltario.dummydata;

public class PushEmailsMission {
    /**
     * The two mission type constants; setMissionType stores any int without checking it against
     * them.
     */
    public static final int MISS_TYPE_LOCATIONCHANGE = 1;
    public static final int MISS_TYPE_RECOVERY = 2;
    private String emailFolder;
    private String accountFilePath;
    /**
     * Both flags are false until their setters are called.
     */
    private boolean isAddAccountOK;
    private boolean isEmailPushOK;
    private int missionType;

	public String getAccountFilePath() {
        return accountFilePath;
    }

    public void setAccountFilePath(String accountFilePath) {
        this.accountFilePath = accountFilePath;
    }

    public String getEmailFolder() {
        return emailFolder;
    }

    public void setEmailFolder(String emailFolder) {
        this.emailFolder = emailFolder;
    }
	
	public boolean isAddAccountOK() {
            return isAddAccountOK;
        }

    public void setAddAccountOK(boolean isAddAccountOK) {
        this.isAddAccountOK = isAddAccountOK;
    }

    public boolean isEmailPushOK() {
        return isEmailPushOK;
    }
	
    public void setEmailPushOK(boolean isEmailPushOK) {
        this.isEmailPushOK = isEmailPushOK;
    }
	
	public int getMissionType() {
            return missionType;
        }

    public void setMissionType(int missionType) {
        this.missionType = missionType;
    }

}
