package com.fenrora.util;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files folders first, then by name ignoring case; order -1 reverses the names.
 */
public class FileComparator implements Comparator<File> {

	private final int order;

	public FileComparator() {
		this(1);
	}

	public FileComparator(int order) {
		this.order = order < 0 ? -1 : 1;
	}

	@Override
	public int compare(File a, File b) {
		if (a.isDirectory() != b.isDirectory()) {
			return a.isDirectory() ? -1 : 1;
		}
		return order * a.getName().compareToIgnoreCase(b.getName());
	}
}
