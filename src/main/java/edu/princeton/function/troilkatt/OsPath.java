package edu.princeton.function.troilkatt;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Path and file helpers over java.io.File */
public class OsPath {

	public static String join(String dir, String name) {
		return new File(dir, name).getPath();
	}

	public static String basename(String path) {
		return new File(path).getName();
	}

	public static boolean isdir(String path) {
		return new File(path).isDirectory();
	}

	/** Create directory and its parents. True when the directory exists afterwards */
	public static boolean mkdir(String path) {
		return new File(path).mkdirs() || isdir(path);
	}

	/** Delete a directory and everything below it */
	public static boolean rmdirR(String path) {
		File[] children = new File(path).listFiles();
		if(children != null) {
			for(File c : children) {
				rmdirR(c.getPath());
			}
		}
		return delete(path);
	}

	public static boolean delete(String path) {
		return new File(path).delete();
	}

	/** Copy a file; an existing destination is replaced */
	public static void copy(String src, String dst) throws IOException {
		Files.copy(new File(src).toPath(), new File(dst).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
