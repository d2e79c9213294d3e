/*
 * Concrete module that uses all inherited AbstractModule behaviour unchanged.
 */
package com.ec.module;

public class DefaultModule extends AbstractModule {

}
