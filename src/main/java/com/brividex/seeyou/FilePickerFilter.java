package com.brividex.seeyou;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts files whose name ends with one of the extensions, regardless of case (".IGC" accepts
 * a.igc). Folders are not accepted: the callers list them separately.
 */
public class FilePickerFilter implements FileFilter {
	String[] extensions;

	public FilePickerFilter(String[] extensions) {
		this.extensions = extensions;
	}

	@Override
	public boolean accept(File file) {
		if (file.isDirectory())
			return false;
		String name = file.getName();
		for (String ext : extensions) {
			if (name.regionMatches(true, name.length() - ext.length(), ext, 0, ext.length()))
				return true;
		}
		return false;
	}
}
