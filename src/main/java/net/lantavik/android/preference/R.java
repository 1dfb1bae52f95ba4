package net.lantavik.android.preference;

public final class R {
	public static final class id {
		public static final int slider_preference_layout = 2131296656;
        public static final int slider_preference_seekbar = 2131296657;
		private id() {} // Prevent instantiation
	}
	public static final class layout {
		public static final int slider_preference_dialog = 2131492988;
		private layout() {} // Prevent instantiation
	}
	public static final class styleable {
		public static final int SliderPreference_android_summary = 0;
        public static final int[] SliderPreference = { android.R.attr.summary };
		private styleable() {} // Prevent instantiation
	}
	private R() {} // Prevent instantiation
}
