/*
 * Saves, reads and deletes the logged-in user's text in one private file, joy_user.json. I/O
 * errors are printed rather than thrown, so a failed read looks the same as having no saved user:
 * both give "".
 */
package com.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The logged-in user, as the platform server's login answer, in the app's private files.
 */
public class FileUtils {
	private static final String USER_FILE = "joy_user.json";

	/** The saved user, or "" when there is none. */
	public static String readUserConfig(Context context) {
		File file = new File(context.getFilesDir(), USER_FILE);
		if (!file.exists()) {
			return "";
		}
		try (FileInputStream in = new FileInputStream(file)) {
			// The buffer is sized from the file length and filled in a loop, because one read may
			// return fewer bytes than asked.
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			while (read < data.length) {
				read += in.read(data, read, data.length - read);
			}
			return new String(data, StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static void writeUserConfig(Context context, String user) {
		// MODE_PRIVATE replaces any earlier content instead of appending to it.
		try (FileOutputStream out = context.openFileOutput(USER_FILE, Context.MODE_PRIVATE)) {
			out.write(user.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void deleteFile(Context context) {
		context.deleteFile(USER_FILE);
	}
}
