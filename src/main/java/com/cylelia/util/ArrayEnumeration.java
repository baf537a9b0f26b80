package com.cylelia.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the elements of an array, from the first to the last.
 */
public class ArrayEnumeration implements Enumeration {

    Object[] elements;
    int index;

    public ArrayEnumeration(Object[] elements) {
        this.elements = elements;
        index = 0;
    }

    public boolean hasMoreElements() {
        return index < elements.length;
    }

    public Object nextElement() {
        if (index >= elements.length)
            throw new NoSuchElementException();
        return elements[index++];
    }
}
