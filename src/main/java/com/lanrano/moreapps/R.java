package com.lanrano.moreapps;

public final class R{
	private R(){}
}
