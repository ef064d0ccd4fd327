package com.fenrora.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the test archives: a .zip through java.util.zip, and a .rar (RAR 4, entries stored
 * uncompressed), since no tool on this machine makes .rar files.
 */
public final class TestArchives {
	private TestArchives() {}

	public static File zip(File file, String[] names, String[] texts) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		for (int i = 0; i < names.length; i++) {
			out.putNextEntry(new ZipEntry(names[i]));
			out.write(texts[i].getBytes("UTF-8"));
			out.closeEntry();
		}
		out.close();
		return file;
	}

	public static File rar(File file, String[] names, String[] texts) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00});
		ByteArrayOutputStream main = new ByteArrayOutputStream();
		main.write(0x73);
		le(main, 0, 2);
		le(main, 13, 2);
		le(main, 0, 6);
		block(out, main.toByteArray());
		for (int i = 0; i < names.length; i++) {
			// a name ending in a backslash is a folder
			boolean dir = names[i].endsWith("\\");
			byte[] name = names[i].substring(0, names[i].length() - (dir ? 1 : 0)).getBytes("UTF-8");
			byte[] data = texts[i].getBytes("UTF-8");
			CRC32 crc = new CRC32();
			crc.update(data);
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			head.write(0x74);
			le(head, dir ? 0x80E0 : 0x8000, 2);
			le(head, 32 + name.length, 2);
			le(head, data.length, 4);
			le(head, data.length, 4);
			head.write(0);
			le(head, crc.getValue(), 4);
			le(head, 0x21000000L, 4);
			head.write(20);
			head.write(0x30);
			le(head, name.length, 2);
			le(head, dir ? 0x10 : 0x20, 4);
			head.write(name);
			block(out, head.toByteArray());
			out.write(data);
		}
		out.write(new byte[] {(byte) 0xC4, 0x3D, 0x7B, 0x00, 0x40, 0x07, 0x00});
		FileOutputStream f = new FileOutputStream(file);
		f.write(out.toByteArray());
		f.close();
		return file;
	}

	private static void le(ByteArrayOutputStream o, long v, int n) {
		for (int i = 0; i < n; i++) {
			o.write((int) (v >>> (8 * i)) & 0xFF);
		}
	}

	private static void block(ByteArrayOutputStream out, byte[] body) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(body);
		le(out, crc.getValue() & 0xFFFF, 2);
		out.write(body);
	}
}
