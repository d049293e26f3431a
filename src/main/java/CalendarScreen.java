/*
 * Shows a multi-page statistics screen: a summary page, a weekly three-series line chart, a month
 * calendar with per-day marks, a scrolling bar list of daily results, a scrolling list of unlocked
 * entries with score sprites, and a grid of linked nodes. The scene code passed to prepare,
 * drawPage and handleKey picks the page. loadData loads sprites and sets up the shown month and
 * the unlocked list. layout sets the content rectangle that every page draws inside. prepare
 * builds each page's data, drawPage paints it, and handleKey moves the page's scroll or week/month
 * position. Call loadData and layout before prepare, and prepare before drawPage for pages 1500,
 * 1501 and 1503, because their fields are only set there.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

/**
 * Reads and writes shared state on the owning canvas, including its calendar, fonts, scores and
 * monthStartWeekday. All text goes through the canvas's drawText, which takes MIDP anchors: 20 is
 * top-left, 17 is top-centre and 24 is top-right.
 */
public final class CalendarScreen extends AnimationPlayer {

	public CalendarScreen(BrainGameCanvas canvas) {
		// Grid of 6 rows by 7 columns: 0 is no node, 1 is an inactive node, 2 is an active node.
		// Row 5 and column 6 are all zero, so the neighbour checks at row+1 and col+1 in drawPage
		// stay in bounds and never find a link there.
		this.gNodeLayout = new int[][] { { 0, 0, 1, 1, 0, 0, 0 },
				{ 0, 1, 1, 1, 1, 0, 0 }, { 1, 1, 1, 1, 1, 1, 0 },
				{ 0, 0, 2, 2, 2, 0, 0 }, { 0, 0, 0, 2, 0, 0, 0 },
				{ 0, 0, 0, 0, 0, 0, 0 } };
		// Sixteen {column, row} pairs in activation order; page 1505 marks the first N of them
		// active, where N is the number of unlocked ids.
		this.gNodePositionTemplate = new int[][] { { 3, 4 }, { 3, 3 }, { 2, 3 },
				{ 4, 3 }, { 3, 2 }, { 2, 2 }, { 4, 2 }, { 5, 2 }, { 3, 1 },
				{ 1, 2 }, { 2, 1 }, { 0, 2 }, { 4, 1 }, { 2, 0 }, { 1, 1 },
				{ 3, 0 } };
		// Text ids indexed by Calendar.MONTH, 0 to 11.
		this.monthNameIds = new int[] { 303, 304, 305, 306, 307, 308, 309, 310,
				311, 312, 313, 314 };
		// Text ids for the seven calendar columns; column 0 holds Sunday because monthStartWeekday
		// is DAY_OF_WEEK minus 1 and Calendar.SUNDAY is 1.
		this.weekdayNameIds = new int[] { 296, 297, 298, 299, 300, 301, 302 };
		// Seven RGB colours; page 1503 fills successive bar segments with them in order.
		this.weekdayColors = new int[] { 292503, 1806513, 4108239, 6013405,
				8574186, 11002870, 13233399 };
		// Non-leap month lengths; leapDay supplies February's extra day.
		this.daysInMonth = new int[] { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31,
				30, 31 };
		// Separate from game.calendar; holds the first day of the month shown on page 1502, and
		// leapDay reads it.
		this.calendar = Calendar.getInstance();
		this.animationCounter = 0;
		this.game = canvas;
		// Sprites are stored on the shared canvas, not on this screen.
		this.game.extraSprites = ResourceLoader.loadSprites(4100);
	}

	public final void loadData() {
		// Element 0 of checkIcons is the grid background; elements 1, 2 and 3 are the node,
		// vertical link and horizontal link drawn on page 1505.
		this.checkIcons = ResourceLoader.loadSprites(1028);
		this.monthArrowSprites = ResourceLoader.loadSprites(3078);
		this.dateMarkSprites = ResourceLoader.loadSprites(3073);
		// Walks back from now to the 1st of the current month in whole 86,400,000 ms days, keeping
		// the time of day; on the 15th it subtracts 14 days.
		this.monthStartTime = this.game.nowMillis;
		this.currentMonth = this.game.calendar.get(Calendar.MONTH);
		this.currentYear = this.game.calendar.get(Calendar.YEAR);
		this.pageFont = ResourceLoader.loadSprites(4099,
				ResourceLoader.loadBytes(4112));
		this.game.calendar.setTime(new Date(this.game.nowMillis));
		this.monthStartTime -= (this.game.calendar.get(Calendar.DATE) - 1)
				* 86400000L;
		this.calendar.setTime(new Date(this.monthStartTime));
		// Difference in whole days since the epoch between the month's 1st and the canvas start
		// time; if start is day 100 and the 1st is day 130 this is 30. It is the day index of the
		// 1st that is passed to getDayMark.
		this.firstDateOffset = (int) (this.monthStartTime
				/ 86400000L - this.game.startMillis
				/ 86400000L);
		// Number of blank cells before day 1 in the calendar grid, 0 to 6.
		this.game.monthStartWeekday = (this.calendar.get(Calendar.DAY_OF_WEEK) - 1);
		// Counts first and then fills, so sGNodeListX has exactly one row per unlocked id among
		// 300 to 314.
		int hasItemCount = 0;
		for (int i = 0; i < 15; i++) {
			if (this.game.isGameUnlocked(300 + i)) {
				hasItemCount++;
			}
		}
		this.lastPower = this.game.getLastScore();
		this.sGNodeListX = new int[hasItemCount][3];
		hasItemCount = 0;
		for (int j = 0; j < 15; j++) {
			if (this.game.isGameUnlocked(300 + j)) {
				// Each row holds a text id, a score used as a sprite index, and an extra flag that
				// page 1504 adds to 12 to pick an overlay sprite.
				this.sGNodeListX[hasItemCount][0] = (22 + j);
				this.sGNodeListX[hasItemCount][1] = this.game.getScore(j);
				this.sGNodeListX[(hasItemCount++)][2] = this.game.hasExtra(j);
			}
		}
	}

