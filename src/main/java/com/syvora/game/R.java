package com.syvora.game;

public final class R {
    private R() {
    }

    public static final class mipmap {
        private mipmap() {
        }
        public static int icon = 2131361792;
        public static int icon_foreground = 2131361794;
    }

    public static final class style {
        private style() {
        }

        public static int GodotAppMainTheme = 2131492872;
        public static int GodotAppSplashTheme = 2131492873;
    }

    public static final class string {
        private string() {
        }

        public static int godot_project_name_string = 2131427351;
    }
}
