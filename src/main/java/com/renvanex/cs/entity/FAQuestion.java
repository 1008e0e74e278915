/*
 * Plain FAQ entry whose hash depends only on its title, which must be non-null.
 */
package com.renvanex.cs.entity;

public class FAQuestion {
    public String title;
    public String content;
    public int typeId;

    @Override
    public int hashCode() {
        return title.hashCode();
    }
}