	/**
	 * The two totals act as the origin: content starts inset by element 0's size and loses element
	 * 2's size on the far edges, and the soft-key bar is cut from the bottom. With origin 0, frame
	 * 176 wide and both sprites 8 wide, startX is 8 and availableWidth is 160.
	 */
	public final void layout(SpriteFrame[] checkIconsArr, int totalWidth,
			int totalHeight, int frameWidth, int frameHeight) {
		this.startX = (totalWidth + checkIconsArr[0].width);
		this.startY = (totalHeight + checkIconsArr[0].height);
		int cropHeight = frameHeight - this.game.softKeyHeight;
		this.availableWidth = (frameWidth - checkIconsArr[0].width - checkIconsArr[2].width);
		this.availableHeight = (cropHeight - checkIconsArr[0].height - checkIconsArr[2].height);
	}

	public final void prepare(int sceneCode) {
		this.game.fontHeight();
		switch (sceneCode) {
		case 1500: {
			this.game.setFont(this.pageFont);
			// Four rows spaced 1.5 font heights plus one extra height; with a 10 px font this is
			// 70, which is vertically centred in the content area.
			int infoBlockHeight = 4 * this.game.fontHeight()
					* 3 / 2 + this.game.fontHeight();
			int currentY = this.startY
					+ (this.availableHeight - infoBlockHeight >> 1);
			// Right-hand value column inset; it shrinks to half a sprite width when label 294
			// would otherwise not fit beside it.
			int rightOffset = this.monthArrowSprites[0].width * 3 / 4;
			if (this.game.stringWidth(this.game
					.getText(294)) + rightOffset > this.availableWidth) {
				rightOffset = this.monthArrowSprites[0].width >> 1;
			}
			// Advances by the same steps drawPage uses for the first three rows, so the pager
			// starts exactly where row four is drawn.
			currentY += this.game.fontHeight() * 3;
			currentY += this.game.fontHeight() * 3 / 2;
			currentY += this.game.fontHeight() * 3 / 2;
			// Narrowed by rightOffset so wrapped text leaves room for the day count that drawPage
			// right-aligns on the pager's last line.
			this.popup = new TextPager(this.game, this.pageFont,
					this.game.getText(320), this.startX + 0,
					currentY, this.availableWidth - rightOffset, 172, 20);
			break;
		}
		case 1501: {
			int dateColumnCount = 0;
			if (this.game.dayIndex < 7) {
				this.weekOffset = 0;
			}
			// Only days where at least one of the three daily scores is non-zero get a chart
			// column.
			for (int i = 0; i < this.game.firstDailyScores.length; i++) {
				if ((this.game.firstDailyScores[i] != 0) || (this.game.secondDailyScores[i] != 0)
						|| (this.game.thirdDailyScores[i] != 0)) {
					dateColumnCount++;
				}
			}
			// Index 0 holds the starting sums; each further entry is a running total, so the
			// arrays need one slot more than the day count.
			this.dateScaleY = new int[dateColumnCount + 1];
			this.dateScaleX = new int[dateColumnCount + 1];
			this.dateScalePoint = new int[dateColumnCount + 1];
			this.dateColumnIds = new int[dateColumnCount + 1];
			this.dateScaleY[0] = this.game.firstAgeSum;
			this.dateScalePoint[0] = this.game.thirdAgeSum;
			this.dateScaleX[0] = this.game.secondAgeSum;
			dateColumnCount = 0;
			for (int j = 0; j < this.game.firstDailyScores.length; j++) {
				if ((this.game.firstDailyScores[j] != 0) || (this.game.thirdDailyScores[j] != 0)
						|| (this.game.secondDailyScores[j] != 0)) {
					// Adds the day's delta for each series to the previous total and clamps at
					// zero: from 5 with a delta of -8 the stored value is 0, not -3.
					this.dateScaleY[(dateColumnCount + 1)] = (this.dateScaleY[dateColumnCount] + this.game
							.getAgeDelta(6, j));
					if (this.dateScaleY[(dateColumnCount + 1)] < 0) {
						this.dateScaleY[(dateColumnCount + 1)] = 0;
					}
					this.dateScalePoint[(dateColumnCount + 1)] = (this.dateScalePoint[dateColumnCount] + this.game
							.getAgeDelta(8, j));
					if (this.dateScalePoint[(dateColumnCount + 1)] < 0) {
						this.dateScalePoint[(dateColumnCount + 1)] = 0;
					}
					this.dateScaleX[(dateColumnCount + 1)] = (this.dateScaleX[dateColumnCount] + this.game
							.getAgeDelta(7, j));
					if (this.dateScaleX[(dateColumnCount + 1)] < 0) {
						this.dateScaleX[(dateColumnCount + 1)] = 0;
					}
					// Day number shown under the column; 1-based.
					this.dateColumnIds[(dateColumnCount + 1)] = (j + 1);
					dateColumnCount++;
				}
			}
			if (this.game.dayIndex >= 7) {
				// Jumps to the start of the last full-or-partial week: with 10 days the length is
				// 11, so (11-2)/7*7 gives 7, and the chart draws entries 7 to 10.
				this.weekOffset = (this.dateScaleY.length - 2) / 7 * 7;
				updateValueBase(this.dateScaleY[this.weekOffset],
						this.dateScalePoint[this.weekOffset],
						this.dateScaleX[this.weekOffset]);
			} else {
				this.weekOffset = 0;
				// Before a week's data exists the axis base comes from the newest totals instead
				// of the week's first entry.
				updateValueBase(this.dateScaleY[(this.dateScaleY.length - 1)],
						this.dateScalePoint[(this.dateScaleY.length - 1)],
						this.dateScaleX[(this.dateScaleY.length - 1)]);
			}
			break;
		}
		case 1502:
			// drawPage adds frameTime each frame to this counter to drive the blinking of today's
			// mark.
			this.animationCounter = BrainGameCanvas.frameTime;
			break;
		case 1503: {
			int notNullCount = 0;
			int k = 0;
			// Compacts the non-zero results into historyList, keeping their 1-based day numbers in
			// the parallel indexList.
			for (int i = 0; i < this.game.dailyResults.length; i++) {
				if (this.game.dailyResults[i] != 0) {
					notNullCount++;
				}
			}
			this.historyList = new int[notNullCount];
			this.indexList = new int[notNullCount];
			for (int i = 0; i < this.game.dailyResults.length; i++) {
				if (this.game.dailyResults[i] != 0) {
					this.historyList[k] = this.game.dailyResults[i];
					this.indexList[(k++)] = (i + 1);
				}
			}
			this.game.setFont(this.pageFont);
			// Rows available below the header line, between the two scroll arrows.
			int usableHeight = this.availableHeight
					- (this.game.arrowSprites[0].height << 1)
					- this.game.fontHeight();
			// Starts scrolled so the newest entries fill the view: 20 entries with room for 10
			// rows give offset 10, and fewer entries than rows clamp to 0.
			this.scrollOffset = (this.indexList.length - usableHeight
					/ this.game.fontHeight());
			if (this.scrollOffset >= 0) {
				break;
			}
			this.scrollOffset = 0;
			break;
		}
		case 1504:
			break;
		case 1505: {
			int itemCount = 0;
			// Cells set to 2 are never reset, so calling this again can only add active nodes.
			for (int i = 0; i < 16; i++) {
				if (this.game.isGameUnlocked(i + 300)) {
					itemCount++;
				}
			}
			// every collected item activates its node in the grid
			for (int i = 0; i < itemCount; i++) {
				this.gNodeLayout[this.gNodePositionTemplate[i][1]][this.gNodePositionTemplate[i][0]] = 2;
			}
			break;
		}
		default:
			break;
		}
	}

