/*
 * Draws text from a glyph sheet bitmap instead of a platform font. The sheet is either a fixed
 * grid of columns by rows, or a strip whose top pixel row marks each glyph start in the color of
 * its first pixel. Each character has its case mapped and firstChar subtracted, and an index
 * outside the cells becomes 0. drawGlyph then copies that sheet region at native height or scales
 * it to the requested one. scaleGlyphs resizes the sheet and every metric in 16.16 fixed point.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 将字符集位图拆分为字形 <br>
 * 随后可以使用{Bitmap}和句柄而不是{Font}对象来显示文本
 */
public final class TextRenderer {
	private boolean fixedWidth;
	private int columnCount, rowCount;
	private int firstChar, caseMode;
	private int cellCount;
	private Bitmap glyphSheet;
	/**
	 * Cell width for fixed sheets; 0 for proportional ones, whose widths are in glyphWidths.
	 */
	private int cellAdvance;
	private int[] glyphStarts;
	private int[] glyphWidths;

	private int lineHeight;
	/**
	 * Source row where glyph pixels start: 1 on proportional sheets, whose row 0 holds the
	 * markers, else 0.
	 */
	private int glyphTop;

	/**
	 * 根据指定的参数进行字形初始化；非等宽字符集的首行像素以相同颜色标记各字形的起点
	 *
	 * @param charset  字符集图像 <br>
	 * @param columns  字符集图像的列数
	 * @param rows     字符集图像的行数
	 * @param textCase 大小写转换方式
	 * @param first    第一个字符
	 * @param unused   未使用
	 * @param fixed    等宽字符集<code>true</code> <br>
	 *                 或<code>false</code> 为比例空间字符集 <br>
	 */
	public TextRenderer(Bitmap charset, int columns, int rows, int textCase, int first, int unused, boolean fixed) {
		initGlyphs(charset, columns, rows, textCase, first, fixed);
	}

	private void initGlyphs(Bitmap charset, int columns, int rows, int textCase,
			int first, boolean fixed) {
		if (Bitmap.keepSource) charset.ensureImage();
		rowCount = rows;
		columnCount = columns;
		firstChar = first;
		caseMode = textCase;
		fixedWidth = fixed;
		glyphSheet = charset;
		cellCount = rowCount * columnCount;

		if (!fixedWidth) {
			cellAdvance = 0;
			// The first row holds the markers, so the line height is one less and glyphs are read
			// from row 1 (glyphTop).
			lineHeight = glyphSheet.height - 1;
			glyphStarts = new int[cellCount];
			glyphWidths = new int[cellCount];
			glyphTop = 1;
		} else {
			cellAdvance = glyphSheet.width / columns;
			lineHeight = glyphSheet.height / rows;
			glyphStarts = null;
			glyphWidths = null;
			glyphTop = 0;
		}
	
		if (!fixedWidth) {
			int number = 0, position = 0;
			// Every top-row pixel equal to the first one starts a glyph; scanning stops once
			// cellCount starts are found or the row ends.
			int stripeColor = glyphSheet.pixels[glyphSheet.pixelOffset];
	
			do {
				if (glyphSheet.pixels[glyphSheet.pixelOffset + position] == stripeColor) {
					glyphStarts[number++] = position;
				}
				position++;
			} while (number < cellCount && position < glyphSheet.width);
		
			for (int i = 0; i < cellCount; i++) {
				int start = glyphStarts[i];
				// Each width runs to the next start, and the last to the sheet edge: starts 0, 5,
				// 12 on a 20-pixel sheet give widths 5, 7, 8.
				int stop = (i < cellCount - 1) ? glyphStarts[i + 1]
						: glyphSheet.width;
				glyphWidths[i] = stop - start;
			}
		}
	}

	/**
	 * 释放 图象对象资源
	 */
	public final void releaseGlyphs() {
		glyphSheet = null;
		glyphStarts = null;
		glyphWidths = null;
	}

	/**
	 * 按定点比例缩放字符集指标与图像，以便目标文本高度
	 *
	 * @param requiredHeightFix 定点缩放比例
	 */
	public final void scaleGlyphs(int requiredHeightFix) {
		// 0x10000 is 1.0 in 16.16, so nothing changes.
		if (requiredHeightFix == 0x10000) {
			return;
		}
	
		// Adding 0x8000 rounds to nearest: lineHeight 11 at 0x18000 (1.5) gives (11 * 98304 +
		// 32768) >> 16 = 17.
		cellAdvance = (cellAdvance * requiredHeightFix + 0x8000) >> 16;
		lineHeight = (lineHeight * requiredHeightFix + 0x8000) >> 16;
		glyphTop = (fixedWidth ? 0 : ((glyphTop * requiredHeightFix + 0x8000) >> 16));
	
		if (!fixedWidth) {
			for (int i = 0; i < cellCount; i++) {
				glyphStarts[i] = (glyphStarts[i] * requiredHeightFix + 0x8000) >> 16;
				glyphWidths[i] = (glyphWidths[i] * requiredHeightFix + 0x8000) >> 16;
			}
		}
	
		// The scaled sheet is built from the current one before that one is disposed.
		Bitmap scaled = new Bitmap(glyphSheet, (glyphSheet.width * requiredHeightFix + 0x8000) >> 16,
				(glyphSheet.height * requiredHeightFix + 0x8000) >> 16);
		glyphSheet.dispose();
		glyphSheet = scaled;
	}

