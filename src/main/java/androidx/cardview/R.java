package androidx.cardview;

public final class R {
    private R() {}

    public static final class attr {
        public static int cardBackgroundColor        = 2130968743;
        public static int cardCornerRadius           = 2130968744;
        public static int cardElevation              = 2130968745;
        public static int cardMaxElevation           = 2130968747;
        public static int cardPreventCornerOverlap   = 2130968748;
        public static int cardUseCompatPadding       = 2130968749;
        public static int cardViewStyle              = 2130968750;
        public static int contentPadding             = 2130968910;
        public static int contentPaddingBottom       = 2130968911;
        public static int contentPaddingLeft         = 2130968913;
        public static int contentPaddingRight        = 2130968914;
        public static int contentPaddingTop          = 2130968916;
        private attr() {}
    }

    public static final class color {
        public static int cardview_dark_background   = 2131099700;
        public static int cardview_light_background  = 2131099701;
        public static int cardview_shadow_end_color  = 2131099702;
        public static int cardview_shadow_start_color= 2131099703;
        private color() {}
    }

    public static final class dimen {
        public static int cardview_compat_inset_shadow = 2131165266;
        public static int cardview_default_elevation   = 2131165267;
        public static int cardview_default_radius      = 2131165268;
        private dimen() {}
    }

    public static final class style {
        public static int Base_CardView  = 2131951632;
        public static int CardView       = 2131951904;
        public static int CardView_Dark  = 2131951905;
        public static int CardView_Light = 2131951906;
        private style() {}
    }

    public static final class styleable {
        public static int[] CardView = {
            android.R.attr.minWidth, android.R.attr.minHeight,
            attr.cardBackgroundColor, attr.cardCornerRadius, attr.cardElevation,
            attr.cardMaxElevation, attr.cardPreventCornerOverlap, attr.cardUseCompatPadding,
            attr.contentPadding, attr.contentPaddingBottom, attr.contentPaddingLeft,
            attr.contentPaddingRight, attr.contentPaddingTop
        };
        public static int CardView_android_minWidth       = 0;
        public static int CardView_android_minHeight      = 1;
        public static int CardView_cardBackgroundColor    = 2;
        public static int CardView_cardCornerRadius       = 3;
        public static int CardView_cardElevation          = 4;
        public static int CardView_cardMaxElevation       = 5;
        public static int CardView_cardPreventCornerOverlap = 6;
        public static int CardView_cardUseCompatPadding   = 7;
        public static int CardView_contentPadding         = 8;
        public static int CardView_contentPaddingBottom   = 9;
        public static int CardView_contentPaddingLeft     = 10;
        public static int CardView_contentPaddingRight    = 11;
        public static int CardView_contentPaddingTop      = 12;
        private styleable() {}
    }
}
