package com.teltario.livedemoservice.am;

/**
 * Listener called when a package install has finished.
 *
 */
public interface OnInstalledPackaged {
	void packageInstalled(String packageName, int returnCode);
}
