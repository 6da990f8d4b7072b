package com.teltario.livedemoservice.am;

/**
 * Listener called when a package uninstall has finished.
 *
 */
public interface OnUninstalledPackaged {
	void packageUninstalled(String packageName, int returnCode);
}
