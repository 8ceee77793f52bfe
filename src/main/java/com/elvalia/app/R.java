package com.elvalia.app;

public final class R {
	private R() {}

	public final static class color {
		public static int ic_launcher_background = 2130837508;
		private color() {}
	}

	public final static class drawable {
		public static int ic_launcher_foreground = 2130968582;
		public static int site_logo = 2130968596;
		private drawable() {}
	}

	public final static class mipmap {
		public static int ic_launcher = 2131230720;
		public static int ic_launcher_round = 2131230721;
		private mipmap() {}
	}

	public final static class string {
		public static int app_name = 2131296256;
		private string() {}
	}

	public final static class style {
		public static int Theme_ELVALIA = 2131361797;
		private style() {}
	}

	public final static class xml {
		public static int file_paths = 2131492864;
		private xml() {}
	}
}
