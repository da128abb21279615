/*
 * Describes a multiple S-group (type 1 in the Sgroup constructor) with a multiplier, its own
 * ordered list of repeating-unit atoms, and an expanded flag that it reports through Expandable.
 * The multiplier starts at 0 and nothing checks it.
 */
package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Sgroup;

import java.util.Vector;

/**
 * A multiple group (type 1): its atoms are the repeating unit taken multiplier times.
 */
public class MultipleSgroup extends Sgroup implements Expandable {

    private int multiplier = 0;
    /**
     * Separate from the atoms given to Sgroup.add, so one atom can sit in both lists.
     */
    private Vector repeatingUnitAtoms = new Vector();
    private boolean expanded = false;

    public MultipleSgroup() {
        super(1);
    }

    public int getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(int multiplier) {
        this.multiplier = multiplier;
    }

    public int getRepeatingUnitAtomCount() {
        return repeatingUnitAtoms.size();
    }

    public MolAtom getRepeatingUnitAtom(int i) {
        return (MolAtom)repeatingUnitAtoms.elementAt(i);
    }

    public void addRepeatingUnitAtom(MolAtom atom) {
        repeatingUnitAtoms.addElement(atom);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
