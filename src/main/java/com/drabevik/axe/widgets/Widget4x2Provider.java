package com.drabevik.axe.widgets;

/**
 * The 4x2 home-screen widget. Its class name names the widget's settings file.
 */
public class Widget4x2Provider extends BaseWidgetProvider {
}
