package com.evrolia.hdt.epl;

import com.google.common.io.MoreFiles;
import com.google.common.io.RecursiveDeleteOption;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;

import org.apache.log4j.Logger;

/**
 * Deletes files and whole directory trees.
 */
public final class FileDeletionUtil {

	private static final Logger logger = Logger.getLogger(FileDeletionUtil.class);

	private FileDeletionUtil() {
		// static helper methods only
	}

	/**
	 * Deletes the file or the directory with all its content. A missing file is
	 * no error.
	 * 
	 * @throws IOException
	 *             when something could not be deleted
	 */
	public static void deleteRecursively(File file) throws IOException {
		if (Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
			MoreFiles.deleteRecursively(file.toPath(), RecursiveDeleteOption.ALLOW_INSECURE);
		}
	}

	/**
	 * Like {@link #deleteRecursively(File)}, but on Windows, where open files
	 * can block the deletion, a failure is logged instead of thrown.
	 */
	public static void deleteRecursivelyAndLogOnWindows(File file) throws IOException {
		try {
			deleteRecursively(file);
		} catch (IOException e) {
			if (!System.getProperty("os.name", "").startsWith("Windows")) {
				throw e;
			}
			logger.warn("Failed to delete " + file.getAbsolutePath(), e);
		}
	}
}