	public final void drawPage(Graphics g, int sceneCode) {
		this.game.setFont(this.pageFont);
		switch (sceneCode) {
		case 1500: {
			boolean trainedToday = false;
			// A non-zero history count adds one to the displayed day total.
			if (this.game.countHistoryBits(1) > 0) {
				trainedToday = true;
			}
			int infoBlockHeight = 4 * this.game.fontHeight()
					* 3 / 2 + this.game.fontHeight();
			int currentY = this.startY
					+ (this.availableHeight - infoBlockHeight >> 1);
			int rightOffset = this.monthArrowSprites[0].width * 3 / 4 + 0;
			if (this.game.stringWidth(this.game
					.getText(294)) + rightOffset > this.availableWidth) {
				rightOffset = this.monthArrowSprites[0].width >> 1;
			}
			this.game.drawText(g,
					this.game.getText(292), this.startX + 0,
					currentY, 20);
			// Negative averages select sprite 14 instead of a score sprite.
			if (this.game.averageScore() >= 0) {
				this.monthArrowSprites[this.game.averageScore()].paint(g,
						this.startX + this.availableWidth - rightOffset - 0,
						currentY + 0, 0);
			} else {
				this.monthArrowSprites[14].paint(g, this.startX
						+ this.availableWidth - rightOffset - 0, currentY + 0,
						0);
			}
			currentY += this.game.fontHeight() * 3;
			this.game.drawText(g,
					this.game.getText(293), this.startX + 0,
					currentY, 20);
			// The last score is drawn in the canvas's own font, then the page font is restored for
			// the following rows.
			this.game.setFont(this.game.fontSprites);
			if (this.game.getLastScore() > 0) {
				this.game.drawText(g,
						new StringBuffer().append(this.lastPower).toString(),
						this.startX + this.availableWidth - rightOffset - 0,
						currentY, 17);
			}
			this.game.setFont(this.pageFont);
			currentY += this.game.fontHeight() * 3 / 2;
			this.game.drawText(g,
					this.game.getText(294), this.startX + 0,
					currentY, 20);
			this.game.drawText(g,
					new StringBuffer().append(this.game.totalPlayed).toString(),
					this.startX + this.availableWidth - rightOffset - 0,
					currentY, 17);
			currentY += this.game.fontHeight() * 3 / 2;
			// Day count aligned with the pager's last wrapped line: with 3 lines of 12 px it sits
			// 24 px below this row.
			this.game.drawText(
					g,
					new StringBuffer()
							.append(this.game.dayIndex + this.game.shiftedDays
									+ (trainedToday ? 1 : 0)).toString(), this.startX
							+ this.availableWidth - rightOffset - 0,
					currentY + (this.popup.getLineCount() - 1)
							* this.popup.lineHeight, 17);
			this.popup.paint(g);
			break;
		}
		case 1501: {
			// Eight slots after reserving a quarter of the label width; seven of them hold the
			// week's columns.
			int dayWidth = (this.availableWidth - (this.game
					.stringWidth(this.game.getText(291)) >> 2)) / 8;
			int chartX = this.startX
					+ (this.availableWidth - 7 * dayWidth + 2 >> 1);
			int chartTop = this.startY + this.game.fontHeight();
			int chartHeight = this.availableHeight - 3
					* this.game.fontHeight();
			int labelGap = this.game.charWidth('W') >> 2;
			// Pushes the chart right when the first column's date would overlap label 291, so the
			// first column starts just after the label.
			if (chartX + dayWidth - this.game.stringWidth("1") < this.startX
					+ this.game
							.stringWidth(this.game.getText(291))) {
				chartX = this.startX
						+ this.game
								.stringWidth(this.game
										.getText(291)) - dayWidth
						+ this.game.stringWidth("1");
			}
			g.setColor(8421504);
			g.fillRect(chartX - 1, chartTop, 2, chartHeight);
			g.fillRect(chartX - 1, chartTop + chartHeight, 7 * dayWidth + 2, 2);
			this.game.drawText(g,
					this.game.getText(317), this.startX,
					chartTop - this.game.fontHeight(), 20);
			// Five axis labels from 50 down to 10, each offset by valueBase; with base 20 they
			// read 70, 60, 50, 40 and 30.
			for (int i = 0; i < 5; i++) {
				this.game
						.drawText(g,
								new StringBuffer()
										.append(50 - i * 10 + this.valueBase)
										.toString(), chartX - labelGap, chartTop + i
										* chartHeight / 5, 24);
			}
			// Equals chartTop plus chartHeight, so scaleValue offsets are measured from the
			// chart's bottom edge.
			int baseY = this.startY + this.availableHeight
					- 2 * this.game.fontHeight();
			this.game
					.drawText(
							g,
							this.game.getText(291),
							this.game
									.stringWidth(this.game
											.getText(291)) > dayWidth
									+ this.startX ? this.startX >> 1
									: this.startX, baseY + 1, 20);
			// Column i shows entry i plus weekOffset; columns past the data get a grid line but no
			// date.
			for (int i = 1; i < 8; i++) {
				g.drawLine(chartX + i * dayWidth, chartTop, chartX + i * dayWidth,
						baseY);
				if (i + this.weekOffset < this.dateColumnIds.length) {
					this.game.drawText(g,
							new StringBuffer()
									.append(this.dateColumnIds[(i + this.weekOffset)])
									.toString(), chartX + i * dayWidth, baseY + 1,
							17);
				}
			}
			// Each segment joins entry i-1 to entry i, so a week draws 7 segments across 8 entries
			// starting at weekOffset.
			for (int i = 1; i < 8; i++) {
				if (i + this.weekOffset < this.dateScaleY.length) {
					g.setColor(16711680);
					g.drawLine(
							chartX + (i - 1) * dayWidth,
							baseY
									- scaleValue(chartHeight,
											this.dateScaleY[(i - 1 + this.weekOffset)]),
							chartX + i * dayWidth,
							baseY
									- scaleValue(chartHeight,
											this.dateScaleY[(i + this.weekOffset)]));
					g.setColor(65280);
					g.drawLine(
							chartX + (i - 1) * dayWidth,
							baseY
									- scaleValue(chartHeight,
											this.dateScaleX[(i - 1 + this.weekOffset)]),
							chartX + i * dayWidth,
							baseY
									- scaleValue(chartHeight,
											this.dateScaleX[(i + this.weekOffset)]));
					g.setColor(255);
					g.drawLine(
							chartX + (i - 1) * dayWidth,
							baseY
									- scaleValue(chartHeight,
											this.dateScalePoint[(i - 1 + this.weekOffset)]),
							chartX + i * dayWidth,
							baseY
									- scaleValue(chartHeight,
											this.dateScalePoint[(i + this.weekOffset)]));
				}
			}
			int markHeight = this.game.fontHeight() >> 2;
			int markWidth = this.game.charWidth('W');
			int markGap = this.game.charWidth('W') >> 1;
			// Legend width estimate: three marks, five gaps and three letter widths, used only to
			// centre the legend.
			int legendWidth = 3
					* markWidth
					+ 5
					* markGap
					+ 3
					* this.game.charWidth('T');
			int legendX = this.startX + (this.availableWidth - legendWidth >> 1);
			int legendY = baseY + this.game.fontHeight();
			g.setColor(16711680);
			g.fillRect(
					legendX,
					legendY + (this.game.fontHeight() >> 1) - (markHeight >> 1),
					markWidth, markHeight);
			legendX += markWidth + markGap;
			this.game.drawText(g, "F", legendX, legendY, 17);
			legendX += this.game.charWidth('F') + markGap;
			g.setColor(65280);
			g.fillRect(
					legendX,
					legendY + (this.game.fontHeight() >> 1) - (markHeight >> 1),
					markWidth, markHeight);
			legendX += markWidth + markGap;
			this.game.drawText(g, "T", legendX, legendY, 17);
			legendX += this.game.charWidth('T') + markGap;
			g.setColor(255);
			g.fillRect(
					legendX,
					legendY + (this.game.fontHeight() >> 1) - (markHeight >> 1),
					markWidth, markHeight);
			legendX += markWidth + markGap;
			this.game.drawText(g, "P", legendX, legendY, 17);
			legendX += this.game.charWidth('P');
			// Centres the title using a fixed placeholder width of one or two digits, so the title
			// does not jump as the week number changes.
			if (this.weekOffset / 7 + 1 < 10) {
				this.game.drawText(g,
						new StringBuffer().append(
								this.game.getText(335)).append(
								" ").append(this.weekOffset / 7 + 1).toString(),
						this.startX
								+ (this.availableWidth - this.game
										.stringWidth(new StringBuffer().append(
												this.game
														.getText(335))
												.append(" 0").toString()) >> 1),
						chartTop - this.game.fontHeight(), 20);
			} else {
				this.game.drawText(g,
						new StringBuffer().append(
								this.game.getText(335)).append(
								" ").append(this.weekOffset / 7 + 1).toString(),
						this.startX
								+ (this.availableWidth - this.game
										.stringWidth(new StringBuffer().append(
												this.game
														.getText(335))
												.append(" 00").toString()) >> 1),
						chartTop - this.game.fontHeight(), 20);
			}
			if (this.weekOffset > 0) {
				this.game.drawLeftArrow(g, this.startX + dayWidth
						+ (this.game.arrowSprites[0].width >> 1), this.startY);
			}
			// Same limit handleKey uses, so the right arrow shows exactly when one more week step
			// is allowed.
			if (this.weekOffset < (this.dateColumnIds.length - 2) / 7 * 7) {
				this.game.drawRightArrow(g, this.startX
						- dayWidth
						+ this.availableWidth
						- (this.game.arrowSprites[0].width >> 1), this.startY
						+ this.game.arrowSprites[0].height);
			}
			break;
		}
		case 1502: {
			this.game.drawLeftArrow(g, this.startX
					+ (this.game.arrowSprites[0].width >> 1), this.startY);
			this.game.drawRightArrow(g, this.startX + this.availableWidth
					- (this.game.arrowSprites[0].width >> 1), this.startY
					+ this.game.arrowSprites[0].height);
			this.game.drawText(g,
					new StringBuffer()
							.append(this.game
									.getText(this.monthNameIds[this.currentMonth]))
							.append(" ").append(this.currentYear).toString(),
					this.startX + (this.availableWidth >> 1), this.startY, 17);
			int gridHeight = this.availableHeight
					- this.game.fontHeight() + 0;
			// Centres a block of nine font heights, the header plus the rows, in the space below
			// the month title.
			int currentY = this.startY + this.game.fontHeight()
					+ (gridHeight - this.game.fontHeight() * 9 >> 1);
			for (int index = 0; index < 7; index++) {
				this.game.drawText(g,
						this.game
								.getText(this.weekdayNameIds[index]), this.startX
								+ this.availableWidth / 8 * (index + 1),
						currentY, 17);
			}
			g.setColor(6128085);
			g.fillRect(this.startX,
					currentY + this.game.fontHeight(),
					this.availableWidth, 2);
			this.animationCounter += BrainGameCanvas.frameTime;
			// Cells include the leading blanks; a 31-day month starting on weekday 5 needs 36
			// cells, so 6 rows.
			for (int cell = 0; cell < this.daysInMonth[this.calendar
					.get(Calendar.MONTH)]
					+ this.game.monthStartWeekday
					+ leapDay(); cell++) {
				if (cell % 7 == 0) {
					// Rows are a fixed 25 px apart, not font-relative.
					currentY += 25;
				}
				if (cell >= this.game.monthStartWeekday) {
					// today's mark blinks; other days in range show their mark
					if ((this.firstDateOffset + cell - this.game.monthStartWeekday >= 0)
							&& (this.firstDateOffset + cell - this.game.monthStartWeekday < 90)
							&& ((this.game.dayIndex != this.firstDateOffset + cell
									- this.game.monthStartWeekday) || (this.animationCounter % 400 >= 200))) {
						// Mark values 0 to 3 pick sprites 2, 1, 0 and 3; any other value shows the
						// date number instead.
						switch (this.game.getDayMark(this.firstDateOffset + cell
								- this.game.monthStartWeekday)) {
						case 0:
							this.dateMarkSprites[2].paint(g, this.startX
									+ this.availableWidth / 8 * (cell % 7 + 1)
									- (this.dateMarkSprites[2].width >> 1),
									currentY
											+ (this.game.fontHeight() >> 1)
											- (this.dateMarkSprites[2].height >> 1), 0);
							break;
						case 1:
							this.dateMarkSprites[1].paint(g, this.startX
									+ this.availableWidth / 8 * (cell % 7 + 1)
									- (this.dateMarkSprites[1].width >> 1),
									currentY
											+ (this.game.fontHeight() >> 1)
											- (this.dateMarkSprites[1].height >> 1), 0);
							break;
						case 2:
							this.dateMarkSprites[0].paint(g, this.startX
									+ this.availableWidth / 8 * (cell % 7 + 1)
									- (this.dateMarkSprites[0].width >> 1),
									currentY
											+ (this.game.fontHeight() >> 1)
											- (this.dateMarkSprites[0].height >> 1), 0);
							break;
						case 3:
							this.dateMarkSprites[3].paint(g, this.startX
									+ this.availableWidth / 8 * (cell % 7 + 1)
									- (this.dateMarkSprites[3].width >> 1),
									currentY
											+ (this.game.fontHeight() >> 1)
											- (this.dateMarkSprites[3].height >> 1), 0);
							break;
						default:
							this.game.drawText(g,
									new StringBuffer()
											.append(cell - this.game.monthStartWeekday
													+ 1).toString(), this.startX
											+ this.availableWidth / 8
											* (cell % 7 + 1), currentY, 17);
						}
					} else {
						this.game.drawText(g,
								new StringBuffer()
										.append(cell - this.game.monthStartWeekday + 1)
										.toString(), this.startX
										+ this.availableWidth / 8
										* (cell % 7 + 1), currentY, 17);
					}
				}
			}
			break;
		}
		case 1503: {
			int rowHeight = this.game.fontHeight();
			int listTop = this.startY + this.game.arrowSprites[0].height;
			int listHeight = this.availableHeight
					- (this.game.arrowSprites[0].height << 1);
			int barX = this.startX
					+ this.game.stringWidth(this.game
							.getText(291));
			int barAreaWidth = this.availableWidth
					- this.game.stringWidth(this.game
							.getText(291));
			// Seven equal segments, one per colour, after reserving another label width at the
			// right.
			int segmentWidth = (barAreaWidth - this.game.stringWidth(this.game
					.getText(291)))
					/ this.weekdayColors.length;
			// The last row is left for the scale labels, which is why the row loop stops at
			// rowCount minus 1.
			int rowCount = listHeight / rowHeight;
			int currentY = listTop + (listHeight - rowCount * rowHeight >> 1);
			if (this.scrollOffset > 0) {
				this.game.drawLeftArrow(g, this.startX
						+ (this.availableWidth >> 1), this.startY);
			}
			if (this.scrollOffset < this.historyList.length
					- (listHeight - this.game.fontHeight())
					/ this.game.fontHeight()) {
				this.game.drawRightArrow(g, this.startX
						+ (this.availableWidth >> 1),
						this.startY + this.availableHeight);
			}
			currentY -= rowHeight;
			this.game.drawText(g,
					new StringBuffer().append(
							this.game.getText(291)).toString(),
					this.startX, currentY, 20);
			currentY += rowHeight;
			// One scale step per 10 units of result, starting at 20.
			int scaleStep = (this.availableWidth - this.startX - this.game
					.stringWidth(this.game.getText(291))) / 9;
			for (int row = 0; row < rowCount - 1; row++) {
				if (row + this.scrollOffset < this.indexList.length) {
					this.game.drawText(g,
							new StringBuffer()
									.append(this.indexList[(row + this.scrollOffset)])
									.toString(), this.startX
									+ (this.game
											.stringWidth(this.game
													.getText(291)) >> 1),
							currentY, 17);
					int barLength;
					// A result of 20 maps to one step and each further 10 adds a step. With step
					// 15 and segment 20, a result of 40 gives 45 px: two full segments plus 5 px.
					// Lengths that reach 7 whole segments are cut to 6.
					if ((barLength = (this.historyList[(row + this.scrollOffset)] - 20)
							* scaleStep / 10 + scaleStep) / segmentWidth >= this.weekdayColors.length) {
						barLength = segmentWidth * (this.weekdayColors.length - 1);
					}
					int segment;
					for (segment = 0; segment < barLength / segmentWidth; segment++) {
						g.setColor(this.weekdayColors[segment]);
						g.fillRect(barX + segment * segmentWidth, currentY, segmentWidth, rowHeight - 2);
					}
					// Partial last segment in the next colour; zero width when the length is an
					// exact multiple.
					g.setColor(this.weekdayColors[segment]);
					g.fillRect(barX + segment * segmentWidth, currentY, barLength % segmentWidth, rowHeight - 2);
					if (barLength > 0) {
						g.setColor(1596013);
						g.drawRect(barX, currentY, barLength, rowHeight - 2 - 1);
					}
				}
				currentY += rowHeight;
			}
			g.setColor(8421504);
			g.drawLine(this.startX, currentY, this.startX + this.availableWidth,
					currentY);
			currentY += 2;
			// too narrow for every label: show every second one
			if (scaleStep <= this.game.stringWidth("00")) {
				int labelSpacing = scaleStep * 2;
				for (int i = 0; i < 4; i++) {
					this.game
							.drawText(
									g,
									new StringBuffer().append(i * 20 + 20)
											.toString(),
									barX
											+ (labelSpacing >> 1)
											+ i
											* labelSpacing
											- (this.game
													.stringWidth(new StringBuffer()
															.append(i * 20
																	+ 20)
															.toString()) >> 1),
									currentY, 20);
				}
			} else {
				for (int i = 0; i < 7; i++) {
					this.game
							.drawText(
									g,
									new StringBuffer().append(i * 10 + 20)
											.toString(),
									barX
											+ scaleStep
											+ i
											* scaleStep
											- (this.game
													.stringWidth(new StringBuffer()
															.append(i * 10
																	+ 20)
															.toString()) >> 1),
									currentY, 20);
				}
			}
			this.game.drawText(g,
					new StringBuffer().append(
							this.game.getText(316)).toString(),
					this.startX
							+ this.availableWidth
							- this.game
									.stringWidth(this.game
											.getText(316)), currentY, 20);
			break;
		}
		case 1504: {
			int listTop = this.startY + this.game.arrowSprites[0].height;
			int listHeight = this.availableHeight
					- (this.game.arrowSprites[0].height << 1);
			// Row height follows the score sprites, not the font.
			short rowHeight = this.monthArrowSprites[0].height;
			int rowCount = listHeight / rowHeight;
			int currentY = listTop + (listHeight - rowCount * rowHeight >> 1) + (rowHeight >> 1);
			if (this.sGNodeListY > 0) {
				this.game.drawLeftArrow(g, this.startX
						+ (this.availableWidth >> 1), this.startY);
			}
			if (this.sGNodeListY < this.sGNodeListX.length
					- listHeight / this.monthArrowSprites[0].height) {
				this.game.drawRightArrow(g, this.startX
						+ (this.availableWidth >> 1),
						this.startY + this.availableHeight);
			}
			// Clamped so a short list never reads past its last row.
			if (rowCount > this.sGNodeListX.length) {
				rowCount = this.sGNodeListX.length;
			}
			for (int row = 0; row < rowCount; row++) {
				this.game.drawText(g,
						this.game
								.getText(this.sGNodeListX[(row + this.sGNodeListY)][0]),
						this.startX + 0, currentY
								- (this.game.fontHeight() >> 1),
						20);
				// Negative scores draw sprite 14 alone; otherwise the score sprite is drawn with
				// the overlay 12+extra on top.
				if (this.sGNodeListX[(row + this.sGNodeListY)][1] >= 0) {
					this.monthArrowSprites[this.sGNodeListX[(row + this.sGNodeListY)][1]]
							.paint(g,
									this.startX + this.availableWidth
											- this.monthArrowSprites[0].width
											* 3 / 4 - 0, currentY, 0);
					this.monthArrowSprites[(12 + this.sGNodeListX[(row + this.sGNodeListY)][2])]
							.paint(g,
									this.startX + this.availableWidth
											- this.monthArrowSprites[0].width
											* 3 / 4 - 0, currentY, 0);
				} else {
					this.monthArrowSprites[14].paint(g, this.startX
							+ this.availableWidth
							- this.monthArrowSprites[0].width * 3 / 4 - 0, currentY,
							0);
				}
				currentY += rowHeight;
			}
			break;
		}
		case 1505: {
			// Cells are square: both axes use width/6 as the cell pitch.
			int cellSize = this.checkIcons[0].width / 6;
			this.checkIcons[0].paint(g, this.startX
					+ (this.availableWidth - this.checkIcons[0].width >> 1),
					this.startY
							+ (this.availableHeight - this.checkIcons[0].height >> 1),
					0);
			// links between neighbouring active nodes
			for (int col = 0; col < 6; col++) {
				// Links are drawn before the nodes so node sprites cover the link ends.
				for (int row = 0; row < 5; row++) {
					if ((this.gNodeLayout[row][col] == 2)
							&& (this.gNodeLayout[row][(col + 1)] == 2)) {
						int originX = this.startX
								+ (this.availableWidth - this.checkIcons[0].width >> 1);
						int originY = this.startY
								+ (this.availableHeight - this.checkIcons[0].height >> 1);
						// Horizontal link centred on the midpoint between this cell's node and the
						// one to its right.
						int iconX = originX
								+ (this.checkIcons[0].width / 6 * col
										+ this.checkIcons[1].width + (cellSize >> 1) - (this.checkIcons[3].width >> 1));
						int iconY = originY
								+ (this.checkIcons[0].width / 6 * row
										+ this.checkIcons[1].height - (this.checkIcons[3].height >> 1));
						this.checkIcons[3].paint(g, iconX, iconY, 0);
					}
					if ((this.gNodeLayout[row][col] == 2)
							&& (this.gNodeLayout[(row + 1)][col] == 2)) {
						int originX = this.startX
								+ (this.availableWidth - this.checkIcons[0].width >> 1);
						int originY = this.startY
								+ (this.availableHeight - this.checkIcons[0].height >> 1);
						int iconX = originX
								+ (this.checkIcons[0].width / 6 * col
										+ this.checkIcons[1].width - (this.checkIcons[2].width >> 1));
						int iconY = originY
								+ (this.checkIcons[0].width / 6 * row
										+ this.checkIcons[1].height + (cellSize >> 1) - (this.checkIcons[2].height >> 1));
						this.checkIcons[2].paint(g, iconX, iconY, 0);
					}
				}
			}
			// Both inactive and active cells get a node; only active pairs got links above.
			for (int col = 0; col < 6; col++) {
				for (int row = 0; row < 5; row++) {
					if ((this.gNodeLayout[row][col] == 1)
							|| (this.gNodeLayout[row][col] == 2)) {
						int originX = this.startX
								+ (this.availableWidth - this.checkIcons[0].width >> 1);
						int originY = this.startY
								+ (this.availableHeight - this.checkIcons[0].height >> 1);
						int iconX = originX
								+ (this.checkIcons[0].width / 6 * col + (this.checkIcons[1].width >> 1));
						int iconY = originY
								+ (this.checkIcons[0].width / 6 * row + (this.checkIcons[1].height >> 1));
						this.checkIcons[1].paint(g, iconX, iconY, 0);
					}
				}
			}
			break;
		}
		default:
			break;
		}
	}

