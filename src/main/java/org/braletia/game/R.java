package org.braletia.game;

public final class R {

    private R() {}

    public static final class string {
        public static int app_name = 2130903040;
        public static int launch_ready = 2130903077;
        public static int launch_need = 2130903075;
        public static int launch_newer = 2130903076;
        public static int play = 2130903078;
        public static int play_anyway = 2130903079;
        public static int choose_folder = 2130903041;
        public static int reading = 2130903080;
        public static int copying = 2130903042;

        public static int deck_wood = 2130903074;
        public static int deck_food = 2130903049;
        public static int deck_gold = 2130903050;
        public static int deck_stone = 2130903067;
        public static int deck_pop = 2130903064;
        public static int deck_clock = 2130903045;
        public static int deck_stats = 2130903066;
        public static int deck_flare = 2130903048;
        public static int deck_alert = 2130903044;
        public static int deck_speed = 2130903065;

        public static int deck_objectives = 2130903062;
        public static int deck_tab_game = 2130903069;
        public static int deck_tab_commands = 2130903068;
        public static int deck_tab_goto = 2130903070;
        public static int deck_menu = 2130903060;
        public static int deck_town_center = 2130903073;
        public static int deck_techtree = 2130903071;

        public static int deck_age_up = 2130903043;

        public static int deck_idle_villager = 2130903056;
        public static int deck_idle_military = 2130903055;
        public static int deck_idle = 2130903053;
        public static int deck_goto_empty = 2130903051;
        public static int deck_to_selection = 2130903072;
        public static int deck_nothing = 2130903061;
        public static int deck_idle_caption = 2130903054;
        public static int deck_group_hint = 2130903052;
        public static int deck_placing = 2130903063;
        public static int deck_map_normal = 2130903059;
        public static int deck_map_combat = 2130903057;
        public static int deck_map_economic = 2130903058;
        public static int deck_delete = 2130903046;

        public static int deck_delete_confirm = 2130903047;
        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2130837504;

        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_thor_bg = 2130771968;
        public static int ic_thor_fg = 2130771969;

        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 2130968576;

        private style() {}
    }
}
