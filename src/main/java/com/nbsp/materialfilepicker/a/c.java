package com.nbsp.materialfilepicker.a;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.regex.Pattern;

public class c implements FileFilter, Serializable {
    private Pattern a;
    private boolean b;

    public c(final Pattern pattern, final boolean skipDirectories) {
        this.a = pattern;
        this.b = skipDirectories;
    }

    @Override
    public boolean accept(final File file) {
        return file.isDirectory() && !b || this.a.matcher(file.getName()).matches();
    }
}
