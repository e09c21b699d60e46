/*
 * Draws a touch control deck from an integer snapshot read through ThorBridge, and turns taps,
 * long presses and minimap drags into ThorBridge.push calls. start() posts the poll runnable on
 * the main looper. Every POLL_MS the poll calls refresh(), which copies the snapshot and fetches
 * the minimap, strings and civ art. The poll then checks for held presses and invalidates, so
 * onDraw repaints from those fields. Drawing and touch handling share the layout rectangles in
 * design units, converted through scale. They also share the pressed* fields: ACTION_DOWN sets
 * them, and ACTION_UP or the poll consumes them.
 */
package org.braletia.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

/** <p>BraleTiaHD's command deck: a companion surface that shows the running game's
 * header, minimap, selection, orders, control groups and command tabs.</p>
 *
 * <p>When the bridge delivers the civ's interface art, the header bar, the
 * selection parchment and a stone texture come from it; otherwise everything is
 * drawn as flat panels in the palette below.</p>
 *
 * <p>A poll copies a snapshot across the bridge every 50 ms and invalidates;
 * touches push commands to the engine immediately.</p> */
public class ThorDeck extends View {

    /* palette */
    private static final int BG = 0xFF0E0D0B, PANEL = 0xFF1A1814, PANEL_HI = 0xFF26221B,
            LINE = 0xFF3A3328, INK = 0xFF2A1C0C, TEXT = 0xFFEDE6D6, DIM = 0xFF8C8372,
            INK_DIM = 0xFF6B553A, AMBER = 0xFFE8B04A, GREEN = 0xFF6FBF4A, RED = 0xFFD9573F,
            BRONZE = 0xFFB89A5A, SHADE = 0xB0000000;

    /* civ interface art: one 1280x1024 frame per civ, starting at ART_BASE */
    private static final int ART_BASE = 51141, ART_W = 1280, ART_H = 1024;

    /**
     * All layout rectangles below are in this 1240x1080 space; onSizeChanged derives scale so the
     * whole space fits the view, and touches are divided by the same scale before hit testing.
     */
    private static final int W = 1240, H = 1080; // design units

    /**
     * Source rectangles inside the 1280x1024 art bitmap, in its pixels; drawBitmap stretches
     * ART_BAR over header and ART_PARCHMENT over selPanel, and ART_STONE is cut out once per civ
     * in loadArt.
     */
    private static final Rect
            ART_BAR = new Rect(0, 0, 477, 32),
            ART_PARCHMENT = new Rect(346, 824, 846, 1018),
            ART_STONE = new Rect(36, 846, 306, 996);   // stone texture tiled behind the panels
    /**
     * These edges are in ART_BAR pixels; drawHeader multiplies them by W / ART_BAR.width() to
     * place the values on the stretched bar.
     */
    private static final int[] ART_SLOT_RIGHT = {75, 152, 229, 306, 383}; // wood, food, gold, stone, pop: right edges
    /**
     * The hold is measured by the poll, so a long press fires between 420 and about 470 ms after
     * the down; CONFIRM_MS is the window for the second delete press.
     */
    private static final long HOLD_MS = 420, CONFIRM_MS = 3000, POLL_MS = 50;

    /**
     * Bound to the main looper, so the poll runs on the same thread as drawing and touch handling
     * and shares the fields below with them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Raw snapshot buffer: snap[0] is a header value checked in refresh, fields start at snap[1]
     * and are read through snapValue, and commands, queue entries and Go To entries follow from
     * index 39.
     */
    private final int[] snap = new int[2048];
    /**
     * Count returned by the last snapshot call; stays 0 when the native bridge call could not be
     * linked.
     */
    private int snapLen;
    private Bitmap mapBitmap;
    /**
     * 1 << 17 is 131072 pixels; refresh accepts a minimap only when width times height fits, so
     * 362x362 (131044) fits but 363x363 (131769) does not.
     */
    private final int[] mapPx = new int[1 << 17];   // largest minimap the bridge may return
    /**
     * Value of field 20 at the last minimap fetch; -1 makes the first in-game refresh fetch it.
     */
    private int mapSerial = -1;
    /**
     * Keyed by frame << 20 | slot; misses are stored as null too, so a missing icon is requested
     * only once.
     */
    private final java.util.Map<Long, Bitmap> icons = new java.util.HashMap<>();
    /**
     * Shared scratch for icon pixels and the width and height the bridge reports; loadArt also
     * reuses iconWh for the art frame.
     */
    private final int[] iconBuf = new int[256 * 256], iconWh = new int[2]; // icons up to 256x256
    private Bitmap art;    // civ interface art, null when unavailable
    /**
     * Sub-bitmap of art cut at ART_STONE, kept alive for stoneShader, which tiles it.
     */
    private Bitmap stone;
    private BitmapShader stoneShader;
    /**
     * Civ whose art was last requested, so loadArt does its work once per civ change even when the
     * art failed to load.
     */
    private int artCiv = -1;

    /* Game tab entries, handled by pressGame */
    private static final int[] GAME_NAMES = {
        R.string.deck_objectives, R.string.deck_techtree,
        R.string.deck_stats, R.string.deck_clock, R.string.deck_menu,
    };
    /**
     * Set by refresh every poll; false shows the idle screen and makes every touch a no-op.
     */
    private boolean inGame;
    /**
     * The first three are refreshed each poll from text ids 0, 1 and 2; help is set by showHelp or
     * the group hint and shown until helpUntil.
     */
    private String ageName = "", nextAge = "", selName = "", help = "";
    /**
     * Shortcut label per snapshot command index; only the first min(15, command count) are
     * refreshed, and the rest keep earlier values or the empty string.
     */
    private final String[] labels = new String[15];

    /* Go To tab: entry ids and their names */
    private int tab, goToCount;
    /**
     * Name and id per Go To tile; only the first goToCount entries belong to the current snapshot.
     */
    private final String[] goToName = new String[15];
    private final int[] goToEntry = new int[15];
    /**
     * Design units to view pixels, taken from the tighter axis so nothing is cropped.
     */
    private float scale = 1f;
    /**
     * Guards the poll chain: stop() clears it, so a run that is already queued returns without
     * reposting.
     */
    private boolean running;

    /* gestures: down arms whatever the finger holds, up validates where it
       ended. */
    private int pressedTile = -1, pressedButton = -1, pressedGroup = -1, pressedSmall = -1, pressedTab = -1;
    /**
     * held is set by the poll once a tile or group press passes HOLD_MS; the up then skips the tap
     * action.
     */
    private boolean held, mapDrag; // mapDrag: the down started on the minimap
    /**
     * pressedAt is the down time used for hold detection; deleteArmedUntil and helpUntil are
     * uptime deadlines; lastMapPush throttles drag pushes.
     */
    private long pressedAt, deleteArmedUntil, helpUntil, lastMapPush;

