package com.beldevik.blemotor;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
