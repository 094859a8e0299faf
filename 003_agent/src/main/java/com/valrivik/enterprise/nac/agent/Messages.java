/*
 * Looks up texts by key in one ResourceBundle loaded when the class initialises; a key the bundle
 * lacks returns as !key! rather than raising MissingResourceException.
 */
package com.valrivik.enterprise.nac.agent;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The network access control extension's texts, from messages.properties beside this class.
 */
public class Messages {
    private static final String BUNDLE_NAME = "com.valrivik.enterprise.nac.agent.messages"; //$NON-NLS-1$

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
}