    /* layout in design units */
    private final RectF header    = new RectF(0, 0, W, 84);
    /**
     * mapArea sits 8 units inside mapPanel; minimap drawing, the view outline and touch fractions
     * all use mapArea.
     */
    private final RectF mapPanel  = new RectF(16, 96, 640, 404);
    private final RectF mapArea   = new RectF(24, 104, 632, 396);
    /**
     * Four minimap buttons stacked right of the map, 78 units apart; pressedSmall encodes them as
     * 10 to 13 so they share it with small.
     */
    private final RectF[] mapButtons = new RectF[4];
    private final RectF selPanel  = new RectF(724, 96, 1224, 404);
    /**
     * Row of six buttons; the index matches buttonLabel and the verb table in onTouchEvent.
     */
    private final RectF[] buttons = new RectF[6];
    /**
     * Group boxes and the small row buttons; pressedSmall 0 to 3 refers to small, in the order to
     * selection, flare, minus, plus.
     */
    private final RectF[] groups  = new RectF[4], small = new RectF[4];
    /**
     * Display only: no touch branch tests it, and the minus and plus small buttons beside it
     * change the speed.
     */
    private final RectF speedBox  = new RectF(1020, 494, 1152, 556);
    private final RectF[] tabs    = new RectF[3];
    /**
     * Shared by all three tab pages; tiles is its 5x3 cell layout.
     */
    private final RectF grid      = new RectF(16, 618, 1224, 1064);
    /**
     * queueRects are laid out again in each drawSelection and emptied first, so taps only hit
     * thumbs from the latest frame.
     */
    private final RectF[] tiles   = new RectF[15], queueRects = new RectF[15];
    /**
     * Snapshot value of each drawn queue thumb, pushed back when that thumb is tapped.
     */
    private int[] queueSlot = new int[15]; // queue index -> slot index, refreshed per draw

    /**
     * Shared paints are reconfigured before each use; panel clears the fill shader, and callers
     * that set a shader clear it right after.
     */
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Filtered bitmap paint for scaled art and icons; drawGrid lowers its alpha for disabled
     * commands and restores 255.
     */
    private final Paint bmp = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Path path = new Path();

    public ThorDeck(Context context) {
        super(context);
        // refresh may fill fewer than 15 labels, so this keeps every slot non-null for drawing.
        java.util.Arrays.fill(labels, "");
        setBackgroundColor(BG);
        stroke.setStyle(Paint.Style.STROKE);
        text.setTypeface(Typeface.create("serif", Typeface.NORMAL));

        // Pitch 203.33 with width 191.33 leaves 12-unit gaps: the sixth button spans 1032.67 to
        // 1224 and ends on the grid's right edge.
        for (int i = 0; i < 6; i++)
            buttons[i] = new RectF(16 + i * 203.33333f, 414, 16 + i * 203.33333f + 191.33333f, 486);
        for (int i = 0; i < 4; i++) {
            // Map buttons step 78 with height 74; groups step 158 with width 148, so group 3 spans
            // 490 to 638.
            mapButtons[i] = new RectF(648, 96 + i * 78, 716, 96 + i * 78 + 74);
            groups[i] = new RectF(16 + i * 158, 494, 164 + i * 158, 556);
        }
        // Fixed boxes around speedBox (1020 to 1152): small[2] sits just left of it and small[3]
        // just right.
        small[0] = new RectF(656, 494, 826, 556);
        small[1] = new RectF(836, 494, 944, 556);
        small[2] = new RectF(954, 494, 1016, 556);
        small[3] = new RectF(1156, 494, 1224, 556);
        // Pitch 406 with width 396: tab 2 spans 828 to 1224.
        for (int i = 0; i < 3; i++)
            tabs[i] = new RectF(16 + i * 406, 564, 412 + i * 406, 610);

        // Five columns and three rows with 10-unit gaps: cellW = (1208 - 40) / 5 = 233.6 and cellH
        // = (446 - 20) / 3 = 142.
        float cellW = (grid.width() - 40) / 5f, cellH = (grid.height() - 20) / 3f;
        // Row-major: tile i is in column i % 5 and row i / 5, so tile 7 has left 16 + 2 * 243.6 =
        // 503.2 and top 618 + 152 = 770.
        for (int i = 0; i < 15; i++)
            tiles[i] = new RectF(grid.left + (i % 5) * (cellW + 10),
                    grid.top + (i / 5) * (cellH + 10),
                    grid.left + (i % 5) * (cellW + 10) + cellW,
                    grid.top + (i / 5) * (cellH + 10) + cellH);
        // Allocated once and reused by drawSelection and onTouchEvent without per-frame
        // allocation.
        for (int i = 0; i < 15; i++)
            queueRects[i] = new RectF();
    }

    void start() {
        // Posting only when not yet running keeps a single poll chain; a second start() would
        // otherwise double the rate.
        if (running) return;
        running = true;
        handler.post(poll);
    }

    void stop() {
        running = false;
        // Removes the pending run; together with running = false, this ends the chain even if a
        // run is already dequeued.
        handler.removeCallbacks(poll);
    }

    /** Snapshot field {@code index}; element 0 precedes the fields. */
    private int snapValue(int index) {
        // Offset by one: snapValue(18), the command count, reads snap[19].
        return snap[index + 1];
    }

    private void refresh() {
        int n = 0;
        try {
            // The bridge fills snap and returns how many ints it wrote; a missing native library
            // leaves n at 0, so the deck goes idle.
            n = ThorBridge.snapshot(snap);
        } catch (UnsatisfiedLinkError ignored) {
        }
        snapLen = n;
        // n > 38 guarantees that the fixed fields up to snapValue(37) were written; the header and
        // field 1 must also match before the snapshot counts as in-game.
        inGame = n > ThorBridge.HEADER && snap[0] < 1500 && snapValue(ThorBridge.H_IN_GAME) == 1;
        // When not in game, strings, minimap and art keep their previous values; onDraw only draws
        // the idle screen.
        if (!inGame) return;

        // The minimap is fetched only when field 20 differs from mapSerial, so an unchanged value
        // skips the pixel copy.
        int serial = snapValue(ThorBridge.H_MAP_SERIAL);
        if (serial != mapSerial) {
            mapSerial = serial;
            int mw = snapValue(ThorBridge.H_MAP_W), mh = snapValue(ThorBridge.H_MAP_H);
            // The pixels are used only if the size fits mapPx and the bridge returns exactly mw *
            // mh of them; otherwise the old bitmap stays. mapSerial is already set, so the same
            // value is not fetched again.
            if (mw > 0 && mh > 0 && (mw * mh) <= mapPx.length && ThorBridge.minimap(mapPx) == mw * mh) {
                // Reallocates only on a size change; otherwise the same bitmap is overwritten in
                // place.
                if (mapBitmap == null || mapBitmap.getWidth() != mw || mapBitmap.getHeight() != mh)
                    mapBitmap = Bitmap.createBitmap(mw, mh, Bitmap.Config.ARGB_8888);
                mapBitmap.setPixels(mapPx, 0, mw, 0, 0, mw, mh);
            }
        }

        ageName = ThorBridge.text(ThorBridge.TEXT_AGE, 0);
        nextAge = ThorBridge.text(ThorBridge.TEXT_NEXT_AGE, 0);
        selName = ThorBridge.text(ThorBridge.TEXT_NAME, 0);
        // Clamped to the 15 label slots; commands past index 14 get no label.
        int labelCount = Math.min(15, snapValue(ThorBridge.H_COMMANDS));
        for (int i = 0; i < labelCount; i++)
            labels[i] = ThorBridge.text(ThorBridge.TEXT_LABEL, i);

        // Capped at 15 tiles; each entry's first int is its id, used both as the text id for its
        // name and as the value pushed on tap.
        goToCount = Math.min(15, snapValue(ThorBridge.H_GO_TOS));
        for (int i = 0; i < goToCount; i++) {
            goToEntry[i] = snap[goToBase(i)];
            goToName[i] = ThorBridge.text(ThorBridge.TEXT_GO_TO, goToEntry[i]);
        }

        // Field 31 selects the civ; loadArt returns at once when it is unchanged.
        loadArt(snapValue(ThorBridge.H_CIV));
    }

