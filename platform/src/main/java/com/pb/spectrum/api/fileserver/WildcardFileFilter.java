package com.pb.spectrum.api.fileserver;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Accepts names matching a wildcard pattern, where * stands for any characters and ? for one.
 * Several patterns may be given separated by ';'. A null or empty pattern accepts every name.
 * Directories are always accepted, so they can still be browsed.
 */
public class WildcardFileFilter implements FileFilter {

	private final Pattern pattern;

	public WildcardFileFilter(String wildcard) {
		if (wildcard == null || wildcard.trim().length() == 0) {
			pattern = null;
			return;
		}
		StringBuilder regex = new StringBuilder();
		for (String part : wildcard.split(";")) {
			if (regex.length() > 0) {
				regex.append('|');
			}
			for (char c : part.trim().toCharArray()) {
				if (c == '*') {
					regex.append(".*");
				} else if (c == '?') {
					regex.append('.');
				} else {
					regex.append(Pattern.quote(String.valueOf(c)));
				}
			}
		}
		boolean windows = File.separatorChar == '\\';
		pattern = Pattern.compile(regex.toString(), windows ? Pattern.CASE_INSENSITIVE : 0);
	}

	public boolean accept(String name) {
		return pattern == null || (name != null && pattern.matcher(name).matches());
	}

	@Override
	public boolean accept(File file) {
		return file.isDirectory() || accept(file.getName());
	}
}
