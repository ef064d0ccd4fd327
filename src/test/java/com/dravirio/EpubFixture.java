package com.dravirio;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** Writes a small EPUB 2 book into a folder: an .ncx, two XHTML chapters, a picture and a cover.jpg. */
final class EpubFixture {
	private EpubFixture() {}

	static final String SEARCH_WORD = "lighthouse";

	static File write(File dir, String name, boolean withNcx) throws Exception {
		return write(dir, name, withNcx ? "" : null, null);
	}

	/** ncxTail (null: no .ncx) goes after the navMap; chapterTwo, if not null, is chapter two's whole file. */
	static File write(File dir, String name, String ncxTail, String chapterTwo) throws Exception {
		return write(dir, name, ncxTail, "", chapterTwo);
	}

	/** As above, with chapterOneEnd written after chapter one's last paragraph, before its body ends. */
	static File write(File dir, String name, String ncxTail, String chapterOneEnd, String chapterTwo) throws Exception {
		File file = new File(dir, name);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			put(zip, "mimetype", "application/epub+zip".getBytes(StandardCharsets.US_ASCII));
			put(zip, "META-INF/container.xml", ("<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
					+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>").getBytes(StandardCharsets.UTF_8));
			put(zip, "OEBPS/content.opf", ("<?xml version=\"1.0\" encoding=\"utf-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Sea Tales</dc:title><dc:identifier id=\"id\">sea-tales</dc:identifier></metadata>"
					+ "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
					+ "<item id=\"c1\" href=\"chapter1.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"c2\" href=\"chapter2.xhtml\" media-type=\"application/xhtml+xml\"/>"
					+ "<item id=\"pic\" href=\"images/wave.png\" media-type=\"image/png\"/><item id=\"cover\" href=\"cover.jpg\" media-type=\"image/jpeg\"/></manifest>"
					+ "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>").getBytes(StandardCharsets.UTF_8));
			if (ncxTail != null) {
				put(zip, "OEBPS/toc.ncx", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
						+ "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/>"
						+ "<docTitle><text>Sea Tales</text></docTitle><docAuthor><text>A. Sailor</text></docAuthor><navMap>"
						+ "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>Chapter One</text></navLabel><content src=\"chapter1.xhtml\"/></navPoint>"
						+ "<navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>Chapter Two</text></navLabel><content src=\"chapter2.xhtml\"/></navPoint>"
						+ "</navMap>" + ncxTail + "</ncx>").getBytes(StandardCharsets.UTF_8));
			}
			put(zip, "OEBPS/chapter1.xhtml", chapter("Chapter One", "The harbour was quiet in the <em>morning</em>. ", true, chapterOneEnd));
			put(zip, "OEBPS/chapter2.xhtml", chapterTwo != null ? chapterTwo.getBytes(StandardCharsets.UTF_8)
					: chapter("Chapter Two", "At night the " + SEARCH_WORD + " turned its slow beam over the rocks. ", false, ""));
			put(zip, "OEBPS/images/wave.png", image("png", 0x3366cc));
			put(zip, "OEBPS/cover.jpg", image("jpg", 0xcc6633));
		}
		return file;
	}

	private static byte[] chapter(String title, String sentence, boolean withImage, String end) {
		StringBuilder body = new StringBuilder();
		body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>")
				.append(title).append("</title></head><body><h1>").append(title).append("</h1>");
		for (int i = 1; i <= 24; i++) {
			body.append("<p>");
			for (int j = 0; j < 4; j++) {
				body.append(sentence).append("Line ").append(i).append(" goes on, and the sailors talk. ");
			}
			body.append("</p>");
			if (withImage && i == 2) {
				body.append("<p><img src=\"images/wave.png\" alt=\"wave\"/></p>");
			}
		}
		body.append(end).append("</body></html>");
		return body.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] image(String format, int rgb) throws Exception {
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 48; y++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}

	private static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}
}