    private int goToBase(int index) {
        // Go To entries follow eight ints per command and five per queue entry, four ints each:
        // with 3 commands and 2 queued, entry 1 starts at 39 + 24 + 10 + 4 = 77.
        return commandBase(snapValue(ThorBridge.H_COMMANDS))
                + snapValue(ThorBridge.H_QUEUE) * ThorBridge.QUEUE + index * ThorBridge.GO_TO;
    }

    /** Loads the civ's interface art once per civ. Without it art stays null
     * and the callers draw their flat fallback. */
    private void loadArt(int civ) {
        if (civ == artCiv) return;
        artCiv = civ;
        // Cleared first so a failed load for the new civ falls back to flat panels instead of
        // keeping the previous civ's art.
        art = null;
        stoneShader = null;
        // A full-frame scratch buffer, too large for iconBuf, allocated only when the civ changes.
        int[] raw = new int[ART_W * ART_H];
        // The civ is clamped to 13 frames: civ 0 or 1 uses ART_BASE, civ 5 uses ART_BASE + 4, and
        // civ 13 or above uses ART_BASE + 12.
        int frame = ART_BASE + Math.max(0, Math.min(12, civ - 1));
        // Only an exact 1280x1024 frame is accepted, because ART_BAR, ART_PARCHMENT and ART_STONE
        // are fixed pixel rectangles in it.
        if (ThorBridge.icon(frame, 0, raw, iconWh) > 0
                && iconWh[0] == ART_W && iconWh[1] == ART_H) {
            art = Bitmap.createBitmap(raw, ART_W, ART_H, Bitmap.Config.ARGB_8888);
            stone = Bitmap.createBitmap(art, ART_STONE.left, ART_STONE.top, ART_STONE.width(), ART_STONE.height());
            // Mirror tiling joins the copies without hard seams; the 2.5 scale makes the 270x150
            // crop cover 675x375 design units per tile.
            stoneShader = new BitmapShader(stone, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
            Matrix matrix = new Matrix();
            matrix.setScale(2.5f, 2.5f);
            stoneShader.setLocalMatrix(matrix);
        }
    }

    /** An icon from the bridge, cached by (frame, slot); null when the bridge
     * has none. */
    private Bitmap icon(int frame, int slot) {
        // Non-positive frames and negative slots mean no icon: they return null without a bridge
        // call or a cache entry.
        if (frame <= 0 || slot < 0) return null;
        // The slot takes the low 20 bits: frame 5, slot 3 gives 5242883, and keys stay distinct
        // while slots stay below 2^20.
        long key = ((long) frame << 20) | slot;
        // containsKey rather than get, so a cached null miss also returns without asking the
        // bridge again.
        if (icons.containsKey(key)) return icons.get(key);
        Bitmap bitmap = null;
        if (ThorBridge.icon(frame, slot, iconBuf, iconWh) > 0) {
            bitmap = Bitmap.createBitmap(iconWh[0], iconWh[1], Bitmap.Config.ARGB_8888);
            // Copied out of the shared iconBuf so that later calls can overwrite the buffer.
            bitmap.setPixels(iconBuf, 0, iconWh[0], 0, 0, iconWh[0], iconWh[1]);
        }
        icons.put(key, bitmap);
        return bitmap;
    }

    /** Bridge string by id, cached. */
    private final java.util.Map<Integer, String> words = new java.util.HashMap<>();

    private String word(int id) {
        if (id < 0) return "";
        String translated = words.get(id);
        if (translated == null) {
            translated = ThorBridge.text(ThorBridge.TEXT_STRING, id);
            words.put(id, translated);
        }
        return translated;
    }

    /** The index of the snapshot command for {@code action}, or -1. */
    private int commandAt(int action) {
        // Linear scan over every snapshot command, comparing its first int; with duplicates the
        // lowest index wins.
        int commands = snapValue(ThorBridge.H_COMMANDS);
        for (int i = 0; i < commands; i++)
            if (snap[commandBase(i)] == action) return i;
        return -1;
    }

    /** Shows the command's help text for a while, with its formatting tags
     * and line breaks removed. */
    private void showHelp(int key) {
        // Tile index key maps to action key + 1, as in drawGrid; the help text is looked up by the
        // command's snapshot index, not by the action.
        int command = commandAt(key + 1);
        if (command < 0) return;
        // Only b and i tags are stripped; newlines become spaces because drawWrapped splits on
        // spaces only.
        help = ThorBridge.text(ThorBridge.TEXT_HELP, command)
                .replace("<b>", "").replace("<i>", "").replace("</b>", "").replace("</i>", "")
                .replace('\n', ' ').trim();
        // Shown for six seconds; a tile tap clears helpUntil sooner.
        helpUntil = SystemClock.uptimeMillis() + 6000;
    }

    @Override
    protected void onSizeChanged(int sw, int sh, int ow, int oh) {
        // A 620x1080 view gives min(0.5, 1.0) = 0.5, so the deck fills 620x540 and the height
        // below stays background.
        scale = Math.min(sw / (float) W, sh / (float) H);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Everything below draws in design units; the restore at the end undoes the scale.
        canvas.scale(scale, scale);

        if (!inGame) {
            drawIdle(canvas);
        } else {
            /* stone texture under everything below the header */
            if (stoneShader != null) {
                // Painted before the panels, so that their translucent fills in art mode let the
                // stone show through.
                fill.setShader(stoneShader);
                canvas.drawRect(0, header.bottom, W, H, fill);
                fill.setShader(null);
            }
            drawHeader(canvas);
            drawMinimap(canvas);
            drawSelection(canvas);
            drawButtons(canvas);
            drawGroups(canvas);
            drawTabs(canvas);
            // Any tab other than 0 and 1 draws the Game page; onTouchEvent only ever sets 0 to 2.
            if (tab == 0) drawGrid(canvas);
            else if (tab == 1) drawGoTo(canvas);
            else drawGame(canvas);
        }
        canvas.restore();
    }

    /** One panel look for everything: over the art the panels are translucent
     * with a two-colour bevel, otherwise flat with an outline. */
    private void panel(Canvas canvas, RectF rect, int top) {
        // Cleared because an earlier caller may have left the stone shader or the header gradient
        // on fill.
        fill.setShader(null);
        // With art, only PANEL_HI keeps a tint of its own and every other colour becomes SHADE, so
        // the red armed delete colour shows only on flat panels.
        fill.setColor(art != null
                ? (top == PANEL_HI ? 0xD0463A26 : SHADE)
                : top);
        canvas.drawRoundRect(rect, 6, 6, fill);
        stroke.setStrokeWidth(2);
        if (art != null) {
            /* light top-left edges, dark bottom-right edges */
            stroke.setColor(BRONZE);
            // Inset by 1 so the 2-unit stroke stays inside rect, and stopped 3 units short of the
            // corners, where the 6-unit rounding begins.
            canvas.drawLine(rect.left + 3, rect.top + 1, rect.right - 3, rect.top + 1, stroke);
            canvas.drawLine(rect.left + 1, rect.top + 3, rect.left + 1, rect.bottom - 3, stroke);
            stroke.setColor(0xFF1A140C);
            canvas.drawLine(rect.left + 3, rect.bottom - 1, rect.right - 3, rect.bottom - 1, stroke);
            canvas.drawLine(rect.right - 1, rect.top + 3, rect.right - 1, rect.bottom - 3, stroke);
        } else {
            stroke.setColor(LINE);
            canvas.drawRoundRect(rect, 6, 6, stroke);
        }
    }

    private void label(Canvas canvas, String content, float x, float y, float size, int color,
                       Paint.Align align, boolean bold) {
        // Every call sets size, colour, alignment and bold, because text is shared with measure
        // and drawWrapped, which leave other settings on it.
        text.setTextSize(size);
        text.setColor(color);
        text.setTextAlign(align);
        text.setFakeBoldText(bold);
        canvas.drawText(content, x, y, text);
    }

    private void drawIdle(Canvas canvas) {
        // Drawn in place of the whole deck while refresh reports no game; it reads no snapshot
        // fields.
        label(canvas, "BraleTiaHD", W / 2f, H / 2f - 40, 96, AMBER, Paint.Align.CENTER, true);
        label(canvas, getContext().getString(R.string.deck_idle), W / 2f, H / 2f + 40, 36, DIM, Paint.Align.CENTER, false);
    }

    private void drawHeader(Canvas canvas) {
        // Fields 2 to 5 are drawn in the same order as ART_SLOT_RIGHT and resourceNames; fields 6
        // and 7 give pop and its maximum.
        int[] resources = {snapValue(ThorBridge.H_WOOD), snapValue(ThorBridge.H_FOOD), snapValue(ThorBridge.H_GOLD), snapValue(ThorBridge.H_STONE)};
        int pop = snapValue(ThorBridge.H_POP), maxPop = snapValue(ThorBridge.H_POP_CAP);

        if (art != null) {
            /* the art bar across the header, values right-aligned to its slots */
            canvas.drawBitmap(art, ART_BAR, header, bmp);
            // ART_BAR pixels to design units: 1240 / 477 is about 2.6, so the first value's right
            // edge lands at 75 * 2.6 - 10, about 185.
            float k = W / (float) ART_BAR.width();
            for (int i = 0; i < 4; i++)
                label(canvas, String.valueOf(resources[i]), ART_SLOT_RIGHT[i] * k - 10, 56,
                        36, 0xffffffff, Paint.Align.RIGHT, true);
            // Population switches to a warning colour once pop reaches maxPop.
            label(canvas, pop + "/" + maxPop, ART_SLOT_RIGHT[4] * k - 10, 56,
                    36, pop >= maxPop ? 0xFFFF6A50 : 0xffffffff, Paint.Align.RIGHT, true);
            /* the age name on a dark stripe right of the pop slot */
            float agex = ART_SLOT_RIGHT[4] * k + 8;
            // The stripe runs from just past the pop slot, about 383 * 2.6 + 8 = 1004, to 8 units
            // from the right edge.
            fill.setColor(0xA0000000);
            canvas.drawRect(agex, 14, W - 8, 70, fill);
            // Ellipsized to the stripe less margins, about 1240 - 1004 - 24 = 212 units at size
            // 32.
            label(canvas, android.text.TextUtils.ellipsize(ageName,
                    measure(32), W - agex - 24, android.text.TextUtils.TruncateAt.END).toString(),
                    (agex + W - 8) / 2f, 54, 32, AMBER, Paint.Align.CENTER, true);
            // The flat header below is drawn only without art.
            return;
        }

        // Vertical gradient from PANEL_HI at the top to BG at the header's bottom, cleared right
        // after so later fills are plain.
        fill.setShader(new LinearGradient(0, 0, 0, header.bottom, PANEL_HI, BG, Shader.TileMode.CLAMP));
        canvas.drawRect(header, fill);
        fill.setShader(null);
        String[] resourceNames = {getContext().getString(R.string.deck_wood), getContext().getString(R.string.deck_food), getContext().getString(R.string.deck_gold), getContext().getString(R.string.deck_stone)};
        int[] resourceColors = {0xFF9C6B3A, RED, 0xFFE8C14A, 0xFFAFAFA8};

        // Four columns 196 units apart from x = 24; the pop column then starts at 24 + 4 * 196 =
        // 808.
        float x = 24;
        for (int i = 0; i < 4; i++) {
            fill.setColor(resourceColors[i]);
            canvas.drawCircle(x + 14, 42, 12, fill);
            label(canvas, resourceNames[i], x + 36, 30, 20, DIM, Paint.Align.LEFT, false);
            label(canvas, String.valueOf(resources[i]), x + 36, 68, 38, TEXT, Paint.Align.LEFT, true);
            x += 196;
        }
        label(canvas, getContext().getString(R.string.deck_pop), x + 8, 30, 20, DIM, Paint.Align.LEFT, false);
        label(canvas, pop + "/" + maxPop, x + 8, 68, 38, pop >= maxPop ? RED : TEXT, Paint.Align.LEFT, true);
        label(canvas, ageName.toUpperCase(), W - 24, 56, 34, AMBER, Paint.Align.RIGHT, true);
    }

    private void drawMinimap(Canvas canvas) {
        panel(canvas, mapPanel, PANEL);
        /* minimap mode buttons and the alert button */
        int[] legendTexts = {R.string.deck_map_normal, R.string.deck_map_combat, R.string.deck_map_economic, R.string.deck_alert};
        for (int i = 0; i < 4; i++) {
            // Highlighted by pressedSmall 10 to 13, the codes onTouchEvent assigns to map buttons.
            panel(canvas, mapButtons[i], pressedSmall == 10 + i ? PANEL_HI : PANEL);
            label(canvas, getContext().getString(legendTexts[i]), mapButtons[i].centerX(),
                    mapButtons[i].centerY() + 6, 17, i == 3 ? AMBER : TEXT, Paint.Align.CENTER, true);
        }
        if (mapBitmap != null) {
            // Stretched to mapArea whatever its aspect, which matches the per-axis fractions that
            // pushMap sends.
            canvas.drawBitmap(mapBitmap, null, mapArea, bmp);
            // The outline corners are fields 23 to 30, four x,y pairs in minimap pixels, each
            // scaled per axis into mapArea.
            int mw = snapValue(ThorBridge.H_MAP_W), mh = snapValue(ThorBridge.H_MAP_H);
            if (mw > 0 && mh > 0) {
                /* the view's outline on the minimap */
                float sx = mapArea.width() / mw, sy = mapArea.height() / mh;
                path.reset();
                for (int i = 0; i < 4; i++) {
                    // Corner i reads fields 23 + 2i and 24 + 2i; for i = 2 that is fields 27 and
                    // 28.
                    float px = mapArea.left + snapValue(ThorBridge.H_VIEW + i * 2) * sx;
                    float py = mapArea.top + snapValue(ThorBridge.H_VIEW + 1 + i * 2) * sy;
                    if (i == 0) path.moveTo(px, py);
                    else path.lineTo(px, py);
                }
                path.close();
                canvas.save();
                // Clipped so that corners lying outside the minimap do not draw over the panel
                // edge or the buttons.
                canvas.clipRect(mapArea);
                stroke.setColor(0xffffffff);
                stroke.setStrokeWidth(2.5f);
                canvas.drawPath(path, stroke);
                canvas.restore();
            }
        }
    }

    private void drawSelection(Canvas canvas) {
        // painted switches both ink colours to the darker pair used over the parchment.
        boolean painted = art != null; // parchment from the art
        int ink = painted ? INK : TEXT;
        int inkDim = painted ? INK_DIM : DIM;
        if (painted) {
            canvas.drawBitmap(art, ART_PARCHMENT, selPanel, bmp);
        } else {
            panel(canvas, selPanel, PANEL);
        }
        // Content origin inside the panel, at 752, 122 in design units.
        float px = selPanel.left + 28, py = selPanel.top + 26;

        // Emptied first, so thumbs left from an earlier frame stop catching taps, also when help
        // or an empty selection is drawn instead of the queue.
        for (int i = 0; i < queueRects.length; i++) queueRects[i].setEmpty();

        /* help text replaces the selection while it is shown */
        if (helpUntil > SystemClock.uptimeMillis() && !help.isEmpty()) {
            // drawWrapped uses the paint's current size, so it is set here first.
            text.setTextSize(26);
            // Up to 8 lines, 32 units apart, wrapping 28 units short of the panel's right edge.
            drawWrapped(canvas, help, px, py + 26, selPanel.right - 28, 32, 8, ink);
            return;
        }

        // Shown as empty only when field 10, the count, is 0 and field 15 is negative; either one
        // alone still draws the details.
        if (snapValue(ThorBridge.H_SELECTED) == 0 && snapValue(ThorBridge.H_SEL_UNIT) < 0) {
            label(canvas, getContext().getString(R.string.deck_nothing), selPanel.centerX(), (selPanel.top + selPanel.bottom) / 2, 28, inkDim, Paint.Align.CENTER, false);
            return;
        }

        // Icon frame and slot come from fields 13 and 14; the frame outline is drawn even without
        // an icon.
        Bitmap icon = icon(snapValue(ThorBridge.H_SEL_SLP), snapValue(ThorBridge.H_SEL_FRAME));
        RectF iconRect = new RectF(px, py, px + 128, py + 128);
        if (icon != null) canvas.drawBitmap(icon, null, iconRect, bmp);
        stroke.setColor(LINE);
        canvas.drawRect(iconRect, stroke);

        int count = snapValue(ThorBridge.H_SELECTED);
        String title = count > 1 ? selName + "  ×" + count : selName;
        // Fitted between the icon and the panel's right edge, less 40 units, at size 34.
        String fitted = android.text.TextUtils.ellipsize(title, measure(34),
                selPanel.right - iconRect.right - 40, android.text.TextUtils.TruncateAt.END).toString();
        label(canvas, fitted, iconRect.right + 20, py + 40, 32, ink, Paint.Align.LEFT, true);

        /* progress bar with its values */
        int progress = snapValue(ThorBridge.H_HP), maximum = snapValue(ThorBridge.H_MAX_HP);
        // The bar needs a positive maximum, which also keeps the fill division below from dividing
        // by zero.
        if (maximum > 0) {
            RectF bar = new RectF(iconRect.right + 20, py + 62, selPanel.right - 32, py + 82);
            fill.setColor(0xFF3A1A14);
            canvas.drawRect(bar, fill);
            fill.setColor(GREEN);
            // Progress is clamped to 0..maximum: 30 of 120 fills a quarter of the bar, and 150 of
            // 120 fills all of it.
            canvas.drawRect(bar.left, bar.top, bar.left + bar.width() * Math.max(0, Math.min(progress, maximum)) / maximum, bar.bottom, fill);
            label(canvas, progress + " / " + maximum, iconRect.right + 20, py + 116, 26, inkDim, Paint.Align.LEFT, false);
        }

        /* the production queue: five ints per entry after the commands */
        int queued = snapValue(ThorBridge.H_QUEUE);
        // Queue entries start right after the commands; with 3 commands that is 39 + 24 = 63.
        int queueStart = commandBase(snapValue(ThorBridge.H_COMMANDS));
        float qx = px, qy = py + 142;
        for (int i = 0; i < queued && i < queueRects.length; i++) {
            int base = queueStart + i * ThorBridge.QUEUE;
            RectF thumb = queueRects[i];
            thumb.set(qx, qy, qx + 64, qy + 64);
            // Entry int 0 is the value pushed on tap, int 2 a count shown when above one, ints 3
            // and 4 the icon frame and slot.
            queueSlot[i] = snap[base];
            panel(canvas, thumb, PANEL_HI);
            Bitmap qicon = icon(snap[base + 3], snap[base + 4]);
            if (qicon != null) canvas.drawBitmap(qicon, null,
                    new RectF(thumb.left + 4, thumb.top + 4, thumb.right - 4, thumb.bottom - 4), bmp);
            if (snap[base + 2] > 1)
                label(canvas, "×" + snap[base + 2], thumb.left + 8, thumb.top + 28, 24, AMBER, Paint.Align.LEFT, true);
            // Only the first entry gets a progress strip, fields 16 over 17 capped at full, and
            // only when field 17 is positive.
            if (i == 0 && snapValue(ThorBridge.H_QUEUE_TOTAL) > 0) {
                float f = Math.min(1f, snapValue(ThorBridge.H_QUEUE_DONE) / (float) snapValue(ThorBridge.H_QUEUE_TOTAL));
                fill.setColor(GREEN);
                canvas.drawRect(thumb.left, thumb.bottom + 4, thumb.left + thumb.width() * f, thumb.bottom + 10, fill);
            }
            // Thumbs are 64 wide with 10-unit gaps; from x = 752 six fit, then 1196 + 64 passes
            // 1200, so the seventh starts a row 82 units lower.
            qx += 74;
            if (qx + 64 > selPanel.right - 24) {
                qx = px;
                qy += 82;
            }
        }
    }

    private TextPaint measure(float size) {
        // Sets the size on the shared paint and returns it for TextUtils.ellipsize; callers pass
        // the size they draw at, so the fit matches.
        text.setTextSize(size);
        return text;
    }

    /** Word-wrapped text, at most {@code maxLines} lines. */
    private void drawWrapped(Canvas canvas, String content, float x, float y, float limit, float leading, int maxLines, int color) {
        text.setColor(color);
        text.setTextAlign(Paint.Align.LEFT);
        text.setFakeBoldText(false);
        StringBuilder line = new StringBuilder();
        int lines = 0;
        for (String word : content.split(" ")) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            // limit is a right edge, so the space is limit - x; a line breaks only when it already
            // holds a word, so one word wider than the space is drawn whole.
            if (text.measureText(candidate) > limit - x && line.length() > 0) {
                canvas.drawText(line.toString(), x, y, text);
                y += leading;
                // Stops once maxLines lines are drawn; the rest of the text is dropped.
                if (++lines >= maxLines) return;
                line = new StringBuilder(word);
            } else line = new StringBuilder(candidate);
        }
        // The last partial line, reached only when the loop did not hit maxLines.
        if (line.length() > 0) canvas.drawText(line.toString(), x, y, text);
    }

