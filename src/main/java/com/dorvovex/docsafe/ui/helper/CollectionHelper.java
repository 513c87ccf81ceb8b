/*
 * Appends source to target, skipping when either is null or source is empty.
 */
package com.dorvovex.docsafe.ui.helper;

import java.util.Collection;

public final class CollectionHelper {
    public static <T> void addAllIfNotEmpty(final Collection<T> target,
                                            final Collection<T> source) {
        if (target != null && source != null && !source.isEmpty()) {
            target.addAll(source);
        }
    }
}
