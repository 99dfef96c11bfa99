package com.welvavex.empower;

public final class R {
	public static final class string {
		public static final int com_welvavex_empower_modulemanager_app_name		=	0x7f05004e;
	}
}