    private String buttonLabel(int i) {
        switch (i) {
            case 0: return getContext().getString(R.string.deck_idle_villager);
            case 1: return getContext().getString(R.string.deck_idle_military);
            case 2: return getContext().getString(R.string.deck_town_center);
            // Shows the next age's name when refresh got one, otherwise the generic age-up text.
            case 3: return nextAge.isEmpty() ? getContext().getString(R.string.deck_age_up) : nextAge;
            case 4: return getContext().getString(R.string.deck_delete);
            default: return getContext().getString(R.string.deck_menu);
        }
    }

    private void drawButtons(Canvas canvas) {
        /* flag bit 2: age up is ready */
        boolean ageUpReady = (snapValue(ThorBridge.H_FLAGS) & 2) != 0;
        for (int i = 0; i < buttons.length; i++) {
            RectF rect = buttons[i];
            boolean pressed = pressedButton == i;
            // Armed only while uptime is before deleteArmedUntil, so the armed look ends on the
            // first redraw after CONFIRM_MS without any touch.
            boolean armed = i == 4 && SystemClock.uptimeMillis() < deleteArmedUntil;
            panel(canvas, rect, armed ? 0xFF7A2418 : (pressed ? PANEL_HI : PANEL));
            // Age up turns green when bit 2 of field 9 is set; delete is red until armed, then
            // plain text on its armed panel.
            int color = i == 3 ? (ageUpReady ? GREEN : AMBER) : TEXT;
            if (i == 4) color = armed ? TEXT : RED;

            String value = buttonLabel(i);
            // Armed delete gets the confirm caption, buttons 0, 1 and 3 get a small caption over
            // the value, and the rest a single centred line.
            if (armed) {
                label(canvas, getContext().getString(R.string.deck_delete_confirm).toUpperCase(),
                        rect.centerX(), rect.top + 26, 13, TEXT,
                        Paint.Align.CENTER, true);
                label(canvas, value, rect.centerX(), rect.top + 56, 23,
                        color, Paint.Align.CENTER, true);
            } else if (i <= 1) {
                label(canvas, getContext().getString(R.string.deck_idle_caption).toUpperCase(),
                        rect.centerX(), rect.top + 26, 15, DIM, Paint.Align.CENTER, false);
                label(canvas, android.text.TextUtils.ellipsize(value, measure(23),
                        rect.width() - 12, android.text.TextUtils.TruncateAt.END).toString(),
                        rect.centerX(), rect.top + 56, 23, color, Paint.Align.CENTER, true);
            } else if (i == 3) {
                label(canvas, android.text.TextUtils.ellipsize(getContext().getString(R.string.deck_age_up).toUpperCase(), measure(15),
                        rect.width() - 10, android.text.TextUtils.TruncateAt.END).toString(),
                        rect.centerX(), rect.top + 26, 15, DIM, Paint.Align.CENTER, false);
                label(canvas, android.text.TextUtils.ellipsize(value, measure(23),
                        rect.width() - 12, android.text.TextUtils.TruncateAt.END).toString(),
                        rect.centerX(), rect.top + 56, 23, color, Paint.Align.CENTER, true);
            } else {
                label(canvas, android.text.TextUtils.ellipsize(value, measure(26),
                        rect.width() - 16, android.text.TextUtils.TruncateAt.END).toString(),
                        rect.centerX(), (rect.top + rect.bottom) / 2 + 10, 26, color, Paint.Align.CENTER, true);
            }
        }
    }

