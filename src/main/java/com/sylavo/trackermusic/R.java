package com.sylavo.trackermusic;

public final class R {

    private R(){

    }

    public static final class drawable{
        public static int tv_banner = 0x7f07006d;

        private drawable(){

        }
    }

    public static final class xml {
        public static int file_paths = 0x7f100000;

        private xml() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_description = 0x7f0d001c;
        public static int app_name = 0x7f0d001d;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_TrackerMusic = 0x7f0e010a;

        private style() {
        }
    }
}
