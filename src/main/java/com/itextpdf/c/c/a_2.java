package com.itextpdf.c.c;

public interface a_2 {

    public String a();

    public String b();

    public com.itextpdf.c.b.a_2 c();

}