	public final void handleKey(int keyState, int sceneCode) {
		int i = 0;
		switch (sceneCode) {
		case 1500:
			break;
		case 1501:
			// Bits 0x401 step back and 0x10002 step forward; back takes precedence when both are
			// set.
			if ((keyState & 0x401) != 0) {
				if (this.weekOffset > 0) {
					this.weekOffset -= 7;
				}
			} else if (((keyState & 0x10002) != 0)
					&& (this.weekOffset < (this.dateColumnIds.length - 2) / 7 * 7)) {
				this.weekOffset += 7;
			}
			if (this.weekOffset < 0) {
				break;
			}
			// Rebases the y axis on the first entry of the newly shown week.
			updateValueBase(this.dateScaleY[this.weekOffset],
					this.dateScalePoint[this.weekOffset],
					this.dateScaleX[this.weekOffset]);
			break;
		case 1502:
			if ((keyState & 0x401) != 0) {
				if (this.currentMonth > 0) {
					// Back from the 1st subtracts the previous month's length and lands on its
					// 1st; from January it subtracts December's 31 days. In a leap year, March 1
					// minus 28 days gives February 2, which the snap below moves back to February
					// 1.
					this.monthStartTime -= this.daysInMonth[(this.currentMonth - 1)]
							* 86400000L;
				} else {
					this.monthStartTime -= this.daysInMonth[11]
							* 86400000L;
				}
			} else if ((keyState & 0x10002) != 0) {
				// Forward adds the shown month's length, including a leap day read from
				// this.calendar, which still holds the current month.
				this.monthStartTime += (this.daysInMonth[this.currentMonth] + leapDay())
						* 86400000L;
			}
			this.calendar.setTime(new Date(this.monthStartTime));
			this.currentMonth = this.calendar.get(Calendar.MONTH);
			this.currentYear = this.calendar.get(Calendar.YEAR);
			// Snaps to the 1st of whatever month was reached, then recomputes the same derived
			// values loadData does.
			this.monthStartTime -= (this.calendar.get(Calendar.DATE) - 1)
					* 86400000L;
			this.calendar.setTime(new Date(this.monthStartTime));
			this.firstDateOffset = (int) (this.monthStartTime
					/ 86400000L - this.game.startMillis
					/ 86400000L);
			this.game.monthStartWeekday = (this.calendar.get(Calendar.DAY_OF_WEEK) - 1);
			break;
		case 1503:
			// Same row count prepare used, so scrolling stops with the last entry at the bottom.
			i = this.availableHeight
					- (this.game.arrowSprites[0].height << 1)
					- this.game.fontHeight();
			int rows = i / this.game.fontHeight();
			if ((keyState & 0x401) != 0) {
				if (this.scrollOffset > 0) {
					this.scrollOffset -= 1;
				}
			} else if (((keyState & 0x10002) != 0)
					&& (this.scrollOffset < this.indexList.length - rows)) {
				this.scrollOffset += 1;
			}
			break;
		case 1504:
			// Rows visible at sprite height; scrolling is clamped to 0 through length minus that
			// count.
			i = this.availableHeight
					- (this.game.arrowSprites[0].height << 1);
			int visibleRows = i / this.monthArrowSprites[0].height;
			if ((keyState & 0x401) != 0) {
				if (this.sGNodeListY > 0) {
					this.sGNodeListY -= 1;
				}
			} else if (((keyState & 0x10002) != 0)
					&& (this.sGNodeListY < this.sGNodeListX.length - visibleRows)) {
				this.sGNodeListY += 1;
			}
			break;
		default:
			break;
		}
	}

