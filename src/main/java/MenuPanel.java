/*
 * Drives one menu screen laid out for a 128×160 drawing area. The screen can be a list of
 * string-table items, a wrapped text page, a stats or high-score table, a grid keypad editor, a
 * paged image list, a form with text fields, or a purchase page, chosen by kind and refined by
 * subKind and panelId. A constructor calls setup, which picks the fonts, allocates the buffers
 * each kind needs and calls layout to fit the rows between header and footer. load must run before
 * the panel is shown, because it creates the image arrays and resets timers and per-kind state;
 * unload clears those arrays. Each paint call also runs the timed behaviour (cursor blink,
 * committing a pending key after 2 s, text scrolling and the stats count-up), while onKey edits
 * the selection and the text buffers that paint reads.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuPanel implements EventListener {

	/**
	 * Screen identifier; several branches in paint, onKey and advanceCursor compare it with fixed
	 * ids to turn on per-screen layout, masks and input limits.
	 */
	GameCanvas game;
	AudioPlayer audio;
	int panelId;
	/**
	 * Selects the layout. 0 is a list, 2/3 wrapped text, 4 stats, 6 keypad grid, 7 high scores, 8
	 * image list, 9 list with text fields and 10 purchase page; setup also groups these to pick
	 * the font.
	 */
	int kind;
	/**
	 * Variant within a kind, -1 unless set from outside; for example 15 is the multi-row text
	 * editor, 16/17/18 mask fields with '*', and 22 adds descriptions under the list.
	 */
	int subKind;
	/**
	 * Purchase page only: 0 highlights the first purchase option, any other value the second.
	 */
	int flipped;
	int selected; // current list position
	private int row; // current row in text editor
	int itemCount; // rows in menu
	int scrollTop; // index of first visible row
	private int cursorCol; // current column in on-screen keypad
	private int keyRow; // current row in on-screen keypad
	private int lastKey; // last key code pressed
	private int cycleIndex; // last character cycle position
	private int charPos; // cursor column position
	int pageIndex; // page-level cursor
	int pageOffset; // page offset
	/**
	 * Number of rows in the image-list table; loadPage sets it and the title uses it to decide
	 * whether a next-page arrow is shown.
	 */
	int totalItems;

	// drawing
	int color; // scrollbar color

	int xShift; // label horizontal shift

	int labelPad; // label horizontal padding
	/**
	 * Top edge of the scrolling area. layout derives it from the header, banner and title, then
	 * centres the leftover pixels.
	 */
	private int topY;

	/**
	 * Bottom edge of the scrolling area. After layout it equals topY + visibleRows * rowHeight
	 * when kind is not 10.
	 */
	private int bottomY;
	/**
	 * Scrollbar thumb length: the track length divided by the number of scroll positions, at least
	 * 1.
	 */
	private int thumbHeight;
	/**
	 * Rows that fit on screen, capped at itemCount by layout.
	 */
	private int visibleRows;

	/**
	 * Largest allowed scrollTop; 0 when every row fits, which also hides the scrollbar.
	 */
	int maxScroll;
	/**
	 * Height of one row: one font line, at least 30 px or two lines for image lists, doubled for
	 * subKind 25 lists.
	 */
	private int rowHeight;
	private int visibleHeight;
	/**
	 * Y of the first row once a short list is centred vertically inside topY..bottomY.
	 */
	private int listTop;

	/**
	 * Scroll position used by up/down in subKind 30/31 forms when the list overflows; it is kept
	 * between 0 and itemCount - visibleRows.
	 */
	private int subCursor;

	/**
	 * Optional image drawn above the list; layout moves topY down 37 px when it is set.
	 */
	Image banner;
	/**
	 * Time at which the stats count-up snaps to its final values; load sets it 8000 ms ahead.
	 */
	private long countUpEnd;
	/**
	 * Time after which a pending keypad character is committed by paint; each key press pushes it
	 * 2000 ms ahead.
	 */
	private long repeatDeadline;
	private long blinkDeadline; // text field blink

	/**
	 * Next time scrollTick may fire; it advances in 100 ms steps.
	 */
	private long scrollDeadline;
	/**
	 * While true, the character under the text cursor is hidden, which makes the cursor blink.
	 */
	boolean blinkOn;
	private boolean countUpDone; // stat count-up finished

	/**
	 * True on the frames where scrolled text moves by one pixel.
	 */
	private boolean scrollTick;
	short leftAction; // left softkey string
	short rightAction;
	/**
	 * String id of the screen heading; kind 4 rewrites it to 78 or 79 to match the stats page
	 * being shown.
	 */
	short headerTitleId;
	private short titleId; // title within the panel
	/**
	 * Per-row pause counters, in scroll ticks, used before and after a scroll pass; load sets each
	 * to 5.
	 */
	byte[] pauseTicks;

	/**
	 * Per-row scroll distance in pixels for long titles and names; index 0 is also used for a
	 * title that scrolls vertically.
	 */
	int[] scrollOffsets;
	short[] itemIds; // menu button titles
	private String[] labels; // label strings within list
	String[][] table; // columns of image list data
	int[] selectorIndex; // selected option per item
	private int[] keyY; // on-screen keypad keys y-coordinates
	private int[] keyX; // on-screen keypad keys x-coordinates
	short[][] subItems; // option string ids per item

	private short[][] imageIds; // image id and frame count per slot
	char[][] charBuffer; // text field input buffer
	/**
	 * Images loaded by load, one slot per imageIds entry; slots whose id is -1 stay null.
	 */
	private Image[] images;
	/**
	 * Frame animations built for image slots whose frame count is above 1.
	 */
	private Animation[] animators;
	/**
	 * Normal text font; setup picks it by kind and load swaps it for subKind 22 lists.
	 */
	private BitmapFont font;

	/**
	 * Font for the selected row and for highlighted values.
	 */
	private BitmapFont highlightFont;

	/**
	 * Builds a list-style panel from an array of item string ids.
	 */
	MenuPanel(GameCanvas m, short headerTitleId, short[] titles, short leftAction, short rightAction, int type) {
		setup(m, headerTitleId, titles, leftAction, rightAction, type, -1);
	}

	/**
	 * Builds a panel with one item, mainly used as the text id of kinds 2 and 3.
	 */
	MenuPanel(GameCanvas m, short headerTitleId, short textId, short leftAction, short rightAction, int type) {
		setup(m, headerTitleId, new short[]{textId}, leftAction, rightAction, type, -1);
	}

	/**
	 * Builds a panel with no items, for kinds that get their rows elsewhere, such as stats or
	 * image tables.
	 */
	MenuPanel(GameCanvas m, short headerTitleId, short leftAction, short rightAction, int type) {
		setup(m, headerTitleId, new short[0], leftAction, rightAction, type, -1);
	}

	/**
	 * Builds a headerless kind 5 panel that has only softkey actions.
	 */
	MenuPanel(GameCanvas m, short leftAction, short rightAction) {
		setup(m, (short) 0, new short[0], leftAction, rightAction, 5, -1);
	}

	/**
	 * Shared constructor body. It must run before paint or onKey, because it sizes subItems and
	 * selectorIndex to the item count and allocates the text buffers that onKey writes into.
	 */
	private void setup(GameCanvas m, short headerTitleId, short[] titles, short leftAction, short rightAction, int type,
					   int flip) {
		this.game = m;
		this.audio = m.audio;
		this.headerTitleId = headerTitleId; // panel title string
		this.itemIds = titles; // array of menu item title strings
		this.kind = type;
		subKind = -1;
		int count = itemIds.length;
		subItems = new short[count][];
		selectorIndex = new int[count];
		imageIds = new short[0][];
		this.leftAction = leftAction;
		this.rightAction = rightAction;
		// Kinds 0, 2, 5 and 10 use the canvas's menu fonts and the remaining listed kinds use the
		// body fonts; any other kind leaves both fonts null, and layout would then fail on
		// font.lineHeight.
		if (type == 0 || type == 2 || type == 5 || type == 10) {
			font = m.font;
			highlightFont = m.highlightFont;

		} else if (type == 6 || type == 7 || type == 4 || type == 9 || type == 1 || type == 3 || type == 8) {
			font = m.bodyFont;
			highlightFont = m.bodyHighlightFont;

		}
		// High scores need one scroll offset and one pause counter per row, so each long name can
		// scroll on its own.
		if (type == 7) {
			scrollOffsets = new int[count];
			pauseTicks = new byte[count];
		}
		if (type == 6) {
			// Keypad grid geometry: 5 cell centres across at x = 31 + 21i (31, 52, 73, 94, 115)
			// and 6 rows down at y = 40 + 16i (40 to 120).
			keyX = new int[5];
			keyY = new int[6];
			int i = 0, j = 0;
			while (i < 5) {
				keyX[i++] = 31 + j;
				j += 21;
			}
			for (i = 0; i < 6; i++) {
				keyY[i] = 40 + (i << 4);
			}
			// Each grid row holds 10 characters shown as 5 two-character cells, and every cell
			// starts as "00".
			charBuffer = new char[6][];
			for (i = 0; i < 6; i++) {
				charBuffer[i] = new char[10]; // five two-character cells
				for (int k = 0; k < 10; k++) {
					charBuffer[i][k] = '0';
				}
			}
			// -1 means no key is pending; cycleIndex -1 makes the first press land on index 0
			// after the pre-increment in onKey.
			lastKey = -1;
			cycleIndex = -1;
		} else if (type == 9) { // create text field buffers for the input items
			int fields = 0;
			int[] items = new int[count];
			for (int p = 0; p < count; p++) {
				if (this.itemIds[p] == 0 || this.itemIds[p] == -1) {
					items[fields++] = this.itemIds[p];
				}
			}
			charBuffer = new char[fields][];
			for (int p = 0; p < fields; p++) {
				if (items[p] == -1) {
					charBuffer[p] = new char[64];
				} else {
					charBuffer[p] = new char[16];
				}
			}
			lastKey = -1;
			cycleIndex = 0;
		}
		// Scrollbar colour defaults to white.
		color = 0xFFFFFF;
		layout(count);
	}

	/**
	 * Draws the panel and advances the time-based state it owns. The blink and commit timers run
	 * only for kinds 6 and 9, and scroll ticks only when scrollOffsets exists.
	 */
	final void paint(Graphics gg) {
		int j, k;
		gg.setClip(0, 0, 128, 160);
		if (kind == 6 || kind == 9) { // number/text box
			// A key left alone for 2 s is committed: advanceCursor moves past the cycled
			// character, so the next press of the same key starts a new character.
			if (repeatDeadline < GameCanvas.baseTime && lastKey != -1) { // commit pending character
				advanceCursor(0);
				repeatDeadline = GameCanvas.baseTime + 2000;
			}
			if (blinkDeadline < GameCanvas.baseTime) { // field blink
				blinkOn = !blinkOn;
				// The cursor stays hidden for 150 ms and visible for 300 ms.
				blinkDeadline = GameCanvas.baseTime + (blinkOn ? 150 : 300);
			}
		}

		if (scrollOffsets != null) { // scroll timer
			// scrollTick is true for at most one frame every 100 ms. It paces the title and name
			// scrolling below.
			if (scrollDeadline < GameCanvas.baseTime) {
				scrollTick = true;
				scrollDeadline = GameCanvas.baseTime + 100;
			} else {
				scrollTick = false;
			}
		}

		// When the list scrolls, the origin moves up by whole rows so that row scrollTop lands on
		// listTop; for kinds 2 and 3 a row is one wrapped text line.
		int listY = maxScroll > 0 ? listTop - rowHeight * scrollTop : listTop;
		if (kind != 10) { // purchase panel has no scrollbar
			int scrollbarX = 121 + xShift;
			// Draws the track only when there is something to scroll, clipped to the list area.
			if (maxScroll > 0) {
				gg.clipRect(0, topY, 128, bottomY - topY + 1);
				gg.setColor(color);
				gg.drawRect(scrollbarX, topY, 3, bottomY - topY);
				// At the last position the thumb is pinned to the bottom so rounding cannot leave
				// a gap.
				if (maxScroll == scrollTop) {
					j = bottomY - thumbHeight;
				} else {
					// 8-bit fixed point: the track is split into maxScroll + 1 steps. For a 96 px
					// track and maxScroll 12, the step is 24576 / 13 = 1890; scrollTop 6 gives
					// 11340 >> 8 = 44 px below topY.
					j = topY + ((scrollTop * ((bottomY - topY << 8) / (maxScroll + 1))) >> 8);
				}
				gg.fillRect(scrollbarX, j, 3, thumbHeight);
				gg.setClip(0, 0, 128, 160);
			}
		}

		if (banner != null && kind != 10) { // draw banner image
			j = listTop - banner.getHeight() - 6;
			// Anchor 17 is HCENTER | TOP, so the banner is centred at x 64 and the two yellow
			// rectangles frame it.
			gg.drawImage(banner, 64, j, 17);
			gg.setColor(0xF7F700);
			gg.drawRect(64 - (banner.getWidth() >> 1) - 2, j - 1, banner.getWidth() + 3,
					banner.getHeight() + 1);
			gg.drawRect(64 - (banner.getWidth() >> 1) - 1, j - 2, banner.getWidth() + 1,
					banner.getHeight() + 3);
		}

		String s; // menu title
		int d; // menu cursor offset
		switch (kind) {
			default:
				break;

			case 2:
			case 3:
				// Wraps the single text item, after filling placeholders from labels, and draws it
				// clipped to the visible rows; layout measured the same wrapped text to get
				// itemCount.
				s = game.strings[itemIds[0]];
				if (labels != null) {
					s = GameCanvas.replacePlaceholders(s, labels);
				}
				char[] chars = font.wrapText(s, font.wrapWidth - labelPad);
				gg.setClip(0, listTop, 128, visibleHeight);
				s = null;
				if (panelId == -1) {
					j = 64 + xShift - 3;
				} else {
					j = 64 + xShift;
				}
				font.drawText(gg, chars, j, listY, 17);
				// String 124 is drawn at the bottom only during the blink-on phase.
				if (blinkOn) {
					s = game.strings[124];
				}
				if (blinkOn) {
					gg.setClip(0, listTop, 128, 160);
					font.drawText(gg, s, 64, 157, 33);
				}
				break;

			case 0:
			case 9: // list with optional text fields
				j = 0;
				// Height of the wrapped title, compared below with d, which is the space left
				// above the item rows.
				int titleHeight = font.measureHeight(font.wrapText(game.strings[titleId], font.wrapWidth));
				int scrollableHeight = 160 - game.headerImage.getHeight() - game.footerImage.getHeight() - 3;
				d = scrollableHeight - rowHeight * itemIds.length;
				if (titleId != 0) { // draw panel title
					s = null;
					if (titleId != 0) {
						s = game.strings[titleId];
					}
					if (labels != null) {
						s = GameCanvas.replacePlaceholders(s, labels);
					}
					// A title taller than the free space scrolls upward inside a clip of height d;
					// layout already moved topY down by d for this case.
					if (titleHeight > d) { // scroll vertically
						gg.setClip(0, game.headerImage.getHeight(), 128, d);
						font.drawText(gg, font.wrapText(s, font.wrapWidth), 61, game.headerImage.getHeight()
								- scrollOffsets[0], 17);
						// Cycle per tick: while paused, count the pause down, and if the text had
						// moved, jump back to offset 0 and pause 5 ticks again; otherwise scroll
						// up 1 px.
						if (scrollTick) {
							if (pauseTicks[0] > 0) { // pause
								if (--pauseTicks[0] == 0 && scrollOffsets[0] != 0) {
									scrollOffsets[0] = 0;
									pauseTicks[0] = 5;
								}
							} else {
								scrollOffsets[0]++;
							}
						}
						// Once the end of the title is inside the clip, it waits 5 ticks before
						// jumping back.
						if (pauseTicks[0] == 0 && titleHeight - scrollOffsets[0] < d) {
							pauseTicks[0] = 5;
						}
					} else { // draw fixed title
						font.drawText(gg, font.wrapText(s, font.wrapWidth), 64, listTop, 33);
					}
				}
				gg.setClip(0, listTop, 128, visibleHeight);
				int n = 0;
				// n counts the fields above the first visible row, so that n indexes charBuffer by
				// field order when rows are skipped by scrolling.
				if (kind == 9) { // count fields above the visible rows
					j = 0;
					while (j < scrollTop) {
						if (itemIds[j] == 0 || itemIds[j] == -1) {
							n++;
						}
						j++;
					}
				}
				j = scrollTop;
				while (j < scrollTop + visibleRows) { // menu item buttons
					int rowY = listY + rowHeight * j;
					if (kind == 9 && (itemIds[j] == 0 || itemIds[j] == -1)) { // text field item
						s = "";
						// highlight active text field
						if (subKind == 15 || n == row) {
							gg.setColor(0xFFFC00);
						} else {
							gg.setColor(0xFFFFFF);
						}
						int fieldWidth = 122;
						int fieldX = 3;
						// The field narrows by 12 px and shifts 6 px right to leave room for the
						// scrollbar.
						if (maxScroll > 0) {
							fieldWidth -= 12;
							fieldX += 6;
						}
						gg.fillRect(fieldX, rowY - 1, fieldWidth, rowHeight);
						int len = 16; // char buffer size
						if (itemIds[j] == -1) {
							len = 64;
						}
						for (int q = 0; q < len; q++) {
							if (charBuffer[n][q] != '\0') {
								s += new Character(charBuffer[n][q]).toString();
							}
						}
						// The second field of subKinds 16 and 17 shows a leading '@', which counts
						// toward the measured width.
						if ((subKind == 16 && n == 1) || (subKind == 17 && n == 1)) { // add '@'
							s += "@";
						}
						int width;
						// For masked fields, the width is measured on a string of asterisks of the
						// same length, because masked characters are drawn as '*'.
						if ((subKind == 16 && n == 2) || (subKind == 17 && n == 2) || subKind == 18) { // create asterisk strings
							char[] ast = new char[s.trim().length()];
							for (int q = 0; q < ast.length; q++) {
								ast[q] = '*';
							}
							width = font.measureLine(ast, 0);
						} else {
							width = font.measureWidth(s.trim());
						}

						int fieldOffset = 0;
						boolean atDrawn = false;
						int offset = 0;
						// Text wider than the field is right-aligned so its end stays visible, and
						// shorter text is centred. For example, with fieldWidth 110 and width 130
						// the offset is 9 + 110 - 130 = -11.
						if (width > fieldWidth) {
							offset = (128 - fieldWidth >> 1) + fieldWidth - width;
						} else {
							offset = 128 - width >> 1;
						}
						if (kind == 0 && subKind == 25) {
							gg.setClip(0, 0, 128, 160);
						} else {
							gg.setClip(128 - fieldWidth >> 1, rowY, fieldWidth, rowHeight);
						}
						// The loop draws every buffer slot, including '\0', one glyph at a time so
						// the cursor slot can be skipped while blinking. fieldOffset is the
						// running x.
						int glyph = font.glyphIndex('@');
						for (int q = 0; q < len; q++) { // draw text field content
							boolean asteriskDrawn = false;
							if (!atDrawn
									&& (q == 0)
									&& ((subKind == 16 && n == 1) || (subKind == 17 && n == 1))) { // draw leading '@'
								font.drawText(gg, "@", offset + fieldOffset, rowY, 20);
								fieldOffset += font.glyphWidths[0][glyph]
										+ font.spacing;
								atDrawn = true;
								// After drawing the '@' prefix, q-- makes the same index run again
								// for the first real character.
								q--;
								continue;
							}
							if (!blinkOn || q != charPos || n != row) { // draw blinking cursor
								char ch = charBuffer[n][q];
								// Masked fields show '*' for every filled slot except the one
								// under the cursor on the active row.
								if (((subKind == 16 && n == 2) || (subKind == 17 && n == 2) || subKind == 18)
										&& ch != '\0' && (q != charPos || n != row)) {
									ch = '*';
									asteriskDrawn = true;
								}
								font.drawText(gg, new char[]{ch}, offset + fieldOffset, rowY, 20);
							}
							// increment x-coord
							glyph = asteriskDrawn ? font.glyphIndex('*')
									: font.glyphIndex(charBuffer[n][q]);
							// A character with no glyph, such as '\0', advances by half a space so
							// the empty cursor slot still has width.
							fieldOffset += (glyph == -1 ? font.spaceWidth >> 1
									: font.glyphWidths[0][glyph])
									+ font.spacing;
						}
						gg.setClip(0, 0, 128, 160);

						// draw text field border
						if (subKind != 15) {

							gg.setClip(0, listTop, 128, visibleHeight - 1);
							gg.setColor(0x000000);
							gg.drawRect(fieldX, rowY - 1, fieldWidth, rowHeight);
							gg.setClip(0, listTop, 128, visibleHeight);
						}
						n++;
					} else {
						// center label text within cursor
						if (panelId == ScreenManager.MAIN || panelId == 54
								|| (panelId == 9 && (itemIds[j] == 173 || itemIds[j] == 0))) {
							s = labels[j];
						} else {
							s = game.strings[itemIds[j]];
							if (subItems[j] != null && subItems[j].length > 0) {
								s += game.strings[175] + game.strings[subItems[j][selectorIndex[j]]];
							}
						}

						if (j == selected) { // menu item button cursor
							int leftFrame, rightFrame, wobble;
							// Option items get their arrows with frames 4/12 and a sideways wobble
							// of game.cursor % 4; plain items use frames 12/4 and stay still.
							if (panelId != 54 && (subItems[j] != null && subItems[j].length > 0)) {
								leftFrame = 4;
								rightFrame = 12;
								wobble = game.cursor % 4;
							} else {
								leftFrame = 12;
								rightFrame = 4;
								wobble = 0;
							}
							char[] chArr = s.toCharArray();
							int labelWidth = font.measureLine(chArr, 0);
							// d is the vertical middle of the label, where the arrows are placed 5
							// px outside its measured width.
							d = rowY + (font.measureHeight(chArr) >> 1);
							highlightFont.drawText(gg, s, 64, rowY, 17);
							game.selectionArrow.drawFrame(gg, (128 - labelWidth >> 1) - 5 - wobble, d, leftFrame, 0, 3);
							game.selectionArrow.drawFrame(gg, (128 + labelWidth >> 1) + 5 + wobble, d, rightFrame, 0, 3);
						} else {
							font.drawText(gg, s, 64, rowY, 17); // menu item text
						}
					}
					j++;
				}
				gg.setClip(0, 0, 128, 160);

				// draw description of the selected item
				if (panelId == ScreenManager.MAIN) {
					// Each item's description is the string just after its title in the table (id
					// + 1). It is placed one row below the last item, but pulled up so it ends
					// above the softkey icons.
					char[] descChars = game.font.wrapText(game.strings[itemIds[selected] + 1], game.font.wrapWidth);
					d = game.font.measureHeight(descChars);
					j = listTop + rowHeight * (itemCount + 1);
					n = 160 - game.softKeyIcons.height - 3;
					j = (j + d < n) ? j : n - d;
					game.font.drawText(gg, descChars, 64, j, 17);
				}
				break;

			case 4:
			case 7:
				// Counts each shown stat toward its target from roundStats in mode 0 or savedStats
				// otherwise; the time stat, index 4 in mode 0 or 5 in mode 1, is set at once.
				if (kind == 4 && !countUpDone) { // count up the results
					j = d = 0;
					boolean timeUp = false;
					if (GameCanvas.baseTime >= countUpEnd) { // check timer
						timeUp = true;
					}
					for (int i = 0; i < itemIds.length; i++) {
						k = game.mode == 0 ? game.roundStats[i] : game.savedStats[i];
						if ((game.mode == 1 && i == 5) || (game.mode == 0 && i == 4)) {
							game.shownStats[i] = k;
						} else if (game.shownStats[i] < k) {
							if (timeUp) {
								game.shownStats[i] = k;
							} else {
								// Each frame adds 1, then the largest of 100, 10 or 1 that does
								// not overshoot. From 0 toward 250 this gives 101, 202, 213, 224,
								// 235, 246, 248, 250.
								game.shownStats[i] += 1; // accumulate stats
								for (int step = 100; step >= 1; step /= 10) {
									if (game.shownStats[i] + step <= k) {
										game.shownStats[i] += step;
										break;
									}
								}
							}
						}
						// d sums the targets and j sums the shown values, so the two are equal
						// only when every stat has arrived.
						d = d + k;
						j = j + game.shownStats[i];
					}
					// The count-up ends when all values reach their targets or after 8 s. The
					// sound is finished once at that point.
					if (d == j || timeUp) {
						countUpDone = true;
						audio.finish();
					}
				}

				// values column
				int[] values = null;
				if (kind == 7) {
					values = panelId == ScreenManager.SCORES_FIRST ? game.settings.firstScores : game.settings.secondScores;
				} else {

					// statsPage 0 shows the counting values and page 1 the best values; any other
					// page leaves values null.
					if (game.statsPage == 0) { // current stats
						headerTitleId = 78;
						values = game.shownStats;
					} else if (game.statsPage == 1) { // best stats
						headerTitleId = 79;
						values = game.mode == 0 ? game.savedStats : game.shownStats;
					}
				}

				for (int i = 0; i < itemIds.length; i++) {
					gg.setClip(0, listTop, 128, visibleHeight);
					d = listY + rowHeight * i;
					if (kind == 4) { // statistic titles
						font.drawText(gg, game.strings[itemIds[i]], 11, d, 20);
					} else { // scrolling high scores
						if (game.newScoreRow == i) {
							highlightFont.drawText(gg, (i + 1) + ". ", 16, d, 20);
						} else {
							font.drawText(gg, (i + 1) + ". ", 16, d, 20);
						}
						s = panelId == ScreenManager.SCORES_FIRST ? game.settings.firstNames[i]
								: game.settings.secondNames[i];

						// Names are clipped between the rank column, which ends at 16 plus the
						// width of "00. ", and the score column, which starts 3 px before the
						// right-aligned space for "00000".
						n = 112 - font.measureWidth("00000") - 3;
						j = 16 + font.measureWidth("00. ");
						k = font.measureWidth(s);
						gg.setClip(j, listTop, n - j, visibleHeight);
						// Same tick logic as the scrolling title, but here the offset returns to 0
						// whenever a pause runs out.
						if (scrollTick) {
							if (pauseTicks[i] > 0) { // pause
								if (--pauseTicks[i] == 0) {
									scrollOffsets[i] = 0;
								}
							} else {
								scrollOffsets[i]++;
							}
						}
						// Only names wider than their column are shifted. After the end comes into
						// view, a 5-tick pause starts.
						if (k > n - j) { // scroll long names horizontally
							if (pauseTicks[i] == 0 && j - scrollOffsets[i] + k < n) {
								pauseTicks[i] = 5;
							}
							j = j - scrollOffsets[i];
						}
						if (game.newScoreRow == i) {
							highlightFont.drawText(gg, s, j, d, 20);
						} else {
							font.drawText(gg, s, j, d, 20);
						}
					}
					gg.setClip(0, listTop, 128, visibleHeight);
					// The time stat holds milliseconds and is shown as minutes, string 145, then
					// two-digit seconds. For example, 125000 gives 2 minutes and 5 seconds, so
					// "2", string 145, "05"; negative values show as 0.
					if (kind == 4 && ((game.mode == 0 && i == 4) || (game.mode == 1 && i == 5))) {
						j = 117;
						n = Math.max(0, values[i]);
						k = n / 60000; // minutes
						n -= k * 60000;
						n /= 1000; // seconds
						s = Integer.toString(k) + game.strings[145];
						if (n < 10) {
							s += "0";
						}
						s = s + Integer.toString(n);
						font.drawText(gg, s, j, d, 24);
					} else if (kind == 7 && game.newScoreRow == i) {
						j = 117;
						highlightFont.drawText(gg, Integer.toString(values[i]), j, d, 24);
					} else {
						j = 117;
						font.drawText(gg, Integer.toString(values[i]), j, d, 24);
					}
					gg.setClip(0, 0, 128, 160);
				}
				break;

			case 6: // on-screen keypad
				// draw background
				gg.setColor(0x2C3A4C);
				gg.fillRect(0, 0, 128, 160);
				// The grid frame starts 13 px left of the first cell centre; three nested rounded
				// rectangles form its border.
				int boxX = keyX[0] - 10 - 3;
				int next = 0;
				gg.setColor(0x242F3C);
				gg.fillRoundRect(boxX, keyY[0] - 8 - 3, 111, 102, 6, 6);
				gg.setColor(0x334356);
				gg.fillRoundRect(boxX + 1, keyY[0] - 8 - 2, 109, 100, 6, 6);
				gg.setColor(0x14222C);
				gg.fillRoundRect(boxX + 3, keyY[0] - 8, 105, 96, 6, 6);
				gg.setColor(0x577889);
				GameCanvas.fillCircle(gg, 28, 7, 15);
				gg.setColor(0x345E6C);
				GameCanvas.fillCircle(gg, 29, 7, 15);
				gg.setColor(0x347A94);
				GameCanvas.fillCircle(gg, 29, 7, 14);
				gg.setColor(0x577889);
				gg.drawLine(0, 7, 13, 7);
				gg.drawLine(28, 22, 124, 22); // top border
				gg.drawLine(124, 22, 124, 160); // right border
				gg.setColor(0x345E6C);
				gg.drawLine(0, 6, 13, 6);
				gg.drawLine(32, 21, 124, 21); // top border
				gg.drawLine(125, 21, 125, 160); // right border
				gg.setColor(0x347A94);
				gg.fillRect(28, 0, 128, 21);
				gg.fillRect(0, 0, 64, 6);
				gg.fillRect(126, 0, 128, 160);
				// draw keypad grid
				gg.setColor(0x1C324C);
				for (int z = 1; z <= 4; z++) {
					gg.drawLine(keyX[z] - 10, keyY[0] - 8, keyX[z] - 10, keyY[5] + 8);
				}
				game.font.drawText(gg, "1", boxX - 3, keyY[0], 10);
				for (int z = 1; z < 6; z++) {
					gg.drawLine(keyX[0] - 10, keyY[z] - 8, keyX[4] + 10 - 2, keyY[z] - 8);
					game.font.drawText(gg, Integer.toString(z + 1), boxX - 3, keyY[z], 10);
				}
				// draw keypad header
				char[] headerChars = game.strings[174].toCharArray();
				// The heading string is spread one character per column over the cell centres.
				n = game.font.measureHeight(headerChars) >> 3;
				for (int z = 0; z < headerChars.length; z++) {
					game.font.drawText(gg, String.valueOf(headerChars[z]), keyX[z], 7 + n, 3);
				}
				// draw keypad box
				for (int z = 0; z < 6; z++) {
					for (int h = 0; h < 5; h++) {
						// Cell h of row z shows buffer characters 2h and 2h + 1, drawn to the left
						// and right of the cell centre.
						char c0 = charBuffer[z][h << 1];
						char c1 = charBuffer[z][(h << 1) + 1];
						String s0 = new Character(c0).toString();
						String s1 = new Character(c1).toString();
						if (subKind == 2 && z == keyRow && h == cursorCol) { // cell under the cursor
							// While blinking, only the half of the cell that charPos points at is
							// hidden: an even charPos hides the left character, an odd one the
							// right.
							if (!blinkOn || charPos % 2 != 0) {

								this.font.drawText(gg, s0, keyX[h], keyY[z], 10);
							}
							if (!blinkOn || charPos % 2 != 1) {

								this.font.drawText(gg, s1, keyX[h], keyY[z], 6);
							}
							// static background cursor
							gg.drawImage(images[1], keyX[h], keyY[z], 3);

						} else if (c0 == '0' && c1 == '0') {

							this.font.drawText(gg, ".", keyX[h], keyY[z], 10);
							this.font.drawText(gg, ".", keyX[h], keyY[z], 6);
						} else {

							this.font.drawText(gg, s0, keyX[h], keyY[z], 10);
							this.font.drawText(gg, s1, keyX[h], keyY[z], 6);
						}
					}
				}
				// subKind 1 shows the first label centred between the grid and the bottom of the
				// screen.
				if (subKind == 1) {
					this.font.drawText(gg, labels[0], 64, ((160 + keyY[5] + 8) >> 1), 3);
				}
				break;

			case 8: // image list
				if (titleId != 0 && titleId != -1) {
					chars = game.strings[titleId].toCharArray();
					s = game.strings[titleId];
					// Pages left from pageOffset, capped at 1, so at most one page number is added
					// to the title.
					k = (totalItems + 5) / 6 - pageOffset;
					k = Math.min(k, 1); // page number limit
					for (j = 0; j < k; j++) { // append page markers
						s += " " + Integer.toString(j + pageOffset + 1);
					}
					n = font.measureWidth(s);
					d = game.headerImage.getHeight() + 2;
					font.drawText(gg, chars, (128 - n) >> 1, d, 20);
					// Page numbers are drawn right after the title, and the arrows sit just
					// outside the full centred width n.
					int markerOffset = font.measureLine(chars, 0);
					int arrowY = d + (font.measureHeight(chars) >> 1);

					for (j = 0; j < k; j++) { // draw arrow strings at pageIndex position
						String pageString = " " + Integer.toString(j + pageOffset + 1);

						if (pageIndex == j) {

							highlightFont.drawText(gg, pageString, (128 - n >> 1) + markerOffset, d, 20);

							// The left arrow is drawn only when this is not the first page.
							if (j + pageOffset != 0) {
								game.selectionArrow.drawFrame(gg, ((128 - n >> 1)) - 2, arrowY, 4, 0, 10);

							}
							boolean hasNextPage = false;
							// The right arrow is drawn when more items follow this page. With k
							// capped at 1 the first test is false, so it depends on (page + 1) * 6
							// < totalItems.
							if (pageIndex != k - 1
									|| (pageIndex == 0 && (pageIndex + pageOffset + 1) * 6 < totalItems)) {
								hasNextPage = true;
							}
							if (hasNextPage) {
								game.selectionArrow.drawFrame(gg, 2 + ((128 + n >> 1)), arrowY, 12, 0, 6);
							}
						} else {
							font.drawText(gg, pageString, (128 - n >> 1) + markerOffset, d, 20);
						}
						markerOffset += font.measureWidth(pageString);
					}
				}
				gg.setClip(0, listTop, 128, visibleHeight);
				j = scrollTop;
				while (j < scrollTop + visibleRows) { // visible images
					// A null first image shows string 1 in the middle of the screen instead of the
					// list.
					if (game.creatureImages[j] == null) {
						if (j == 0) {
							font.drawText(gg, game.strings[1], 64, 80, 3);
						}
					} else {
						n = game.creatureImages[j].getWidth();
						k = game.creatureImages[j].getHeight();
						d = listY + rowHeight * j + 15;
						gg.drawImage(game.creatureImages[j], 64, d, 3);
						// Unselected images get a thin blue border; the selected one gets the
						// double yellow frame after the loop, drawn without the list clip.
						if (j != selected) { // draw border around unselected images

							gg.setColor(0x63A5BD);
							gg.drawRect(64 - (n >> 1) + 1, d - (k >> 1), n - 2, k);
							gg.drawRect(64 - (n >> 1), d - (k >> 1) + 1, n, k - 2);
						}
					}
					j++;
				}
				gg.setClip(0, 0, 128, 160);
				if (game.creatureImages[selected] != null) {

					gg.setColor(0xF7F700); // draw selection border
					gg.drawRect(64 - (game.creatureImages[selected].getWidth() >> 1) - 2,
							listY + rowHeight * selected + 1, game.creatureImages[selected].getWidth() + 3,
							game.creatureImages[selected].getHeight() + 1);
					gg.drawRect(64 - (game.creatureImages[selected].getWidth() >> 1) - 1,
							listY + rowHeight * selected, game.creatureImages[selected].getWidth() + 1,
							game.creatureImages[selected].getHeight() + 3);
				}
				break;

			case 10:
				// Holds the wrapped lines in drawing order. The conditions that add elements here
				// must match the drawing code below, because elements are read back in order
				// through next.
				Vector<Object> strings = new Vector<>(); // contains char[]
				j = 0; // total height
				// For each purchase item, itemIds holds three string ids: title at 3 * selected,
				// description at +1 and option text at +2.
				strings.addElement(font.wrapText(game.strings[itemIds[selected * 3]],
						110)); // item title
				strings.addElement(font.wrapText(game.strings[itemIds[selected * 3 + 1]],
						123)); // item description
				if (game.wapMode) {
					if (game.purchaseItems[selected][0] != null) {
						strings.addElement(font.wrapText(game.strings[152], 110));
					}
					if (game.purchaseItems[selected][1] != null || game.dirty2) {
						strings.addElement(font.wrapText(game.strings[itemIds[selected * 3 + 2]], 110));
					}
				} else {
					strings.addElement(font.wrapText(game.strings[itemIds[selected * 3 + 2]], 110));
				}
				for (int x = 0; x < strings.size(); x++) {
					j += font.measureHeight((char[]) strings.elementAt(x));
				}
				// The whole block is centred between topY and bottomY, but never starts above
				// topY.
				j = Math.max(topY, ((topY + bottomY) - j) >> 1);
				int wobble = game.cursor % 4;
				next = 0;
				char[] arr;
				arr = (char[]) strings.elementAt(next++);
				font.drawText(gg, arr, 64, j, 17);
				d = font.measureHeight(arr);
				// Title arrows with a wobble appear only when there is more than one item to page
				// through.
				if (game.purchaseCount > 1) {
					n = font.measureLine(arr, 0);
					game.selectionArrow.drawFrame(gg, (128 - n >> 1) - 5 - wobble, j + (d >> 1), 0x4, 0, 3);
					game.selectionArrow.drawFrame(gg, (128 + n >> 1) + 5 + wobble, j + (d >> 1), 12, 0, 3);
				}
				int descY = j + d;
				arr = (char[]) strings.elementAt(next++);
				font.drawText(gg, arr, 64, descY, 17); // description
				j = descY + font.measureHeight(arr);

				if (game.wapMode) {
					if (game.purchaseItems[selected][0] != null) {
						arr = (char[]) strings.elementAt(next++);
						d = highlightFont.measureHeight(arr);
						// flipped picks which of the two options is highlighted with arrows; the
						// other is drawn in the normal font.
						if (flipped == 0) {
							highlightFont.drawText(gg, arr, 64, j, 17);
							n = highlightFont.measureLine(arr, 0);

							game.selectionArrow.drawFrame(gg, (128 - n >> 1) - 5, j + (d >> 1), 12, 0, 3);
							game.selectionArrow.drawFrame(gg, (128 + n >> 1) + 5, j + (d >> 1), 0x4, 0, 3);
						} else {
							font.drawText(gg, arr, 64, j, 17);
						}
						j += d;
					}
					if (game.purchaseItems[selected][1] != null || game.dirty2) {
						arr = (char[]) strings.elementAt(next++);
						if (flipped != 0) {
							highlightFont.drawText(gg, arr, 64, j, 17);
							n = highlightFont.measureLine(arr, 0);
							d = j + (highlightFont.measureHeight(arr) >> 1);

							game.selectionArrow.drawFrame(gg, ((128 - n) >> 1) - 5, d, 12, 0, 3);
							game.selectionArrow.drawFrame(gg, ((128 + n) >> 1) + 5, d, 0x4, 0, 3);
						} else {
							font.drawText(gg, arr, 64, j, 17);
						}
					}
				} else {
					arr = (char[]) strings.elementAt(next++);
					highlightFont.drawText(gg, arr, 64, j, 17);
					n = highlightFont.measureLine(arr, 0);
					d = j + (highlightFont.measureHeight(arr) >> 1);
					game.selectionArrow.drawFrame(gg, ((128 - n) >> 1) - 5, d, 12, 0, 3);
					game.selectionArrow.drawFrame(gg, ((128 + n) >> 1) + 5, d, 0x4, 0, 3);
				}
				break;
		}
	}

	/**
	 * Fits length rows into the space between header and footer. It sets rowHeight, topY, bottomY,
	 * visibleRows, maxScroll, thumbHeight and listTop, and resets the selection except on the
	 * purchase page.
	 */
	final void layout(int length) {
		if (kind != 10) {
			selected = 0;
		}
		scrollTop = 0;
		itemCount = length;
		rowHeight = (kind == 8) ? Math.max(30, font.lineHeight << 1) : font.lineHeight;
		if (kind == 0 && subKind == 25) {
			rowHeight <<= 1;
		}
		topY = game.headerImage.getHeight() + 2;
		if (banner != null && kind != 10) {
			topY = topY + 37;
		}
		if (titleId != 0 && kind != 10) {
			// A title that would not fit above all the rows is given exactly the leftover space,
			// and one scroll slot is created so paint scrolls it vertically.
			if (font.measureHeight(font.wrapText(game.strings[titleId], font.wrapWidth)) > 160
					- game.headerImage.getHeight() - game.footerImage.getHeight() - 3 - (rowHeight
					* itemIds.length)) {
				topY += 160 - game.headerImage.getHeight() - game.footerImage.getHeight() - 3
						- (rowHeight * itemIds.length); // title scrolls
				scrollOffsets = new int[1];
				pauseTicks = new byte[1];
			} else if (kind == 8) { // larger top margin
				// Image lists leave 1.5 title heights above the first image.
				topY += (font.measureHeight(font.wrapText(game.strings[titleId], font.wrapWidth)) * 3) >> 1;
			} else {
				topY += font.measureHeight(font.wrapText(game.strings[titleId], font.wrapWidth));
			}
		}
		bottomY = 160 - game.footerImage.getHeight();
		// subKind 22 menus reserve, below the list, the height of the tallest item description
		// (string id + 1), so the description can change without moving the list.
		if (kind == 0 && subKind == 22) { // reserve room for the tallest description
			int j = 0, k = 0;
			for (int i = 0; i < itemIds.length; i++) {
				if ((k = game.font.measureHeight(game.font.wrapText(game.strings[itemIds[i] + 1], game.font.wrapWidth))) > j) {
					j = k;
				}
			}
			bottomY -= j;
		}
		if (kind == 2 || kind == 3) {
			String s = game.strings[itemIds[0]];
			if (labels != null) {
				s = GameCanvas.replacePlaceholders(s, labels);
			}
			// For text pages itemCount becomes the number of wrapped lines, so scrolling moves one
			// line at a time.
			itemCount = font.measureHeight(font.wrapText(s, font.wrapWidth - labelPad)) / rowHeight;
		}
		if (kind != 10) {
			visibleRows = (bottomY - topY) / rowHeight;
			maxScroll = 0;
			if (itemCount - visibleRows > 0) {
				maxScroll = itemCount - visibleRows;
			}
			// The pixels that do not fill a whole row are split above and below. For example, 100
			// px with 12 px rows gives 8 rows, topY moves down 2 and bottomY ends 96 px lower;
			// with 20 rows, maxScroll is 12 and the thumb is 96 / 13 = 7 px.
			topY += ((bottomY - topY) % rowHeight) >> 1;
			bottomY = topY + visibleRows * rowHeight;
			thumbHeight = Math.max(1, (bottomY - topY) / (maxScroll + 1)); // scroll thumb
			visibleRows = Math.min(visibleRows, itemCount);
			visibleHeight = visibleRows * rowHeight;
		}
		listTop = topY + ((bottomY - topY - visibleHeight) >> 1);
	}

	/**
	 * Prepares the panel for display: loads images, rearms the scroll pauses and resets each
	 * kind's state, then scrolls so the selection is visible. layout runs again where fonts,
	 * labels or item counts have changed.
	 */
	final void load() {
		this.images = new Image[imageIds.length];
		this.animators = new Animation[imageIds.length];
		int k;
		for (k = 0; k < imageIds.length; k++) {
			if (imageIds[k] != null && imageIds[k][0] != -1) {
				images[k] = GameCanvas.loadImage(imageIds[k][0]);
				if (imageIds[k][1] > 1) {
					animators[k] = new Animation(images[k], imageIds[k][1]);
				}
			}
		}
		// Each scroll starts with a 5-tick pause.
		if (pauseTicks != null) {
			for (int i = 0; i < pauseTicks.length; i++) {
				pauseTicks[i] = 5; // timer
			}
		}
		switch (kind) {
			default:
				break;

			case 0:
				// subKind 22 switches fonts and builds one label per item, replacing each
				// character through the font's sourceChars to replacementChars table so it can be
				// drawn in that font.
				if (subKind == 22
				) {
					int length = itemIds.length;
					font = game.cursorE;
					highlightFont = game.menuHighlightFont;
					labels = new String[length];
					k = 0;
					while (k < length) {
						char[] characters = game.strings[itemIds[k]].toCharArray();
						for (int z = 0; z < characters.length; z++) {
							char ch = characters[z];
							String language = "??"; // user language

							// Language comes from the override setting first, then game.forcedLocale,
							// then appLanguage, then "??".
							if (game.settings.languageCode != null) {
								language = game.settings.languageCode;
							} else if (game.forcedLocale != null) {
								language = game.forcedLocale;
							} else if (game.appLanguage != null) {
								language = game.appLanguage;
							}
							if (language.equals("tr")) { // Turkish dotless and dotted i
								if (ch == '\u0131') {
									characters[z] = 'I';
									continue;
								}
								if (ch == 'i') {
									characters[z] = '\u0130';
									continue;
								}
							}

							for (int y = 0; y < font.sourceChars.length; y++) {
								if (ch == font.sourceChars[y]) {
									characters[z] = font.replacementChars[y];
								}
							}
						}
						labels[k] = new String(characters);
						k++;
					}
					// The labels and fonts have changed, so the rows are measured again.
					layout(length);
				}
				if (scrollOffsets != null) {
					for (int i = 0; i < scrollOffsets.length; i++) {
						scrollOffsets[i] = 0;
					}
				}
				break;

			case 2:
			case 3:
				layout(itemCount);
				break;

			case 7:
				// After the names are reset, empty entries of the list for the current mode are
				// shown as "...", for all 10 rows.
				game.settings.resetNames(true);
				for (int x = 0; x < 10; x++) {

					if (game.mode == 0) {
						if (game.settings.firstNames[x].equals("")) {
							game.settings.firstNames[x] = "...";
						}
					} else {
						if (game.settings.secondNames[x].equals("")) {
							game.settings.secondNames[x] = "...";
						}
					}
				}
				break;

			case 6: // set up on-screen keypad
				charPos = 0;
				cursorCol = 0;
				keyRow = 0;
				// The softkey actions depend on subKind and mode; for the other subKinds,
				// rightAction is changed only outside mode 0.
				if (subKind == 0 || subKind == 1) {
					if (game.mode == 0) {
						leftAction = 5;
						rightAction = 6;
					} else {
						leftAction = 6;
						rightAction = 4;
					}
				} else {
					leftAction = 3;
					if (game.mode != 0) {
						rightAction = 4;
					}
				}
				break;

			case 4:
				countUpDone = false;
				// The count-up is forced to end 8 s after the panel loads.
				countUpEnd = GameCanvas.baseTime + 8000;
				break;

			case 8:
				pageIndex = 0;
				pageOffset = 0;
				loadPage();
				break;
			case 9:
				selected = 0;
				row = 0;
				resetCursor();
				// The multi-row editor opens with the cursor after the last text.
				if (subKind == 15) {
					moveToLastChar();
				}
				break;
			case 10:
				// The purchase page pages through game.purchaseCount items.
				itemCount = game.purchaseCount;
				layout(itemIds[3 * selected]);
				break;
		}
		scrollTop = 0;
		scrollToSelection();
	}

	/**
	 * Clears the slots filled by load; load must have run first, since the arrays are created
	 * there.
	 */
	final void unload() {
		for (int i = 0; i < imageIds.length; i++) {
			images[i] = null;
			animators[i] = null;
		}
	}

	/**
	 * Keeps the selection on screen with one row of margin, scrolling at most one row per call, so
	 * it expects the selection to move one row at a time except for jumps to the first or last
	 * item. For example, with 5 visible rows, scrollTop 0 and selected 4, 4 > 3 gives scrollTop 1.
	 */
	final void scrollToSelection() {
		if (visibleRows < itemCount) {
			if (selected == 0) { // at top of list
				scrollTop = 0;
			} else if (selected == itemCount - 1) { // at bottom of list
				scrollTop = selected - (visibleRows - 1);
			} else {
				if (selected - scrollTop > visibleRows - 2) {
					scrollTop++;
				} else if (scrollTop > selected - 1) {
					scrollTop--;
				}
			}
		}
	}

	/**
	 * Handles one key bit mask. Direction bits 2, 4, 8 and 16 are up, down, left and right. On the
	 * keypad grid they move between cells; elsewhere up and down move between text fields and left
	 * or clear deletes. Digit keys then enter or cycle characters.
	 */
	final void onKey(int keyPress) {
		if (kind == 6) {
			if ((keyPress & 2) != 0) {
				if (--keyRow < 0) {
					keyRow = 5;
				}
				resetCursor();
				return;
			}
			if ((keyPress & 4) != 0) {
				// Down wraps from grid row 5 back to row 0.
				keyRow = ++keyRow % 6;
				resetCursor();
				return;
			}
			if ((keyPress & 8) != 0) { // left
				// Left and right move through the cells in reading order, wrapping into the
				// previous or next row.
				if (--cursorCol < 0) {
					cursorCol = 4;
					if (--keyRow < 0) {
						keyRow = 5;
					}
				}
				resetCursor();
				return;
			}
			if ((keyPress & 16) != 0) { // right
				if (++cursorCol == 5) {
					cursorCol = 0;
					if (++keyRow == 6) {
						keyRow = 0;
					}
				}
				resetCursor();
				return;
			}
			if ((keyPress & Hud.CLEAR) != 0) { // clear
				// Clear sets the current cell back to "00".
				charPos = cursorCol << 1;
				charBuffer[keyRow][charPos] = '0';
				charBuffer[keyRow][charPos + 1] = '0';
				cycleIndex = -1;
				lastKey = -1;
				repeatDeadline = GameCanvas.baseTime + 2000;
				return;
			}
		} else {
			if ((keyPress & 2) != 0) { // up
				if (subKind == 15) {
					return;
				}
				if (subKind == 31 || subKind == 30) {
					if (maxScroll <= 0) {
						// Moving up from the first field goes to the option item at row -1 when
						// the last item has options and is not a field; otherwise it wraps to the
						// last field.
						if (--row < 0) {
							if (row == -1 && subItems[itemIds.length - 1] != null
									&& itemIds[itemIds.length - 1] != 0 && itemIds[itemIds.length - 1] != -1) {
								selected = itemIds.length - 1;
								scrollToSelection();
								return;
							}
							row = charBuffer.length - 1;
						}
						selected = 0;
						// Maps field number row to an item index. The walk stops just after the
						// item that completes the count, then steps back over field items. For
						// items [label, field, label, field], row 1 gives selected 2.
						int fields = 0;
						while (fields < row) {
							if (itemIds[selected] == 0 || itemIds[selected] == -1) {
								fields++;
							}
							selected++;
						}
						while (selected >= itemIds.length
								|| (itemIds[selected] == 0 || itemIds[selected] == -1)) {
							selected--;
						}
						scrollToSelection();
						resetCursor();
					} else {
						// When the form scrolls, up and down only move subCursor, clamped at 0.
						if (--subCursor < 0) {
							subCursor++;
						}
					}
					return;
				}
				if (--row < 0) {
					if (row == -1 && subItems[itemIds.length - 1] != null && itemIds[itemIds.length - 1] != 0
							&& itemIds[itemIds.length - 1] != -1) {
						selected = itemIds.length - 1;
						scrollToSelection();
						return;
					}
					row = charBuffer.length - 1;
				}
				selected = 0;
				int fields = 0;
				while (fields < row) {
					if (itemIds[selected] == 0 || itemIds[selected] == -1) {
						fields++;
					}
					selected++;
				}
				while (selected >= itemIds.length
						|| (itemIds[selected] == 0 || itemIds[selected] == -1)) {
					selected--;
				}
				scrollToSelection();
				resetCursor();
				return;
			}
			if ((keyPress & 4) != 0) { // down
				if (subKind == 15) {
					return;
				}
				if (subKind == 31 || subKind == 30) {
					if (maxScroll <= 0) {
						if (++row <= charBuffer.length - 1) {
							selected = 0;
							int fields = 0;
							while (fields < row) {
								if (itemIds[selected] == 0 || itemIds[selected] == -1) {
									fields++;
								}
								selected++;
							}
							while (selected >= itemIds.length
									|| (itemIds[selected] == 0 || itemIds[selected] == -1)) {
								selected--;
							}
						} else {
							if (subItems[itemIds.length - 1] != null && itemIds[itemIds.length - 1] != 0
									&& itemIds[itemIds.length - 1] != -1) {
								row = -1;
								selected = itemIds.length - 1;
							} else {
								row = 0;
								selected = 0;
							}
						}
						scrollToSelection();
						resetCursor();
					} else {
						// Clamped so subCursor never passes the last scroll position.
						if (++subCursor == itemCount - visibleRows + 1) {
							subCursor--;
						}
					}
					return;
				}
				if (++row <= charBuffer.length - 1) {
					selected = 0;
					int fields = 0;
					while (fields < row) {
						if (itemIds[selected] == 0 || itemIds[selected] == -1) {
							fields++;
						}
						selected++;
					}
					while (selected >= itemIds.length
							|| (itemIds[selected] == 0 || itemIds[selected] == -1)) {
						selected--;
					}
				} else {
					if (subItems[itemIds.length - 1] != null && itemIds[itemIds.length - 1] != 0
							&& itemIds[itemIds.length - 1] != -1) {
						row = -1;
						selected = itemIds.length - 1;
					} else {
						row = 0;
						selected = 0;
					}
				}
				scrollToSelection();
				resetCursor();
				return;
			}
			// Row -1 means the option item below the fields is focused. There only a plain clear
			// press does anything, and it goes back.
			if (row == -1) {
				if ((keyPress & 16) == 0 && (keyPress & 8) == 0 && (keyPress & Hud.CLEAR) != 0) {
					game.screenManager.goBack();
				}
				return;
			}
			if ((keyPress & 16) != 0) { // right
				// The cursor can move right only over a filled slot, so it never goes past the
				// text into the empty part.
				if (charBuffer[row][charPos] != '\0') {
					advanceCursor(0);
					return;
				}
				return;
			}
			// Both left and clear delete the character at the cursor. The caps first keep charPos
			// inside the field widths these menus allow.
			if ((keyPress & 8) != 0 || (keyPress & Hud.CLEAR) != 0) { // delete
				// panelId 42 keeps the cursor in columns 0 to 9; panel 43 row 4 and panel 9 row 0
				// keep it in 0 to 15.
				if (panelId == 42 && charPos >= 9) {
					charPos = 9;
				} else if ((panelId == 43 && row == 4 && charPos >= 15)
						|| (panelId == 9 && row == 0 && charPos >= 15)) {
					charPos = 15;
				}
				// Deleting from an empty first cell moves to the end of the previous row in the
				// multi-line editor. Otherwise clear on an empty field leaves the screen.
				if (charBuffer[row][charPos] == '\0' && --charPos < 0) {
					boolean atStart = true;
					if (kind == 9 && subKind == 15) { // go to previous row
						if (--row < 0) {
							row = 0;
						} else {
							atStart = false;
							charPos = 15;
							resetCursor();
						}
					}
					if (atStart) {
						charPos = 0;
						if ((keyPress & Hud.CLEAR) != 0) {
							game.screenManager.goBack();
							return;
						}
					}
				}
				charBuffer[row][charPos] = '\0';
				// In the multi-row editor, after a delete the current row's text is pulled up onto
				// the end of the previous row, after a space, when it fits in the 16 columns.
				if (kind == 9 && subKind == 15
						&& row > 0) { // move words to fit on previous line
					String s0 = new String(charBuffer[row - 1]).trim();
					String s1 = new String(charBuffer[row]).trim();
					if (16 - s0.length() > s1.length()) {
						charBuffer[row - 1][s0.length()] = ' ';
						char[] chars = s1.toCharArray();
						System.arraycopy(chars, 0, charBuffer[row - 1], s0.length() + 1,
								s1.length());
						charBuffer[row] = new char[16];
						resetCursor();
					}
				}
				// On panel 42, landing on column 4 or 7 also deletes the '/' that advanceCursor
				// inserted there.
				if (panelId == 42 && (charPos == 4 || charPos == 7)) {
					charBuffer[row][--charPos] = '\0';
				}
				cycleIndex = 0;
				lastKey = -1;
				return;
			}
		}

		// Maps a key code to an index into keypadMap by falling through the cases. 128 gives 0,
		// 256 gives 1 and so on up to 65536, which gives 9; 1048576 gives 10 and is accepted only
		// in subKind 15.
		int key = -1;
		switch (keyPress) {
			case 1048576:
				if (subKind != 15) {
					return;
				}
				key++;
			case 65536:
				key++;
			case 32768:
				key++;
			case 16384:
				key++;
			case 8192:
				key++;
			case 4096:
				key++;
			case 2048:
				key++;
			case 1024:
				key++;
			case 512:
				key++;
			case 256:
				key++;
			case 128:
				break;
			default:
				return;
		}
		// The pending character is committed first when a different key is pressed, or when key 0,
		// or key 1 on the grid, is pressed again. Pressing the same key again cycles the pending
		// character instead.
		if ((++key == 0 || kind == 6 && key == 1 || keyPress != lastKey) && lastKey != -1) {
			advanceCursor(0);
		}
		repeatDeadline = GameCanvas.baseTime + 2000;
		cycleIndex = ++cycleIndex % game.keypadMap[key].length;
		// The grid skips lowercase letters and wraps back to the first character of the key.
		if (kind == 6 && game.keypadMap[key][cycleIndex] >= 'a'
				&& game.keypadMap[key][cycleIndex] <= 'z') {
			cycleIndex = 0;
		}
		String prevRow = null;
		int lastSpace = -1;
		// Typing at the start of a row whose previous row ends without a space moves that row's
		// last word down. For example, with "HELLO WORLDABCDE" and the last space at 5,
		// "WORLDABCDE" moves down and the cursor goes to column 10.
		if (kind == 9 && subKind == 15 && key < 10 && row > 0 && charPos == 0
				&& charBuffer[row][charPos] != ' ' && charBuffer[row - 1][15] != ' ') { // wrap last word
			prevRow = new String(charBuffer[row - 1]);
			lastSpace = prevRow.lastIndexOf(' ');
			if (lastSpace > -1 && lastSpace < 15) {
				String word = prevRow.substring(lastSpace + 1, 16);
				String kept = prevRow.substring(0, lastSpace + 1);
				char[] wordChars = word.toCharArray();
				char[] keptChars = kept.toCharArray();
				charBuffer[row - 1] = new char[16];
				charBuffer[row] = new char[16];
				System.arraycopy(keptChars, 0, charBuffer[row - 1], 0, keptChars.length);
				System.arraycopy(wordChars, 0, charBuffer[row], 0, wordChars.length);
				// Leaves charPos just after the moved word.
				for (charPos = charBuffer[row].length - 1; charPos > 0
						&& charBuffer[row][charPos - 1] == '\0'; ) {
					charPos--;
				}
			}
		}

		if (kind == 6) {
			charBuffer[keyRow][charPos] = game.keypadMap[key][cycleIndex];
		} else {
			// In these fields every key enters only the first character of its set, with no
			// cycling, and the cursor moves on at once. panelId 70 stops accepting input at
			// column 10.
			if (key >= 0 && ((panelId == 9 && row == 0) || panelId == 70)) {
				if (panelId == 70) {
					if (charPos != 10) {
						charBuffer[row][charPos] = game.keypadMap[key][0];
						advanceCursor(10);
					}
				} else {
					charBuffer[row][charPos] = game.keypadMap[key][0];
					advanceCursor(0);
				}
				return;
			} else if (key == 1) {
				// The first two fields of subKinds 16 and 17 accept only the characters in ".-_+1"
				// from key 1, skipping the rest of its cycle.
				if (key == 1 && ((subKind == 17 && (row == 0 || row == 1))
						|| (subKind == 16 && (row == 0 || row == 1)))) {
					String s0 = ".-_+1";
					while (s0.indexOf(game.keypadMap[1][cycleIndex]) == -1) {
						cycleIndex = ++cycleIndex % game.keypadMap[1].length;
					}
					charBuffer[row][charPos] = game.keypadMap[key][cycleIndex];
				} else {
					// In text fields cycleIndex starts at 0, so the first press makes it 1;
					// subtracting 1 here lands key 1 on its first character.
					charBuffer[row][charPos] = game.keypadMap[key][(cycleIndex - 1 + game.keypadMap[key].length)
							% game.keypadMap[key].length];
				}
			} else {
				charBuffer[row][charPos] = game.keypadMap[key][cycleIndex];
			}
		}
		// Remembered so the next press can tell a repeat of this key, which cycles, from a new
		// key, which commits.
		lastKey = keyPress;
	}

	/**
	 * Commits the current character by moving charPos one step. limit is the field length, and 0
	 * means to use the field's own buffer size. Overflow wraps to the next grid row on the keypad,
	 * moves to the next row in the multi-row editor, and otherwise stays on the last column.
	 */
	private void advanceCursor(int limit) {
		charPos++;
		int fieldItem = -1;
		// Finds the item index of the row-th text field, to learn whether it is a 16- or
		// 64-character field.
		for (int i = 0; i < itemIds.length; i++) {
			if (itemIds[i] == 0 || itemIds[i] == -1) {
				fieldItem++;
				if (fieldItem == row) {
					fieldItem = i;
					break;
				}
			}
		}
		// Panel 42 gets a '/' at columns 4 and 7, so typing goes 0-3, 5-6, 8-9.
		if (panelId == 42 && (charPos == 4 || charPos == 7)) { // insert separator
			charBuffer[row][charPos++] = '/';
		}
		int last = limit - 1;
		if (kind == 6) {
			last = 9;
		} else if (limit == 0) { // text field buffer size
			last = (itemIds[fieldItem] == 0) ? 15 : 63;
		}
		if (charPos > last) {
			if (kind == 6) {
				charPos = 0;
				keyRow = ++keyRow % 6;
			} else if (subKind == 15) {
				if (++row > charBuffer.length - 1) { // stay at the end of the last row
					row = charBuffer.length - 1;
					charPos = charBuffer[row].length - 1;
				} else {
					resetCursor();
				}
			} else {
				charPos = last;
			}
		}
		// Two characters per grid cell, so column 7 is in cell 3.
		cursorCol = charPos >> 1;
		cycleIndex = kind == 6 ? -1 : 0;
		lastKey = -1;
	}

	/**
	 * Puts the cursor after the last non-'\0' character of the current row (at column 0 for an
	 * empty row, at the last slot for a full row), or at the start of the current cell on the
	 * grid. It also restarts the blink and the commit timer. Row -1 has no buffer, so nothing
	 * changes.
	 */
	private void resetCursor() {
		if (row == -1) {
			return;
		}
		if (kind == 6) {
			charPos = cursorCol << 1;
			cycleIndex = -1;
		} else {
			charPos = charBuffer[row].length - 1;
			while (charPos > 0 && charBuffer[row][charPos - 1] == '\0') {
				charPos--;
			}
			cycleIndex = 0;
		}
		blinkOn = false;
		blinkDeadline = GameCanvas.baseTime + 300;
		lastKey = -1;
		repeatDeadline = GameCanvas.baseTime + 2000;
	}

	/**
	 * Assumes row starts at 0. It moves down over rows that have text and stops on the last such
	 * row before the first blank row, then puts charPos after the trimmed text, stepping back one
	 * when that would be column 15 or more. trim also drops the '\0' padding.
	 */
	private void moveToLastChar() {
		int i = 0;
		while (i < charBuffer.length) {
			if (new String(charBuffer[i]).trim().length() > 0) { // row has text
				if (++row >= charBuffer.length) { // stay on last row
					row--;
					break;
				}
			} else if (row > 0) { // first blank row
				row--;
				break;
			}
			i++;
		}
		charPos = new String(charBuffer[row]).trim().length();
		if (charPos >= 15) {
			charPos--;
		}
	}

	/**
	 * The title height changes where the rows start, so layout runs again.
	 */
	final void setTitle(short id) {
		titleId = id;
		layout(itemCount);
	}

	final void setLabel(String text) {
		setLabels(new String[]{text});
	}

	/**
	 * Copies the strings, replacing each null with the text "null" so drawing never meets a null.
	 */
	final void setLabels(String[] items) {
		labels = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {
				labels[i] = items[i];
			} else {
				labels[i] = "null";
			}
		}
	}

	/**
	 * Builds the current page of at most six entries from table, where column 0 sets the item
	 * count and column 4 holds codes. Per-page arrays on the canvas are replaced and its
	 * loaded-image count is reset to 0. setTitle at the end runs layout again with the new
	 * itemCount.
	 */
	final void loadPage() {
		if (game.creatureImages != null) {
			game.creatureImages = null;
		}
		int pages = table[0].length / 6;
		// Tables longer than 999 pages are cut to 999 * 6 = 5994 rows in every column.
		if (pages > 999) { // keep at most 999 pages of six
			String[][] trimmed = new String[table.length][];
			int n = 5994;
			for (int i = 0; i < table.length; i++) {
				trimmed[i] = new String[n];
				System.arraycopy(table[i], 0, trimmed[i], 0, n);
			}
			table = new String[trimmed.length][];
			LoadingStage.copyTable(trimmed, table);
		}
		totalItems = table[0].length;
		int pageStart = (pageIndex + pageOffset) * 6;
		// The last page may be short; for example, 14 items at page 2 start at row 12 and hold 2
		// items.
		itemCount = Math.min(6, totalItems - pageStart);
		game.creatureCodes = new String[itemCount];
		labels = new String[itemCount];
		game.creatureImages = new Image[itemCount];
		game.creatureImagesLoaded = 0;
		if (subKind == 3 || subKind == 6 || subKind == 5 || subKind == 4 || subKind == 9 || subKind == 10 ||
				subKind == 11) {
			System.arraycopy(table[4], pageStart, game.creatureCodes, 0, itemCount);
		}
		// A single page needs no title; otherwise title 185 is shown with the page number.
		if (totalItems <= 6 && pageOffset <= 0) {
			setTitle((short) 0);
		} else {
			setTitle((short) 185);
		}
	}

	/**
	 * The left softkey becomes 3 when dirty2 is set or the selected purchase item has an option
	 * available, and 6 otherwise.
	 */
	final void updateActions() {
		if (game.dirty2 || (game.purchaseItems[selected][0] != null
				|| game.purchaseItems[selected][1] != null)) {
			leftAction = 3;
		} else {
			leftAction = 6;
		}
	}
}
