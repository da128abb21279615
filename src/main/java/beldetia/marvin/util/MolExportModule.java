package beldetia.marvin.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Base of the export modules. A module is opened with a "format:options" block and then converts
 * one structure per call. The text of a record is built in stringBuffer.
 */
public abstract class MolExportModule {

    /**
     * The text being built. Subclasses may point it at another buffer for a while, so every
     * append helper appends to the field as it is at the call.
     */
    protected StringBuffer stringBuffer = new StringBuffer();

    private String format = null;
    private String options = "";

    /**
     * Reads the format (before the first ':', lower-case, null for a null or empty block) and the
     * options after it, each taken by parseOption from the position the previous one ended at.
     * @throws IllegalArgumentException for an option that no parseOption consumes
     */
    public Object open(String propBlock) throws IllegalArgumentException {
        format = null;
        options = "";
        if (propBlock != null && propBlock.length() != 0) {
            int colon = propBlock.indexOf(':');
            if (colon < 0) {
                format = propBlock.toLowerCase();
            }
            else {
                format = propBlock.substring(0, colon).toLowerCase();
                options = propBlock.substring(colon + 1);
            }
        }
        int pos = 0;
        while (pos < options.length()) {
            int next = parseOption(options, pos);
            if (next == pos) {
                throw new IllegalArgumentException
                    ("unknown export option: " + options.substring(pos));
            }
            pos = next;
        }
        return null;
    }

    /**
     * Consumes the ',' between two options. Returns the position after what was consumed, or pos
     * when nothing was.
     */
    protected int parseOption(String args, int pos) {
        if (args.charAt(pos) == ',') {
            return pos + 1;
        }
        return pos;
    }

    public String getFormat() {
        return format;
    }

    public String getOptions() {
        return options;
    }

    public abstract Object convert(Molecule mol) throws MolExportException;

    /**
     * The place for conversions that general options ask for; the other arguments select them.
     * This base has none and returns the caller's own molecule.
     */
    protected Molecule preconvert(Molecule mol, boolean option1, int option2, boolean option3) {
        return mol;
    }

    /**
     * Appends n right-aligned in width columns, padded with pad.
     */
    protected void appendRight(int n, int width, char pad) {
        String s = String.valueOf(n);
        appendChars(width - s.length(), pad);
        stringBuffer.append(s);
    }

    /**
     * Appends s left-aligned in width columns, padded with spaces; null counts as "".
     */
    protected void appendLeft(String s, int width) {
        if (s == null) {
            s = "";
        }
        stringBuffer.append(s);
        appendChars(width - s.length(), ' ');
    }

    protected void appendChars(int count, char c) {
        for (int i = 0; i < count; i++) {
            stringBuffer.append(c);
        }
    }

    /**
     * True when an implicit hydrogen count was set on the atom.
     */
    public static boolean isImplicitHcountImportant(MolAtom a) {
        return a.getImplicitHcount() != -1;
    }
}
