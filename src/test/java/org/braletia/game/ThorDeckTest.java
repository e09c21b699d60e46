/*
 * Exercises ThorDeck, the view GameActivity shows in a Presentation on a second display of 1240 by
 * 1080 dp. The tests fill NativeGame's snapshot, advance the main looper so the deck polls it,
 * then touch at design coordinates. They check the commands pushed or the texts and bitmaps a
 * recording Canvas saw. The helpers build snapshots with a fixed header followed by command, queue
 * and Go To records.
 */
package org.braletia.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Presentation;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

/** The deck as GameActivity shows it on a second display, fed by the game's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ThorDeckTest {

    /** Records what the deck draws: its texts and the first pixel of each bitmap. */
    static class Recorder extends Canvas {
        /**
         * Texts are collected in draw order; only the drawText overload taking a String and floats
         * is overridden, so text drawn through other overloads is not recorded.
         */
        final List<String> texts = new ArrayList<>();
        final List<Integer> bitmaps = new ArrayList<>();

        Recorder() { super(Bitmap.createBitmap(1240, 1080, Bitmap.Config.ARGB_8888)); }

        @Override public void drawText(String text, float x, float y, Paint paint) { texts.add(text); }

        @Override public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
            bitmaps.add(bitmap.getPixel(0, 0));
        }
    }

    /** Sets snapshot field {@code index}; fields are read one index on, as ThorDeck.snapValue does. */
    static void field(int[] snap, int index, int value) { snap[index + 1] = value; }

    /** Sets fields from pairs of index and value. */
    static void fields(int[] snap, int... pairs) {
        for (int i = 0; i < pairs.length; i += 2) field(snap, pairs[i], pairs[i + 1]);
    }

    /** An in-game snapshot with room for the given commands, queue entries and Go To entries. */
    static int[] game(int commands, int queued, int goTos) {
        // The header takes indices 0 to 38, then come 8 ints per command, 5 per queue entry and 4
        // per Go To entry; game(3, 2, 2) gives 39 + 24 + 10 + 8 = 81 ints.
        int[] snap = new int[39 + commands * 8 + queued * 5 + goTos * 4];
        snap[0] = 1;
        // Field 1 set to 1 is what makes this in-game; with 0 the deck keeps waiting for a game.
        field(snap, 1, 1);
        field(snap, 15, -1);
        field(snap, 18, commands);
        field(snap, 19, queued);
        field(snap, 37, goTos);
        return snap;
    }

    /**
     * Commands for actions 1, 3 and 4 (labelled Build, Train, Stop; Stop is a caption only), two
     * queue entries (slots 4 and 6) of the one selected unit and two Go To entries (ids 42 and 77).
     */
    static int[] standardGame() {
        int[] snap = game(3, 2, 2);
        field(snap, 10, 1);
        int[] actions = {1, 3, 4};
        String[] labels = {"Build", "Train", "Stop"};
        for (int i = 0; i < 3; i++) {
            int base = 39 + i * 8;
            snap[base] = actions[i];
            snap[base + 1] = i == 2 ? 27 : 0;
            snap[base + 4] = snap[base + 5] = 1;
            snap[base + 6] = -1;
            NativeGame.setText(5, i, labels[i]);
        }
        // Queue records begin after the three command records, at 39 + 24 = 63, five ints apart,
        // so 63 and 68 hold slots 4 and 6.
        snap[63] = 4;
        snap[68] = 6;
        // Go To records follow the two queue records, at 63 + 10 = 73, four ints apart, so 73 and
        // 77 hold ids 42 and 77, whose names are text kind 6 under the same id.
        snap[73] = 42;
        snap[77] = 77;
        NativeGame.setText(6, 42, "Barracks");
        NativeGame.setText(6, 77, "Dock");
        return snap;
    }

    static ThorDeck deck() {
        // The deck is the first child of the latest dialog's content view, so this needs the
        // Presentation to be showing.
        ViewGroup content = ((Presentation) ShadowDialog.getLatestDialog()).findViewById(android.R.id.content);
        return (ThorDeck) content.getChildAt(0);
    }

    /** Starts GameActivity with a second display and returns the deck it shows there. */
    static ThorDeck startDeck() {
        ShadowDisplayManager.addDisplay("w1240dp-h1080dp");
        Robolectric.buildActivity(GameActivity.class).setup();
        poll();
        return deck();
    }

    static void poll() { pass(50); }

    /**
     * Idling the paused main looper for the given time runs every message and delayed post that
     * falls due, including the deck's polls, hold timers and delete timeout.
     */
    static void pass(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static void touch(ThorDeck deck, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The event times come from the clock that pass() advances, so a pass between a down and
        // an up turns the touch into a hold.
        deck.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static void tap(ThorDeck deck, float x, float y) {
        touch(deck, MotionEvent.ACTION_DOWN, x, y);
        touch(deck, MotionEvent.ACTION_UP, x, y);
    }

    /** The centre of grid tile i, in design units (the deck's scale is 1 here). */
    static void tapTile(ThorDeck deck, int i) { tap(deck, 132.8f + (i % 5) * 243.6f, 689 + (i / 5) * 152); }

    static List<String> drawn(ThorDeck deck) {
        Recorder recorder = new Recorder();
        // The tests also call draw() to lay out regions that depend on drawing, such as the queue
        // thumbs.
        deck.draw(recorder);
        return recorder.texts;
    }

    static List<Integer> pushed(Integer... command) { return List.of(command); }

    @Before
    public void noGame() { NativeGame.reset(); }

    @Test
    public void drawsTheGameFromTheSnapshotAndIdlesWithout() {
        ThorDeck deck = startDeck();
        assertTrue(drawn(deck).containsAll(List.of("BraleTiaHD", "Waiting for a game")));

        int[] snap = standardGame();
        // The pairs set the fields the expected strings come from: fields 6 and 7 (12, 20) show as
        // "12/20", 11 and 12 as "30 / 120", and field 10 = 3 with the kind-2 text gives "Militia
        // ×3".
        fields(snap, 2, 100, 3, 200, 4, 300, 5, 400, 6, 12, 7, 20, 10, 3, 11, 30, 12, 120, 33, 5, 32, 200);
        NativeGame.snapshot = snap;
        NativeGame.setText(0, 0, "Feudal Age");
        NativeGame.setText(2, 0, "Militia");
        poll();
        List<String> texts = drawn(deck);
        assertTrue(texts.toString(), texts.containsAll(List.of("Wood", "100", "200", "300", "400",
                "12/20", "FEUDAL AGE", "Militia  ×3", "30 / 120", "Build", "Train", "Stop", "×5", "2×")));
        assertFalse(texts.contains("BraleTiaHD"));
    }

    @Test
    public void fetchesTheMinimapOnlyWhenItsSerialChanges() {
        int[] snap = game(0, 0, 0);
        fields(snap, 20, 1, 21, 2, 22, 1);
        NativeGame.snapshot = snap;
        NativeGame.minimap = new int[] {0xFFFF0000, 0xFFFF0000};
        ThorDeck deck = startDeck();
        Recorder recorder = new Recorder();
        deck.draw(recorder);

        // The pixels change but serial field 20 stays 1, so the next draw still shows red; only
        // once it becomes 2 does a poll fetch blue, giving red, red, blue.
        NativeGame.minimap = new int[] {0xFF0000FF, 0xFF0000FF};
        poll();
        deck.draw(recorder);
        field(snap, 20, 2);
        poll();
        deck.draw(recorder);
        assertEquals(List.of(0xFFFF0000, 0xFFFF0000, 0xFF0000FF), recorder.bitmaps);
    }

    @Test
    public void tilesAndPagesPushTheirCommands() {
        NativeGame.snapshot = standardGame();
        ThorDeck deck = startDeck();
        tapTile(deck, 2);                // action 3
        tapTile(deck, 1);                // no command for action 2: not pressable
        tap(deck, 620, 587);             // Go To tab
        // On the Go To page tile 1 is the second entry, id 77, giving (12, 77, 0).
        tapTile(deck, 1);
        tap(deck, 1026, 587);            // Game tab
        // Six taps push five commands on the Game page, so one of these tiles pushes nothing; tile
        // 5 is the first of the second row, at (132.8, 841).
        for (int i = 0; i < 6; i++) tapTile(deck, i);
        assertEquals(List.of(pushed(1, 3, 0), pushed(12, 77, 0), pushed(10, 0, 0), pushed(11, 0, 0),
                pushed(16, 6, 0), pushed(16, 7, 0), pushed(7, 0, 0)), NativeGame.commands);
    }

    @Test
    public void buttonsGroupsMapButtonsSpeedAndQueuePush() {
        NativeGame.snapshot = standardGame();
        ThorDeck deck = startDeck();
        // Six buttons lie 203.33 units apart from x 111.67 on the row at y 450; the fifth, at 925,
        // is delete, which only arms here, so the row pushes 3, 4, 5, 6 and 7.
        for (int i = 0; i < 6; i++) tap(deck, 111.67f + i * 203.33f, 450);
        tap(deck, 924, 450);             // second delete press confirms
        deck.draw(new Recorder());       // lays out the queue thumbs
        // This lands on the queue thumb for slot 6, the second queue entry, which pushes (8, 6,
        // 0).
        tap(deck, 858, 296);
        tap(deck, 90, 525);              // group 1
        touch(deck, MotionEvent.ACTION_DOWN, 248, 525);
        // Held for 500 ms, group 2 pushes (14, 2, 0), where the tap on group 1 pushed (13, 1, 0).
        pass(500);                       // group 2 held
        touch(deck, MotionEvent.ACTION_UP, 248, 525);
        // Four map buttons, 78 units apart from y 133, push (16, 3), (16, 4), (16, 5) and (16, 0)
        // in that order.
        for (int i = 0; i < 4; i++) tap(deck, 682, 133 + i * 78);
        tap(deck, 741, 525);
        tap(deck, 890, 525);
        tap(deck, 985, 525);
        tap(deck, 1190, 525);
        assertEquals(List.of(pushed(3, 0, 0), pushed(4, 0, 0), pushed(5, 0, 0), pushed(6, 0, 0),
                pushed(7, 0, 0), pushed(9, 0, 0), pushed(8, 6, 0), pushed(13, 1, 0),
                pushed(14, 2, 0), pushed(16, 3, 0), pushed(16, 4, 0), pushed(16, 5, 0),
                pushed(16, 0, 0), pushed(16, 1, 0), pushed(16, 2, 0), pushed(15, -1, 0),
                pushed(15, 1, 0)), NativeGame.commands);

        NativeGame.commands.clear();
        // Field 10 was 1 in standardGame; at 0 the next draw lays out no thumbs, so a tap where a
        // thumb was pushes nothing.
        field(NativeGame.snapshot, 10, 0); // selection cleared: thumbs no longer drawn
        poll();
        deck.draw(new Recorder());
        tap(deck, 858, 296);
        assertEquals(List.of(), NativeGame.commands);
    }

    @Test
    public void minimapTouchesPushFractionsClampedAndThrottled() {
        NativeGame.snapshot = standardGame();
        ThorDeck deck = startDeck();
        // The down at (328, 250) is the minimap centre and pushes 32768 on each axis, half of
        // 65536.
        touch(deck, MotionEvent.ACTION_DOWN, 328, 250);
        touch(deck, MotionEvent.ACTION_MOVE, 24, 104);   // within 33 ms: dropped
        pass(40);
        touch(deck, MotionEvent.ACTION_MOVE, 0, 1000);   // off the map: clamped
        // The up comes straight after the last move with no time passed, yet it is still pushed;
        // both points clamp each axis to between 0 and 65529.
        touch(deck, MotionEvent.ACTION_UP, 1200, 104);
        assertEquals(List.of(pushed(2, 32768, 32768), pushed(2, 0, 65529), pushed(2, 65529, 0)),
                NativeGame.commands);
    }

    @Test
    public void longPressShowsHelpUntilTheNextTapAndEmptyGroupsShowTheHint() {
        NativeGame.snapshot = standardGame();
        NativeGame.setText(3, 0, "<b>Build</b> a <i>house</i>\nfor people");
        ThorDeck deck = startDeck();
        touch(deck, MotionEvent.ACTION_DOWN, 132.8f, 689);
        pass(500);
        touch(deck, MotionEvent.ACTION_UP, 132.8f, 689);
        // Joining with spaces lets the check pass whether the help is drawn as one string or as
        // several lines.
        assertTrue(String.join(" ", drawn(deck)).contains("Build a house for people"));
        assertEquals(List.of(), NativeGame.commands);

        tapTile(deck, 2);
        assertFalse(String.join(" ", drawn(deck)).contains("house"));
        tap(deck, 90, 525);
        assertTrue(String.join(" ", drawn(deck)).contains("Hold a group to assign the selection to it."));
    }

    @Test
    public void deleteConfirmationExpiresAfterThreeSeconds() {
        NativeGame.snapshot = standardGame();
        ThorDeck deck = startDeck();
        tap(deck, 924, 450);
        assertTrue(drawn(deck).contains("PRESS AGAIN"));
        pass(3000);
        assertFalse(drawn(deck).contains("PRESS AGAIN"));
        tap(deck, 924, 450);             // arms again rather than deleting
        assertEquals(List.of(), NativeGame.commands);
        tap(deck, 924, 450);
        // Of the three presses after the timeout only the second deletes, so exactly one (9, 0, 0)
        // is pushed.
        tap(deck, 924, 450);             // the confirmation disarmed: this one arms again
        assertEquals(List.of(pushed(9, 0, 0)), NativeGame.commands);
    }

    @Test
    public void aHoldFiresOnceAndAnUpOutsideItsRegionDoesNothing() {
        NativeGame.snapshot = standardGame();
        ThorDeck deck = startDeck();
        touch(deck, MotionEvent.ACTION_DOWN, 90, 525);
        // Held 2000 ms, four times the 500 ms that makes a hold, it still pushes (14, 1, 0) only
        // once, and its up adds no tap.
        pass(2000);
        touch(deck, MotionEvent.ACTION_UP, 90, 525);
        touch(deck, MotionEvent.ACTION_DOWN, 132.8f, 689);
        touch(deck, MotionEvent.ACTION_UP, 111.67f, 450);  // down on a tile, up on a button
        touch(deck, MotionEvent.ACTION_DOWN, 132.8f, 689);
        touch(deck, MotionEvent.ACTION_CANCEL, 132.8f, 689);
        assertEquals(List.of(pushed(14, 1, 0)), NativeGame.commands);
    }

    @Test
    public void snapshotsThatAreNoGameLeaveTheDeckIdleAndTouchesInert() {
        // These 38 ints are one fewer than the header that game() always allocates, so they count
        // as no game even though index 0 and field 1 are set.
        int[] tooShort = new int[38];
        tooShort[0] = 1;
        field(tooShort, 1, 1);
        int[] header = standardGame();
        header[0] = 1500;
        int[] notInGame = standardGame();
        field(notInGame, 1, 0);
        ThorDeck deck = startDeck();
        for (int[] snap : List.of(tooShort, header, notInGame)) {
            NativeGame.snapshot = snap;
            poll();
            assertTrue(drawn(deck).contains("Waiting for a game"));
            tapTile(deck, 0);
            tap(deck, 328, 250);
        }
        assertEquals(List.of(), NativeGame.commands);
    }
}
