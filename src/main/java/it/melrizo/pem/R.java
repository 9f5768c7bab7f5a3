package it.melrizo.pem;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int radice = 2131231041;

        public static int schermataAvvio = 2131231057;

        public static int txtStato = 2131231158;

        public static int webView = 2131231171;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
    }

    public static final class style {
        private style() {}
        public static int Theme_MelriZoPem = 2131755636;
    }

    public static final class drawable {
        private drawable() {}
        public static int logo_avvio = 2131165337;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131886080;
    }
}