	// 1 when the shown month is February of a leap year, else 0
	private int leapDay() {
		// Gregorian rule: divisible by 4 but not by 100, or divisible by 400.
		if ((this.calendar.get(Calendar.MONTH) == 1)
				&& (((this.calendar.get(Calendar.YEAR) % 4 == 0) && (this.calendar
						.get(Calendar.YEAR) % 100 != 0))
						|| (this.calendar.get(Calendar.YEAR) % 400 == 0))) {
			return 1;
		}
		return 0;
	}

	// maps a chart value to a pixel offset; the chart spans 50 units
	private int scaleValue(int height, int value) {
		// With base 20 and height 100, a value of 45 gives 50 px above the baseline; values below
		// the base give negative offsets.
		return (value - this.valueBase) * height / 50;
	}

	// lowest chart value: the largest start value minus 25, rounded down to tens
	private void updateValueBase(int first, int second, int third) {
		int i = first;
		if (i < second) {
			i = second;
		}
		if (i < third) {
			i = third;
		}
		// Integer division truncates toward zero: a maximum of 47 gives 20, 30 gives 0, and 10
		// gives -10, which is then clamped to 0.
		this.valueBase = ((i - 25) / 10 * 10);
		if (this.valueBase < 0) {
			this.valueBase = 0;
		}
	}

