package uni.app.UNI1192CEC;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int icon = 2131165416;
        public static int push = 2131165530;
        public static int push_small = 2131165531;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131755040;

        private string() {
        }
    }

    public static final class style {
        public static int DCloudActivityTheme = 2131820821;
        public static int DCloudTranslucentTheme = 2131820824;

        private style() {
        }
    }
}
