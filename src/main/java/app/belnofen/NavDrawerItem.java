package app.belnofen;

/**
 * Row model holding a position pair, view type, question ids and text. After construction only
 * text and selected can change.
 */
public class NavDrawerItem {

    private int innerPosition;
    private int outerPosition;
    private int viewType;
    private int questionGroupId;
    private String text;
    private boolean selected = false;
    private int questionId = 0;


    public NavDrawerItem(int innerPosition, int outerPosition, int viewType, String text,
                         int count, int questionId, int questionGroupId) {
        this.innerPosition = innerPosition;
        this.outerPosition = outerPosition;
        this.viewType = viewType;
        this.text = text;
        this.questionId = questionId;
        this.questionGroupId = questionGroupId;
    }


    public int getInnerPosition() {
        return innerPosition;
    }

    public int getOuterPosition() {
        return outerPosition;
    }

    public int getQuestionId() {
        return questionId;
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

    public int getQuestionGroupId() {
        return questionGroupId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }


    @Override
    public String toString() {
        // Only the positions, view type and text are printed; the ids and selected are left
        // out.
        return "NavDrawerItem{" +
                "innerPosition=" + innerPosition +
                ", outerPosition=" + outerPosition +
                ", view_type=" + viewType +
                ", text='" + text + '\'' +
                '}';
    }


}
