/*
 * Takes the request's locale, which the servlet container derives from the Accept-Language header.
 */
package com.ec.i18n;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class AcceptHeaderLocaleResolver implements LocaleResolver {
    public Locale resolveLocale(HttpServletRequest request) {
        return request.getLocale();
    }
}
