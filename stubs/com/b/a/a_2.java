// Stand-in for the licences dialog library (served by no registry here): one library entry,
// its name, address and licence.
package com.b.a;

public final class a_2 {
    final String name;
    final String url;
    final b license;

    public a_2(String name, String url, b license) {
        this.name = name;
        this.url = url;
        this.license = license;
    }
}
