import javax.microedition.lcdui.Graphics;

final class TextPager implements Runnable {
   private Main main;
   /**
    * Line bounds stay fixed after processLine, so dropped '_' characters leave trailing spaces
    * inside a line rather than shifting later lines.
    */
   private char[] chars = new char[1600];
   private int length;
   /**
    * Start offset of each wrapped line, filled by Main.wrapText.
    */
   private short[] lineStarts = new short[200];
   private int lineCount;
   private int page;
   private int font;
   private int highlightFont;
   private int color;
   private int highlightColor;
   private int lineHeight;
   private boolean useOrigin;
   private long rect;
   private int width;
   private int linesPerPage;
   private int align = Graphics.LEFT;
   private String pendingText;
   private boolean editing = false;
   private boolean cursorPaging = false;
   private int initialMark;
   private int cursor;
   private int mark;
   private int firstLine;
   private int lastLine;
   private boolean fullRedraw;
   /**
    * Guards chars and pendingText while layout runs; paint takes only this object's monitor.
    */
   private String lock = "UL";
   private int dotCount;

   TextPager() {
   }

   TextPager(Main main) {
      this.main = main;
   }

   final int getPageCount() {
      // Rounds up, e.g. 45 lines at 20 per page gives (45 + 19) / 20 = 3 pages, and no lines gives
      // 0.
      return (this.lineCount + this.linesPerPage - 1) / this.linesPerPage;
   }

   final int getPageIndex() {
      return this.page;
   }

   final void nextPage() {
      if(this.page < this.getPageCount() - 1) {
         ++this.page;
         // Forces the next paint to draw every line instead of only the last typed character.
         this.fullRedraw = true;
      }

   }

   final void setLayout(long rect, int font, int highlightFont) {
      if(this.main == null) {
         this.main = Main.instance;
      }

      // The taller of the two fonts sets one line step, so plain and highlighted lines stay
      // aligned.
      int lineHeight = Main.max(this.main.getTextHeight(font), this.main.getTextHeight(highlightFont));
      this.applyLayout(rect, font, highlightFont, -1, -1, lineHeight);
   }

   private final void applyLayout(long rect, int font, int highlightFont, int color, int highlightColor, int lineHeight) {
      this.rect = rect;
      this.width = Main.rectWidth(rect);
      this.font = font;
      this.highlightFont = highlightFont;
      this.color = color;
      this.highlightColor = highlightColor;
      this.lineHeight = lineHeight;
      // Each line takes lineHeight plus a one-pixel gap, e.g. a 60-pixel rect with 11-pixel text
      // fits 60 / 12 = 5 lines, never fewer than 1.
      this.linesPerPage = Main.max(1, Main.rectHeight(rect) / (this.lineHeight + 1));
   }

   final void setText(String str) {
      synchronized(this.lock) {
         // Taking this monitor too waits for a paint of the old lines to finish, so layout never
         // rewrites chars under it; from here paint shows the dots until layout publishes.
         synchronized(this) {
            this.pendingText = str;
            this.lineCount = this.length = this.page = 0;
            this.length = str.length();
            this.dotCount = 0;
         }
      }

      this.layoutText();
      if(this.editing) {
         this.resetSelection();
      }

   }

   final void resetSelection() {
      this.cursor = 0;
      this.mark = this.initialMark;
      this.firstLine = this.lastLine = 0;
      this.fullRedraw = true;
   }

   final void adjustPageUnlessEditing() {
      if(!this.editing) {
         this.adjustPageIndex();
      }

   }

   final void adjustPageIndex() {
      int oldPage = this.page;
      // Only a real page change refreshes GameFlow entries and marks the screen dirty.
      this.page = this.main.moveCursor(this.page, this.getPageCount(), false);
      if(this.page != oldPage) {
         GameFlow.refreshEntries();
         GameFlow.markDirty(false);
      }

   }

   final synchronized void paint(Graphics g) {
      this.paintContent(g, false);
   }

