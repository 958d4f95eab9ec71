/*
 * A selectable settings entry made of a header text, an int value, an optional string value and a
 * selected flag. It implements Parcelable so it can be passed between Android components.
 * writeToParcel and the Parcel constructor are a matched pair that write and read the four fields
 * in the same fixed order. Both public constructors start the entry unselected.
 */
package se.belveza.Infoping.Entities;

import android.os.Parcel;
import android.os.Parcelable;

public class SettingsOption implements Parcelable {

    private String headerText;
    private int optionValue;
    private String optionValueString;
    /**
     * Boxed Boolean, so setSelected(null) is accepted, but writeToParcel then fails with a
     * NullPointerException when it unboxes the value.
     */
    private Boolean isSelected;

    /**
     * Leaves optionValueString null; Parcel's writeString and readString carry a null through
     * unchanged.
     */
    public SettingsOption(String headerText, int optionValue) {
        this.headerText = headerText;
        this.optionValue = optionValue;
        this.isSelected = false;
    }

    public SettingsOption(String headerText, int optionValue, String optionValueString) {
        this.headerText = headerText;
        this.optionValue = optionValue;
        this.optionValueString = optionValueString;
        this.isSelected = false;
    }

    public String getHeaderText() {
        return headerText;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public int getOptionValue() {
        return optionValue;
    }

    public void setOptionValue(int optionValue) {
        this.optionValue = optionValue;
    }

    public String getOptionValueString() {
        return optionValueString;
    }

    public void setOptionValueString(String optionValueString) {
        this.optionValueString = optionValueString;
    }

    public Boolean getSelected() {
        return isSelected;
    }

    public void setSelected(Boolean selected) {
        isSelected = selected;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Reordering or adding a
     * field on only one side shifts every later read and corrupts the restored object.
     */
    protected SettingsOption(Parcel in) {
        headerText = in.readString();
        optionValue = in.readInt();
        optionValueString = in.readString();
        // Any nonzero byte restores as true, matching the 1 or 0 that writeToParcel writes.
        isSelected = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(headerText);
        dest.writeInt(optionValue);
        dest.writeString(optionValueString);
        dest.writeByte((byte) (isSelected ? 1 : 0));
    }

    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild instances, so it must stay public,
     * static and named CREATOR.
     */
    public static final Creator<SettingsOption> CREATOR = new Creator<SettingsOption>() {
        @Override
        public SettingsOption createFromParcel(Parcel in) {
            return new SettingsOption(in);
        }

        @Override
        public SettingsOption[] newArray(int size) {
            return new SettingsOption[size];
        }
    };
}
