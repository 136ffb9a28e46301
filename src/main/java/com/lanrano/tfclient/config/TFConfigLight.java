package com.lanrano.tfclient.config;

import java.io.Serializable;

/**
 * One light source of the flashlight app, listed in TFConfig. This app reads nothing from it.
 */
public class TFConfigLight implements Serializable
{
	private static final long	serialVersionUID	= 1L;
}
