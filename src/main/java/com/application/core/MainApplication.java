/*
 * Keeps the Application in a static field so static helpers can read resource flags, and forces
 * the database to be created when the process starts.
 */
package com.application.core;

import android.app.Application;
import android.content.res.Resources;

import com.application.core.database.DatabaseHelper;

public class MainApplication extends Application
{
	private static MainApplication instance;
	
	@Override
	public void onCreate()
	{
		instance = this;
		super.onCreate();
		// Make sure the database is created at startup
		DatabaseHelper.getInstance(this).getReadableDatabase();
	}
	
	/**
	 * Each helper reads a boolean resource through the instance set in onCreate and returns false
	 * when resources are null.
	 */
	public static boolean canRotate()
	{
		Resources resources = instance.getResources();
		return resources != null && resources.getBoolean(R.bool.canRotate);
	}
	
	public static boolean isTablet()
	{
		Resources resources = instance.getResources();
		return resources != null && resources.getBoolean(R.bool.isTablet);
	}
	
	public static boolean hasTutorial()
	{
		Resources resources = instance.getResources();
		return resources != null && resources.getBoolean(R.bool.tutorial_enable);
	}
}
