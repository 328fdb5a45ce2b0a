package app.webui;

import n2.f_2;

public final class IsFileFilter extends f_2 implements m2.l_2 {
    public static final IsFileFilter INSTANCE = new IsFileFilter();

    public IsFileFilter() {
        super(1);
    }

    @Override
    public final Object b(Object it) {
        // A non-File argument throws ClassCastException; directories and missing paths give false.
        java.io.File f = (java.io.File) it;
        g2.a_2.r("it", f);
        return f.isFile();
    }
}
