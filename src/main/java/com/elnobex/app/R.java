package com.elnobex.app;

public final class R {

    private R() {}

    public static final class drawable {

        private drawable() {}
        public static int cicada = 0x7f070057;
        public static int widget_surface = 0x7f07007c;
    }

    public static final class id {

        private id() {}
        public static int widget_capture = 0x7f0800b7;
        public static int widget_import = 0x7f0800b8;
        public static int widget_library = 0x7f0800b9;
    }

    public static final class layout {

        private layout() {}
        public static int cicada_widget = 0x7f0b001c;
    }

    public static final class raw {

        private raw() {}
        public static int little_prince_corner = 0x7f0c0000;
    }

    public static final class style {

        private style() {}
        public static int CicadaTheme = 0x7f0e00a1;
    }

    public static final class xml {

        private xml() {}
        public static int widget_info = 0x7f100000;
    }
}
