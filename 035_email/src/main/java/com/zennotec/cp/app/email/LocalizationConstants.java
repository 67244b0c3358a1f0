package com.zennotec.cp.app.email;

/**
 * Keys of the e-mail application's localized texts.
 */
public interface LocalizationConstants {
}