    private void drawGroups(Canvas canvas) {
        String[] romanNumerals = {"I", "II", "III", "IV"};
        for (int i = 0; i < 4; i++) {
            RectF rect = groups[i];
            int count = snapValue(ThorBridge.H_GROUPS + i);
            panel(canvas, rect, pressedGroup == i ? PANEL_HI : PANEL);
            /* without a count the numeral stays centered */
            label(canvas, romanNumerals[i], count > 0 ? rect.left + 40 : rect.centerX(), rect.centerY() + 12, 32,
                    count > 0 ? AMBER : DIM, Paint.Align.CENTER, true);
            if (count > 0)
                label(canvas, "×" + count, rect.right - 14, rect.centerY() + 10, 28, TEXT, Paint.Align.RIGHT, true);
        }
        // The last two labels are single glyphs, drawn larger at size 40.
        String[] smallLabels = {getContext().getString(R.string.deck_to_selection), getContext().getString(R.string.deck_flare), "−", "+"};
        for (int i = 0; i < 4; i++) {
            panel(canvas, small[i], pressedSmall == i ? PANEL_HI : PANEL);
            // Measured at the size drawn: 22 for the two word labels and 40 for the glyphs.
            String displayed = android.text.TextUtils.ellipsize(smallLabels[i],
                    measure(i < 2 ? 22f : 40f), small[i].width() - 12,
                    android.text.TextUtils.TruncateAt.END).toString();
            label(canvas, displayed, small[i].centerX(),
                    small[i].centerY() + (i < 2 ? 8 : 13), i < 2 ? 22 : 40, TEXT, Paint.Align.CENTER, true);
        }
        int speed = snapValue(ThorBridge.H_SPEED);
        label(canvas, getContext().getString(R.string.deck_speed).toUpperCase(), speedBox.centerX(), speedBox.top + 22, 15, DIM, Paint.Align.CENTER, false);
        // Speed is in hundredths: 200 shows 2×, 150 shows 1.5×, and anything above 100 is amber.
        String multiplier = speed % 100 == 0 ? String.valueOf(speed / 100) : String.valueOf(speed / 100f);
        label(canvas, multiplier + "×", speedBox.centerX(), speedBox.bottom - 8, 28, speed > 100 ? AMBER : TEXT, Paint.Align.CENTER, true);
    }

