package com.renvanex.cs.entity;

public class FAQuestion {
    public String title;
    public String context;
    public int typeId;

    @Override
    public int hashCode() {
        return title.hashCode();
    }
}
