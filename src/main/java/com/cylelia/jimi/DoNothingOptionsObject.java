/*
 * Implements ImageOptions with no options at all: getProperty always answers null, the name list
 * is empty, clearing does nothing, and setting, describing or asking possible values for any key
 * throws InvalidOptionException.
 */
package com.cylelia.jimi;

import com.cylelia.util.ArrayEnumeration;

import java.util.Enumeration;

class DoNothingOptionsObject implements ImageOptions {

	public Object getProperty(String key) {
		return null;
	}

	public void setProperty(String key, Object value)
		throws InvalidOptionException {
		// Throws for every key, null included; only reads through getProperty avoid the exception.
		throw new InvalidOptionException("No such option");
	}

    public Object getPossibleValuesForProperty(String key)
        throws InvalidOptionException {
        throw new InvalidOptionException("No such option");
    }

	public Enumeration getPropertyNames() {
		return new ArrayEnumeration(new String[] {});
	}

	public void clearProperties() {
	}

	public String getPropertyDescription(String str)
		throws InvalidOptionException {
		throw new InvalidOptionException("No such option");
	}
}
