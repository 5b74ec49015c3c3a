// Stand-in for the licences dialog library (served by no registry here): the licence kinds the app
// names. a and b are the two kinds TAppGastroPhone lists.
package com.b.a;

public final class b {
    public static final b a = new b("Apache License 2.0");
    public static final b b = new b("MIT License");

    final String name;

    private b(String name) {
        this.name = name;
    }
}
