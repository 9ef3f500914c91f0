package com.nbsp.materialfilepicker.b;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class c {

    public static String a(String path) {
        if (path.length() - path.replace("/", "").length() <= 1) {
            return "/";
        }

        final String parentPath = path.substring(0, path.lastIndexOf("/"));
        return parentPath.equals("/storage/emulated") ? "/storage" : parentPath;
    }

    public static List<File> a(String dirPath, FileFilter filter) {
        File directory = new File(dirPath);

        // get all the files from a directory
        File[] fileList = directory.listFiles(filter);

        if (fileList == null) {
            return new ArrayList<>();
        }

        List<File> files = Arrays.asList(fileList);

        Collections.sort(files, new a_2());

        return files;
    }
}
