package com.solrovia.orbach.entity;

import java.util.ArrayList;
import java.util.List;

public class ImageFolder {
    /** The address of each image in the folder. */
    public List<String> files = new ArrayList<>();
}
