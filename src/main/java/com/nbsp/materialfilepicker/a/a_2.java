package com.nbsp.materialfilepicker.a;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.ArrayList;

/** Accepts a file only if every given filter accepts it */
public class a_2 implements FileFilter, Serializable {
    private ArrayList<FileFilter> a;

    public a_2(final ArrayList<FileFilter> filters) {
        this.a = filters;
    }

    @Override
    public boolean accept(final File file) {
        for (FileFilter filter : a) {
            if (!filter.accept(file)) {
                return false;
            }
        }

        return true;
    }
}
