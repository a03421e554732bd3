package com.solrovia.orbach.entity;

import java.util.ArrayList;
import java.util.List;

public class UserInfo {
    /** Set by sign-in; null while no user is signed in. */
    public String GUID;
    public List<ImageFolder> images = new ArrayList<>();

    public boolean isLogined() {
        return GUID != null;
    }
}