    private void drawTabs(Canvas canvas) {
        int[] tabLabels = {R.string.deck_tab_commands, R.string.deck_tab_goto, R.string.deck_tab_game};
        for (int i = 0; i < 3; i++) {
            RectF rect = tabs[i];
            panel(canvas, rect, i == tab ? PANEL_HI : PANEL);
            label(canvas, getContext().getString(tabLabels[i]).toUpperCase(), rect.centerX(), rect.centerY() + 9, 24,
                    i == tab ? AMBER : DIM, Paint.Align.CENTER, true);
            if (i == tab) {
                fill.setColor(AMBER);
                // Underline for the current tab, inset 12 units from each side.
                canvas.drawRect(rect.left + 12, rect.bottom - 5, rect.right - 12, rect.bottom - 2, fill);
            }
        }
    }

    private void drawGoTo(Canvas canvas) {
        for (int i = 0; i < 15; i++) {
            RectF rect = tiles[i];
            // Tiles past goToCount are shaded; onTouchEvent uses the same limit, so they cannot be
            // pressed.
            if (i >= goToCount) {
                fill.setColor(0x60000000);
                canvas.drawRoundRect(rect, 6, 6, fill);
                continue;
            }
            int base = goToBase(i);
            panel(canvas, rect, pressedTile == i ? PANEL_HI : PANEL);
            // Entry int 1 is a count shown when above one; ints 2 and 3 are the icon frame and
            // slot.
            Bitmap bitmap = icon(snap[base + 2], snap[base + 3]);
            // Square picture leaving 48 units for the name below: min(142 - 48, 233.6 - 40) = 94.
            float side = Math.min(rect.height() - 48, rect.width() - 40);
            RectF picture = new RectF(rect.centerX() - side / 2, rect.top + 10, rect.centerX() + side / 2, rect.top + 10 + side);
            if (bitmap != null) canvas.drawBitmap(bitmap, null, picture, bmp);
            if (snap[base + 1] > 1)
                label(canvas, "×" + snap[base + 1], picture.right + 8, picture.top + 30, 26, AMBER, Paint.Align.LEFT, true);
            String name = android.text.TextUtils.ellipsize(goToName[i],
                    measure(21), rect.width() - 16, android.text.TextUtils.TruncateAt.END).toString();
            label(canvas, name, rect.centerX(), rect.bottom - 12, 21, TEXT, Paint.Align.CENTER, false);
        }
        // The empty message is drawn over the shaded tiles.
        if (goToCount == 0)
            label(canvas, getContext().getString(R.string.deck_goto_empty), grid.centerX(), grid.centerY(), 28, DIM, Paint.Align.CENTER, false);
    }

