/*
 * Holds a data S-group's attributes for writers to read: the field name and type, units, query
 * code and operator, an ordered list of data lines, and the display settings (position, detached
 * and absolute flags, displayed character and line counts, tag and pos). The constructor passes
 * type 10 to Sgroup. Every setter stores its argument as given with no checks, so range rules such
 * as the field type codes are left to callers.
 */
package beldetia.struc.sgroup;

import beldetia.struc.Sgroup;

import java.util.Vector;

/**
 * A data S-group (type 10): a named field with its data lines and how they are displayed.
 */
public class DataSgroup extends Sgroup {

    private String fieldName = "";
    private int fieldType = 0;
    /**
     * Units and both query strings start as null rather than empty, so a reader must handle null
     * when they were never set.
     */
    private String units = null;
    private String queryCode = null;
    private String queryOp = null;
    /**
     * Raw Vector of data lines in insertion order. getDataLine casts each element to String; that
     * holds because the list is private and addDataLine, which takes a String, is the only method
     * that adds to it.
     */
    private Vector dataLines = new Vector();
    private double x = 0;
    private double y = 0;
    private boolean dataDetached = false;
    private boolean absolutePlacement = false;
    private boolean unitDisplayed = false;
    private int displayedChars = 0;
    /**
     * Starts at one displayed line, while displayed characters start at 0, which getDisplayedChars
     * defines as all characters.
     */
    private int displayedLines = 1;
    private char tag = ' ';
    private int pos = 0;

    public DataSgroup() {
        super(10);
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * 0 none, 1 F (formatted), 2 N (numeric), 3 T (text).
     */
    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public String getQueryCode() {
        return queryCode;
    }

    public void setQueryCode(String queryCode) {
        this.queryCode = queryCode;
    }

    public String getQueryOp() {
        return queryOp;
    }

    public void setQueryOp(String queryOp) {
        this.queryOp = queryOp;
    }

    public int getDataLineCount() {
        return dataLines.size();
    }

    public String getDataLine(int i) {
        // Vector.elementAt throws ArrayIndexOutOfBoundsException for any i outside 0 to
        // getDataLineCount() - 1.
        return (String)dataLines.elementAt(i);
    }

    public void addDataLine(String line) {
        dataLines.addElement(line);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    /**
     * Sets both coordinates together; neither one has a setter of its own.
     */
    public void setXY(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public boolean isDataDetached() {
        return dataDetached;
    }

    public void setDataDetached(boolean dataDetached) {
        this.dataDetached = dataDetached;
    }

    public boolean isAbsolutePlacement() {
        return absolutePlacement;
    }

    public void setAbsolutePlacement(boolean absolutePlacement) {
        this.absolutePlacement = absolutePlacement;
    }

    public boolean isUnitDisplayed() {
        return unitDisplayed;
    }

    public void setUnitDisplayed(boolean unitDisplayed) {
        this.unitDisplayed = unitDisplayed;
    }

    /**
     * The number of characters displayed, 0 for all.
     */
    public int getDisplayedChars() {
        return displayedChars;
    }

    public void setDisplayedChars(int displayedChars) {
        this.displayedChars = displayedChars;
    }

    public int getDisplayedLines() {
        return displayedLines;
    }

    public void setDisplayedLines(int displayedLines) {
        this.displayedLines = displayedLines;
    }

    public char getTag() {
        return tag;
    }

    public void setTag(char tag) {
        this.tag = tag;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }
}
