/*
 * Subclasses FileProvider so the files listed in the filepaths XML resource can be handed out as
 * content URIs under AUTHORITY.
 */
package com.bribevel.trontracker;

import androidx.core.content.FileProvider;

public class AppFileProvider extends FileProvider
{
    public static final String AUTHORITY = "com.bribevel.trontracker" +
        ".fileprovider";

    public AppFileProvider()
    {
        super(R.xml.filepaths);
    }
}