    private void drawGame(Canvas canvas) {
        for (int i = 0; i < 15; i++) {
            RectF rect = tiles[i];
            // Only the GAME_NAMES tiles are active, matching the touch check; the rest are shaded.
            if (i >= GAME_NAMES.length) {
                fill.setColor(0x60000000);
                canvas.drawRoundRect(rect, 6, 6, fill);
                continue;
            }
            panel(canvas, rect, pressedTile == i ? PANEL_HI : PANEL);
            String name = android.text.TextUtils.ellipsize(getContext().getString(GAME_NAMES[i]),
                    measure(28), rect.width() - 16, android.text.TextUtils.TruncateAt.END).toString();
            label(canvas, name, rect.centerX(), rect.centerY() + 10, 28, TEXT, Paint.Align.CENTER, true);
        }
    }

    private void pressGame(int i) {
        // The tile index maps one to one onto GAME_NAMES order; any other index pushes nothing.
        switch (i) {
            case 0: ThorBridge.push(ThorBridge.CMD_OBJECTIVES, 0, 0); break;
            case 1: ThorBridge.push(ThorBridge.CMD_TECH_TREE, 0, 0); break;
            case 2: ThorBridge.push(ThorBridge.CMD_GAME, ThorBridge.GAME_STATISTICS, 0); break;
            case 3: ThorBridge.push(ThorBridge.CMD_GAME, ThorBridge.GAME_CLOCK, 0); break;
            case 4: ThorBridge.push(ThorBridge.CMD_MENU, 0, 0); break;
        }
    }

    /** The command page: tile i shows the command for action i+1; tiles
     * without a command stay empty. */
    private void drawGrid(Canvas canvas) {
        // Bit 1 of field 9 adds a banner over the bottom 40 units of the grid.
        boolean placing = (snapValue(ThorBridge.H_FLAGS) & ThorBridge.F_PLACING) != 0;
        for (int i = 0; i < 15; i++) {
            RectF rect = tiles[i];
            int command = commandAt(i + 1);   // tile i -> action i+1
            // Tiles without a command for their action are drawn empty, and onTouchEvent does not
            // let them be pressed.
            if (command < 0) {
                fill.setColor(art != null ? 0x60000000 : 0xFF15130F);
                canvas.drawRoundRect(rect, 6, 6, fill);
                continue;
            }
            int base = commandBase(command);
            // Command ints: 0 is the action commandAt matches, 1 the action tested below, 2 and 3
            // the icon, 4 enabled, 5 affordable, 6 a number shown when not negative.
            int action = snap[base + 1];
            boolean enabled = snap[base + 4] == 1, affordable = snap[base + 5] == 1;

            panel(canvas, rect, pressedTile == i ? PANEL_HI : PANEL);
            // labels has 15 slots, so a higher command index gets no shortcut text.
            String shortcut = command < labels.length ? labels[command] : "";

            // Skips the icon, the corner number and the enabled and cost colouring.
            if (action == ThorBridge.KIND_CAPTION) { // label only, no icon
                label(canvas, shortcut, rect.centerX(), rect.centerY() + 12, 32, DIM, Paint.Align.CENTER, true);
                continue;
            }

            /* command icon, dimmed when disabled */
            Bitmap bitmap = icon(snap[base + 2], snap[base + 3]);
            float side = Math.min(rect.height() - 48, rect.width() - 40);
            RectF picture = new RectF(rect.centerX() - side / 2, rect.top + 10, rect.centerX() + side / 2, rect.top + 10 + side);
            // Disabled commands draw at alpha 90; reset right after, because bmp is shared by
            // every bitmap draw.
            bmp.setAlpha(enabled ? 255 : 90);
            if (bitmap != null) canvas.drawBitmap(bitmap, null, picture, bmp);
            bmp.setAlpha(255);

            int number = snap[base + 6];
            if (number >= 0)
                label(canvas, String.valueOf(number), picture.left + 6, picture.top + 28,
                        26, AMBER, Paint.Align.LEFT, true);

            // Grey when disabled, red when enabled but not affordable, otherwise normal text.
            int textColor = !enabled ? DIM : (affordable ? TEXT : RED);
            label(canvas, android.text.TextUtils.ellipsize(shortcut,
                    measure(22), rect.width() - 16, android.text.TextUtils.TruncateAt.END).toString(),
                    rect.centerX(), rect.bottom - 12, 21, textColor, Paint.Align.CENTER, false);
        }
        if (placing) {
            fill.setColor(0xD0000000);
            canvas.drawRect(grid.left, grid.bottom - 40, grid.right, grid.bottom, fill);
            label(canvas, getContext().getString(R.string.deck_placing), grid.centerX(), grid.bottom - 12, 24, AMBER, Paint.Align.CENTER, true);
        }
    }

