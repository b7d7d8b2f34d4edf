package toolitem;

/**
 * One tile of the toolbox grid: a built-in tool (name and drawable) or an online tool from the update JSON (name,
 * icon URL and the link it opens).
 */
public class ToolItem {
    public String name;
    public int iconRes;
    public String iconUrl;
    public String link;

    public ToolItem(String name, int iconRes) {
        this.name = name;
        this.iconRes = iconRes;
    }

    public ToolItem(String name, String iconUrl, String link) {
        this.name = name;
        this.iconUrl = iconUrl;
        this.link = link;
    }
}