	/**
	 * 在指定坐标中绘制字符串
	 * 
	 */
	public final void drawString(Object framebuffer, int x, int y,
			CharBuffer text, int height) {
		if (height == 0) {
			height = lineHeight;
		}
	
		int imageWidth = glyphSheet.width;
		int imageHeight = glyphSheet.height;
		// heightFix is the target height over lineHeight in 16.16: height 22 over lineHeight 11
		// gives 0x20000, doubling every glyph.
		int heightFix = (height << 16) / lineHeight;
		int gWidth = (cellAdvance * heightFix) >> 16;
		// Cell sizes stay in 16.16, so fractional cell widths do not add up along a row.
		int gWidthFix = (imageWidth << 16) / columnCount;
		int gHeightFix = (imageHeight << 16) / (rowCount);

		for (int i = 0, len = text.length(); i < len; i++) {
			int gIndex = applyCase(text.charAt(i));
			gIndex -= firstChar;
	
			// Invalid Index?
			if ((gIndex < 0) || (gIndex >= cellCount)) {
				gIndex = 0;
			}
	
			int gOfsX, gOfsY, charWidth, charHeight;
	
			if (!fixedWidth) {
				gOfsX = glyphStarts[gIndex];
				gOfsY = glyphTop;
				charWidth = glyphWidths[gIndex];
				charHeight = lineHeight;
	
				// Proportional glyphs each get their own scaled advance.
				gWidth = (charWidth * heightFix) >> 16;
			} else {
				// 字形所在的行
				int sy = -1;
				int ys = 0;
				// Finds the grid row by repeated adding: with 16 columns, index 35 passes 16 and
				// 32 and stops at 48, so sy = 2 and the column is 35 - 32 = 3.
				do {
					ys += columnCount;
					sy++;
				} while (ys <= gIndex);
	
				gOfsX = (gIndex - (sy * columnCount)) * gWidthFix >> 16;
				gOfsY = (sy * gHeightFix) >> 16;
				charWidth = cellAdvance;
				charHeight = lineHeight;
			}
	
			drawGlyph(framebuffer, x, y, gWidth, height, gOfsX, gOfsY,
					charWidth, charHeight);
			x += gWidth;
		}
	}

