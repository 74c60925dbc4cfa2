/*
 * Immutable description of one switcher entry, fixed by the constructor and read through getters.
 * Nothing here checks the fields, so the -1 icon and null package cases must be tested by whoever
 * reads them.
 */
package com.galvovel.izurvive.model;

/**
 * One entry of the app switcher. An icon id of -1 means no icon, and a null package name means
 * there is no app to launch, only the web URL.
 */
public class GameItem {
    private String title;
    private int iconId;
    private String packageName;
    private String webUrl;

    public GameItem(String title, int iconId, String packageName, String webUrl) {
        this.title = title;
        this.iconId = iconId;
        this.packageName = packageName;
        this.webUrl = webUrl;
    }

    public String getTitle() {
        return title;
    }

    public int getIconId() {
        return iconId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getWebUrl() {
        return webUrl;
    }
}
