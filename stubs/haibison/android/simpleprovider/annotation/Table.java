/*
 * Stand-in for haibison.android.simpleprovider.annotation.Table, a library that no registry serves.
 */
package haibison.android.simpleprovider.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a nested class of a {@link haibison.android.simpleprovider.SimpleProvider} as one of its
 * tables. Each table also gets an {@code _id} primary key.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    /**
     * The table's name, which is also its path in content URIs.
     */
    String value();

    /**
     * SQL definitions of the columns besides {@code _id}.
     */
    String columns();
}
