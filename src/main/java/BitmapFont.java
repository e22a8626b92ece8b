/*
 * Measures and draws text with either a MIDP system font or a pixel font cut from a texture. The
 * constructor decodes a 64-bit descriptor and takes one of two paths. The system path sets font,
 * and the measuring and drawing methods branch on whether font is null. The pixel path reads glyph
 * metrics and merges the primary and extra char lists into one lookup table. drawClipped does
 * layout and drawing for every draw method, and wrapText breaks lines using the same per-char
 * widths.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
	/**
	 * For a system font this is the font height plus leading and paddingTop; for a pixel font it
	 * comes straight from the data header.
	 */
	private int lineHeight;
	private int paddingTop;
	private boolean shadow;

	// ================= System Font =================

	private Font font;
	/**
	 * Text colour for the system font; the value 0xFFFFFE leaves the Graphics colour as the caller
	 * set it.
	 */
	private int color;

	// ================= Pixel Font =================

	private Slot glyphs;
	private int baseline;
	private int letterSpacing;
	private int glyphCount;

	/**
	 * Entry k of glyphIndexes encodes where charCodes[k] lives: i+1 for primary glyph i, -j-1 for
	 * extra entry j, so 0 is left to mean no glyph.
	 */
	private int[] charCodes;
	private int[] glyphIndexes;

	private short[] glyphX;
	private short[] glyphY;

	private byte[] glyphWidth;
	private byte[] glyphHeight;
	private byte[] glyphOffsetX;
	private byte[] glyphOffsetY;
	private byte[] glyphAdvance;
	private byte[] extraCodes;
	private byte[] extraWidths;

	static {
		"\u010d\u010c\u017e\u017d\u016f\u016e\u0159\u0158\u00e9\u00c9\u00e0\u00c0\u00f3\u00d3\u00e7\u00c7\u00e3\u00c3\u00e1\u00c1\u00fa\u00da\u00ed\u00cd\u00f1\u00d1\u00e2\u00c2\u00ea\u00ca\u00ee\u00ce\u00f4\u00d4\u00fb\u00db\u00f6\u00d6\u00e8\u00c8\u00f2\u00d2\u00fc\u00dc\u00e4\u00c4\u00f5\u00d5\u00f9\u00d9\u00ec\u00cc"
				.toCharArray();
	}

	public BitmapFont(long descriptor) {
		// The high 24 bits select the font kind: all ones means a system font, whose colour takes
		// bits 16 to 39; anything else makes the high 32 bits the texture resource id, with the low
		// 32 bits giving the data resource id.
		int resourceId = (int) (descriptor >>> 32);

		// Bits 32 to 39 are ignored by this test, since they belong to the colour field.
		if ((resourceId | 0xFF) == 0xFFFFFFFF) {
			// A system font.

			int face = (int) (descriptor & 0x60L);
            // The masks line up with the MIDP Font constants: face 0, 32 or 64, style bits 1, 2
            // and 4, size 0, 8 or 16.
            int style = (int) (descriptor & 0x0007L);
            int size  = (int) (descriptor & 0x0018L);

            // The colour: 24 bits, bits 16 to 39.
            color = (int) ((descriptor & 0x0000FFFFFF0000L) >> 16);

            // Padding and leading.
            paddingTop = (int) ((descriptor & 0x00000000F000L) >> 12);
            // Padding and leading are 4-bit fields, so each is 0 to 15 pixels.
            int lead = (int) ((descriptor & 0x000000000F00L) >> 8);

            // The shadow flag, bit 7.
            shadow = (descriptor & 0x80L) != 0;

			font = Font.getFont(face, style, size);

			// With height 14, leading 2 and padding 1, lines are 17 pixels apart and the baseline
			// sits one pixel below the font's own.
			this.lineHeight = font.getHeight() + lead + paddingTop;
			this.baseline = font.getBaselinePosition() + paddingTop;

			font.charWidth('W');
		} else {
			// A pixel font resource.
			loadGlyphs(resourceId, (int) (descriptor & 0xFFFFFFFFL));
		}
	}

	/**
	 * The data stream is read strictly in order, so any change to the file layout must be mirrored
	 * here field by field.
	 */
	private void loadGlyphs(int textureResourceId, int dataResourceId) {
		try {
			this.glyphs = new Slot(AssetLoader.load(textureResourceId));

			DataInputStream in = new DataInputStream(ResourceIO.open(dataResourceId));

			// Data file header; the first four bytes are skipped.
			in.readUnsignedByte();
			in.readUnsignedByte();
			in.readUnsignedByte();
			in.readUnsignedByte();
			this.baseline = in.readUnsignedByte();
			this.lineHeight = in.readUnsignedByte();
			// Baseline and line height are unsigned bytes, while letterSpacing is signed, so it
			// can pull glyphs closer together.
			this.letterSpacing = in.readByte();
			in.readByte();

			int primaryCount = in.readUnsignedShort();
			int extraCount = in.readUnsignedShort();

			this.glyphCount = primaryCount + extraCount;

			this.charCodes = new int[glyphCount];
			this.glyphIndexes = new int[glyphCount];
			// Per-glyph geometry exists only for primary chars; extra chars have just a width and
			// are never drawn.
			this.glyphX = new short[primaryCount];
			this.glyphY = new short[primaryCount];
			this.glyphWidth = new byte[primaryCount];
			this.glyphHeight = new byte[primaryCount];
			this.glyphOffsetX = new byte[primaryCount];
			this.glyphOffsetY = new byte[primaryCount];
			this.glyphAdvance = new byte[primaryCount];
			this.extraCodes = new byte[extraCount];
			this.extraWidths = new byte[extraCount];

			// Read order: the primary chars as a UTF string, their glyph data, the extra chars as a UTF
			// string, then their widths.
			char[] primaryList = in.readUTF().toCharArray();

			// Each primary record is ten bytes: two shorts for the source position, five metric
			// bytes and one unused byte.
			for (int i = 0; i < primaryCount; i++) {
				glyphX[i] = in.readShort();
				glyphY[i] = in.readShort();
				glyphWidth[i] = in.readByte();
				glyphHeight[i] = in.readByte();
				glyphOffsetX[i] = in.readByte();
				glyphOffsetY[i] = in.readByte();
				glyphAdvance[i] = in.readByte();
				in.readByte(); // skipped
			}

			char[] extraList = in.readUTF().toCharArray();

			for (int i = 0; i < extraCount; i++) {
				extraCodes[i] = in.readByte();
				extraWidths[i] = in.readByte();
			}

			in.close();

			// Merge sort to combine primary and extra characters
			int primaryIndex = 0, extraIndex = 0, combinedIndex = 0;

			// Both UTF lists must already be ascending for the result to be sorted; on equal chars
			// the extra entry is taken first. Primary "AC" and extra "B" give codes A, B, C and
			// indexes 1, -1, 2.
			while (combinedIndex < glyphCount) {
				if (extraIndex != extraCount && (primaryIndex >= primaryCount || primaryList[primaryIndex] >= extraList[extraIndex])) {
					glyphIndexes[combinedIndex] = -extraIndex - 1;
					charCodes[combinedIndex++] = extraList[extraIndex++];
				} else {
					glyphIndexes[combinedIndex] = primaryIndex + 1;
					charCodes[combinedIndex++] = primaryList[primaryIndex++];
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A negative search result yields 0, which callers treat as a char with no glyph and no width.
	 */
	private int glyphIndex(char ch) {
		// Search on combined sorted char array
		int pos = ArrayUtil.search(charCodes, ch, -1, glyphCount - 1);
		return pos >= 0 ? glyphIndexes[pos] : 0;
	}

	public final int getLineHeight() {
		return lineHeight;
	}

	public final int getStringWidth(String str) {
		int length = str.length();
		if (font != null) return font.substringWidth(str, 0, length);

		int w = 0;
		if (str != null) {
		for (int i = 0; i < length; i++) w += this.charWidth(str.charAt(i));
		}
		return w;
	}

	/**
	 * A primary glyph with advance 5 and letterSpacing 1 gives 6; extra entries return their
	 * stored width without letterSpacing; unknown chars give 0.
	 */
	private int charWidth(char ch) {
		if (font != null) return font.charWidth(ch);

		// Control characters: 1 takes no space, 2 takes one pixel.
		if (ch == 1) return 0;
		if (ch == 2) return 1;

		int width = 0;
		int idx = glyphIndex(ch);

		if (idx > 0) {
			width = glyphAdvance[idx - 1] + letterSpacing;
		} else if (idx < 0) {
			width = extraWidths[-1 - idx];
		}
		return width;
	}

	private int measureChars(char[] chars, int offset, int length) {
		int w = 0;
		int end = offset + length;
		for (int i = offset; i < end; i++) w += this.charWidth(chars[i]);
		return w;
	}

	public final int getCharsWidth(char[] chars) {
		return this.measureChars(chars, 0, chars.length);
	}

	public final void drawString(Graphics g, String str, int anchorX, int anchorY, int alignment) {
		this.drawClipped(g, str.toCharArray(), 0, str.length(), anchorX, anchorY, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), alignment);
	}

	public final void drawChars(Graphics g, char[] chars, int anchorX, int anchorY) {
		this.drawClipped(g, chars, 0, chars.length, anchorX, anchorY, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * The clip rectangle starts at 0,0, not at the anchor, and only limits pixel glyphs, since the
	 * system-font path ignores the clip arguments.
	 */
	public final void drawStringClipped(Graphics g, String str, int anchorX, int anchorY, int maxW, int maxH) {
		this.drawClipped(g, str.toCharArray(), 0, str.length(), anchorX, anchorY, 0, 0, maxW, maxH, Graphics.HCENTER | Graphics.TOP);
	}

	public final void drawClipped(Graphics g, char[] chars, int offset, int length, int anchorX, int anchorY,
			int clipX, int clipY, int clipW, int clipH, int alignment) {
		// Save and restore stay paired because any exception in the try is caught before the
		// restore below, while setClip, setFont and setColor change g in between.
		GraphicsState.save(g);
		try {
			int baseAnchorY = anchorY + this.paddingTop;

			// ================= System font =================
			if (font != null) {
				int w = measureChars(chars, offset, length);

				// Alignment is applied by hand and drawing then uses LEFT|TOP; a 40-pixel run
				// centred on x=100 starts at x=80.
				if ((alignment & Graphics.HCENTER) > 0) anchorX -= (w >> 1);
				else if ((alignment & Graphics.RIGHT) > 0) anchorX -= w;

				// BOTTOM and BASELINE are tested separately here, so both offsets apply if both
				// bits are set; the pixel path uses one chain.
				if ((alignment & Graphics.BOTTOM) > 0) baseAnchorY -= this.lineHeight;
				if ((alignment & Graphics.BASELINE) > 0) baseAnchorY -= this.baseline;
				else if ((alignment & Graphics.VCENTER) > 0) baseAnchorY -= lineHeight >> 1;

				g.setFont(font);
				// The black shadow is drawn first and the caller's colour is put back, so the main
				// text keeps it unless color overrides.
				if (this.shadow) {
					int currentColor = g.getColor();
					g.setColor(0x000000);
					g.drawChars(chars, offset, length, anchorX + 1, baseAnchorY + 1, Graphics.LEFT | Graphics.TOP);
					g.setColor(currentColor);
				}
				if (this.color != 0xFFFFFE) {
					g.setColor(this.color);
				}
				g.drawChars(chars, offset, length, anchorX, baseAnchorY, Graphics.LEFT | Graphics.TOP);
			} else {
				// ================= Pixel font =================
				int w = measureChars(chars, offset, length);

				if ((alignment & Graphics.HCENTER) != 0) anchorX -= (w >> 1);
				else if ((alignment & Graphics.RIGHT) != 0) anchorX -= w;

				if ((alignment & Graphics.BOTTOM) != 0) baseAnchorY -= this.lineHeight;
				else if ((alignment & Graphics.BASELINE) != 0) baseAnchorY -= this.baseline;
				else if ((alignment & Graphics.VCENTER) > 0) baseAnchorY -= lineHeight >> 1;

				int end = offset + length;

				for (int i = offset; i < end; i++) {
					// Spacing control characters
					if (chars[i] == 1) continue;
					if (chars[i] == 2) { anchorX += 1; continue; }

					int idx = glyphIndex(chars[i]);

					if (idx > 0) {
						idx--; // Offset view for glyph arrays
						byte gw = glyphWidth[idx], gh = glyphHeight[idx], goffx = glyphOffsetX[idx], goffy = glyphOffsetY[idx], gadv = glyphAdvance[idx];

						// Basic Clip Checks (Skip if outside bounds)
						int cx1 = anchorX + goffx;
						int cy1 = baseAnchorY + goffy;
						int clipX2 = Math.max(cx1, clipX);
						int clipY2 = Math.max(cy1, clipY);
						int clipW2 = ((clipW < 0) ? cx1 + gw : Math.min(cx1 + gw, clipX + clipW)) - clipX2;
						int clipH2 = ((clipH < 0) ? cy1 + gh : Math.min(cy1 + gh, clipY + clipH)) - clipY2;
						
						if (clipW2 > 0 && clipH2 > 0) {
							g.setClip(clipX2, clipY2, clipW2, clipH2);
							// The texture is offset by the glyph's source position so its cell
							// lands at cx1, cy1, and the clip just set hides neighbouring glyphs.
							glyphs.paint(g, anchorX + goffx - glyphX[idx], baseAnchorY + goffy - glyphY[idx]);
						}

						// The pen advances even when the glyph was clipped away, so later glyphs
						// keep their positions.
						anchorX += gadv + letterSpacing;
					} else if (idx < 0) anchorX += extraWidths[-1 - idx];
				}
			}
		} catch (Exception e) {
		}
		GraphicsState.restore(g);
	}

	/**
	 * Returns the text, then per-line start offsets, lengths and pixel widths, each value stored
	 * as one char. Lines break at newlines, at a space or char 3, 11 or 12, or mid-word when one
	 * word alone is too wide.
	 */
	public final char[][] wrapText(String inputStr, int screenWidth) {
		int lastWordEndIdx = 0;
		int currentLineWidth = 0;
		int lineStartIdx = 0;
		int pos = 0;

		int maxLen = inputStr.length();
		StringBuffer lineWidths = new StringBuffer(200), lineOffsets = new StringBuffer(200),
				lineLengths = new StringBuffer(200);

		char[] strChars = inputStr.toCharArray();

		while (pos < maxLen) {
			char c = strChars[pos];

			// The spacing characters 3, 11 and 12 are skipped at the start of a line.
			if ((c == 3 || c == 11 || c == 12) && currentLineWidth == 0) { pos++; continue; }

			if (c == ' ' || c == 3 || c == 11 || c == 12) lastWordEndIdx = pos;

			// A newline ends the line without counting itself in length or width.
			if (c == '\n') {
				lineOffsets.append((char) lineStartIdx);
				lineLengths.append((char) (pos - lineStartIdx));
				lineWidths.append((char) currentLineWidth);
				currentLineWidth = 0;
				pos++;
				lastWordEndIdx = pos;
				lineStartIdx = pos;
				continue;
			}

			int widthBefore = currentLineWidth;
			currentLineWidth += charWidth(c);

			// The test is >=, so a line exactly screenWidth wide is broken too.
			if (currentLineWidth >= screenWidth) {
				lineOffsets.append((char) lineStartIdx);

				// A word longer than the width is split.
				if (lineStartIdx == lastWordEndIdx) {
					lineWidths.append((char) widthBefore);
					lineLengths.append((char) (pos - lineStartIdx));
					lastWordEndIdx = pos;
					currentLineWidth = charWidth(c);
				} else {
					// Breaks at the last break point; only a space is dropped from the next line.
					// With width 20, 5-pixel chars and "ab cd", reaching c gives a line at 0,
					// length 2, width 10, and c starts the next at width 5.
					lineLengths.append((char) (lastWordEndIdx - lineStartIdx));
					lineWidths.append((char) measureChars(strChars, lineStartIdx, lastWordEndIdx - lineStartIdx));
					if (strChars[lastWordEndIdx] == ' ') lastWordEndIdx++;
					currentLineWidth = measureChars(strChars, lastWordEndIdx, pos + 1 - lastWordEndIdx);
				}

				lineStartIdx = lastWordEndIdx;
			}
			pos++;
		}

		//Add the remaining string as "last line"
		if (maxLen - lineStartIdx > 0) {
			lineOffsets.append((char) lineStartIdx);
			lineLengths.append((char) (maxLen - lineStartIdx) );
			lineWidths.append((char) measureChars(strChars, lineStartIdx, maxLen - lineStartIdx));
		}

		return new char[][] {
			strChars,
			lineOffsets.toString().toCharArray(),
			lineLengths.toString().toCharArray(),
			lineWidths.toString().toCharArray()
		};
	}
	
}
