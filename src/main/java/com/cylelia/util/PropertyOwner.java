package com.cylelia.util;

import com.cylelia.jimi.InvalidOptionException;

import java.util.Enumeration;

/**
 * An object that holds named properties, such as the options of a codec or
 * the properties of an image.
 */
public interface PropertyOwner {

    public Object getProperty(String key);

    public void setProperty(String key, Object value)
        throws InvalidOptionException;

    public Object getPossibleValuesForProperty(String key)
        throws InvalidOptionException;

    public String getPropertyDescription(String key)
        throws InvalidOptionException;

    public Enumeration getPropertyNames();

    public void clearProperties();
}
