/*
 * Wraps one emoji as a String built from a Unicode code point. fromCodePoints maps an int array to
 * Emoji objects in the same order.
 */
package com.dravivex.emoji.entity;

import java.io.Serializable;

/**
 * One emoji: the text of its Unicode code point, which the system font draws.
 */
public class Emoji implements Serializable {

	private static final long serialVersionUID = 1L;
	private String emoji;

	public Emoji(int codePoint) {
		// Character.toChars gives two chars for code points above 0xFFFF, so most emoji strings
		// have length 2. An invalid code point throws IllegalArgumentException.
		emoji = new String(Character.toChars(codePoint));
	}

	public static Emoji[] fromCodePoints(int[] codePoints) {
		Emoji[] emojis = new Emoji[codePoints.length];
		for (int i = 0; i < codePoints.length; i++) {
			emojis[i] = new Emoji(codePoints[i]);
		}
		return emojis;
	}

	public String getEmoji() {
		return emoji;
	}

	@Override
	public String toString() {
		return emoji;
	}
}
