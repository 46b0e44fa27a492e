/*
 * Linear searches over an annotation array for an entry whose annotation type equals the given
 * class; one reports whether such an entry exists, and the other returns that entry or null.
 */
package jp.co.valvilio.appmarket.common.java;

import java.lang.annotation.Annotation;

public final class AnnotationUtil {

    private AnnotationUtil() {
    }

    public static boolean containsInstanceOf(final Annotation[] annotations, final Class<? extends Annotation> cls) {
        for (final Annotation a : annotations) {
            if (a.annotationType().equals(cls)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Returns the first matching annotation typed as Object, so callers must cast it to T
     * themselves; null means no entry matched.
     */
    public static <T extends Annotation> Object findByClass(final Annotation[] annotations, final Class<T> cls) {
        for (final Annotation a : annotations) {
            if (a.annotationType().equals(cls)) {
                return a;
            }
        }
        return null;
    }
}
