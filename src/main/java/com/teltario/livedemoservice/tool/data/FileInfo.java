package com.teltario.livedemoservice.tool.data;

/**
 * One line of "ls -ald" as Utils.createFileInfo splits it: permission string, owner, group,
 * optional size, date and name.
 */
public class FileInfo {

	private final String mPermissionString;
	private final String mOwner;
	private final String mGroup;
	private final String mSize;
	private final String mDate;
	private final String mName;

	public FileInfo(String permissionString, String owner, String group, String date, String name) {
		this(permissionString, owner, group, null, date, name);
	}

	public FileInfo(String permissionString, String owner, String group, String size, String date, String name) {
		mPermissionString = permissionString;
		mOwner = owner;
		mGroup = group;
		mSize = size;
		mDate = date;
		mName = name;
	}

	public String getPermissionString() {
		return mPermissionString;
	}

	public String getOwner() {
		return mOwner;
	}

	public String getGroup() {
		return mGroup;
	}

	/**
	 * The owner, group and other bits of the permission string as octal text, e.g. "drwxrwxr-x"
	 * gives "775".
	 */
	public String getPermissions() {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i + 2 < mPermissionString.length() && i < 10; i += 3) {
			int digit = 0;
			if (mPermissionString.charAt(i) == 'r') digit += 4;
			if (mPermissionString.charAt(i + 1) == 'w') digit += 2;
			if (mPermissionString.charAt(i + 2) != '-') digit += 1;
			sb.append(digit);
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return mPermissionString + " " + mOwner + " " + mGroup + " " + (mSize == null ? "" : mSize + " ")
				+ mDate + " " + mName;
	}
}
