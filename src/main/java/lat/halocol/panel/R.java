package lat.halocol.panel;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int halocol_logo = 2130771968;
    }

    public static final class string {
        private string() {
        }

        public static int active_instance = 2130837504;
        public static int remember_account = 2130837505;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_HaloCol = 2130903040;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 2130968576;
    }
}
