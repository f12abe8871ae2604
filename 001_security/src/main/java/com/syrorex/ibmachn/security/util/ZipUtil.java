/*
 * Packs a file or directory tree into a zip archive and unpacks an archive into a directory,
 * logging each step to standard output. unzip walks the entries, rejects any whose resolved path
 * leaves the target directory, creates parent directories through chkDirectory, then copies the
 * data. zip recurses through addFolderToZip and addFileToZip and stores each empty folder as a
 * ___dummy.tmp placeholder entry, which unzip skips, so only the folder is recreated.
 */
package com.syrorex.ibmachn.security.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
	private static void main(String args[]) {
	}
	
	public static void unzip(String src, String desPath) throws IOException { 
		// Backslashes become slashes and a trailing slash is added, because entry names are
		// appended directly to this path and chkDirectory splits on "/".
		desPath = desPath.replace("\\", "/");
		
		if (! desPath.endsWith("/")) {
			desPath += "/";
		}
 		try (ZipFile zipfile = new ZipFile(src)) {
			
			Enumeration zipEntries = zipfile.entries();
			while (zipEntries.hasMoreElements()) {
				ZipEntry zipEntry = (ZipEntry) zipEntries.nextElement();
				extractEntryToFile(zipfile, zipEntry, desPath);
			}
		} catch (IOException e) {
			System.out.println(e.getMessage());
			throw e;
		}
	}
	
	private static void extractEntryToFile(ZipFile zf, ZipEntry ze, String desPath) throws IOException { 
		// reject entries that would be written outside the target directory
		File target = new File(desPath+ze.getName());
		// Canonical paths resolve "..", so an entry named "../x" lands outside the base and is
		// rejected. The second test lets through a path equal to the directory itself.
		String basePath = new File(desPath).getCanonicalPath() + File.separator;
		if (!target.getCanonicalPath().startsWith(basePath) && !(target.getCanonicalPath() + File.separator).equals(basePath)) {
			throw new IOException("zip entry outside target directory: " + ze.getName());
		}
		
		// Parent directories must exist before FileOutputStream opens the file.
		chkDirectory(desPath, ze.getName().trim());
		
		// directory entries are made by chkDirectory; placeholder entries for empty folders are not extracted
		if (ze.isDirectory()) return;
		if (ze.getName().indexOf("___dummy.tmp") != -1) return;
		System.out.println("extract file to..." + ze.getName());
		try (InputStream is = zf.getInputStream(ze); FileOutputStream fos = new FileOutputStream(desPath+ze.getName())) {
			byte[] buff = new byte[2048];
			int n = 0;
			while ((n = is.read(buff)) > 0) {
				fos.write(buff, 0, n);
			}
		}
	}
	
	// creates the directories of an entry path one level at a time
	private static void chkDirectory(String desPath, String path) {
		// The trailing slash of desPath and any leading slashes of path are stripped first, then
		// each segment before a slash is made and the rest is handled recursively. With "out/" and
		// "a/b/c.txt", out/a and then out/a/b are made, and "c.txt" has no slash, so recursion
		// stops without creating the file name.
		if (desPath.endsWith("/")) {
			chkDirectory(desPath.substring(0, desPath.length()-1), path);
		} else if (path.indexOf("/")==0) {
			chkDirectory(desPath, path.substring(1));
		} else if (path.indexOf("/") != -1) {
			String tarDir = path.substring(0, path.indexOf("/"));
			File tar = new File(desPath+"/"+tarDir);
			if (!tar.exists()) {
				System.out.println("create directory..." + tarDir);
				tar.mkdir();
			}
			chkDirectory(desPath + "/" + tarDir, path.substring(tarDir.length()+1));
		}
	}

	public static void zip(String src, String des) throws IOException { 
		ZipOutputStream zip = null; 
		FileOutputStream fos = null;
		boolean isSuccess = false;
		try { 
			fos = new FileOutputStream(des);
			zip = new ZipOutputStream(fos);
			if (new File(src).isDirectory()) {
				addFolderToZip("", src, zip);
			} else {
				addFileToZip("", src, zip);
			}
			
			isSuccess = true;
			zip.flush();
			zip.close();
			
		} catch (IOException e) {
			System.out.println("zip(IOException):" + e.getMessage());
			throw e;
		} finally {
			try {
				fos.flush();
				fos.close();
			} catch (IOException e) {
				System.out.println("zip(IOException):" + e.getMessage());
				throw e;
			}
			
			// If a step before isSuccess is set fails, the partly written archive is deleted.
			if (isSuccess == false) {
				(new File(des)).delete();
			}
		}
	} 
	
	private static void addFileToZip(String path, String srcFile, ZipOutputStream zip) 
			throws IOException {
		
		File file = new File(srcFile);
		if (file.isDirectory()) {
			addFolderToZip(path, srcFile, zip);
		} else {
			byte[] buf = new byte[4096];
			int len;
			
			FileInputStream in = new FileInputStream(srcFile);
			
			System.out.println("add file from..." + file.getName());
			
			String usePath;
			// Entry names join the folder path and the file name with "/", for example
			// "data/x.txt".
			if (path.length() > 0) {
				usePath = path + "/";
			} else {
				usePath = "";
			}
			try {
				zip.putNextEntry(new ZipEntry(usePath+file.getName()));
				while ((len = in.read(buf)) > 0) {
					zip.write(buf, 0, len);
				}
			} finally {
				in.close();
			}
		}
	}

	private static void addFolderToZip(String path, String srcFolder, ZipOutputStream zip) 
			throws IOException {
		
		File folder = new File(srcFolder);
		// an empty folder is stored as a placeholder entry
		if (folder.list().length == 0) {
			System.out.println("addEmptyFolderToZip:"+ folder.getName());
			// With an empty path this name starts with "/", and chkDirectory strips that leading
			// slash on unzip.
			zip.putNextEntry(new ZipEntry(path+"/"+folder.getName()+"/___dummy.tmp"));
			return;
		}
		
		for (int i = 0; i < folder.list().length; i++) {
			String fileName = folder.list()[i];
			
			// At the top level the children get the folder's own name as their path, so zipping
			// folder data that holds x.txt gives the entry data/x.txt.
			if (path.equals("")) {
				addFileToZip(folder.getName(), srcFolder + "/" + fileName, zip);
			} else {
				addFileToZip(path + "/" + folder.getName() , srcFolder + "/" + fileName, zip);
			}
		}
	}
	
}
