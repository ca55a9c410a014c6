package com.example.bgv_apk;

public final class R {
    private R() {}
    public static final class color {
        public static int black=0x7f050021;
        public static int white=0x7f0503b1;
        private color() {}
    }
    public static final class drawable {
        public static int divider=0x7f070087;
        public static int ic_launcher_background=0x7f070094;
        public static int ic_launcher_foreground=0x7f070095;
        public static int ic_trend_down=0x7f07009f;
        public static int ic_trend_up=0x7f0700a0;
        public static int no_internet=0x7f0700dd;
        public static int price_row_highlight=0x7f0700eb;
        public static int ripple_effect=0x7f0700ec;
        private drawable() {}
    }
    public static final class id {
        public static int content_layout=0x7f080086;
        public static int content_row=0x7f080087;
        public static int header_divider=0x7f0800da;
        public static int iv_buy_trend=0x7f0800f2;
        public static int iv_no_internet=0x7f0800f3;
        public static int iv_sell_trend=0x7f0800f4;
        public static int left_panel=0x7f0800fb;
        public static int main_layout=0x7f080103;
        public static int price_table_body=0x7f080179;
        public static int price_table_header=0x7f08017a;
        public static int price_table_header_left=0x7f08017b;
        public static int right_panel=0x7f080187;
        public static int subtitle_layout=0x7f0801c8;
        public static int top_brand_header=0x7f0801f1;
        public static int trading_view_webview=0x7f0801f4;
        public static int tv_address=0x7f080200;
        public static int tv_buy_price=0x7f080201;
        public static int tv_gold_type=0x7f080202;
        public static int tv_header_buy=0x7f080203;
        public static int tv_header_gold_type=0x7f080204;
        public static int tv_header_sell=0x7f080205;
        public static int tv_phones=0x7f080206;
        public static int tv_sell_price=0x7f080207;
        public static int tv_slogan=0x7f080208;
        public static int tv_subtitle=0x7f080209;
        public static int tv_time=0x7f08020a;
        public static int tv_time_top=0x7f08020b;
        public static int tv_title=0x7f08020c;
        public static int tv_unit=0x7f08020d;
        private id() {}
    }
    public static final class layout {
        public static int activity_main=0x7f0b001c;
        public static int price_row_item=0x7f0b006a;
        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher=0x7f0d0000;
        public static int ic_launcher_foreground=0x7f0d0001;
        public static int ic_launcher_round=0x7f0d0002;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name=0x7f0f001c;
        private string() {}
    }
    public static final class style {
        public static int Base_Theme_BGV_APK=0x7f100058;
        public static int Theme_BGV_APK=0x7f100266;
        private style() {}
    }
    public static final class xml {
        public static int backup_rules=0x7f120000;
        public static int data_extraction_rules=0x7f120001;
        public static int file_paths=0x7f120002;
        private xml() {}
    }
}
