/*
 * Holds the three strings of a browser row, set once in the constructor and read back unchanged
 * through the getters; the class has no setters or other behaviour.
 */
package com.alromex.player;

/**
 * One row of the folder browser: the entry's name, its type ("file" or "folder") and its size text,
 * which is empty for folders.
 */
public class FileEntry {
	private String name;
	private String type;
	private String sizeText;

	public FileEntry(String name, String type, String sizeText) {
		this.name = name;
		this.type = type;
		this.sizeText = sizeText;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getSizeText() {
		return sizeText;
	}
}
