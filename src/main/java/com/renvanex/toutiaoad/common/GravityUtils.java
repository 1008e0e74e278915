/*
 * Holds the position keywords that the floating banner matches, ignoring case, to choose its
 * overlay window's gravity.
 */
package com.renvanex.toutiaoad.common;

public interface GravityUtils {

    String LEFTCENTER ="leftcenter";
    String LEFTBOTTOM ="leftbottom";
    String LEFTTOP ="lefttop";
    String CENTERBOTTOM ="centerbottom";
    String CENTERTOP ="centertop";
    String CENTER ="center";
    String RIGHTTOP ="righttop";
    String RIGHTBOTTOM ="rightbottom";
    String RIGHTCENTER ="rightcenter";
}
