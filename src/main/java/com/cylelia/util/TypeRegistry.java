package com.cylelia.util;

import java.io.IOException;
import java.util.Properties;

/**
 * Maps file name extensions to type identifiers, such as "GIF" to "image/gif".
 */
public class TypeRegistry {

    /**
     * Upper-case extension to type id. Jimi.addExtension adds the types of its
     * extensions here as aliases.
     */
    public static Properties extensionTypes = new Properties();

    static {
        extensionTypes.put("GIF", "image/gif");
        extensionTypes.put("PNG", "image/png");
        extensionTypes.put("JPG", "image/jpg");
        extensionTypes.put("JPEG", "image/jpg");
    }

    /**
     * The registry's tables are shared by every client, so nothing is kept per
     * instance.
     */
    public TypeRegistry(String clientId, int version) {
    }

    /**
     * The text after the last dot of a name, or "" when it has none.
     */
    public static String extensionOf(String name) {
        int dot = name.lastIndexOf('.');
        if (dot < 0)
            return "";
        return name.substring(dot + 1);
    }

    /**
     * The type of a file, found by its extension; null when the extension is
     * not known.
     */
    public static String typeIdFor(String file) throws IOException {
        return extensionTypes.getProperty(extensionOf(file).toUpperCase());
    }

    public static void registerAlias(String alias, String typeId) {
        extensionTypes.put(alias, typeId);
    }
}
