/*
 * Contract for choosing the Locale to use for an HTTP request.
 */
package com.ec.i18n;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public interface LocaleResolver {
    public Locale resolveLocale(HttpServletRequest request);
}
