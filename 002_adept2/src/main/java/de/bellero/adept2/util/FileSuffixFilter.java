package de.bellero.adept2.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files whose names end with a suffix, such as {@code ".js"}.
 */
public class FileSuffixFilter
implements FilenameFilter {

	private final String suffix;

	/**
	 * @param suffix the end of the accepted names
	 */
	public FileSuffixFilter(final String suffix) {
		this.suffix = suffix;
	}

	@Override
	public boolean accept(final File dir, final String name) {
		return name.endsWith(this.suffix);
	}
}