    /** Start of command {@code index} in the snapshot: eight ints per command. */
    private int commandBase(int index) {
        // Command 2 starts at 39 + 16 = 55; the 39 ints snap[0..38] come before the first command.
        return ThorBridge.HEADER + 1 + index * ThorBridge.COMMAND;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Back to design units, so the same rectangles serve drawing and hit tests.
        float x = event.getX() / scale, y = event.getY() / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each down clears the last gesture's state before anything else.
                pressedTile = pressedButton = pressedGroup = pressedSmall = pressedTab = -1;
                held = false;
                mapDrag = false;
                if (!inGame) return true;   // idle screen: nothing to press
                pressedAt = SystemClock.uptimeMillis();
                // Every region is tested; the layout keeps them apart, so at most one of each kind
                // is set.
                for (int i = 0; i < 4; i++) {
                    if (groups[i].contains(x, y)) pressedGroup = i;
                    if (small[i].contains(x, y)) pressedSmall = i;
                    if (mapButtons[i].contains(x, y)) pressedSmall = 10 + i;
                }
                for (int i = 0; i < 3; i++)
                    if (tabs[i].contains(x, y)) pressedTab = i;
                // The minimap pushes at once on down and returns before tiles and buttons are
                // tested.
                if (mapArea.contains(x, y)) {            // minimap: push now and follow the drag
                    mapDrag = true;
                    pushMap(x, y, true);
                    return true;
                }
                for (int i = 0; i < tiles.length; i++) {
                    // A tile is pressable only if the current page has content for it, the same
                    // rule the draw methods use to shade empty tiles.
                    boolean active = tab == 0 ? commandAt(i + 1) >= 0
                            : tab == 1 ? i < goToCount : i < GAME_NAMES.length;
                    if (tiles[i].contains(x, y) && active) {
                        pressedTile = i;
                        // The hold is measured from here by the poll.
                        pressedAt = SystemClock.uptimeMillis();
                    }
                }
                for (int i = 0; i < buttons.length; i++)
                    if (buttons[i].contains(x, y)) pressedButton = i;
                invalidate();
                return true;

            case MotionEvent.ACTION_MOVE:
                if (mapDrag) pushMap(x, y, false);       // throttled inside pushMap
                return true;

            // The up acts only if the finger is still inside the region it went down on; the first
            // matching branch wins.
            case MotionEvent.ACTION_UP:
                // A drag always ends with an unthrottled push at the release point.
                if (mapDrag) pushMap(x, y, true);
                else if (pressedTile >= 0 && tiles[pressedTile].contains(x, y) && !held) {
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    // Commands push action tile + 1, Go To pushes the entry id, and the Game page
                    // goes through pressGame.
                    if (tab == 0) ThorBridge.push(ThorBridge.CMD_COMMAND, pressedTile + 1, 0);
                    else if (tab == 1) ThorBridge.push(ThorBridge.CMD_GO_TO, goToEntry[pressedTile], 0);
                    else pressGame(pressedTile);
                    // A tap ends any help shown by an earlier long press.
                    helpUntil = 0;
                } else if (pressedGroup >= 0 && groups[pressedGroup].contains(x, y)) {
                    // A held group already pushed its long-press command from the poll, so the up
                    // does nothing more.
                    if (!held) {
                        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        ThorBridge.push(ThorBridge.CMD_GROUP_SELECT, pressedGroup + 1, 0);
                        // A tap on an empty group also shows a hint for four seconds, judged by
                        // the count in the current snapshot.
                        if (snapValue(ThorBridge.H_GROUPS + pressedGroup) == 0) {
                            help = getContext().getString(R.string.deck_group_hint);
                            helpUntil = SystemClock.uptimeMillis() + 4000;
                        }
                    }
                } else if (pressedTab >= 0 && tabs[pressedTab].contains(x, y)) {
                    // A page switch pushes nothing; the invalidate below repaints.
                    tab = pressedTab;
                } else if (pressedSmall >= 10 && mapButtons[pressedSmall - 10].contains(x, y)) {
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    // Map buttons 10 to 13 push the normal, combat and economic map modes and the
                    // alert.
                    ThorBridge.push(ThorBridge.CMD_GAME, new int[]{ThorBridge.GAME_MAP_NORMAL,
                            ThorBridge.GAME_MAP_COMBAT, ThorBridge.GAME_MAP_ECONOMIC,
                            ThorBridge.GAME_NOTIFICATION}[pressedSmall - 10], 0);
                } else if (pressedSmall >= 0 && pressedSmall < 4 && small[pressedSmall].contains(x, y)) {
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    if (pressedSmall == 0) ThorBridge.push(ThorBridge.CMD_GAME, ThorBridge.GAME_TO_SELECTED, 0);
                    else if (pressedSmall == 1) ThorBridge.push(ThorBridge.CMD_GAME, ThorBridge.GAME_FLARE, 0);
                    else ThorBridge.push(ThorBridge.CMD_SPEED, pressedSmall == 3 ? 1 : -1, 0); // − / +
                } else if (pressedButton >= 0 && buttons[pressedButton].contains(x, y)) {
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    // Push codes for buttons 0 to 5, indexed by pressedButton.
                    int[] verb = {ThorBridge.CMD_IDLE_VILLAGER, ThorBridge.CMD_IDLE_MILITARY,
                            ThorBridge.CMD_TOWN_CENTER, ThorBridge.CMD_AGE_UP, ThorBridge.CMD_DELETE,
                            ThorBridge.CMD_MENU};
                    long now = SystemClock.uptimeMillis();
                    if (pressedButton == 4 && now >= deleteArmedUntil) {
                        /* first press arms the confirmation; a second press
                           within CONFIRM_MS deletes */
                        deleteArmedUntil = now + CONFIRM_MS;
                    } else {
                        // The confirming press disarms before pushing, so a later press has to arm
                        // again.
                        if (pressedButton == 4) deleteArmedUntil = 0L;
                        ThorBridge.push(verb[pressedButton], 0, 0);
                    }
                } else {
                    // Reached only when no other region matched; thumbs are not recorded on down,
                    // so any up inside a drawn thumb counts, wherever the down was.
                    for (int i = 0; i < queueRects.length; i++)
                        if (!queueRects[i].isEmpty() && queueRects[i].contains(x, y)) {
                            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                            ThorBridge.push(ThorBridge.CMD_CANCEL_QUEUE, queueSlot[i], 0);
                            break;
                        }
                }
                pressedTile = pressedButton = pressedGroup = pressedSmall = pressedTab = -1;
                mapDrag = false;
                invalidate();
                return true;

            case MotionEvent.ACTION_CANCEL:
                // Cancel drops the gesture without acting or redrawing; the next poll's invalidate
                // clears the highlight.
                pressedTile = pressedButton = pressedGroup = pressedSmall = pressedTab = -1;
                mapDrag = false;
                return true;
        }
        return true;
    }

    /** Sends the touch as a fraction of the minimap in 1/65536 units. Drags
     * are throttled to one push per 33 ms. */
    private void pushMap(float x, float y, boolean force) {
        long now = SystemClock.uptimeMillis();
        // Forced pushes on down and up bypass the 33 ms throttle but still reset its timer.
        if (!force && now - lastMapPush < 33) return;
        lastMapPush = now;
        float fx = (x - mapArea.left) / mapArea.width();
        float fy = (y - mapArea.top) / mapArea.height();
        // Clamped below 1, so the far edge sends at most (int) (0.9999 * 65536) = 65529, never
        // 65536; the centre sends 32768.
        fx = Math.max(0f, Math.min(0.9999f, fx));
        fy = Math.max(0f, Math.min(0.9999f, fy));
        ThorBridge.push(ThorBridge.CMD_MINIMAP, (int) (fx * 65536f), (int) (fy * 65536f));
    }

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            // Checked again in case stop() ran after this run was queued.
            if (!running) return;
            refresh();
            // Long presses are detected only here, once per poll; setting held makes each one fire
            // once.
            if (pressedTile >= 0 && !held && SystemClock.uptimeMillis() - pressedAt > HOLD_MS) {
                held = true;
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                if (tab == 0) showHelp(pressedTile); // long press on a command shows its help
            }
            if (pressedGroup >= 0 && !held && SystemClock.uptimeMillis() - pressedAt > HOLD_MS) {
                held = true; // long press on a group
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                // Assigns the selection to group 1 to 4; the later up sees held and sends
                // nothing.
                ThorBridge.push(ThorBridge.CMD_GROUP_ASSIGN, pressedGroup + 1, 0);
            }
            // Redrawn every poll even without changes, so timed states such as help and the delete
            // confirmation end on screen.
            invalidate();
            // Reposted only from here, which keeps one run per POLL_MS for as long as running
            // stays true.
            handler.postDelayed(this, POLL_MS);
        }
    };
}
