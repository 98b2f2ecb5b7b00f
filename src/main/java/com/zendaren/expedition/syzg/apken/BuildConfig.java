package com.zendaren.expedition.syzg.apken;

public final class BuildConfig {
	public static final boolean DEBUG = true;
}
