/*
 * Concrete main screen that takes all its behavior from BoardMainActivityBase.
 */
package com.bratevik.carecontrol.ui;

public class MainActivity extends BoardMainActivityBase {
}
