package com.lanrano.tfclient;

public final class R {
	private R(){}
}
