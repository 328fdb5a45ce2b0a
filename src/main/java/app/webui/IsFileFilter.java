/*
 * A shared one-argument Kotlin function that returns true only for a java.io.File that is a
 * regular file, so directories give false.
 */
package app.webui;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;

public final class IsFileFilter extends Lambda implements kotlin.jvm.functions.Function1 {
    public static final IsFileFilter INSTANCE = new IsFileFilter();

    public IsFileFilter() {
        super(1);
    }

    @Override
    public final Object invoke(Object it) {
        java.io.File f = (java.io.File) it;
        Intrinsics.checkNotNullParameter(f, "it");
        return f.isFile();
    }
}
