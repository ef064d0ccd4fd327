package com.fenrora.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Book files for the reader tests, written into a temp folder. */
final class Books {
	private Books() {}

	static String text(int paragraphs) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < paragraphs; i++) {
			sb.append("第").append(i).append("段 春眠不觉晓，处处闻啼鸟。夜来风雨声，花落知多少。hello world ").append(i).append("\n");
		}
		return sb.toString();
	}

	static File write(File dir, String name, byte[] bom, String text, String charset) throws Exception {
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(bom);
		out.write(text.getBytes(Charset.forName(charset)));
		out.close();
		return f;
	}

	private static void le16(ByteArrayOutputStream o, int v) {
		o.write(v & 0xff);
		o.write((v >> 8) & 0xff);
	}

	private static void le32(ByteArrayOutputStream o, int v) {
		le16(o, v);
		le16(o, v >>> 16);
	}

	private static void head(ByteArrayOutputStream o, int type, byte[] data) {
		o.write(0x23);
		le16(o, type);
		o.write(0);
		o.write(data.length + 5);
		o.write(data, 0, data.length);
	}

	private static byte[] utf16(String s) {
		return s.getBytes(Charset.forName("UTF-16LE"));
	}

	/** A UMD book as UmdDocument.parseHeader reads it: bookType 1 text (blocks of zlib'd UTF-16LE), 2 pictures. */
	static File umd(File dir, String name, int bookType, String[] titles, String[] chapters, byte[][] pictures) throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		le32(o, 0xde9a9b89);
		o.write(0x23); le16(o, 0x01); o.write(0); o.write(8); o.write(bookType); le16(o, 0);
		head(o, 0x02, utf16(name));
		head(o, 0x03, utf16("tester"));
		if (bookType == 1) {
			StringBuilder all = new StringBuilder();
			int[] offsets = new int[chapters.length];
			for (int i = 0; i < chapters.length; i++) {
				offsets[i] = utf16(all.toString()).length;
				all.append(chapters[i]);
			}
			byte[] content = utf16(all.toString());
			o.write(0x23); le16(o, 0x0b); o.write(0); o.write(9); le32(o, content.length);
			head(o, 0x83, new byte[] {1, 2, 3, 4});
			o.write(0x24); le32(o, 1); le32(o, 9 + 4 * offsets.length);
			for (int off : offsets) le32(o, off);
			head(o, 0x84, new byte[] {5, 6, 7, 8});
			ByteArrayOutputStream t = new ByteArrayOutputStream();
			for (String title : titles) {
				byte[] b = utf16(title);
				t.write(b.length);
				t.write(b, 0, b.length);
			}
			o.write(0x24); le32(o, 2); le32(o, 9 + t.size());
			o.write(t.toByteArray(), 0, t.size());
			for (int start = 0; start < content.length; start += 0x8000) {
				Deflater d = new Deflater();
				d.setInput(content, start, Math.min(0x8000, content.length - start));
				d.finish();
				byte[] buf = new byte[0x10000];
				int n = d.deflate(buf);
				d.end();
				o.write(0x24); le32(o, 3 + start); le32(o, 9 + n);
				o.write(buf, 0, n);
			}
		} else {
			o.write(0x23); le16(o, 0x0b); o.write(0); o.write(9); le32(o, pictures.length);
			for (int i = 0; i < pictures.length; i++) {
				o.write(0x24); le32(o, 10 + i); le32(o, 9 + pictures[i].length);
				o.write(pictures[i], 0, pictures[i].length);
			}
		}
		File f = new File(dir, name + ".umd");
		FileOutputStream out = new FileOutputStream(f);
		out.write(o.toByteArray());
		out.close();
		return f;
	}

	/** A small EPUB: container.xml, an OPF with two chapters and an NCX. */
	static File epub(File dir, String name) throws Exception {
		return epub(dir, name, "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>One</text></navLabel><content src=\"c1.xhtml\"/></navPoint>"
				+ "<navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>Two</text></navLabel><content src=\"c2.xhtml\"/></navPoint>");
	}

	/** The same EPUB with the NCX's navMap holding navPoints. */
	static File epub(File dir, String name, String navPoints) throws Exception {
		File f = new File(dir, name + ".epub");
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f));
		put(z, "mimetype", "application/epub+zip");
		put(z, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
		put(z, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + name + "</dc:title><dc:creator>tester</dc:creator></metadata>"
				+ "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/><item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"c2\" href=\"c2.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
				+ "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
		put(z, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><navMap>"
				+ navPoints + "</navMap></ncx>");
		put(z, "OEBPS/c1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>One</title></head><body><h1>One</h1><p>" + text(20) + "</p></body></html>");
		put(z, "OEBPS/c2.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Two</title></head><body><h1>Two</h1><p>second chapter&nbsp;text</p></body></html>");
		z.close();
		return f;
	}

	private static void put(ZipOutputStream z, String name, String text) throws Exception {
		z.putNextEntry(new ZipEntry(name));
		z.write(text.getBytes("UTF-8"));
		z.closeEntry();
	}
}
