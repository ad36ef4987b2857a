/*
 * Scrolls a tile map through a static off-screen buffer shared by every instance. loadMap reads a
 * fixed 75 by 15 grid of one-byte tile indices per layer from a resource and calls render, which
 * clamps the scroll position and redraws the whole buffered window. scroll moves the view at most
 * one tile per axis per call; when the view crosses a tile edge it redraws one column or row into
 * a ring slot. draw copies up to four rectangles from that ring so the view reads as one image,
 * and returns early while needsRedraw is set.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

public final class MapScroller {

    /**
     * Sheet of tileSize squares packed tilesPerRow per row; tile index i comes from column i %
     * tilesPerRow, row i / tilesPerRow.
     */
    private Image tileImage = null;
    /**
     * Optional second layer drawn over the tiles; its indices use the base sheet's tilesPerRow,
     * and index 255 draws nothing.
     */
    private Image overlayImage = null;
    private int tileSize = 0;
    private int tilesPerRow = 0;
    /**
     * Static, so the first instance that needs it creates it at that instance's view size; later
     * instances draw into the same image.
     */
    private static Image bufferImage = null;
    private static Graphics bufferGraphics = null;
    /**
     * Tiles the buffer holds per axis: view size / 32 + 2.
     */
    private int visibleCols = 0;
    private int visibleRows = 0;
    private int bufferWidth = 0;
    private int bufferHeight = 0;
    /**
     * firstCol..lastCol and firstRow..lastRow are the map tiles now held in the buffer.
     */
    private int firstCol = 0;
    private int firstRow = 0;
    /**
     * Map pixel position of the edges of firstCol and firstRow; scrollX - pixelOffsetX is where
     * the view starts inside the buffered window.
     */
    private int pixelOffsetX = 0;
    private int pixelOffsetY = 0;
    private int lastCol = 0;
    private int lastRow = 0;
    private int drawWidth = 0;
    private int drawHeight = 0;
    private int srcOffsetX = 0;
    private int srcOffsetY = 0;
    /**
     * Ring slot holding firstCol and firstRow; the slots before it hold the newest tiles, so the
     * buffer wraps instead of being copied on each shift.
     */
    private int ringCol = 0;
    private int ringRow = 0;
    private int ringOffsetX = 0;
    private int ringOffsetY = 0;
    private int mapCols = 0;
    private int mapRows = 0;
    private int mapPixelWidth = 0;
    private int mapPixelHeight = 0;
    private int viewX = 0;
    private int viewY = 0;
    /**
     * Tile indices by [layer][row][col]; layer 1 exists only when an overlay was loaded.
     */
    public short[][][] mapData = null;
    private int mapStartX = 0;
    private int mapStartY = 0;
    /**
     * Map pixel of the view's top-left corner; render and the shift methods clamp it.
     */
    public int scrollX = 0;
    public int scrollY = 0;
    private boolean animating = false;
    private int pendingX = 0;
    private int pendingY = 0;
    private int pendingCol = 0;
    private int pendingRow = 0;
    private long lastUpdate = 0;
    /**
     * Offsets that center a map smaller than the view; every tile drawn into the buffer is moved
     * by them.
     */
    private int marginX = 0;
    private int marginY = 0;
    public int viewWidth = 0;
    public int viewHeight = 0;
    /**
     * While true, draw returns at once.
     */
    private boolean needsRedraw = true;
    /**
     * Axes that scroll moves; loadMap clears one for a map no larger than the view, and resetState
     * sets both back to true.
     */
    private boolean fixedX = true;
    private boolean fixedY = true;

    public MapScroller(int tileSize, int x, int y, int viewWidth, int viewHeight, boolean createBuffer) {
        this.tileSize = 32;
        this.viewX = 0;
        this.viewY = 0;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        // build the drawing buffer
        visibleRows = viewHeight / 32 + 2;
        visibleCols = viewWidth / 32 + 2;
        bufferHeight = visibleRows << 5;
        bufferWidth = visibleCols << 5;
        // don't set up the buffer if we don't need it
        if (bufferImage == null && createBuffer) {
            bufferImage = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = bufferImage.getGraphics();
            bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
            Network.registerImage(bufferImage);
        }
    }

    /**
     * Loads a map and draws its first screen; scroll position and margins restart at zero.
     */
    public final void loadMap(String uri, Image tiles, Image overlay, int cols, int rows) {
        // reset scroll position and margins
        scrollX = 0;
        scrollY = 0;
        marginX = 0;
        marginY = 0;
        resetState();
        // load world map
        InputStream stream = null;
        try {
            try {
                tileImage = tiles;
                overlayImage = overlay;
                // number of tiles
                mapCols = 75;
                mapRows = 15;
                // world map pixel size
                mapPixelWidth = 75 * tileSize;
                mapPixelHeight = 15 * tileSize;
                // tile packing
                tilesPerRow = tiles.getWidth() / tileSize;
                // handle tiny maps that are smaller than the viewport
                if (viewWidth >= mapPixelWidth) {
                    marginX = (viewWidth - mapPixelWidth) / 2;
                    fixedX = false;
                }
                if (viewHeight >= mapPixelHeight) {
                    marginY = (viewHeight - mapPixelHeight) / 2;
                    fixedY = false;
                }
                // set up the buffer
                if (bufferImage == null) {
                    bufferImage = Image.createImage(bufferWidth, bufferHeight);
                    bufferGraphics = bufferImage.getGraphics();
                    bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
                    Network.registerImage(bufferImage);
                }
                // load map data
                int layers = overlay != null ? 2 : 1;
                mapData = new short[layers][15][75];
                stream = Midlet.openResource(uri);
                // load tile indices
                for (int layer = 0; layer < layers; layer++) {
                    for (int r = 0; r < 15; r++) {
                        for (int c = 0; c < 75; c++) {
                            // & 255 maps each byte to 0..255; a read past the end returns -1,
                            // which also becomes 255.
                            mapData[layer][r][c] = (short) (stream.read() & 255);
                        }
                    }
                }
                // render needs the mapData, tilesPerRow and buffer set up above.
                render();
            } catch (IOException e) {
                // I/O failures surface as an unchecked exception that names the resource.
                throw new RuntimeException(new StringBuffer().append("Can't init map: ").append(uri).append(" ").append(e.getMessage()).toString());
            }
        } finally {
            // Close errors are ignored so they cannot hide the load result.
            try {
                if (stream != null) {
                    stream.close();
                    System.gc();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the window, ring, offset and pending fields to zero and sets both fixed flags to
     * true.
     */
    private void resetState() {
        firstCol = 0;
        firstRow = 0;
        pixelOffsetX = 0;
        pixelOffsetY = 0;
        lastCol = 0;
        lastRow = 0;
        drawWidth = 0;
        drawHeight = 0;
        srcOffsetX = 0;
        srcOffsetY = 0;
        ringCol = 0;
        ringRow = 0;
        ringOffsetX = 0;
        ringOffsetY = 0;
        animating = false;
        fixedX = true;
        fixedY = true;
        mapStartX = 0;
        mapStartY = 0;
        pendingX = 0;
        pendingY = 0;
        lastUpdate = 0;
        pendingCol = 0;
        pendingRow = 0;
    }

    /**
     * Rebuilds the whole buffer from scrollX and scrollY with the ring at slot 0; draw is blocked
     * until this finishes.
     */
    public final void render() {
        needsRedraw = true;
        resetState();
        // boundary checking
        boolean clampedX = false;
        boolean clampedY = false;
        // scrollX is first limited so that a full buffer width fits: 2400 - 224 - 1 = 2175 at
        // most. A map narrower than the buffer makes the limit negative, and scrollX falls back to
        // 0 with no clamp flag.
        if (scrollX > mapPixelWidth - bufferWidth - 1) {
            scrollX = mapPixelWidth - bufferWidth - 1;
            clampedX = true;
        }
        if (scrollX < 0) {
            clampedX = false;
            scrollX = 0;
        }
        if (scrollY > mapPixelHeight - bufferHeight - 1) {
            scrollY = mapPixelHeight - bufferHeight - 1;
            clampedY = true;
        }
        if (scrollY < 0) {
            clampedY = false;
            scrollY = 0;
        }
        // The background fill uses the sheet's top-left tile over the view area plus one tile, so
        // the margins around a small map are covered.
        int filledCols = viewWidth / tileSize + 1;
        int filledRows = viewHeight / tileSize + 1;
        // fill the buffer image with tiles, then draw the world map
        for (int r = 0; r < filledRows; r++) {
            for (int c = 0; c < filledCols; c++) {
                GameCanvas.drawImageRegion(bufferGraphics, tileImage, 0, 0, tileSize, tileSize, 0, c * tileSize, r * tileSize, 0);
            }
        }
        // A 3-pixel border is drawn just outside the map rectangle on all four sides.
        bufferGraphics.setColor(14338011);
        bufferGraphics.fillRect(marginX - 3, marginY - 3, mapPixelWidth + 6, 3);
        bufferGraphics.fillRect(marginX - 3, marginY + mapPixelHeight, mapPixelWidth + 6, 3);
        bufferGraphics.fillRect(marginX - 3, marginY - 3, 3, mapPixelHeight + 6);
        bufferGraphics.fillRect(marginX + mapPixelWidth, marginY - 3, 3, mapPixelHeight + 6);
        // first visible col and row
        firstCol = scrollX / tileSize;
        firstRow = scrollY / tileSize;
        // last visible col and row
        lastCol = firstCol + visibleCols - 1;
        lastRow = firstRow + visibleRows - 1;
        if (lastCol >= mapCols) {
            lastCol = mapCols - 1;
        }
        if (lastRow >= mapRows) {
            lastRow = mapRows - 1;
        }
        // pixels of offset in top-left tile
        pixelOffsetX = firstCol * tileSize;
        pixelOffsetY = firstRow * tileSize;
        // ring buffer settings
        ringCol = 0;
        ringOffsetX = 0;
        ringRow = 0;
        ringOffsetY = 0;
        // draw visible tiles
        for (int c = firstCol; c <= lastCol; c++) {
            for (int r = firstRow; r <= lastRow; r++) {
                // Tile index 10 with 8 tiles per row is read from sheet pixel (64, 32).
                GameCanvas.drawImageRegion(bufferGraphics, tileImage, mapData[0][r][c] % tilesPerRow * tileSize, mapData[0][r][c] / tilesPerRow * tileSize, tileSize, tileSize, 0, marginX + (c - firstCol) * tileSize, marginY + (r - firstRow) * tileSize, 0);
                if (overlayImage != null && mapData[1][r][c] != 255) {
                    GameCanvas.drawImageRegion(bufferGraphics, overlayImage, mapData[1][r][c] % tilesPerRow * tileSize, mapData[1][r][c] / tilesPerRow * tileSize, tileSize, tileSize, 0, marginX + (c - firstCol) * tileSize, marginY + (r - firstRow) * tileSize, 0);
                }
            }
        }
        // When clamped, one shift moves the view toward the real map end. With a 224-pixel buffer
        // and 176-pixel view, scrollX 2175 shifts by min(48, 32) = 32 to 2207, which crosses the
        // buffer edge and loads column 74.
        if (clampedX) {
            needsRedraw = true;
            shiftX(bufferWidth - viewWidth);
        }
        if (clampedY) {
            needsRedraw = true;
            shiftY(bufferHeight - viewHeight);
        }
        needsRedraw = false;
    }

    /**
     * Moves the view horizontally and keeps the buffer window in step; a shift larger than a tile
     * is cut to one tile, so at most one column is redrawn.
     */
    private void shiftX(int distance) {
        // clamp to 1 tile
        if (distance > tileSize) {
            distance = tileSize;
        } else if (distance < -tileSize) {
            distance = -tileSize;
        }
        // advance the viewport
        scrollX += distance;
        // clamp
        if (scrollX > mapPixelWidth - viewWidth) {
            scrollX = mapPixelWidth - viewWidth;
        }
        if (scrollX < 0) {
            scrollX = 0;
        }
        // Once the view's right edge would pass the buffered window, the window advances one
        // column. The new lastCol is drawn into slot ringCol, which held the old firstCol, then
        // ringCol moves on and wraps after visibleCols - 1.
        if (scrollX - pixelOffsetX > bufferWidth - viewWidth && distance > 0) {
            // shift view right
            firstCol++;
            pixelOffsetX = firstCol * tileSize;
            lastCol++;
            for (int r = firstRow; r <= lastRow; r++) {
                // Rows go to slot (r - firstRow + ringRow) % visibleRows, so the new column
                // follows the rows' current ring layout.
                GameCanvas.drawImageRegion(bufferGraphics, tileImage, mapData[0][r][lastCol] % tilesPerRow * tileSize, mapData[0][r][lastCol] / tilesPerRow * tileSize, tileSize, tileSize, 0, marginX + ringOffsetX, marginY + (r - firstRow + ringRow) % visibleRows * tileSize, 0);
                if (overlayImage != null && mapData[1][r][lastCol] != 255) {
                    GameCanvas.drawImageRegion(bufferGraphics, overlayImage, mapData[1][r][lastCol] % tilesPerRow * tileSize, mapData[1][r][lastCol] / tilesPerRow * tileSize, tileSize, tileSize, 0, marginX + ringOffsetX, marginY + (r - firstRow + ringRow) % visibleRows * tileSize, 0);
                }
            }
            ringCol = ringCol < visibleCols - 1 ? ringCol + 1 : 0;
            ringOffsetX = ringCol * tileSize;
        } else if (scrollX < pixelOffsetX && distance < 0) {
            // shift view left
            firstCol--;
            pixelOffsetX = firstCol * tileSize;
            lastCol--;
            ringCol = ringCol > 0 ? ringCol - 1 : visibleCols - 1;
            ringOffsetX = ringCol * tileSize;
            for (int r = firstRow; r <= lastRow; r++) {
                GameCanvas.drawImageRegion(bufferGraphics, tileImage, mapData[0][r][firstCol] % tilesPerRow * tileSize, mapData[0][r][firstCol] / tilesPerRow * tileSize, tileSize, tileSize, 0, marginX + ringOffsetX, marginY + (r - firstRow + ringRow) % visibleRows * tileSize, 0);
                if (overlayImage != null && mapData[1][r][firstCol] != 255) {
                    GameCanvas.drawImageRegion(bufferGraphics, overlayImage, mapData[1][r][firstCol] % tilesPerRow * tileSize, mapData[1][r][firstCol] / tilesPerRow * tileSize, tileSize, tileSize, 0, marginX + ringOffsetX, marginY + (r - firstRow + ringRow) % visibleRows * tileSize, 0);
                }
            }
        }
    }

    /**
     * Vertical counterpart of shiftX: moves the window one row and places columns at (c - firstCol
     * + ringCol) % visibleCols.
     */
    private void shiftY(int distance) {
        // clamp to 1 tile
        if (distance > tileSize) {
            distance = tileSize;
        } else if (distance < -tileSize) {
            distance = -tileSize;
        }
        // advance the viewport
        scrollY += distance;
        // clamp
        if (scrollY > mapPixelHeight - viewHeight) {
            scrollY = mapPixelHeight - viewHeight;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
        // Trace with 7 rows: at ringRow 0, slot 0 holds firstRow; a downward step writes the new
        // lastRow into slot 0 and sets ringRow to 1, so slot 1 now holds the top row.
        if (scrollY - pixelOffsetY > bufferHeight - viewHeight && distance > 0) {
            // shift view down
            firstRow++;
            pixelOffsetY = firstRow * tileSize;
            lastRow++;
            for (int c = firstCol; c <= lastCol; c++) {
                GameCanvas.drawImageRegion(bufferGraphics, tileImage, mapData[0][lastRow][c] % tilesPerRow * tileSize, mapData[0][lastRow][c] / tilesPerRow * tileSize, tileSize, tileSize, 0, marginX + (c - firstCol + ringCol) % visibleCols * tileSize, marginY + ringOffsetY, 0);
                if (overlayImage != null && mapData[1][lastRow][c] != 255) {
                    GameCanvas.drawImageRegion(bufferGraphics, overlayImage, mapData[1][lastRow][c] % tilesPerRow * tileSize, mapData[1][lastRow][c] / tilesPerRow * tileSize, tileSize, tileSize, 0, marginX + (c - firstCol + ringCol) % visibleCols * tileSize, marginY + ringOffsetY, 0);
                }
            }
            ringRow = ringRow < visibleRows - 1 ? ringRow + 1 : 0;
            ringOffsetY = ringRow * tileSize;
        } else if (scrollY < pixelOffsetY && distance < 0) {
            // shift view up
            firstRow--;
            pixelOffsetY = firstRow * tileSize;
            lastRow--;
            // Moving up, ringRow steps back, wrapping from 0 to visibleRows - 1, before the row is
            // drawn.
            ringRow = ringRow > 0 ? ringRow - 1 : visibleRows - 1;
            ringOffsetY = ringRow * tileSize;
            for (int c = firstCol; c <= lastCol; c++) {
                GameCanvas.drawImageRegion(bufferGraphics, tileImage, mapData[0][firstRow][c] % tilesPerRow * tileSize, mapData[0][firstRow][c] / tilesPerRow * tileSize, tileSize, tileSize, 0, marginX + (c - firstCol + ringCol) % visibleCols * tileSize, marginY + ringOffsetY, 0);
                if (overlayImage != null && mapData[1][firstRow][c] != 255) {
                    GameCanvas.drawImageRegion(bufferGraphics, overlayImage, mapData[1][firstRow][c] % tilesPerRow * tileSize, mapData[1][firstRow][c] / tilesPerRow * tileSize, tileSize, tileSize, 0, marginX + (c - firstCol + ringCol) % visibleCols * tileSize, marginY + ringOffsetY, 0);
                }
            }
        }
    }

    /**
     * Moves the view by a pixel delta on each axis whose fixed flag is set, at most one tile per
     * axis per call.
     */
    public final void scroll(int xDiff, int yDiff) {
        needsRedraw = true;
        animating = false;
        if (fixedX) {
            shiftX(xDiff);
        }
        if (fixedY) {
            shiftY(yDiff);
        }
        needsRedraw = false;
    }

    public final void tick() {

    }

    /**
     * Copies the view from the ring buffer to gfx, and returns without drawing while the buffer is
     * being changed.
     */
    public final void draw(Graphics gfx) {
        if (needsRedraw) {
            return;
        }
        // srcOffset is the view's offset from the first buffered column and row; added to the ring
        // slot's position, it gives the view's start in the buffer.
        srcOffsetX = scrollX - pixelOffsetX;
        srcOffsetY = scrollY - pixelOffsetY;
        // drawWidth is how much of the view fits before the buffer's right edge: buffer 224,
        // ringOffsetX 160, srcOffsetX 10 and view 176 give 54, so the other 122 pixels come from
        // buffer x 0.
        if (ringOffsetX + srcOffsetX + viewWidth < bufferWidth) {
            drawWidth = viewWidth;
        } else {
            drawWidth = bufferWidth - ringOffsetX - srcOffsetX;
        }
        if (ringOffsetY + srcOffsetY + viewHeight < bufferHeight) {
            drawHeight = viewHeight;
        } else {
            drawHeight = bufferHeight - ringOffsetY - srcOffsetY;
        }
        // draw visible image
        if (ringCol == 0 && ringRow == 0) {
            GameCanvas.drawImageRegion(gfx, bufferImage, scrollX - pixelOffsetX, scrollY - pixelOffsetY, viewWidth, viewHeight, 0, viewX, viewY, 0);
            return;
        }
        // top left
        if (drawWidth > 0 && drawHeight > 0) {
            GameCanvas.drawImageRegion(gfx, bufferImage, ringOffsetX + srcOffsetX, ringOffsetY + srcOffsetY, drawWidth, drawHeight, 0, viewX, viewY, 0);
        }
        // top right
        if (drawHeight > 0 && drawWidth < viewWidth) {
            GameCanvas.drawImageRegion(gfx, bufferImage, 0, ringOffsetY + srcOffsetY, viewWidth - drawWidth, drawHeight, 0, drawWidth, viewY, 0);
        }
        // bottom left
        if (drawWidth > 0 && drawHeight < viewHeight) {
            GameCanvas.drawImageRegion(gfx, bufferImage, ringOffsetX + srcOffsetX, 0, drawWidth, viewHeight - drawHeight, 0, viewX, drawHeight, 0);
        }
        // bottom right
        if (drawHeight < viewHeight && drawWidth < viewWidth) {
            GameCanvas.drawImageRegion(gfx, bufferImage, 0, 0, viewWidth - drawWidth, viewHeight - drawHeight, 0, drawWidth, drawHeight, 0);
        }
    }
}
