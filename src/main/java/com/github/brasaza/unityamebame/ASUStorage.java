/*
 * Reads and writes small UTF-8 text files in the app's private storage. Both methods swallow every
 * exception and report failure as false or null. ASUStructs uses frmIdFileName to carry frm_id
 * from the launch intent to the login parameters.
 */
package com.github.brasaza.unityamebame;

import android.app.Activity;
import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ASUStorage {
	
	public static final String frmIdFileName = "asuv2xgyq7t.dat";
	
	public static boolean writeText(Activity activity, String fileName, String text) {
		
		boolean isSuccess = false;
		
		try {
		
			// The text is encoded before the file is opened, so a null text leaves the file as it was.
			byte[] data = text.getBytes("UTF-8");
			// MODE_PRIVATE replaces any earlier content with the new text.
			FileOutputStream outputStream = activity.openFileOutput(fileName,  Context.MODE_PRIVATE);
			try {
				outputStream.write(data);
			} finally {
				outputStream.close();
			}
			
			isSuccess = true;
			
		} catch (Exception e) {
			
		}
		
		return isSuccess;
		
	}

	public static String readText(Activity activity, String fileName) {
		
		String text = null;	
		
		try {
			
			FileInputStream inputStream = activity.openFileInput(fileName);

			// The buffer is sized by available() and decoded in a single read.
			int size = inputStream.available();		
			byte[] data = new byte[size];			
			inputStream.read(data);
			
			text = new String(data, "UTF-8");
			inputStream.close();

		} catch (Exception e) {
			text = null;
		}
		
		return text;
		
	}
}
