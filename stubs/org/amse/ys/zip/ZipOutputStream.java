// Stand-in for an unserved zip library: a zip writer, handing on to java.util.zip.
package org.amse.ys.zip;

import java.io.OutputStream;

public class ZipOutputStream extends java.util.zip.ZipOutputStream {

	public ZipOutputStream(OutputStream out) {
		super(out);
	}
}