	/**
	 * 在指定区域内绘制字符串，超出宽度时在空白字符处换行
	 *
	 */
	public final void drawWrapped(Object canvas, int x, int y, int boxWidth,
			int boxHeight, CharBuffer msg, int height, int alignment) {

		int imageWidth = glyphSheet.width;
		int imageHeight = glyphSheet.height;
		if (height == 0) {
			height = lineHeight;
		}
		int heightFix = (height << 16) / lineHeight;
		int gWidth = (cellAdvance * heightFix) >> 16;

		int posX = x;
		int posY = y;
		int curLineWidth = 0;
		int curLineStartIndex = 0;
		
		for (int i = 0, len = msg.length(); i < len; i++) {
			boolean eol = (msg.charAt(i) == '\n');
			if (!eol) {
				if (fixedWidth) {
					curLineWidth += gWidth;
				} else {
					int gIndex = applyCase(msg.charAt(i));
					gIndex -= firstChar;
		
					// Invalid Index?
					if ((gIndex < 0) || (gIndex >= cellCount)) {
						gIndex = 0;
					}
					curLineWidth += ((glyphWidths[gIndex] * heightFix) >> 16);
				}
			}
			boolean eow = false;
			// A line ends when its width reaches boxWidth - 1, at the last character, or at a newline.
			if ((curLineWidth >= (boxWidth - 1)) || (i == len - 1) || eol) {
				eow = true;
			}
			if (eow) {
				// Overflow in mid-text steps back one character and searches left for a break,
				// where a space, a control character or any character above 0xFD counts; i ends
				// just after it, so the break stays on this line.
				if ((curLineWidth >= boxWidth - 1) && (i != len - 1) && !eol) {
					// 回退到当前行最后一个空白字符之后
					i--;
					if (i < curLineStartIndex) {
						i = curLineStartIndex;
					}
					int lastSpaceIndex = i;

					for (; i > curLineStartIndex; i--) {
						char c = msg.charAt(i);

						if (c <= ' ' || c > '\u00fd') {
							i++;
							break;
						}
					}
					// If no break is found after the line start, the line is cut before the
					// overflowing character instead.
					if (i == curLineStartIndex) {
						i = lastSpaceIndex;
					}
					// Only the characters before i stay on this line, so its width is measured again.
					curLineWidth = 0;
					for (int j = curLineStartIndex; j < i; j++) {
						int gIndex = applyCase(msg.charAt(j)) - firstChar;
						curLineWidth += fixedWidth ? gWidth : (glyphWidths[(gIndex < 0) || (gIndex >= cellCount) ? 0 : gIndex] * heightFix) >> 16;
					}
				}

				// Lines ended by overflow or a newline exclude character i; only the final line
				// includes it.
				int visibleChars = 0;
				// 最后一行包含末尾字符
				if ((i == len - 1)) {
					visibleChars = ((i) - curLineStartIndex + 1);
				} else {
					visibleChars = (i) - curLineStartIndex;
				}

				if (visibleChars != 0) {
					// Leftover width sets the start: alignment 1 centers (a 60-wide line in a
					// 100-wide box starts 20 in), 2 right-aligns, and anything else left-aligns.
					int ielen = boxWidth - curLineWidth;
					switch (alignment) {
					case 1:
						posX = x + (ielen >> 1);
					break;
					case 2:
						posX = x + ielen;
					break;
					default:
						posX = x;
					break;
					}
					int gWidthFix = (imageWidth << 16) / columnCount;
					int gHeightFix = (imageHeight << 16) / (rowCount);

					for (int j = curLineStartIndex; j < curLineStartIndex + visibleChars; j++) {
						int gIndex = applyCase(msg.charAt(j));
						gIndex -= firstChar;

						// Invalid Index?
						if ((gIndex < 0) || (gIndex >= cellCount)) {
							gIndex = 0;
						}

						int gOfsX, gOfsY, charWidth, charHeight;

						if (!fixedWidth) {
							gOfsX = glyphStarts[gIndex];
							gOfsY = glyphTop;
							charWidth = glyphWidths[gIndex];
							charHeight = lineHeight;

							gWidth = charWidth * heightFix >> 16;
						} else {
							int sy = -1;
							int ys = 0;
							do {
								ys += columnCount;
								sy++;
							} while (ys <= gIndex);

							gOfsX = (gIndex - (sy * columnCount)) * gWidthFix >> 16;
							gOfsY = (sy * gHeightFix) >> 16;
							charWidth = cellAdvance;
							charHeight = lineHeight;

						}

						drawGlyph(canvas, posX, posY, gWidth, height, gOfsX,
								gOfsY, charWidth, charHeight);
						posX += gWidth;
					}
				}
				curLineWidth = 0;
				curLineStartIndex = i;
				if (eol) {
					// A newline is skipped rather than drawn at the start of the next line.
					curLineStartIndex = i + 1;
				} else if (visibleChars != 0 && i != len - 1) {
					// The next line starts with character i, which is measured again.
					i--;
				}
				posX = x;
				posY += height;
				// Stops after the last character, or once the next line would start at or below y
				// + boxHeight.
				if ((i == len - 1) || (posY >= (y + boxHeight))) {
					break;
				}
			}
		}
	}

	private void drawGlyph(Object canvas, int x, int y, int width, int height,
			int srcX, int srcY, int srcWidth, int srcHeight) {
	
		// At native height the width argument is unused and the region is copied unscaled; canvas
		// may be a Bitmap or a Graphics.
		if (height == lineHeight) {
			if (canvas instanceof Bitmap) {
				glyphSheet.drawRegion((Bitmap) canvas,
						x, y, srcX, srcY, srcWidth, srcHeight);
			} else {
				glyphSheet.paintRegion((Graphics) canvas, x, y, srcX, srcY,
						srcWidth, srcHeight);
			}
		} else {
			if (canvas instanceof Bitmap) {
				glyphSheet.drawScaledRegion((Bitmap) canvas,
						x, y, width, height, 
						srcX, srcY, srcWidth, srcHeight);
			} else {
				glyphSheet.drawScaled((Graphics) canvas, x, y, width,
						height, srcX, srcY, srcWidth, srcHeight);
			}
		}
	}

	// 1: 转为大写, 2: 转为小写
	private int applyCase(char c) {
		// Only ASCII letters change: 'A' - 'a' is -32, so mode 1 subtracts 32 and mode 2 adds it.
		if ((caseMode == 1)
				&& (c >= 'a') && (c <= 'z')) {
			c += 'A' - 'a';
		} else if ((caseMode == 2)
				&& (c <= 'Z') && (c >= 'A')) {
			c -= 'A' - 'a';
		}
		return c;
	}
}