   final synchronized void paintContent(Graphics g, boolean cursorOnly) {
      if(this.useOrigin) {
         long origin = this.main.currentRect();
         // Places the clip relative to the current rect's origin; popClip in paintContent undoes
         // either push.
         this.main.pushRectOffset(this.rect, Main.rectX(origin), Main.rectY(origin));
      } else {
         this.main.pushRect(this.rect);
      }

      this.drawContent(g, cursorOnly);
      this.main.popClip();
   }

   private final void drawContent(Graphics g, boolean cursorOnly) {
      int first;
      int last;
      if(this.pendingText != null) {
         // Layout still pending: show an animated row of dots
         ++this.dotCount;
         if(this.color != -1) {
            g.setColor(this.color);
         }

         // Counts run 1 to 5, then 6 resets to 0, so the row grows and empties.
         if(this.dotCount > ".....".length()) {
            this.dotCount = 0;
         }

         this.main
            .drawTextRange(this.font, g, ".....", 0, this.dotCount, 0, 0, Graphics.TOP | Graphics.LEFT);
         // Keeps requesting repaints so the dots animate until layout publishes.
         GameFlow.markDirty(true);
      } else {
         if(this.editing) {
            // Cursor paging shows from the page's first line to the cursor's line; otherwise the
            // firstLine..lastLine window is used.
            if(this.cursorPaging) {
               first = this.page * this.linesPerPage;
               last = this.lineAt(this.cursor);
            } else {
               first = this.firstLine;
               last = this.lastLine;
            }
         } else {
            first = this.page * this.linesPerPage;
            last = Main.min(first + this.linesPerPage, this.lineCount) - 1;
         }

         this.drawLines(g, cursorOnly, first, last);
      }
   }

   private final void drawLines(Graphics g, boolean cursorOnly, int first, int last) {
      int y = 0;
      // Markers can sit on earlier pages, so the starting highlight state comes from scanning back
      // through the text.
      boolean highlighted = this.startsHighlighted(first);

      int line;
      int start;
      int end;
      for(line = first; line <= last; ++line) {
         start = this.getLineStart(line);
         end = this.getLineEnd(line);

         // '|' ends a highlighted section
         while(this.chars[start] == '|') {
            ++start;
            if(start == this.length) {
               return;
            }
         }

         // '\u00a7' starts a highlighted section
         if(this.chars[start] == '\u00a7') {
            ++start;
            highlighted = true;
         }

         int lineFont;
         if(highlighted) {
            lineFont = this.highlightFont;
            if(this.highlightColor != -1) {
               g.setColor(this.highlightColor);
            }
         } else {
            lineFont = this.font;
            if(this.color != -1) {
               g.setColor(this.color);
            }
         }

         // A closing '|' is not drawn and turns highlighting off only from the next line, so this
         // line still uses the highlight font.
         if(end > 0 && this.chars[end - 1] == '|') {
            --end;
            highlighted = false;
         }

         int count;
         if(this.editing && line == last) {
            // The cursor's line is drawn only up to the cursor.
            count = this.getCursorOffset(end - start);
         } else {
            count = end - start;
         }

         this.drawLine(g, lineFont, cursorOnly, this.fullRedraw, last, y, line, start, end, count);
         y += this.lineHeight + 1;
      }

      if(this.fullRedraw) {
         this.fullRedraw = false;
      }

   }

   private final void drawLine(Graphics g, int font, boolean cursorOnly, boolean fullRedraw, int last, int y, int line, int start, int end, int count) {
      if(end > start && count > 0) {
         int x;
         // Centering 60 pixels of text in 100 gives x = 20; right alignment gives x = 40.
         if(this.align == Graphics.HCENTER) {
            x = this.measureLine(font, line);
            x = (this.width - x) / 2;
         } else if(this.align == Graphics.RIGHT) {
            x = this.measureLine(font, line);
            x = this.width - x;
         } else {
            x = 0;
         }

         if(cursorOnly && !fullRedraw) {
            // Only the last typed character needs drawing
            if(line == last) {
               // Width of the characters before the last one, so that single character lands at
               // its own position.
               int offset = this.main.measureText(font, this.chars, start, count - 1);
               this.main.drawTextRange(font, g, this.chars, start + count - 1, 1, offset + x, y, Graphics.TOP | Graphics.LEFT);
            }
         } else {
            this.main.drawTextRange(font, g, this.chars, start, count, x, y, Graphics.TOP | Graphics.LEFT);
         }
      }

   }

