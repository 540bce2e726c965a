package app.belnofen;

/**
 * Row model holding a position pair, view type, depth, group and text. After construction only
 * text and selected can change.
 */
public class NavDrawerItem {

    private int innerPosition;
    private int outerPosition;
    private int viewType;
    private int depth;
    private String text;
    private boolean selected = false;
    private int group = 0;


    public NavDrawerItem(int innerPosition, int outerPosition, int viewType, String text,
                         int count, int group, int depth) {
        this.innerPosition = innerPosition;
        this.outerPosition = outerPosition;
        this.viewType = viewType;
        this.text = text;
        this.group = group;
        this.depth = depth;
    }


    public int getInnerPosition() {
        return innerPosition;
    }

    public int getOuterPosition() {
        return outerPosition;
    }

    public int getGroup() {
        return group;
    }

    public String getText() {
        return text;
    }

    public int getViewType() {
        return viewType;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getDepth() {
        return depth;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }


    @Override
    public String toString() {
        // Only the positions, view type and text are printed; group, depth and selected are left
        // out.
        return "NavDrawerItem{" +
                "innerPosition=" + innerPosition +
                ", outerPosition=" + outerPosition +
                ", view_type=" + viewType +
                ", text='" + text + '\'' +
                '}';
    }


}
