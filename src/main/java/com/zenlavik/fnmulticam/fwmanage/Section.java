/*
 * Holds the FwItem rows that SectionPagerAdapter shows as one pager page.
 */
package com.zenlavik.fnmulticam.fwmanage;

import java.util.ArrayList;

public class Section {
    public ArrayList<FwItem> items;

    public Section(ArrayList<FwItem> items) {
        this.items = items;
    }
}
