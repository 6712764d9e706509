/*
 * Holds one font's displayName, url and fileName as public mutable fields.
 */
package com.oblazo.wandcam.view;

public class FontInfo {
    public String displayName;
    public String url;
    public String fileName;
}
