/*
 * Groups pages into a section and stores its short page-turn style code. Name, id and style come
 * from the JSON and are stored as columns. The linked project and the page list are only set
 * through their setters. Sections compare equal by id.
 */
package com.garsatro.apdk.models;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A page section is a group of pages.  It also holds the page turn style
 * for the pages within.
 */
@DatabaseTable
public class ProjectSection implements Serializable {

    public static enum PageTurnStyle {
        PAGE_TURN_STYLE_CURL,
        PAGE_TURN_STYLE_SLIDE,
        PAGE_TURN_STYLE_DISABLED
    }

    // The key that a page's section column refers to.
    @SerializedName("_id")
    @DatabaseField(id = true)
    private String mSectionId;

    @SerializedName("name")
    @DatabaseField
    private String mName;

    @SerializedName("project")
    private GarsaTroProject mProject;

    @SerializedName("style")
    @DatabaseField
    private String mStyle;

    /**
     * Not stored in the table. It holds whatever list setPages was given, or null.
     */
    private ArrayList<ProjectPage> mPages;

    public String getSectionId() {
        return mSectionId;
    }

    public void setSectionId(final String _sectionId) {
        mSectionId = _sectionId;
    }

    public String getName() {
        return mName;
    }

    public void setName(final String _name) {
        mName = _name;
    }

    /**
     * "c" selects curl and "d" selects disabled. "s", null and any other code give slide. For
     * example, "x" gives PAGE_TURN_STYLE_SLIDE.
     */
    public PageTurnStyle getPageTurnStyle() {
        PageTurnStyle style = PageTurnStyle.PAGE_TURN_STYLE_SLIDE;

        if (mStyle != null) {
            if (!mStyle.equals("s")) {
                if (mStyle.equals("c")) {
                    style = PageTurnStyle.PAGE_TURN_STYLE_CURL;
                } else if (mStyle.equals("d")) {
                    style = PageTurnStyle.PAGE_TURN_STYLE_DISABLED;
                }
            }
        }

        return style;
    }

    public ArrayList<ProjectPage> getPages() {
        return mPages;
    }

    public void setPages(final ArrayList<ProjectPage> _pages) {
        mPages = _pages;
    }

    public GarsaTroProject getProject() {
        return mProject;
    }

    public void setProject(final GarsaTroProject _app) {
        mProject = _app;
    }

    /**
     * Only mSectionId is compared, and other is matched by exact runtime class.
     */
    @Override
    public boolean equals(final Object other) {

        boolean equal = false;

        if (other != null) {
            if (other.getClass() == this.getClass()) {
                final ProjectSection otherSection = (ProjectSection) other;
                equal = (this.getSectionId().equals(otherSection.getSectionId()));
            }
        }

        return equal;
    }


}
