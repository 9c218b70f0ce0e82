/*
 * Common base of the Gson models that a command job's parameters are read into.
 */
package com.hp.apmagent.model;

public class CommandOptions {
}
