package com.cylelia.util;

import com.cylelia.jimi.InvalidOptionException;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A PropertyOwner that keeps any property in a Hashtable. The table is never
 * null, so subclasses may hand it on as it is.
 */
public class PropertyHolder implements PropertyOwner {

    protected Hashtable properties = new Hashtable();

    public Object getProperty(String key) {
        return properties.get(key);
    }

    /**
     * A null value removes the property, since a Hashtable holds no nulls.
     */
    public void setProperty(String key, Object value)
        throws InvalidOptionException {
        if (value == null)
            properties.remove(key);
        else
            properties.put(key, value);
    }

    /**
     * Any value is accepted, so there is no list of possible values.
     */
    public Object getPossibleValuesForProperty(String key)
        throws InvalidOptionException {
        return null;
    }

    public String getPropertyDescription(String key)
        throws InvalidOptionException {
        return null;
    }

    public Enumeration getPropertyNames() {
        return properties.keys();
    }

    public void clearProperties() {
        properties.clear();
    }
}
