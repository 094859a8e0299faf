/*
 * Looks up texts by key in one ResourceBundle loaded when the class initialises, so a missing
 * bundle fails there, while a key the bundle lacks comes back as !key! instead of throwing.
 */
package com.valrivik.enterprise.deviceconfig.agent;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The device configuration extension's texts, from messages.properties beside this class.
 */
public class Messages {
    private static final String BUNDLE_NAME = "com.valrivik.enterprise.deviceconfig.agent.messages"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    /**
     * The plain lookup runs first, so for an absent key MessageFormat formats the !key! text.
     */
    public static String getString(String key, Object[] args) {
        return MessageFormat.format(getString(key), args);
    }
}
