/*
 * Declares KInputField as a class with no fields or methods of its own.
 */
package com.zennotec.cp.app.gui.basic;

public class KInputField {
}
