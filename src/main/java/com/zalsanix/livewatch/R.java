package com.zalsanix.livewatch;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent = 0x7f060019;
        public static int accent_dim = 0x7f06001a;
        public static int bg = 0x7f060023;
        public static int bubble_me = 0x7f06002a;
        public static int bubble_other = 0x7f06002b;
        public static int chip_off = 0x7f060034;
        public static int divider = 0x7f06005f;
        public static int ok = 0x7f0602fe;
        public static int panel = 0x7f0602ff;
        public static int panel_solid = 0x7f060300;
        public static int rec = 0x7f060309;
        public static int text = 0x7f060316;
        public static int text_dim = 0x7f060317;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_btn = 0x7f080079;
        public static int bg_chip = 0x7f08007a;
        public static int bg_input = 0x7f08007b;
        public static int bg_panel = 0x7f08007c;
        public static int btn_talk = 0x7f080085;
        public static int bubble_me = 0x7f080086;
        public static int bubble_other = 0x7f080087;
        public static int ic_launcher_bg = 0x7f0800e8;
        public static int ic_launcher_fg = 0x7f0800e9;
        public static int ic_play_badge = 0x7f0800f1;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnAuto = 0x7f0a0059;
        public static int btnClose = 0x7f0a005a;
        public static int btnSave = 0x7f0a0207;
        public static int btnScan = 0x7f0a005b;
        public static int btnSend = 0x7f0a005c;
        public static int btnTalk = 0x7f0a005d;
        public static int btnWatch = 0x7f0a005e;
        public static int bubble = 0x7f0a005f;
        public static int chatList = 0x7f0a006a;
        public static int edtMsg = 0x7f0a00a0;
        public static int edtName = 0x7f0a00a1;
        public static int edtRoom = 0x7f0a00a2;
        public static int playerView = 0x7f0a0183;
        public static int rowRoot = 0x7f0a0194;
        public static int statusText = 0x7f0a01ca;
        public static int txtBody = 0x7f0a0203;
        public static int txtName = 0x7f0a0204;
        public static int txtRoom = 0x7f0a0205;
        public static int txtVersion = 0x7f0a0206;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0d001c;
        public static int activity_settings = 0x7f0d001e;
        public static int activity_watch = 0x7f0d001d;
        public static int item_chat = 0x7f0d003a;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_round = 0x7f0f0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f12001c;
        public static int auto_enter = 0x7f12001f;
        public static int chat_empty = 0x7f120030;
        public static int connecting = 0x7f120032;
        public static int enter_hint = 0x7f120034;
        public static int enter_watch = 0x7f120035;
        public static int hold_to_talk = 0x7f120070;
        public static int live_now = 0x7f12007c;
        public static int msg_too_short = 0x7f1200a3;
        public static int need_permission = 0x7f1200e2;
        public static int nickname_hint = 0x7f1200e3;
        public static int no_room = 0x7f1200e4;
        public static int not_found = 0x7f1200e5;
        public static int reconnecting = 0x7f1200eb;
        public static int recording = 0x7f1200ec;
        public static int release_to_cancel = 0x7f1200ed;
        public static int release_to_send = 0x7f1200ee;
        public static int replay = 0x7f1200ef;
        public static int saved = 0x7f1200f1;
        public static int scan_qr = 0x7f1200f0;
        public static int send = 0x7f1200f5;
        public static int send_failed = 0x7f1200f6;
        public static int watch_title = 0x7f1200fa;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_LiveWatch = 0x7f13024c;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f150000;

        private xml() {
        }
    }
}
