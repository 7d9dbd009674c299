/*
 * Loads a key-code remapping table from keymap.txt in the public Downloads folder when the
 * singleton is built, and rewrites key events through it. instantiate builds the object and hands
 * it to the app's singleton registry. A read failure aborts construction, so nothing is
 * registered.
 */
package com.vallenex.android.keymappings;

import android.os.Environment;
import android.util.SparseIntArray;
import android.view.KeyEvent;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.utils.ItvLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class KeyMapperManager implements Singleton {
	private static final String TAG = "KeyMapperManager";
	/**
	 * Maps an incoming key code to its replacement key code.
	 */
	private final SparseIntArray mappings = new SparseIntArray();
	
	private KeyMapperManager() throws InstantiationException {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(new File(Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
					"keymap.txt")));
			String line = br.readLine();
			// Reading stops at the first empty line, so any lines after it are ignored.
			while (line != null && !line.equals("")) {
				// Lines without a pipe are skipped silently. For example, "24|66" maps key code 24
				// to 66.
				if (line.contains("|")) {
					int pos = line.indexOf("|");
					String key = line.substring(0, pos);
					String value = line.substring(pos + 1);
					
					// A non-numeric side, including surrounding spaces such as "24| 66", is logged
					// and skipped. If a key repeats, SparseIntArray.append keeps the later value.
					try {
						mappings.append(Integer.valueOf(key), Integer.valueOf(value));						
					} catch (NumberFormatException e) {
						ItvLog.d(TAG, "could not import " + line + " reason " + e.toString());
					}
				}
				line = br.readLine();
			}
		} catch (IOException e) {
			// A missing file raises FileNotFoundException, an IOException, and ends up here.
			throw new InstantiationException(
					"could not instantiate KeyMapperManager " + e.toString());
		} finally {
			try {
				if (br != null) {
					br.close();	
				}
			} catch (IOException e) {
				ItvLog.w(TAG, e.toString());
			}
			
		}
	}
	
	public static void instantiate() throws InstantiationException {
		ItvFusionApp.onSingletonInstantiated(new KeyMapperManager());
	}
	
	@Override
	public void cleanup() {
		
	}
	
	@Override
	public Class<? extends Singleton> hashClass() {
		return getClass();
	}
	
	/**
	 * Key codes absent from the table come back unchanged.
	 */
	public int remap(KeyEvent event) {
		return mappings.get(event.getKeyCode(), event.getKeyCode());
	}
}
