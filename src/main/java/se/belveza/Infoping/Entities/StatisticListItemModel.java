/*
 * Describes one row of a statistics list in one of three shapes: an amount-and-percentage row with
 * a color, a row of three date answer counts with a date color, or a row that wraps a Comment.
 * Each constructor fills only the fields of its own shape, and the other fields keep their
 * defaults of 0 or null. The value string is set in every shape and is the field a reader can use
 * to tell rows apart. The comment constructor always sets it to "comment".
 */
package se.belveza.Infoping.Entities;

public class StatisticListItemModel {
    private String text;
    private int amount;
    private int percentage;
    private int dateYesCount;
    private int dateMkayCount;
    private int dateNoCount;
    private String dateColor;
    /**
     * Set only by the comment constructor or setComment; rows of the other two shapes leave it
     * null.
     */
    private Comment comment;
    private String value;
    private String statColor;

    /**
     * Date counts stay 0 and dateColor, comment stay null in this shape, so the color lives in
     * statColor, not dateColor.
     */
    public StatisticListItemModel(String text, int amount, int percentage, String value, String color) {
        this.text = text;
        this.amount = amount;
        this.percentage = percentage;
        this.value = value;
        this.statColor = color;
    }

    /**
     * Amount and percentage stay 0 and statColor stays null; the color of this shape is kept in
     * dateColor.
     */
    public StatisticListItemModel(String text, int dateYesCount, int dateMkayCount, int dateNoCount, String dateColor, String value) {
        this.text = text;
        this.dateYesCount = dateYesCount;
        this.dateMkayCount = dateMkayCount;
        this.dateNoCount = dateNoCount;
        this.dateColor = dateColor;
        this.value = value;
    }

    /**
     * Fixes value to the literal "comment" so such rows can be told apart from the other two
     * shapes, which take value from the caller. Text stays null and every count stays 0.
     */
    public StatisticListItemModel(Comment comment) {
        this.value = "comment";
        this.comment = comment;

    }


    public int getDateYesCount() {
        return dateYesCount;
    }

    public void setDateYesCount(int dateYesCount) {
        this.dateYesCount = dateYesCount;
    }

    public int getDateMkayCount() {
        return dateMkayCount;
    }

    public void setDateMkayCount(int dateMkayCount) {
        this.dateMkayCount = dateMkayCount;
    }

    public int getDateNoCount() {
        return dateNoCount;
    }

    public void setDateNoCount(int dateNoCount) {
        this.dateNoCount = dateNoCount;
    }

    public String getDateColor() {
        return dateColor;
    }

    public void setDateColor(String dateColor) {
        this.dateColor = dateColor;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getPercentage() {
        return percentage;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }

    public Comment getComment() {
        return comment;
    }

    public void setComment(Comment comment) {
        this.comment = comment;
    }

    public String getValue() {
        return value;
    }

    /**
     * Overwrites any marker set by a constructor, including "comment", so the row's shape can no
     * longer be read from value.
     */
    public void setValue(String val) {
        this.value = val;
    }

    public String getStatColor() {
        return statColor;
    }

    public void setStatColor(String statColor) {
        this.statColor = statColor;
    }
}
