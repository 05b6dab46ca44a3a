/*
 * Accepts a file when its modification time lies after referenceTime or more than maxAgeMillis
 * before it; with reference 10000 and max 3000, times 6000 and 12000 pass and 8000 does not.
 */
package unnamed;

import java.io.File;
import java.io.FileFilter;

public final class FileAgeFilter implements FileFilter {
	private final long referenceTime;
	private final long maxAgeMillis;

	public FileAgeFilter(final long referenceTime, final long maxAgeMillis) {
		this.referenceTime = referenceTime;
		this.maxAgeMillis = maxAgeMillis;
	}

	@Override
	public final boolean accept(final File file) {
		final long fileTime = file.lastModified();
		return fileTime > this.referenceTime
				|| this.referenceTime - fileTime > this.maxAgeMillis;
	}
}