	public int[] weekdayColors;
	private TextPager popup;
	private int[] monthNameIds;
	private SpriteFrame[] monthArrowSprites;
	private SpriteFrame[] dateMarkSprites;
	public Calendar calendar;
	/**
	 * Index into the date series for the chart's left edge; kept a multiple of 7.
	 */
	private int weekOffset;
	private int valueBase;
	/**
	 * Milliseconds accumulated while page 1502 is shown; only its value mod 400 is used.
	 */
	private int animationCounter;
	public int availableWidth;
	public int availableHeight;
	public int startX;
	public int startY;
	public SpriteFrame[] checkIcons;
	public SpriteFrame[] pageFont;
	public int currentMonth;
	public int currentYear;
	public int[] weekdayNameIds;
	/**
	 * Time of the 1st of the shown month, at the time of day loadData ran.
	 */
	public long monthStartTime;
	private int firstDateOffset;
	/**
	 * One row per unlocked id: {text id, score, extra flag}; sGNodeListY is the first visible row
	 * on page 1504.
	 */
	private int sGNodeListX[][];
	private int sGNodeListY;
	private int lastPower;
	private int[] daysInMonth;
	private int[] historyList;
	private int[] indexList;
	/**
	 * Running totals per chart column, index 0 holding the starting sums; dateColumnIds holds the
	 * matching day numbers.
	 */
	private int[] dateScaleX;
	private int[] dateScaleY;
	private int[] dateScalePoint;
	private int[] dateColumnIds;
	private int[][] gNodeLayout;
	private int[][] gNodePositionTemplate;
	/**
	 * First visible row of page 1503's list.
	 */
	private int scrollOffset;
}
