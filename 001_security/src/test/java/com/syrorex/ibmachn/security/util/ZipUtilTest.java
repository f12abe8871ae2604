/*
 * Tests ZipUtil in a temporary folder. It zips a folder and a single file and restores nested and
 * empty folders. It also reads an archive with explicit directory entries and refuses an entry
 * whose path climbs out of the target.
 */
package com.syrorex.ibmachn.security.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipUtilTest {

	@TempDir
	Path tmp;

	@Test
	void zipsAndUnzipsFileAndFolderWithEmptySubfolder() throws Exception {
		Path data = Files.createDirectories(tmp.resolve("data/sub"));
		Files.createDirectories(data.resolve("empty"));
		Files.writeString(tmp.resolve("data/a.txt"), "A");
		Files.writeString(data.resolve("b.txt"), "B");
		// Zipping a folder keeps the folder name as the top of each entry path, which is why files
		// come back under out/data.
		ZipUtil.zip(tmp.resolve("data").toString(), tmp.resolve("d.zip").toString());
		ZipUtil.zip(tmp.resolve("data/a.txt").toString(), tmp.resolve("f.zip").toString());

		Path out = tmp.resolve("out");
		Files.createDirectories(out);
		ZipUtil.unzip(tmp.resolve("d.zip").toString(), out.toString());
		assertEquals("A", Files.readString(out.resolve("data/a.txt")));
		assertEquals("B", Files.readString(out.resolve("data/sub/b.txt")));
		assertTrue(Files.isDirectory(out.resolve("data/sub/empty")));
		// The empty folder is restored, and no ___dummy.tmp file is left inside it.
		assertFalse(Files.exists(out.resolve("data/sub/empty/___dummy.tmp")));

		Files.createDirectories(out.resolve("f"));
		// A single-file zip holds just the file name; the target is given here with a trailing
		// slash and is accepted.
		ZipUtil.unzip(tmp.resolve("f.zip").toString(), out.resolve("f").toString() + "/");
		assertEquals("A", Files.readString(out.resolve("f/a.txt")));

		// A hand-built archive with a directory entry d/ ahead of its file checks that unzip
		// accepts directory entries.
		File withDirs = tmp.resolve("dirs.zip").toFile();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(withDirs))) {
			zos.putNextEntry(new ZipEntry("d/"));
			zos.putNextEntry(new ZipEntry("d/c.txt"));
			zos.write('C');
		}
		ZipUtil.unzip(withDirs.getPath(), out.toString());
		assertEquals("C", Files.readString(out.resolve("d/c.txt")));
	}

	@Test
	void refusesEntryOutsideTarget() throws Exception {
		File zip = tmp.resolve("evil.zip").toFile();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			// The ../ entry would resolve beside out; unzip must throw IOException and write
			// nothing outside the target.
			zos.putNextEntry(new ZipEntry("../escaped.txt"));
			zos.write('x');
		}
		Files.createDirectories(tmp.resolve("out"));
		assertThrows(IOException.class, () -> ZipUtil.unzip(zip.getPath(), tmp.resolve("out").toString()));
		assertFalse(Files.exists(tmp.resolve("escaped.txt")));
	}
}
