package bg.getfood.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int getfood_icon = 2130968576;
        public static int getfood_table = 2130968577;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131230720;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131296256;

        private style() {
        }
    }
}
