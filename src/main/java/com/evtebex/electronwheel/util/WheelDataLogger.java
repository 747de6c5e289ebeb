/*
 * Declares a public class with no fields, methods or constructors of its own.
 */
package com.evtebex.electronwheel.util;

public class WheelDataLogger {
}
