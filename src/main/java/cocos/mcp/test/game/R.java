package cocos.mcp.test.game;

public final class R {
    private R() {}

    public static final class drawable {
        public static int splash = 2131165348;
        public static int splash1 = 2131165349;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int facebook_app_id = 2131624019;
        public static int facebook_client_token = 2131624020;
        public static int fb_login_protocol_scheme = 2131624021;

        private string() {}
    }

    public static final class xml {
        public static int file_paths = 2131820545;

        private xml() {}
    }
}
