/*
 * Paints an entity as a score table through the Visitor callback. The entity is painted once with
 * its border color and background set to -1 and no image, and those are then restored. When the
 * ScoreBoard has columns, records are reloaded from the record store if flagged, and then rows of
 * cells and a header row are drawn by reshaping and repainting the same entity. The entity's
 * status, position and size are restored after the cells are drawn, and its text is left empty.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

final class ScoreBoardDrawer implements Visitor
{
    public final boolean accept(Entity entity, Object context, boolean useBitmap, int posX, int posY, float deltaTime, boolean frameToggle)
    {
        int savedBorderColor = entity.borderColor;
        int savedBgColor = entity.bgColor;
        Bitmap2 savedImage = entity.image;
        entity.borderColor = -1;
        entity.bgColor = -1;
        entity.image = null;
        entity.paint(context, useBitmap, posX, posY, deltaTime, frameToggle);
        entity.borderColor = savedBorderColor;
        entity.bgColor = savedBgColor;
        entity.image = savedImage;
        if (ScoreBoard.count > 0) {
            int rowCount;
            // Records are read again only when needsReload is set; a missing store leaves the list
            // empty.
            if (ScoreBoard.needsReload) {
                if (ScoreBoard.records == null) {
                    ScoreBoard.records = new ObjectList(10, 50, "ScoreBoard.scores");
                } else {
                    ScoreBoard.reset();
                }
                try {
                    RecordStore store;
                    if ((store = RecordStore.openRecordStore(ScoreBoard.getStoreName(), false)) != null) {
                        ScoreBoard.loadRecordsFiltered(store, ScoreBoard.title, ScoreBoard.records);
                        ScoreBoard.sortAll(ScoreBoard.records);
                        store.closeRecordStore();
                    }
                }
                catch (RecordStoreNotFoundException e) {}
                catch (RecordStoreException e) {
                    e.printStackTrace();
                }
                ScoreBoard.needsReload = false;
            }
            // The entity's height is split into rowCount + 1 equal rows, the first one for the
            // header; for example a height of 110 with 10 rows gives 10 pixels per row.
            rowCount = ScoreBoard.getMaxEntries();
            int savedStatus = entity.status;
            int colCount = ScoreBoard.count;
            entity.status = 0;
            int cellHeight = entity.height / (rowCount + 1);
            int rowY = posY + cellHeight;
            for (int row = 0; row < rowCount; ++row) {
                int cellX;
                CharBuffer entry;
                // Rows beyond the loaded records are still drawn, with a null entry.
                if (row < ScoreBoard.records.size) {
                    entry = (CharBuffer)ScoreBoard.records.get(row);
                } else {
                    entry = null;
                }
                cellX = posX;
                for (int col = 0; col < colCount; ++col) {
                    int cellWidth = ScoreBoard.columnWidths[col];
                    CharBuffer fieldValue;
                    if ((fieldValue = ScoreBoard.getFieldValue(entry, ScoreBoard.names[col])) != null) {
                        drawCell(entity, cellX, rowY, cellWidth, cellHeight, context, useBitmap, fieldValue.toString());
                        fieldValue.release();
                    } else {
                        // A field with no value shows the subtitle text instead.
                        drawCell(entity, cellX, rowY, cellWidth, cellHeight, context, useBitmap, ScoreBoard.subtitle);
                    }
                    cellX += ScoreBoard.columnWidths[col];
                }
                rowY += cellHeight;
            }
            // Header row
            entity.status = 1;
            int headerX = posX;
            int headerRowHeight = cellHeight;
            for (int col = 0; col < colCount; ++col) {
                int cellWidth = ScoreBoard.columnWidths[col];
                drawCell(entity, headerX, posY, cellWidth, headerRowHeight, context, useBitmap, ScoreBoard.groups[col]);
                headerX += cellWidth;
            }
            entity.status = savedStatus;
            entity.setText("");
        }
        return true;
    }

    /**
     * Temporarily moves and resizes the entity to one cell, one pixel smaller in each direction so
     * that neighboring cells leave a gap, paints it with the given text, then restores the
     * geometry.
     */
    private static void drawCell(Entity entity, int x, int y, int width, int height, Object context, boolean useBitmap, String text)
    {
        int savedX = entity.posX;
        int savedY = entity.posY;
        int savedWidth = entity.width;
        int savedHeight = entity.height;
        entity.posX = x;
        entity.posY = y;
        entity.width = width - 1;
        entity.height = height - 1;
        entity.setText(text != null ? text : "");
        entity.paint(context, useBitmap, entity.posX, entity.posY, 0.0F, false);
        entity.posX = savedX;
        entity.posY = savedY;
        entity.width = savedWidth;
        entity.height = savedHeight;
    }
}
