package com.fenrora.core.util;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;
import java.util.Set;

/**
 * Lets through folders and the files whose lower-case extension (with the dot) is in the set.
 * Hidden entries pass only when showHidden is set; with a minimum size, smaller files are left out.
 */
public class ExtensionFileFilter implements FileFilter {

	private final Set<String> extensions;
	private final long minBytes;
	private final boolean showHidden;

	public ExtensionFileFilter(Set<String> extensions, long minBytes) {
		this.extensions = extensions;
		this.minBytes = minBytes;
		this.showHidden = false;
	}

	public ExtensionFileFilter(Set<String> extensions, boolean showHidden) {
		this.extensions = extensions;
		this.minBytes = 0;
		this.showHidden = showHidden;
	}

	@Override
	public boolean accept(File file) {
		if (!showHidden && file.getName().startsWith(".")) {
			return false;
		}
		if (file.isDirectory()) {
			return true;
		}
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		if (dot < 0 || !extensions.contains(name.substring(dot).toLowerCase(Locale.US))) {
			return false;
		}
		return file.length() >= minBytes;
	}
}
