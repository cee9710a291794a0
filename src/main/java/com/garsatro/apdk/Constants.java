/*
 * Shared string keys. ProjectActivity reads the account, project, shortcut, released and analytics
 * keys from its launching Intent, with defaults when absent. The BUGSNAG_ values are tab and field
 * labels, split into a project tab and a previewer tab.
 */
package com.garsatro.apdk;

public class Constants {

    public static final String EXTRA_ACCOUNT_ID = "account";
    public static final String EXTRA_PROJECT_ID = "projectId";
    public static final String EXTRA_IS_SHORTCUT = "shortcut";
    public static final String EXTRA_PROJECT_IS_RELEASED = "isReleased";
    public static final String EXTRA_PROJECT_DATA = "projectData";
    public static final String EXTRA_PAGE_ID = "pageId";
    public static final String EXTRA_ENABLE_ANALYTICS = "enableAnalytics";
    public static final String EXTRA_CHILD_PAGE = "isChildPage";
    public static final String EXTRA_NEEDS_DOWNLOAD = "needsDownload";

    public static final String  GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    //Bugsnag Constants
    public static final String BUGSNAG_PROJECT_TAB = "Project Info";
    public static final String BUGSNAG_PREVIEWER_TAB = "Previewer Info";

    public static final String BUGSNAG_PROJECT_ID = "ProjectId";
    public static final String BUGSNAG_SNAPSHOT_ID = "SnapshotId";
    public static final String BUGSNAG_IS_PUBLIC = "isPublic";
    public static final String BUGSNAG_ANALYTICS_PATH = "Analytics Path";
    public static final String BUGSNAG_ACCOUNT_ID = "AccountId";
    public static final String BUGSNAG_EMAIL = "Email";
}
