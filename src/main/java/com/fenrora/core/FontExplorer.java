/*
 * FileExplorer variant for picking a font: it lists directories and .ttf files and starts at the
 * EXTRA_FONT_PATH extra, falling back to the storage root when that extra is empty. It does not
 * save its position on exit.
 */
package com.fenrora.core;

import android.os.Bundle;
import android.text.TextUtils;

import com.fenrora.R;

import java.io.File;
import java.io.FileFilter;

public class FontExplorer extends FileExplorer implements FileFilter {
    public static final String EXTRA_FONT_PATH = "font-path";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }  

    @Override
    public boolean accept(File file) {
        // Lowercasing first makes the match case-insensitive, so "Font.TTF" is accepted.
        String fileName = file.getAbsolutePath().toLowerCase();
        return file.isDirectory() || fileName.endsWith(".ttf");
    }

    @Override
    protected FileFilter createFileFilter() {
        openDirectly = false;
        return this;
    }

    @Override
    protected String resolveRootPath() {
        rootPath = getIntent().getStringExtra(EXTRA_FONT_PATH);
        if (TextUtils.isEmpty(rootPath)) {
            useSdcardRoot = true;
        }
        saveOnExit = false;
        return super.resolveRootPath();
    }

    @Override
    protected int getExitAnim() {
        return R.anim.zoom_exit;
    }

}
