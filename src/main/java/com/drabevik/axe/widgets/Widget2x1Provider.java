package com.drabevik.axe.widgets;

/**
 * The 2x1 home-screen widget. Its class name names the widget's settings file.
 */
public class Widget2x1Provider extends BaseWidgetProvider {
}
