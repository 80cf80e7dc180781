// Stand-in for Brigadier's StringReader (not the real library): only what the mod calls.
package com.mojang.brigadier;

public class StringReader {
	private final String s;
	private int c;
	public StringReader(String s) { this.s = s; }
	public String getString() { return s; }
	public int getCursor() { return c; }
	public void setCursor(int c) { this.c = c; }
	public boolean canRead() { return c < s.length(); }
	public char peek() { return s.charAt(c); }
	public void skip() { c++; }
	public String getRemaining() { return s.substring(c); }
	/**
	 * Reads to whitespace; Brigadier stops at any char besides letters, digits and _-.+
	 */
	public String readUnquotedString() {
		int start = c;
		while (canRead() && !Character.isWhitespace(peek())) c++;
		return s.substring(start, c);
	}
	public void skipWhitespace() { while (canRead() && Character.isWhitespace(peek())) c++; }
}