   private final boolean startsHighlighted(int line) {
      int pos = this.getLineStart(line);

      // Walks back from the line start; the nearest marker decides, and reaching the text start
      // means not highlighted.
      do {
         if(this.chars[pos] == '\u00a7') {
            return true;
         }

         if(this.chars[pos] == '|') {
            return false;
         }

         --pos;
      } while(pos >= 0);

      return false;
   }

   private final int getLineStart(int line) {
      return this.lineStarts[line];
   }

   private final int getLineEnd(int line) {
      return line + 1 < this.lineCount ? this.lineStarts[line + 1] : this.length;
   }

   // Drops '_' soft hyphens, turning one at the line end into '-'
   private void processLine(int line) {
      int end = this.getLineEnd(line);
      int out = this.getLineStart(line);

      int in;
      char c;
      // Copies characters down over dropped ones and pads with spaces: "co_op" becomes "coop ",
      // while "co_" at a line end becomes "co-".
      for(in = out; out < end; ++in) {
         if(in < end) {
            c = this.chars[in];
         } else {
            c = ' ';
         }

         if(c == '_') {
            if(in != end - 1) {
               continue;
            }

            c = '-';
         }

         this.chars[out] = c;
         ++out;
      }

   }

   void layoutText() {
      synchronized(this.lock) {
         for(int i = 0; i < this.length; ++i) {
            this.chars[i] = this.pendingText.charAt(i);
         }

         // Returns the line count and writes each line start into lineStarts.
         int count = this.main.wrapText(this.chars, this.length, this.width, this.lineStarts, this.font, this.linesPerPage);

         for(int line = 0; line < count; ++line) {
            this.processLine(line);
         }

         // Clearing pendingText and setting lineCount under this monitor means paint sees either
         // the dots or the finished layout, never a mix.
         synchronized(this) {
            this.page = 0;
            this.pendingText = null;
            this.lineCount = count;
         }
      }

      GameFlow.markDirty(true);
   }

   /**
    * Finds the line containing offset: an exact start returns that line; otherwise it returns the
    * line before the first later start, or the last line. With no lines it returns -1.
    */
   private int lineAt(int offset) {
      int line;
      for(line = 0; line < this.lineCount; ++line) {
         if(this.lineStarts[line] == offset) {
            return line;
         }

         if(this.lineStarts[line] > offset) {
            return line - 1;
         }
      }

      return line - 1;
   }

   private int getCursorOffset(int count) {
      if(this.cursor == 0) {
         return 0;
      } else {
         int line = this.lineAt(this.cursor);
         if(line == -1) {
            return 0;
         } else {
            int offset = this.cursor - this.lineStarts[line];
            // Cursor 25 on a line starting at 20 gives offset 5, capped at the line's character
            // count.
            return Main.min(count, offset);
         }
      }
   }

   private final int measureLine(int font, int line) {
      short start = this.lineStarts[line];
      int end;
      // Skips trailing spaces, including padding left by processLine, so alignment measures only
      // visible text.
      if(line + 1 > this.lineCount - 1) {
         end = this.length - 1;
      } else {
         end = this.lineStarts[line + 1] - 1;
      }

      while(end > 0) {
         if(this.chars[end] != ' ') {
            return this.main.measureText(font, this.chars, start, end - start + 1);
         }

         --end;
      }

      return this.main.measureText(font, this.chars, start, end - start + 1);
   }

   public void run() {
      this.layoutText();
   }
}
