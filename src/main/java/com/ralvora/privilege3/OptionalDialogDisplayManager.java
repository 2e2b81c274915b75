/*
 * Remembers which optional dialogs the user has turned off, keyed by string IDs such as the three
 * constants. One shared instance holds the list in memory. initManager loads it from a serialized
 * ArrayList file in the app's cache directory, and each disableDisplay appends an ID and rewrites
 * the whole file. Until initManager runs, getDisplay answers true for every ID.
 */
package com.ralvora.privilege3;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class OptionalDialogDisplayManager
{
	public static final String CELLULAR_NOTIFICATION = "pm.CELLULAR_NOTIFICATION";
	public static final String SETTINGS_CELLULAR_NOTIFICATION = "pm.SETTINGS_CELlULAR_NOTIFICATION";
	public static final String DOWNLOAD_MANAGER = "pm.DOWNLOAD_MANAGER";
	
	private static final String SAVED_FILE_NAME = "OptionalDisplays";
	private static OptionalDialogDisplayManager mInstance = null;
	private ArrayList<String> mDisabledDialogs = new ArrayList<String>();
	public static OptionalDialogDisplayManager getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new OptionalDialogDisplayManager();
		}
		return mInstance;
	}
	
	public void initManager(Context context)
	{
		loadDisplays(context);
	}
	
	/**
	 * True means the dialog may be shown; it stays true unless the ID is in the disabled list.
	 */
	public boolean getDisplay(String dialogID)
	{
		for (int i=0; i<mDisabledDialogs.size(); i++)
		{
			if (mDisabledDialogs.get(i).equals(dialogID))
				return false;
		}
		return true;	
	}
	
	/**
	 * Adding an ID that is already present stores it twice; getDisplay still returns false and the
	 * file just grows.
	 */
	public void disableDisplay(Context context, String dialogID)
	{
		mDisabledDialogs.add(dialogID);
		saveDisplays(context);
	}
	
	/**
	 * Any failure, such as a corrupt file or a type mismatch, is swallowed and the current
	 * in-memory list is kept.
	 */
	@SuppressWarnings("unchecked")
	private void loadDisplays(Context context)
	{
		try
		{
			File listFile = new File(context.getCacheDir(), SAVED_FILE_NAME);
			if (listFile.exists())
			{
				FileInputStream fis = new FileInputStream(listFile);
				ObjectInputStream ois = new ObjectInputStream(fis);
				mDisabledDialogs = (ArrayList<String>)ois.readObject();
				ois.close();
				fis.close();
			}
		}
		catch (Exception e) { }
	}
	
	/**
	 * Writes the full list each time, replacing the earlier file contents; errors are dropped
	 * silently, so the change then lasts only until the process ends.
	 */
	private void saveDisplays(Context context)
	{
		try
		{
			File listFile = new File(context.getCacheDir(), SAVED_FILE_NAME);
			if (!listFile.exists())
				listFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(listFile);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(mDisabledDialogs);
			oos.close();
			fos.close();
		}
		catch (Exception e) { }
	}
}
