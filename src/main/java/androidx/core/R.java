package androidx.core;

public final class R {
    private R() {}

    public static final class attr {
        public static final int alpha = 2130903083;
        public static final int font = 2130903311;
        public static final int fontProviderAuthority = 2130903313;
        public static final int fontProviderCerts = 2130903314;
        public static final int fontProviderFetchStrategy = 2130903315;
        public static final int fontProviderFetchTimeout = 2130903316;
        public static final int fontProviderPackage = 2130903317;
        public static final int fontProviderQuery = 2130903318;
        public static final int fontStyle = 2130903319;
        public static final int fontVariationSettings = 2130903320;
        public static final int fontWeight = 2130903321;
        public static final int ttcIndex = 2130903686;
        private attr() {}
    }

    public static final class id {
        public static final int accessibility_action_clickable_span = 2131230726;
        public static final int action_container = 2131230734;
        public static final int action_divider = 2131230736;
        public static final int action_image = 2131230738;
        public static final int action_text = 2131230746;
        public static final int actions = 2131230747;
        public static final int async = 2131230753;
        public static final int blocking = 2131230757;
        public static final int chronometer = 2131230767;
        public static final int dialog_button = 2131230796;
        public static final int forever = 2131230820;
        public static final int icon = 2131230829;
        public static final int icon_group = 2131230830;
        public static final int info = 2131230842;
        public static final int italic = 2131230845;
        public static final int line1 = 2131230879;
        public static final int line3 = 2131230880;
        public static final int normal = 2131230896;
        public static final int notification_background = 2131230897;
        public static final int notification_main_column = 2131230898;
        public static final int notification_main_column_container = 2131230899;
        public static final int right_icon = 2131230920;
        public static final int right_side = 2131230921;
        public static final int tag_accessibility_clickable_spans = 2131230991;
        public static final int tag_accessibility_heading = 2131230992;
        public static final int tag_accessibility_pane_title = 2131230993;
        public static final int tag_screen_reader_focusable = 2131230994;
        public static final int tag_transition_group = 2131230995;
        public static final int tag_unhandled_key_event_manager = 2131230996;
        public static final int tag_unhandled_key_listeners = 2131230997;
        public static final int text = 2131230998;
        public static final int text2 = 2131230999;
        public static final int time = 2131231013;
        public static final int title = 2131231014;
        private id() {}
    }

    public static final class styleable {
        public static final int ColorStateListItem_alpha = 2;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;
        public static final int[] ColorStateListItem = {16843173, 16843551, 2130903083};
        public static final int[] FontFamily = {2130903313, 2130903314, 2130903315, 2130903316, 2130903317, 2130903318};
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903311, 2130903319, 2130903320, 2130903321, 2130903686};
        public static final int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static final int[] GradientColorItem = {16843173, 16844052};

        private styleable() {}
    }
}
