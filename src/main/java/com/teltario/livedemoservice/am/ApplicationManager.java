/*
 * Removes installed packages by calling PackageManager's deletePackage through reflection, passing
 * one shared observer that forwards each outcome to the listener set with
 * setOnUninstalledPackaged. The method is looked up once in the constructor, which throws
 * NoSuchMethodException where the platform lacks it, so uninstallPackage can invoke it many times
 * without looking it up again.
 */
package com.teltario.livedemoservice.am;

import android.content.Context;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Uninstalls packages through the platform's hidden PackageManager.deletePackage call and reports
 * each result to the OnUninstalledPackaged listener.
 */
public class ApplicationManager {

	private final PackageManager mPackageManager;
	private final Method mDeleteMethod;
	private OnInstalledPackaged mOnInstalledPackaged;
	private OnUninstalledPackaged mOnUninstalledPackaged;

	/**
	 * The platform calls this back with the package name and its return code; a result that
	 * arrives while no uninstall listener is set is dropped.
	 */
	private final IPackageDeleteObserver.Stub mDeleteObserver = new IPackageDeleteObserver.Stub() {
		@Override
		public void packageDeleted(String packageName, int returnCode) {
			if (mOnUninstalledPackaged != null) {
				mOnUninstalledPackaged.packageUninstalled(packageName, returnCode);
			}
		}
	};

	public ApplicationManager(Context context) throws SecurityException, NoSuchMethodException {
		mPackageManager = context.getPackageManager();
		mDeleteMethod = mPackageManager.getClass().getMethod("deletePackage", String.class,
				IPackageDeleteObserver.class, int.class);
	}

	public void setOnInstalledPackaged(OnInstalledPackaged onInstalledPackaged) {
		mOnInstalledPackaged = onInstalledPackaged;
	}

	public void setOnUninstalledPackaged(OnUninstalledPackaged onUninstalledPackaged) {
		mOnUninstalledPackaged = onUninstalledPackaged;
	}

	public void uninstallPackage(String packageName)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		// The trailing 0 is the flags argument; a failure thrown inside the platform call reaches
		// the caller wrapped in InvocationTargetException.
		mDeleteMethod.invoke(mPackageManager, packageName, mDeleteObserver, 0);
	}
}
