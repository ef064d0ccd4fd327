// Stand-in for an unserved zip library: an entry to write, handing on to java.util.zip.
package org.amse.ys.zip;

public class ZipEntry extends java.util.zip.ZipEntry {

	public ZipEntry(String name) {
		super(name);
	}
}
