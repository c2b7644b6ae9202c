/*
 * Copies files and directory trees into a destination folder, deletes a directory tree, and
 * searches a tree for files by extension or name. Copying and deleting both recurse depth-first
 * through private helpers. The search collects absolute paths, which fileExists and countFiles
 * then check or count, and fileExists uses parseFilename to split names into base name and
 * extension.
 */
package com.selnenor.data.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CustomFileHandler {
	
	static Logger logger = LogManager.getLogger(CustomFileHandler.class.getName());
	
	/**
	 * The destination is created first, so it may exist even when the sources are then rejected.
	 * The method stops at the first missing source or copy error and returns false, and anything
	 * already copied stays in place.
	 */
	public static Boolean saveFilesOrFolders(File[] sourceFiles, String destinationPath) {
		Boolean result = false;
		File destinationDir = new File(destinationPath);

		if (!destinationDir.exists()) {
			if (!destinationDir.mkdirs()) {
				logger.warn("Failed to create destination directory.");
				return result;
			}
		}
		if (sourceFiles == null || (sourceFiles.length == 1 && sourceFiles[0] == null)) {
			logger.warn("Source files array is null or contains only null.");
			return result;
		}		

		for (File source : sourceFiles) {
			if (!source.exists()) {
				logger.info("Source file or directory not found: " + source);
				return result; 
			}
			
			try {
				File destination = new File(destinationDir, source.getName());
				if (source.isDirectory()) {
					copyDirectory(source, destination);
				} else {
					copyFile(source, destination);
				}
				logger.info("Successfully copied: " + source);
			} catch (IOException e) {
				logger.error("Error copying " + source + ": " + e.getMessage());
				return result; 
			}
		}
		
		return true;
	}
	
	/**
	 * deleteDirectory removes the contents and then the directory itself, so on success the path
	 * no longer exists.
	 */
	public static boolean deleteFilesOrFolders(String destinationPath) {
		File destinationDir = new File(destinationPath);

		if (!destinationDir.exists()) {
			logger.warn("The destination directory does not exist: " + destinationDir);
			return false;
		}

		try {
			deleteDirectory(destinationDir);
			logger.info("All files and subdirectories in the destination directory have been successfully deleted.");
			return true;
		} catch (IOException e) {
			logger.error("An error occurred while attempting to delete files or subdirectories in: " + destinationDir, e);
			return false;
		}
	}

	/**
	 * An existing destination file is left untouched and counts as success, so repeated copies
	 * never overwrite. Bytes move in 1024-byte chunks until read returns -1 at end of stream.
	 */
	private static void copyFile(File source, File destination) throws IOException {
		if (destination.exists()) {
			logger.info("File already exists at destination: " + destination.getPath());
			return;
		}
		try (FileInputStream in = new FileInputStream(source); FileOutputStream out = new FileOutputStream(destination)) {
			byte[] buf = new byte[1024];
			int length;
			while ((length = in.read(buf)) > 0) {
				out.write(buf, 0, length);
			}
		}
	}

	/**
	 * Each destination directory is created before it is filled, and copyFile's skip rule applies
	 * to every file inside.
	 */
	private static void copyDirectory(File source, File destination) throws IOException {
		if (!destination.exists()) {
			destination.mkdirs();
		}

		for (String fileName : source.list()) {
			File srcFile = new File(source, fileName);
			File destFile = new File(destination, fileName);

			if (srcFile.isDirectory()) {
				copyDirectory(srcFile, destFile);
			} else {
				copyFile(srcFile, destFile);
			}
		}
	}

	/**
	 * Children go first because File.delete fails on a non-empty directory. The first failed
	 * delete throws and stops the walk, leaving the rest in place.
	 */
	private static void deleteDirectory(File directory) throws IOException {
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					deleteDirectory(file);
				} else {
					if (!file.delete()) {
						throw new IOException("Failed to delete file: " + file);
					}
				}
			}
		}
		if (!directory.delete()) {
			throw new IOException("Failed to delete directory: " + directory);
		}
	}
	
	/**
	 * A missing path or a non-directory gives an empty list, not null, and a null extension
	 * matches every file.
	 */
	public static List<String> listFilesInDirectory(String directoryPath, String fileExtension) {
		List<String> fileList = new ArrayList<>();
		File directory = new File(directoryPath);

		if (directory.exists() && directory.isDirectory()) {
			searchFiles(directory, fileList, fileExtension);
		}

		return fileList;
	}

	private static void searchFiles(File directory, List<String> fileList, String fileExtension) {
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					searchFiles(file, fileList, fileExtension);
				} else {
					// The suffix test is case-sensitive, so extension "txt" takes "a.txt" but not
					// "a.TXT".
					if (fileExtension == null || file.getName().endsWith("." + fileExtension)) {
						fileList.add(file.getAbsolutePath());
					}
				}
			}
		}
	}
	
	/**
	 * A file matches when its full name or its base name equals the target, so target "report"
	 * matches "/x/report.pdf".
	 */
	public static boolean fileExists(List<String> fileList, String targetFileName) {
		for (String filePath : fileList) {
			File file = new File(filePath);
			if (file.getName().equals(targetFileName) || parseFilename(new File(filePath).getName())[0].equals(targetFileName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The target's extension narrows the search. "report.csv" lists only .csv files and needs the
	 * exact name, while "report" lists every file and matches any base name "report".
	 */
	public static boolean fileExists(String directoryPath, String targetFileName) {
		String targetFileExtension = parseFilename(targetFileName)[1];
		List<String> fileList = listFilesInDirectory(directoryPath, targetFileExtension);
		return fileExists(fileList, targetFileName);
	}
	
	public static int countFiles(List<String> fileList) {
		return fileList.size();
	}
	
	public static int countFiles(String directoryPath) {
		List<String> fileList = listFilesInDirectory(directoryPath, null);
		return fileList.size();
	}
	
	/**
	 * FilenameUtils drops any leading path and splits at the last dot, so "dir/a.tar.gz" gives
	 * {"a.tar", "gz"} and "notes" gives {"notes", null}.
	 */
	public static String[] parseFilename(String filename) {
		if (filename == null || filename.isEmpty()) {
			return new String[] { filename, null };
		}
		String baseName = FilenameUtils.getBaseName(filename);
		String extension = FilenameUtils.getExtension(filename);

		return new String[] { baseName, extension.isEmpty() ? null : extension };
	}

}
