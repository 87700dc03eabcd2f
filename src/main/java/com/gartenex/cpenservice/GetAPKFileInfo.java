package com.gartenex.cpenservice;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;

/*
 * Read APK file 
 */

public class GetAPKFileInfo {

/**
 * Returns the APK file's versionName as an integer, which must be plain decimal, or 0 when the
 * file does not exist or cannot be read as a package.
 */
public int	checkVersionFromFile(String apkpath, Context c)
{
  int				version = 0;
  PackageManager	pm = c.getPackageManager();
  
  if (new File(apkpath).exists()) {
	PackageInfo info = pm.getPackageArchiveInfo(apkpath, 0);
	if (info != null) { // null for a file that is not a readable package
		version = Integer.parseInt(info.versionName);
	}
  }
  return(version);
}


/**
 * Returns 0 when the package is not installed; otherwise versionName must parse as an integer.
 */
public	int	checkVersionFromPackageName(String packageName, Context c)
	{
	  PackageInfo packageInfo;
	  int version = 0;
	  try {
	    packageInfo = c.getApplicationContext()
	        .getPackageManager()
	        .getPackageInfo(packageName, PackageManager.GET_META_DATA);
	    version = Integer.parseInt(packageInfo.versionName);
	    Log.d("checkVersionFromPackageName", Integer.toString(version));
	  } catch (android.content.pm.PackageManager.NameNotFoundException e) {
	    version = 0;
	  }
	  return(version);
	}

public	String	getNameFromPackageName(String packageName, Context c)
{
	String appname = "";
	try
	{
		PackageManager pm = c.getApplicationContext().getPackageManager();
		ApplicationInfo ai;
		try
		{
			ai = pm.getApplicationInfo(packageName, 0);
		}
		catch (final PackageManager.NameNotFoundException e)
		{
			ai = null;
		}
		// A missing package yields "(unknown)"; any other failure yields an empty string.
		appname = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
		Log.d("checkVersionFromPackageName", appname);
	}
	catch (Exception e) 
	{
		appname = "";
	}
	return(appname);
}

}
