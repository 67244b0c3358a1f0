/*
 * Plain holder pairing a program index with an active flag.
 */
package com.zennotec.cp.app.wtimer.impl;

public class UpdateProgramItem {
    public int index;
    public boolean active;
}
