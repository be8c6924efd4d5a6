package com.android.tcplugins.FileSystem;

public final class StringBuilders {

	/** Gives initialized mutable accumulator started with given text. */
	public static StringBuilder builderOf(String name) {
		// A null name appends the text "null".
		return new StringBuilder()
		.append(name);
	}
}
