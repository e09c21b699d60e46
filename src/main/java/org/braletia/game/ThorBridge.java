package org.braletia.game;

/** JNI bindings between the command deck and the native game. */
final class ThorBridge {
    /**
     * Only static members; never instantiated.
     */
    private ThorBridge() {}

    /** Buttons of the deck's game tab. */
    static final int GAME_NOTIFICATION = 0, GAME_TO_SELECTED = 1, GAME_FLARE = 2,
            GAME_MAP_NORMAL = 3, GAME_MAP_COMBAT = 4, GAME_MAP_ECONOMIC = 5,
            GAME_STATISTICS = 6, GAME_CLOCK = 7;

    /** Fills {@code out} with the current game state. */
    static native int snapshot(int[] out);
    /** Text of the given kind and index. */
    static native String text(int kind, int index);

    /** Fills {@code out} with the minimap. */
    static native int minimap(int[] out);

    /** Commands pushed to the game. */
    static final int CMD_COMMAND = 1, CMD_MINIMAP = 2, CMD_IDLE_VILLAGER = 3, CMD_IDLE_MILITARY = 4,
            CMD_TOWN_CENTER = 5, CMD_AGE_UP = 6, CMD_MENU = 7,
            CMD_CANCEL_QUEUE = 8, CMD_DELETE = 9, CMD_OBJECTIVES = 10,
            CMD_TECH_TREE = 11, CMD_GO_TO = 12, CMD_GROUP_SELECT = 13,
            CMD_GROUP_ASSIGN = 14, CMD_SPEED = 15, CMD_GAME = 16;
    /** Bits of the {@link #H_FLAGS} entry. */
    static final int F_PLACING = 1, F_AGE_RESEARCHING = 2;

    /**
     * HEADER is the header length: the highest H_ index, H_GO_TOS, is 37, so 38 entries.
     */
    static final int HEADER = 38, COMMAND = 8, KIND_CAPTION = 27, QUEUE = 5, GO_TO = 4;
    static final int TEXT_AGE = 0, TEXT_NEXT_AGE = 1, TEXT_NAME = 2, TEXT_HELP = 3,
            TEXT_STRING = 4, TEXT_LABEL = 5, TEXT_GO_TO = 6;

    static native int icon(int kind, int index, int[] pixels, int[] size);

    /** Queues a command for the game. */
    static native void pushCommand(int command, int a, int b);

    /** Tells the game whether the deck runs on a second screen. */
    static native void setDualScreen(boolean dual);

    /** Like {@link #pushCommand}, but a no-op without the native library. */
    static void push(int command, int a, int b) {
        // Drops the command silently when the native library is not loaded, so deck taps then have
        // no effect.
        try { pushCommand(command, a, b); } catch (UnsatisfiedLinkError ignored) {}
    }

    /** Indices into the header filled by {@code snapshot}. */
    static final int H_IN_GAME = 1, H_WOOD = 2, H_FOOD = 3, H_GOLD = 4, H_STONE = 5,
            H_POP = 6, H_POP_CAP = 7, H_AGE = 8, H_FLAGS = 9, H_SELECTED = 10,
            H_HP = 11, H_MAX_HP = 12, H_SEL_SLP = 13, H_SEL_FRAME = 14,
            H_SEL_UNIT = 15, H_QUEUE_DONE = 16, H_QUEUE_TOTAL = 17,
            H_COMMANDS = 18, H_QUEUE = 19, H_MAP_SERIAL = 20, H_MAP_W = 21,
            H_MAP_H = 22, H_VIEW = 23, H_GROUPS = 33, H_SPEED = 32, H_CIV = 31,
            H_VERSION = 0, H_GO_TOS = 37;
}
